/*
 * Drives the job engine with a test job whose param decides what it does: ok just runs, fail
 * throws, cancel interrupts itself and checks the cancel signal, and mutexN runs under mutex N.
 * Jobs are submitted with a planned time, the loader is notified with a time, and the test polls
 * the job instance table until a final state and summary appear. The cases cover due and future
 * plans, the submitter's context, mutex scopes and slot limits, a row whose factory class is
 * missing, and immediate starts under another context.
 */
package kd.isc.iscb.platform.core.job;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class JobEngineTest {

    /**
     * Its param says what it does, and its summary who ran it.
     */
    public static class EchoJob implements Job {

        private final String param;
        private final long mutex;
        /**
         * Set by run from the current context, so the summary and progress show who ran the job;
         * null before that.
         */
        private String ranBy;

        EchoJob(String param) {
            this.param = param;
            // A param such as mutex42 gives mutex 42 by parsing what follows the five-letter
            // prefix; any other param gives 0, which run also treats differently from a real
            // mutex.
            this.mutex = param.startsWith("mutex") ? Long.parseLong(param.substring(5)) : 0L;
        }

        public String getTitle() {
            return "echo";
        }

        public String getParam() {
            return param;
        }

        /**
         * Gives the factory that turns a stored title and param back into an EchoJob.
         */
        public JobFactory getFactory() {
            return new EchoFactory();
        }

        public String getJobSummary() {
            return param + " by " + ranBy;
        }

        public Progress getRealtimeProgress() {
            // One unit of work in all, counted as completed once run has set ranBy.
            return new Progress(1, ranBy == null ? 0 : 1, param);
        }

        public long getMutex() {
            return mutex;
        }

        public void run() {
            ranBy = RequestContext.get().getUserName();
            D.sleep(mutex == 0 ? 0 : 300);
            if ("fail".equals(param)) {
                throw new IllegalStateException("echo failed");
            }
            if ("cancel".equals(param)) {
                // Interrupting the thread before checking the cancel signal is how this job
                // cancels itself; the test expects it to end TERMINATED.
                Thread.currentThread().interrupt();
                SignalManager.checkCancelSignal();
            }
        }
    }

    public static class EchoFactory implements JobFactory {
        public Job restore(String title, String param) {
            return new EchoJob(param);
        }
    }

    @BeforeClass
    public static void setUp() {
        // Shortens the job coordination interval, which the mutex tests rely on to finish within
        // their timeouts.
        System.setProperty("isc_job_coordinate_interval", "1");
        EntityMetadataCache.register(new MainEntityType("isc_job_mutex", "Job mutex", "number", "name", "max_threads", "scope"));
        RequestContextCreator.restoreForMQ(ContextUtil.createRequestContext("A1", "T1", "U1", "U1"));
    }

    /**
     * Saves a mutex that allows two threads in the given scope and returns its id, which callers
     * put after the mutex prefix of a param.
     */
    private static long mutex(String scope) {
        DynamicObject m = new DynamicObject(EntityMetadataCache.getDataEntityType("isc_job_mutex"));
        m.set("scope", scope);
        m.set("max_threads", 2);
        SaveServiceHelper.save(new DynamicObject[] {m});
        return (Long) m.getPkValue();
    }

    /**
     * Reads the state, remark, summary and planned time of one job instance; the other tests in
     * these packages use it too.
     */
    public static DataRow row(long id) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            return DbUtil.executeRow(cn, "SELECT fstate, fremark, fsummary, fplan_time FROM t_isc_job_inst WHERE fid=?",
                    Collections.<Object>singletonList(id), Collections.singletonList(Types.BIGINT));
        } finally {
            DbUtil.close(cn);
        }
    }

    /**
     * Polls every 50 ms until the job is neither READY nor RUNNING and has a summary, or time runs
     * out, then returns the last state seen. A job still READY at the deadline returns READY,
     * which tests use to show it did not run.
     */
    public static String waitForEnd(long id, long millis) {
        long end = System.currentTimeMillis() + millis;
        DataRow row = row(id);
        // The job's own state may come before the loader's, which writes the summary too.
        while (("READY".equals(row.get("fstate")) || "RUNNING".equals(row.get("fstate")) || row.get("fsummary") == null)
                && System.currentTimeMillis() < end) {
            D.sleep(50);
            row = row(id);
        }
        return D.s(row.get("fstate"));
    }

    private static long submit(String param, long delay) {
        return JobEngine.submit(new EchoJob(param), new Timestamp(System.currentTimeMillis() + delay));
    }

    @Test
    public void aDueJobRunsUnderItsSubmittersContextAndRecordsHowItEnded() {
        long now = System.currentTimeMillis();
        long ok = submit("ok", 60000);
        long failing = submit("fail", 60000);
        long cancelled = submit("cancel", 60000);
        // All three are planned a minute ahead, so notifying with the current time leaves ok READY
        // after 200 ms.
        JobLoader.notify(now);
        assertEquals("READY", waitForEnd(ok, 200));
        // Clearing the context before the later notify shows that the job runs as its submitter
        // U1, not as whoever notifies.
        RequestContextCreator.restoreForMQ(null);
        // A time 61 seconds on is past all three plans, so each becomes due.
        JobLoader.notify(now + 61000);
        assertEquals("COMPLETE", waitForEnd(ok, 5000));
        assertEquals("ok by U1", row(ok).get("fsummary"));
        assertEquals("FAILED", waitForEnd(failing, 5000));
        assertEquals("echo failed", row(failing).get("fremark"));
        assertEquals("TERMINATED", waitForEnd(cancelled, 5000));
        // Restores the shared context for the tests that follow.
        RequestContextCreator.restoreForMQ(ContextUtil.createRequestContext("A1", "T1", "U1", "U1"));
    }

    @Test
    public void theCoordinatorWakesTheLoaderWhereTheMutexMayRun() {
        // No notify follows. The scope listing other servers stays READY, while the local scope
        // and the null scope both complete, so the coordinator has to wake the loader here.
        long elsewhere = submit("mutex" + mutex("server-b, server-c"), 0);
        long here = submit("mutex" + mutex("localhost"), 0);
        long anywhere = submit("mutex" + mutex(null), 0);
        assertEquals("COMPLETE", waitForEnd(here, 10000));
        assertEquals("COMPLETE", waitForEnd(anywhere, 3000));
        assertEquals("READY", waitForEnd(elsewhere, 1500));
    }

    @Test
    public void aJobPlannedForLaterRunsOnceItIsDue() {
        // Planned 1.5 seconds ahead with no notify, so it can only complete through the engine's
        // own scheduling within the 6 seconds.
        assertEquals("COMPLETE", waitForEnd(submit("soon", 1500), 6000));
    }

    @Test
    public void aJobWaitingOnAFullMutexRunsOnceASlotIsFree() {
        // Three jobs share a mutex with two slots, so the third can run only once one of the first
        // two has finished.
        String param = "mutex" + mutex(null);
        long[] ids = {submit(param, 0), submit(param, 0), submit(param, 0)};
        for (long id : ids) {
            assertEquals("COMPLETE", waitForEnd(id, 6000));
        }
    }

    @Test
    public void aRowThatCannotBeRestoredFailsAndTheNextOnesRun() {
        // Inserts a READY row planned in the past whose factory class does not exist, so the
        // loader cannot restore it.
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, "INSERT INTO t_isc_job_inst (fid, ftitle, ftype, fstate, fplan_time) "
                    + "VALUES (7, 'bad', 'no.such.Factory', 'READY', TIMESTAMP '2026-01-01 00:00:00')");
        } finally {
            DbUtil.close(cn, true);
        }
        long ok = submit("ok", 0);
        JobLoader.notify(System.currentTimeMillis());
        // The bad row is marked FAILED with the class-loading error, and the job submitted after
        // it still completes.
        assertEquals("java.lang.ClassNotFoundException: no.such.Factory", row(7).get("fremark"));
        assertEquals("FAILED", row(7).get("fstate"));
        assertEquals("COMPLETE", waitForEnd(ok, 5000));
    }

    @Test
    public void startImmediatelyRunsAJobUnderTheGivenContext() {
        // Planned an hour ahead, so only the immediate start can make it run.
        long later = submit("later", 3600000);
        JobCoordinator.mqSstartImmediately("T1", "A1", "U2", "U2", later);
        assertEquals("COMPLETE", waitForEnd(later, 5000));
        // The summary by U2 shows the job ran under the context passed to the immediate start, not
        // the submitter's.
        assertEquals("later by U2", row(later).get("fsummary"));
        // A mutex scoped to another server keeps even an immediate start from running it here.
        long elsewhere = submit("mutex" + mutex("server-b"), 3600000);
        JobCoordinator.mqSstartImmediately("T1", "A1", "U2", "U2", elsewhere);
        assertEquals("READY", waitForEnd(elsewhere, 300));
        RequestContextCreator.restoreForMQ(ContextUtil.createRequestContext("A1", "T1", "U1", "U1"));
    }
}
