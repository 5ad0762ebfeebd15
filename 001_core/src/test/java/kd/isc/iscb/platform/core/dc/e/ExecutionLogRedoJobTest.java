/*
 * Exercises the job that re-applies stored data-copy execution logs. Three logs are saved against
 * two executions, and the job runs once through the job engine and once directly. The test checks
 * the job state, remark, summary, progress text, the written target record and the state stored on
 * each log. The log with a tag and numbered source data is written again. The untagged one is
 * omitted. The one whose execution points at an unregistered entity fails and makes the whole job
 * end FAILED.
 */
package kd.isc.iscb.platform.core.dc.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobEngineTest;
import kd.isc.iscb.platform.core.job.JobLoader;
import kd.isc.iscb.platform.core.util.ContextUtil;

public class ExecutionLogRedoJobTest {

    /**
     * Saves an exec log tied to the given execution, with number as its judge field, and returns
     * the primary key that the job is given.
     */
    private static Object log(DynamicObject execution, String tag, String sourceData) {
        return DataCopyOutputTest.save("isc_data_copy_exec_log", "data_copy_execution", execution, "source_data_tag", tag,
                "source_data", sourceData, "judgefields", "number").getPkValue();
    }

    @Test
    public void logsWithSourceDataAreWrittenAgainAndTheOthersOmitted() {
        RequestContextCreator.restoreForMQ(ContextUtil.createRequestContext("A1", "T1", "U1", "U1"));
        DataCopyOutputTest.register();
        // demo_order is the target entity of the good scheme; demo_nothing is never registered, so
        // the third log can only fail.
        EntityMetadataCache.register(new MainEntityType("demo_order", "Order", "number", "qty"));
        EntityMetadataCache.register(new MainEntityType("isc_data_copy_execution", "Execution", "number", "name", "data_copy:isc_data_copy"));
        EntityMetadataCache.register(new MainEntityType("isc_data_copy_exec_log", "Log", "data_copy_execution:isc_data_copy_execution",
                "source_data_tag", "source_data", "judgefields", "state", "error"));
        DynamicObject good = DataCopyOutputTest.save("isc_data_copy_execution", "data_copy", DataCopyOutputTest.scheme("ENTITY", "demo_order"));
        DynamicObject bad = DataCopyOutputTest.save("isc_data_copy_execution", "data_copy", DataCopyOutputTest.scheme("ENTITY", "demo_nothing"));
        Object redone = log(good, "T", "{\"id\":301,\"number\":\"R1\"}");
        Object omitted = log(good, null, "{\"id\":302}");
        Object failed = log(bad, "T", "{\"id\":303}");

        // The job takes log primary keys; these three give one success, one omitted and one
        // failure in the summary.
        ExecutionLogRedoJob job = new ExecutionLogRedoJob(Arrays.asList(redone, omitted, failed));
        long id = JobEngine.submit(job, new Timestamp(System.currentTimeMillis()));
        // The planned time has already passed, so notifying the loader with the current time lets
        // it start the job.
        JobLoader.notify(System.currentTimeMillis());
        assertEquals("FAILED", JobEngineTest.waitForEnd(id, 10000));
        // A single failed log is enough for the job to end FAILED, and the job remark carries that
        // log's error.
        assertEquals("entity not registered: demo_nothing", JobEngineTest.row(id).get("fremark"));
        assertEquals("本次处理了 3 条日志，其中：成功 1条，忽略 1条，失败 1条。", JobEngineTest.row(id).get("fsummary"));
        // The redone log's source data created record 301 with number R1 in the target entity.
        assertEquals("R1", BusinessDataServiceHelper.loadSingle(301, "demo_order").get("number"));
        assertEquals("SUCCESS", BusinessDataServiceHelper.loadSingle(redone, "isc_data_copy_exec_log").get("state"));
        assertEquals("OMITTED", BusinessDataServiceHelper.loadSingle(omitted, "isc_data_copy_exec_log").get("state"));
        DynamicObject failedLog = BusinessDataServiceHelper.loadSingle(failed, "isc_data_copy_exec_log");
        assertEquals("FAILED", failedLog.get("state"));
        assertTrue(failedLog.getString("error").contains("entity not registered: demo_nothing"));

        // Run directly without the engine and with only the two logs that do not fail, so the
        // progress reads 2 of 2; the realtime text also shows number, the judge field saved with
        // the logs.
        job = new ExecutionLogRedoJob(Arrays.asList(redone, omitted));
        job.run();
        assertEquals("2/2，其中：成功 1条，忽略 1条。", job.refreshProgress());
        assertEquals("正在处理：number...\r\n已处理 2条，其中：成功 1条，忽略 1条。", job.getRealtimeProgress().getDescription());
    }
}
