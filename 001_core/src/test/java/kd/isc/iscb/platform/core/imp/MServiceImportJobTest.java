/*
 * Runs the import of preset microservice definitions under a resource package through the job
 * engine. The job must complete with three successes and a summary that counts only microservice
 * records. Records of the unregistered group entity fail without stopping the import.
 */
package kd.isc.iscb.platform.core.imp;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;

import org.junit.Test;

import kd.bos.context.RequestContextCreator;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobEngineTest;
import kd.isc.iscb.platform.core.job.JobLoader;
import kd.isc.iscb.platform.core.util.ContextUtil;

public class MServiceImportJobTest {

    @Test
    public void importsEveryDtsUnderThePackageCountingMicroservicesOnly() {
        // isc_apic_group is not registered, so its record fails uncounted and the import goes on.
        EntityMetadataCache.register(new MainEntityType("isc_apic_mservice", "Microservice", "number", "name", "group"));
        RequestContextCreator.restoreForMQ(ContextUtil.createRequestContext("A1", "T1", "U1", "U1"));
        MServiceImportJob job = new MServiceImportJob("Preset", "isc/iscb/mservice");
        // Planned for now, so the notify below lets the loader start it at once.
        long id = JobEngine.submit(job, new Timestamp(System.currentTimeMillis()));
        JobLoader.notify(System.currentTimeMillis());
        assertEquals("COMPLETE", JobEngineTest.waitForEnd(id, 10000));
        assertEquals("同步完成，总数：3；成功：3", JobEngineTest.row(id).get("fsummary"));
        // 1103 is the primary key of one imported microservice, and its name comes from the
        // package data.
        assertEquals("Stock query", BusinessDataServiceHelper.loadSingle(1103L, "isc_apic_mservice").get("name"));
        Job.Progress progress = job.getRealtimeProgress();
        // Total, completed and description are joined so one assertion checks both counters are 3
        // and that the description repeats the counts with no failures.
        assertEquals("3/3 同步中，总计：3，成功：3， 失败：0", progress.getTotal() + "/" + progress.getCompleted() + " " + progress.getDescription());
    }
}
