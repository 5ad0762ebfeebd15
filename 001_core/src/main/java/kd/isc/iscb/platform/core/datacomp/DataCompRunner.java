package kd.isc.iscb.platform.core.datacomp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.datacomp.factory.StrategyFactory;
import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.platform.core.datacomp.param.DataCompParam;
import kd.isc.iscb.platform.core.datacomp.strategy.CompStrategy;
import kd.isc.iscb.platform.core.dc.e.DataCopyOutput;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * Compares the source rows of an execution's scheme with the target rows of the same key by the
 * scheme's strategy, counting the results; with compensation on, the missing and outdated source
 * rows are then written through the scheme's data copy output.
 */
public class DataCompRunner {

    private final DataCompParam param;
    private volatile boolean finished;

    public DataCompRunner(DynamicObject execution) {
        param = new DataCompParam(execution);
    }

    public DataCompParam getParam() {
        return param;
    }

    public boolean isFinished() {
        return finished;
    }

    public void run() {
        try {
            compensate(compare());
        } finally {
            finished = true;
        }
    }

    private List<DataRow> compare() {
        CompStrategy strategy = StrategyFactory.getService(param.getStrategy());
        List<DataRow> sources = query(param.getSourceLinkId(), param.getSourceSql());
        Map<String, DataRow> targets = new HashMap<String, DataRow>();
        for (DataRow row : query(param.getTargetLinkId(), param.getTargetSql())) {
            targets.put(key(row), row);
        }
        Counter counter = param.getCounter();
        counter.setTotal(sources.size());
        List<DataRow> differing = new ArrayList<DataRow>();
        for (DataRow source : sources) {
            SignalManager.checkCancelSignal();
            CompStrategy.Result result;
            try {
                result = strategy.compare(param, source, targets.get(key(source)));
            } catch (RuntimeException e) {
                counter.incFailed();
                continue;
            }
            if (result == CompStrategy.Result.NOT_EXIST) {
                counter.incNotExist();
            } else {
                counter.incSuccess();
            }
            if (result == CompStrategy.Result.NOT_UPDATE) {
                counter.incNotUpdate();
            }
            if (result != CompStrategy.Result.CONSISTENT) {
                differing.add(source);
            }
        }
        return differing;
    }

    private void compensate(List<DataRow> rows) {
        if (!param.isFlag()) {
            return;
        }
        Counter counter = param.getCounter();
        counter.setSynTotal(rows.size());
        DataCopyOutput output = new DataCopyOutput(new DataCopyConsumer(param.getDataCopy()));
        try {
            for (DataRow row : rows) {
                SignalManager.checkCancelSignal();
                try {
                    output.write(row.toMap());
                    counter.incSynSuc();
                } catch (RuntimeException e) {
                    counter.incSynErr();
                }
            }
            output.commit();
        } finally {
            output.dispose();
        }
    }

    private String key(DataRow row) {
        StringBuilder sb = new StringBuilder();
        for (String field : param.getKeyFields()) {
            sb.append(row.get(field)).append('\u0001');
        }
        return sb.toString();
    }

    private static List<DataRow> query(long linkId, String sql) {
        try (ConnectionWrapper cn = ConnectionManager.getConnection(linkId)) {
            List<DataRow> rows = new ArrayList<DataRow>();
            ObjectReader<DataRow> reader = DbUtil.executeQuery(cn.getConnection(), sql, new ArrayList<Object>(), new ArrayList<Integer>());
            try {
                for (DataRow row = reader.read(); row != null; row = reader.read()) {
                    rows.add(row);
                }
            } finally {
                reader.close();
            }
            return rows;
        }
    }
}
