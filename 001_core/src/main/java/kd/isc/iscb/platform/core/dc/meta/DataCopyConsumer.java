package kd.isc.iscb.platform.core.dc.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;

/**
 * The target side of an isc_data_copy scheme: its target schema (type and full name), target
 * connection or MQ server, handler class, target script, batch mode, single-transaction mode,
 * entry tables and batch save; and the counters of what it loads.
 */
public class DataCopyConsumer {

    private final DynamicObject scheme;
    private final LoadCounter counter = new LoadCounter();

    public DataCopyConsumer(DynamicObject scheme) {
        this.scheme = scheme;
    }

    public DynamicObject getScheme() {
        return scheme;
    }

    public DynamicObject getTargetSchema() {
        return scheme.getDynamicObject("target_schema");
    }

    public String getTargetFullName() {
        return D.s(getTargetSchema().get("full_name"));
    }

    private boolean targetTypeIs(MetaType type) {
        return type.name().equals(D.s(getTargetSchema().get("type")));
    }

    public boolean targetIsTable() {
        return targetTypeIs(MetaType.TABLE);
    }

    public boolean targetIsEntity() {
        return targetTypeIs(MetaType.ENTITY);
    }

    public boolean targetIsService() {
        return targetTypeIs(MetaType.SERVICE);
    }

    public boolean targetToMQ() {
        return targetTypeIs(MetaType.QUEUE);
    }

    /**
     * Whether the target queue is one of an MQ server connection rather than the platform's.
     */
    public boolean targetIsMQS() {
        return scheme.getDynamicObject("target_mq_server") != null;
    }

    public DynamicObject getTargetMqServer() {
        return scheme.getDynamicObject("target_mq_server");
    }

    public long getTargetConnectionId() {
        return D.l(scheme.getDynamicObject("target_dblink").getPkValue());
    }

    public String getTargetDataHandler() {
        return D.s(scheme.get("target_handler"));
    }

    public String getTargetDataScript() {
        return D.s(scheme.get("target_script"));
    }

    public boolean isBatchMode() {
        return D.x(scheme.get("batch_mode"));
    }

    /**
     * Single-transaction mode: everything written is undone when one record fails.
     */
    public boolean isRollbackOnError() {
        return D.x(scheme.get("single_transaction"));
    }

    public List<String> getTargetEntryTables() {
        List<String> tables = new ArrayList<String>();
        String s = D.s(scheme.get("entry_tables"));
        for (String table : s == null ? new String[0] : s.split(",")) {
            if (D.s(table) != null) {
                tables.add(table.trim());
            }
        }
        return tables;
    }

    public boolean supportsBizBatchAction() {
        return D.x(scheme.get("batch_save"));
    }

    public LoadCounter getCounter() {
        return counter;
    }

    public static class LoadCounter {

        private final AtomicLong loadTime = new AtomicLong();
        private final AtomicLong loadBytes = new AtomicLong();

        public void incLoadTime(long millis) {
            loadTime.addAndGet(millis);
        }

        public void incLoadBytes(long bytes) {
            loadBytes.addAndGet(bytes);
        }

        public long getLoadTime() {
            return loadTime.get();
        }

        public long getLoadBytes() {
            return loadBytes.get();
        }
    }
}
