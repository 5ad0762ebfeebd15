/*
 * Tests SolutionResourceImportJob: a job run that imports the solutions shipped in the resource
 * jar, and uploadSolution of a zipped dts file. Setup points the file root at target/files and
 * registers the microservice and solution entities, with the solution linking to a microservice
 * through mservice. It then restores a request context for the jobs and saves. Each upload takes a
 * one-entry zip built in memory by zip().
 */
package kd.isc.iscb.platform.core.solution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Timestamp;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobEngineTest;
import kd.isc.iscb.platform.core.job.JobLoader;
import kd.isc.iscb.platform.core.solution.SolutionResourceImportJob.UploadState;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.except.IscBizException;

public class SolutionResourceImportJobTest {

    @BeforeClass
    public static void setUp() {
        // Imported logo files land under this root; the first test looks up the logo path relative
        // to target/files.
        System.setProperty("ISC_FILE_ROOT", new File("target/files").getAbsolutePath());
        EntityMetadataCache.register(new MainEntityType("isc_apic_mservice", "Microservice", "number", "name", "group"));
        EntityMetadataCache.register(new MainEntityType("isc_solution_center", "Solution", "number", "name", "version", "logo",
                "is_deployed", "mservice:isc_apic_mservice"));
        RequestContextCreator.restoreForMQ(ContextUtil.createRequestContext("A1", "T1", "U1", "U1"));
    }

    /**
     * Submits a fresh job on each call and notifies the loader with the current time. It waits at
     * most 10000 ms for COMPLETE and returns the job row's fsummary text.
     */
    private static String runJob() {
        long id = JobEngine.submit(new SolutionResourceImportJob("Solutions"), new Timestamp(System.currentTimeMillis()));
        JobLoader.notify(System.currentTimeMillis());
        assertEquals("COMPLETE", JobEngineTest.waitForEnd(id, 10000));
        return (String) JobEngineTest.row(id).get("fsummary");
    }

    @Test
    public void importsTheSolutionsOfTheResourceJarOnceTheyAreNewer() throws Exception {
        // The two runs depend on their order. The first imports solution 2101 with its
        // microservice MS05 and its logo, leaving is_deployed null. The second finds the same
        // version and ignores it.
        assertEquals("总数：1个，成功：1个。", runJob());
        DynamicObject solution = BusinessDataServiceHelper.loadSingle(2101L, "isc_solution_center");
        assertEquals("MS05", solution.getDynamicObject("mservice").get("number"));
        assertNull(solution.get("is_deployed"));
        assertTrue(new File("target/files", solution.getString("logo")).isFile());
        assertEquals("总数：1个，成功：0个，忽略：1，本地方案版本小于或等于当前系统版本。", runJob());

        // The last line counts without a line break after it.
        String newer = "{\"$entityname\":\"isc_solution_center\",\"$id\":2101,\"number\":\"SOL01\",\"version\":\"1.0.10\"}";
        // uploadSolution accepts version 1.0.10 as newer than the stored one and overwrites the
        // stored version.
        assertEquals(UploadState.SUCCESS, SolutionResourceImportJob.uploadSolution(zip("s.dts", newer)));
        assertEquals("1.0.10", BusinessDataServiceHelper.loadSingle(2101L, "isc_solution_center").get("version"));
    }

    @Test
    public void refusesAZipWithoutASolution() throws Exception {
        // A zip with no .dts entry raises KDBizException. A dts whose $entityname is another
        // entity raises IscBizException naming that entity's display name.
        try {
            SolutionResourceImportJob.uploadSolution(zip("readme.txt", "no dts"));
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().startsWith("压缩文件中获取的方案（dts文件）内容为空"));
        }
        try {
            SolutionResourceImportJob.uploadSolution(zip("s.dts", "{\"$entityname\":\"isc_apic_mservice\",\"$id\":1199}\n"));
            fail();
        } catch (IscBizException e) {
            assertEquals("dts文件类型不是[解决方案]，而是[Microservice]", e.getMessage());
        }
    }

    /**
     * Closing the ZipOutputStream finishes the archive before its bytes are copied; the returned
     * stream is positioned before its single entry.
     */
    private static ZipInputStream zip(String name, String content) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes("UTF-8"));
        }
        return new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
    }
}
