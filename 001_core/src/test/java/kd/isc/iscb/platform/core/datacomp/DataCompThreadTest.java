/*
 * Drives DataCompThread, which compares a source and a target SQL query over two in-memory H2
 * databases. It checks the counts written to the execution record, the summaries and progress, the
 * job-engine state, and the licence, lock and cancel handling. The source table has ids 1 to 4.
 * Each target table has id 1 equal, id 3 with an older MODIFIED, id 4 with a different QTY and a
 * newer MODIFIED, and no id 2.
 */
package kd.isc.iscb.platform.core.datacomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.concurrent.CountDownLatch;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.dc.e.DataCopyOutputTest;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobEngineTest;
import kd.isc.iscb.platform.core.job.JobLoader;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;

public class DataCompThreadTest {

    private static DynamicObject source;
    private static DynamicObject target;

    @BeforeClass
    public static void setUp() throws Exception {
        RequestContextCreator.restoreForMQ(ContextUtil.createRequestContext("A1", "T1", "U1", "U1"));
        DataCopyOutputTest.register();
        EntityMetadataCache.register(new MainEntityType("isc_data_comp", "Comparison", "number", "name", "source_link:isc_database_link",
                "source_sql", "target_link:isc_database_link", "target_sql", "key_fields", "compare_fields", "update_field", "strategy",
                "custom_script", "compensate", "data_copy:isc_data_copy"));
        EntityMetadataCache.register(new MainEntityType("isc_data_comp_exe", "Execution", "number", "name", "data_comp:isc_data_comp",
                "state", "total_count", "success_count", "failed_count", "not_exist_count", "not_update_count", "syn_total_count",
                "syn_suc_count", "syn_err_count", "error"));
        // Both links name in-memory H2 databases kept alive by DB_CLOSE_DELAY=-1, so the tables
        // created here stay visible to connections opened later.
        source = DataCopyOutputTest.save("isc_database_link", "name", "Source", "url", "jdbc:h2:mem:src;DB_CLOSE_DELAY=-1");
        target = DataCopyOutputTest.save("isc_database_link", "name", "Target", "url", "jdbc:h2:mem:tgt;DB_CLOSE_DELAY=-1");
        sql("src", "CREATE TABLE SRC (ID INT PRIMARY KEY, QTY INT, MODIFIED TIMESTAMP)",
                "INSERT INTO SRC VALUES (1, 5, '2026-01-02'), (2, 6, '2026-01-02'), (3, 7, '2026-01-02'), (4, 8, '2026-01-02')");
        // TGT and TGT2 start identical. Compensation writes only into TGT2, so TGT keeps this
        // setup for the other tests.
        for (String table : new String[] {"TGT", "TGT2"}) {
            sql("tgt", "CREATE TABLE " + table + " (ID INT PRIMARY KEY, QTY INT, MODIFIED TIMESTAMP)",
                    "INSERT INTO " + table + " VALUES (1, 5, '2026-01-02'), (3, 7, '2026-01-01'), (4, 9, '2026-01-03')");
        }
    }

    private static void sql(String db, String... statements) throws Exception {
        try (Connection cn = DriverManager.getConnection("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1"); Statement s = cn.createStatement()) {
            for (String sql : statements) {
                s.execute(sql);
            }
        }
    }

    /**
     * Saves a comparison of SELECT * FROM SRC against the target table, keyed on ID, comparing
     * QTY, with MODIFIED as the update field, plus any extra field pairs. It then saves an
     * execution in state C for that comparison and answers its id. The 16 fixed slots are the
     * eight name-value pairs of the first array.
     */
    private static long execution(String strategy, String targetTable, Object... fields) {
        Object[] values = new Object[fields.length + 16];
        System.arraycopy(new Object[] {"source_link", source, "source_sql", "SELECT * FROM SRC", "target_link", target, "target_sql",
            "SELECT * FROM " + targetTable, "key_fields", "ID", "compare_fields", "QTY", "update_field", "MODIFIED", "strategy", strategy}, 0, values, 0, 16);
        System.arraycopy(fields, 0, values, 16, fields.length);
        DynamicObject scheme = DataCopyOutputTest.save("isc_data_comp", values);
        return (Long) DataCopyOutputTest.save("isc_data_comp_exe", "number", "EXE", "data_comp", scheme, "state", "C").getPkValue();
    }

    private static DataCompThread runLicensed(long id) {
        return runLicensed(new DataCompThread(id));
    }

    /**
     * Runs the thread on the calling thread with the resource licence pushed as granted. The
     * licence is popped even when run throws, so later code is unlicensed again.
     */
    private static DataCompThread runLicensed(DataCompThread thread) {
        ConnectionManager.pushResLicense(true);
        try {
            thread.run();
        } finally {
            ConnectionManager.popResLicense();
        }
        return thread;
    }

    private static DynamicObject load(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "isc_data_comp_exe");
    }

    /**
     * Formats state and the total, success, not-exist and not-update counts, for example S
     * 4/3/1/1.
     */
    private static String counts(long id) {
        DynamicObject e = load(id);
        return e.get("state") + " " + e.get("total_count") + "/" + e.get("success_count") + "/" + e.get("not_exist_count") + "/" + e.get("not_update_count");
    }

    @Test
    public void comparesBehindTheLicenceAndRecordsTheOutcome() {
        long id = execution("CheckUpdate", "TGT");
        DataCompThread thread = new DataCompThread(id);
        // The job is planned an hour ahead, so the engine holds a row for the direct run below to
        // update.
        JobEngine.submit(thread, new Timestamp(System.currentTimeMillis() + 3600000));
        runLicensed(id);
        assertEquals("COMPLETE", JobEngineTest.row(id).get("fstate"));
        assertEquals("对比完成。。。", JobEngineTest.row(id).get("fremark"));
        // CheckUpdate over TGT gives four source rows and three found in the target. One row is
        // missing (id 2), and one found row is counted as not updated.
        assertEquals("S 4/3/1/1", counts(id));

        long refused = execution("CheckUpdate", "TGT");
        // Due now and left to the loader, this run has no pushed licence. It fails on the source
        // link, and both the engine row and the execution record show failure.
        JobEngine.submit(new DataCompThread(refused), new Timestamp(System.currentTimeMillis()));
        JobLoader.notify(System.currentTimeMillis());
        assertEquals("FAILED", JobEngineTest.waitForEnd(refused, 10000));
        assertEquals("连接（Source）没有许可。", JobEngineTest.row(refused).get("fremark"));
        assertEquals("F", load(refused).get("state"));
    }

    @Test
    public void eachStrategyCountsItsRows() {
        // CheckExist only looks for missing rows, so nothing is counted as not updated.
        assertEquals("S 4/3/1/0", counts(runLicensed(execution("CheckExist", "TGT")).getExecutionId()));
        DataCompThread consistency = runLicensed(execution("CheckConsistency", "TGT"));
        assertEquals("S 4/3/1/1", counts(consistency.getExecutionId()));
        assertEquals("源单行数： 4; 目标单缺失行数：1; 目标单未更新行数：1. \r\n", consistency.getJobSummary());
        assertEquals("4/4", consistency.refreshProgress());
        assertEquals("4/4 数据对比进行中...", consistency.getRealtimeProgress().toString());
        // The script sees the source row and the matched target, which is null when absent. Ids 3
        // and 4 have QTY 7 and 8, above 6, so two rows are not updated, and id 2 is missing.
        String script = "target == null ? 'NOT_EXIST' : (source.get('QTY') > 6 ? 'NOT_UPDATE' : 'CONSISTENT')";
        assertEquals("S 4/3/1/2", counts(runLicensed(execution("Custom", "TGT", "custom_script", script)).getExecutionId()));
        // An unknown strategy name throws IscBizException out of run and marks the execution F
        // with the error text.
        long failing = execution("Nope", "TGT");
        try {
            runLicensed(failing);
            fail();
        } catch (IscBizException e) {
            assertEquals("F", load(failing).get("state"));
            assertTrue(load(failing).getString("error").contains("Nope对应的策略实现未找到"));
        }
    }

    @Test
    public void compensationWritesTheMissingAndOutdatedRows() {
        DynamicObject copy = DataCopyOutputTest.scheme("TABLE", "TGT2", "target_dblink", target);
        // With compensation on, the missing row and the outdated row are written into TGT2 by the
        // data copy. Progress then counts 4 compared plus 2 compensated, 6 of 6.
        DataCompThread thread = runLicensed(execution("CheckUpdate", "TGT2", "compensate", true, "data_copy", copy));
        assertEquals("源单行数： 4; 目标单缺失行数：1; 目标单未更新行数：1. \r\n补偿行数： 2; 补偿成功行数：2; 补偿失败行数：0. ", thread.getJobSummary());
        assertEquals("6/6", thread.refreshProgress());
        assertEquals("6/6 数据补偿进行中...", thread.getRealtimeProgress().toString());
        assertEquals("S 4/3/1/1", counts(thread.getExecutionId()));
        // A second comparison finds TGT2 fully up to date, so no row is compensated.
        DataCompThread again = runLicensed(execution("CheckUpdate", "TGT2", "compensate", true, "data_copy", copy));
        assertEquals("S 4/4/0/0", counts(again.getExecutionId()));
        assertTrue(again.getJobSummary().endsWith("补偿行数： 0; 补偿成功行数：0; 补偿失败行数：0. "));
    }

    @Test
    public void aBusyLockMakesTheExecutionWaitAndACancelTerminatesIt() throws Exception {
        long id = execution("CheckExist", "TGT");
        // held signals that the other thread owns the execution's lock, and release lets it give
        // the lock up after the run.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread owner = new Thread(() -> {
            try (DLock lock = DLock.create("/isc/iscb/data_comp/" + id)) {
                lock.tryLock();
                held.countDown();
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        owner.start();
        held.await();
        long now = System.currentTimeMillis();
        runLicensed(id);
        release.countDown();
        owner.join();
        // Finding the lock busy, the run leaves the execution waiting (W) instead of failing. It
        // replans the engine row between 15 and 17 seconds ahead.
        assertEquals("W", load(id).get("state"));
        assertEquals("READY", JobEngineTest.row(id).get("fstate"));
        long planned = ((Timestamp) JobEngineTest.row(id).get("fplan_time")).getTime();
        assertTrue(planned >= now + 15000 && planned < now + 17000);
        // Its retry is the same job, still waiting, as the loader would run it.
        runLicensed((DataCompThread) JobLoader.restore(id));
        assertEquals("S 4/3/1/0", counts(id));

        long cancelled = execution("CheckExist", "TGT");
        JobEngine.submit(new DataCompThread(cancelled), new Timestamp(now + 3600000));
        // With the calling thread interrupted, the run throws TaskCancelException and the engine
        // row ends TERMINATED.
        Thread.currentThread().interrupt();
        try {
            runLicensed(cancelled);
            fail();
        } catch (TaskCancelException e) {
            assertEquals("TERMINATED", JobEngineTest.row(cancelled).get("fstate"));
        }
    }
}
