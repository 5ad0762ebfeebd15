/*
 * Checks how DataCopyOutput writes records to each kind of target: tables reached through a
 * licensed link, entities, handler classes, scripts and message queues. It also checks which
 * targets refuse single-transaction mode, and that a deadlock is retried. The register, save and
 * scheme helpers are shared with other tests to set up the data-copy entities.
 */
package kd.isc.iscb.platform.core.dc.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MessageQueues;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.io.ObjectWriter;
import kd.isc.iscb.util.misc.Json;

public class DataCopyOutputTest {

    /**
     * The list is static and never cleared, so the exact list asserted in the handler test holds
     * only if nothing else writes through Handler first.
     */
    static final List<String> HANDLED = new ArrayList<String>();

    /**
     * A handler class: it records what reaches it.
     */
    public static class Handler implements ObjectWriter<Map<String, Object>> {
        public void write(Map<String, Object> obj) {
            HANDLED.add("write " + obj.get("id"));
        }

        public void commit() {
            HANDLED.add("commit");
        }

        public boolean rollback(Throwable error) {
            HANDLED.add("rollback " + error.getMessage());
            return true;
        }

        public void close() {
            HANDLED.add("close");
        }
    }

    private static DynamicObject mqServer;

    @BeforeClass
    public static void setUp() throws Exception {
        RequestContextCreator.restoreForMQ(ContextUtil.createRequestContext("A1", "T1", "U1", "U1"));
        register();
        EntityMetadataCache.register(new MainEntityType("demo_order", "Order", "number", "qty"));
        mqServer = save("isc_mq_server", "number", "MQS1", "name", "Broker", "type", "memory");
        // DB_CLOSE_DELAY=-1 keeps T_ORDER alive after this connection closes, so the links saved
        // later see it.
        try (Connection cn = DriverManager.getConnection("jdbc:h2:mem:target;DB_CLOSE_DELAY=-1")) {
            cn.createStatement().execute("CREATE TABLE T_ORDER (ID INT, NUMBER VARCHAR(20))");
        }
    }

    /**
     * Public so that other tests can register the link, MQ server, schema and data-copy entities
     * before saving schemes. The data copy's target fields refer to the other three entities.
     */
    public static void register() {
        EntityMetadataCache.register(new MainEntityType("isc_database_link", "Link", "number", "name", "type", "url", "user", "password"));
        EntityMetadataCache.register(new MainEntityType("isc_mq_server", "MQ server", "number", "name", "type"));
        EntityMetadataCache.register(new MainEntityType("isc_metadata_schema", "Schema", "number", "name", "type", "full_name"));
        EntityMetadataCache.register(new MainEntityType("isc_data_copy", "Data copy", "number", "name", "target_schema:isc_metadata_schema",
                "target_dblink:isc_database_link", "target_mq_server:isc_mq_server", "target_handler", "target_script", "batch_mode",
                "single_transaction", "entry_tables", "batch_save"));
    }

    /**
     * Saves a record built from alternating field-name and value arguments and answers it, so
     * callers can read its primary key afterwards.
     */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Saves a target schema of the given type and full name. It then saves a data copy pointing at
     * it as target_schema, plus the extra field pairs.
     */
    public static DynamicObject scheme(String type, String fullName, Object... fields) {
        Object[] values = new Object[fields.length + 2];
        values[0] = "target_schema";
        values[1] = save("isc_metadata_schema", "type", type, "full_name", fullName);
        System.arraycopy(fields, 0, values, 2, fields.length);
        return save("isc_data_copy", values);
    }

    private static DataCopyOutput output(String type, String fullName, Object... fields) {
        return new DataCopyOutput(new DataCopyConsumer(scheme(type, fullName, fields)));
    }

    static Map<String, Object> record(Object id, String number) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("number", number);
        return map;
    }

    private static long rows() throws SQLException {
        try (Connection cn = DriverManager.getConnection("jdbc:h2:mem:target;DB_CLOSE_DELAY=-1")) {
            java.sql.ResultSet rs = cn.createStatement().executeQuery("SELECT COUNT(*) FROM T_ORDER");
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    public void tableTargetsNeedALicensedResource() throws Exception {
        // Without a pushed licence, the link is refused with its name in the message.
        DynamicObject target = save("isc_database_link", "number", "DB1", "name", "Target", "url", "jdbc:h2:mem:target;DB_CLOSE_DELAY=-1");
        try {
            output("TABLE", "T_ORDER", "target_dblink", target).write(record(1, "A"));
            fail();
        } catch (RuntimeException e) {
            assertEquals("连接（Target）没有许可。", e.getMessage());
        }
        ConnectionManager.pushResLicense(true);
        try {
            // Row by row, the write is in the table after commit and dispose: one row.
            DataCopyOutput rows = output("TABLE", "T_ORDER", "target_dblink", target);
            rows.write(record(1, "A"));
            rows.commit();
            rows.dispose();
            assertEquals(1, rows());
            // In batch mode, writes wait for commit: still one row after two writes, and three
            // after commit.
            DataCopyOutput batch = output("TABLE", "T_ORDER", "target_dblink", target, "batch_mode", true);
            batch.write(record(2, "B"));
            batch.write(record(3, "C"));
            assertEquals(1, rows());
            batch.commit();
            assertEquals(3, rows());
            // In single-transaction mode, rollback answers true and discards the write, so three
            // rows remain.
            DataCopyOutput single = output("TABLE", "T_ORDER", "target_dblink", target, "single_transaction", true);
            single.write(record(4, "D"));
            assertTrue(single.rollback(new IllegalStateException("undo")));
            single.dispose();
            assertEquals(3, rows());
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    @Test
    public void entityTargetsAreSavedOneByOneOrInABatch() {
        // Entity writes add one per saved record to the runtime write total, two in this test.
        long total = IscRuntimeInfo.get().getDataCopyWriteTotalCount();
        DataCopyOutput one = output("ENTITY", "demo_order");
        one.write(record(101, "A"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(101, "demo_order").get("number"));
        // With batch_save on, the record is saved only at commit.
        DataCopyOutput batch = output("ENTITY", "demo_order", "batch_save", true);
        batch.write(record(102, "B"));
        assertNull(BusinessDataServiceHelper.loadSingle(102, "demo_order"));
        batch.commit();
        assertEquals("B", BusinessDataServiceHelper.loadSingle(102, "demo_order").get("number"));
        assertEquals(total + 2, IscRuntimeInfo.get().getDataCopyWriteTotalCount());
    }

    @Test
    public void handlersScriptsAndQueuesGetTheRecords() {
        // A target_handler class receives every call, so write, commit, rollback and dispose reach
        // it in that order, the last as close.
        DataCopyOutput handler = output("ENTITY", "demo_order", "target_handler", Handler.class.getName(), "target_script", "x");
        handler.write(record(1, "A"));
        handler.commit();
        handler.rollback(new IllegalStateException("boom"));
        handler.dispose();
        assertEquals("[write 1, commit, rollback boom, close]", HANDLED.toString());

        Map<String, Object> data = record(5, "E");
        // A single-record script sees the record as data and changes it in place.
        output("TABLE", "T_ORDER", "target_script", "data.put('number', 'seen ' + data.get('id'))").write(data);
        assertEquals("seen 5", data.get("number"));
        Map<String, Object> first = record(6, "F");
        // In batch mode, the script runs at commit on the list datas, here of two records. The
        // first record therefore changes only after commit.
        DataCopyOutput batch = output("TABLE", "T_ORDER", "target_script", "datas.get(0).put('number', 'of ' + datas.size())", "batch_mode", true);
        batch.write(first);
        batch.write(record(7, "G"));
        assertEquals("F", first.get("number"));
        batch.commit();
        assertEquals("of 2", first.get("number"));

        long total = IscRuntimeInfo.get().getDataCopyWriteTotalCount();
        // Without a target MQ server, the record goes as JSON to the queue on platform. With one,
        // it goes to the queue on that server's number, which needs the licence.
        output("QUEUE", "orders").write(record(8, "H"));
        assertEquals(record(8, "H"), Json.toObject(MessageQueues.poll("platform", "orders")));
        ConnectionManager.pushResLicense(true);
        try {
            output("QUEUE", "orders", "target_mq_server", mqServer).write(record(9, "I"));
        } finally {
            ConnectionManager.popResLicense();
        }
        assertEquals(record(9, "I"), Json.toObject(MessageQueues.poll("MQS1", "orders")));
        // Queue writes leave the runtime write total unchanged.
        assertEquals(total, IscRuntimeInfo.get().getDataCopyWriteTotalCount());
    }

    @Test
    public void singleTransactionModeAndUnknownTargetsAreRefused() {
        // Each case gives a target type, an extra field set to x, and the
        // UnsupportedOperationException message expected on the first write with
        // single_transaction on. FILE is refused as an unsupported type.
        Object[][] cases = {{"QUEUE", "", "消息队列输出暂不支持单事务模式。"}, {"TABLE", "target_script", "数据处理脚本不支持单事务模式。"},
            {"SERVICE", "", "目标单是服务时不支持单个事务模式。"}, {"TABLE", "target_handler", "数据处理类不支持单个事务模式。"},
            {"ENTITY", "", "目标单是实体时不支持单个事务模式。"}, {"ENTITY", "entry_tables", "目标单不支持单据对象与分录表混用！"},
            {"SERVICE", "entry_tables", "目标单不支持服务与分录表混用！"}, {"FILE", "", "不支持目标单类型（FILE)，可以通过配置目标处理类或处理脚本来使用该类型目标单"}};
        for (Object[] c : cases) {
            try {
                output((String) c[0], "x", "single_transaction", true, c[1], "x").write(record(1, "A"));
                fail();
            } catch (UnsupportedOperationException e) {
                assertEquals(c[2], e.getMessage());
            }
        }
    }

    @Test
    public void aDeadlockIsRetriedAlsoUnderALinkWithoutMessage() {
        final int[] attempts = {0};
        DataCopyConsumer param = new DataCopyConsumer(scheme("ENTITY", "demo_order"));
        // The writer fails its first call with a deadlock SQLException wrapped in an exception
        // with no message, so the retry must recognise the deadlock through the cause.
        DataCopyOutput output = new DataCopyOutput(param, new AbstractWriter(param) {
            public void write(Map<String, Object> data) {
                if (++attempts[0] == 1) {
                    throw new RuntimeException((String) null, new SQLException("Deadlock found when trying to get lock"));
                }
                if (data.get("id") == null) {
                    throw new IllegalStateException("no id");
                }
            }
        });
        long total = IscRuntimeInfo.get().getDataCopyWriteTotalCount();
        // The first record succeeds on its second attempt.
        output.write(record(1, "A"));
        assertEquals(2, attempts[0]);
        try {
            // A record without id fails with an error that is not a deadlock. It is thrown after a
            // single attempt, the third call overall.
            output.write(record(null, "B"));
            fail();
        } catch (IllegalStateException e) {
            assertEquals(3, attempts[0]);
        }
        // Loaded bytes are counted, while this custom writer leaves the runtime write total
        // unchanged.
        assertTrue(param.getCounter().getLoadBytes() > 0);
        assertEquals(total, IscRuntimeInfo.get().getDataCopyWriteTotalCount());
    }
}
