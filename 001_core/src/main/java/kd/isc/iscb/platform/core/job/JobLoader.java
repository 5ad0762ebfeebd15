/*
 * Runs background jobs from t_isc_job_inst. notify selects the READY rows planned up to a time. It
 * restores each job, either the in-memory job submitted on this server or one built by the factory
 * class named in ftype, and checks the job's mutex. It then claims the row by changing READY to
 * RUNNING before handing the job to ScheduleManager. run records COMPLETE, TERMINATED or FAILED
 * with a remark and a summary. The conditional READY-to-RUNNING update keeps two servers or calls
 * from running one row twice.
 */
package kd.isc.iscb.platform.core.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Loads the jobs whose time has come from t_isc_job_inst and runs them, recording how each ended.
 */
public class JobLoader {

    private static final Log LOGGER = LogFactory.getLog(JobLoader.class);

    /**
     * The jobs submitted on this server and not yet taken, by row id; they run as they are, so a
     * job that submits itself again keeps its state.
     */
    private static final Map<Long, Job> SUBMITTED = new ConcurrentHashMap<Long, Job>();

    /**
     * Called by JobEngine.submit after the row is written; a later submit with the same id
     * replaces the job held here.
     */
    static void submitted(long jobId, Job job) {
        SUBMITTED.put(jobId, job);
    }

    /**
     * Runs each ready job planned at or before the time whose mutex allows this server, under the
     * request context of its submitter.
     */
    public static void notify(long time) {
        // The ids are collected and the connection is closed before any job is restored or run, so
        // no query connection stays open during job work.
        List<Long> ids = new ArrayList<Long>();
        Connection cn = TX.getConnection("ISCB", false);
        try {
            ObjectReader<DataRow> reader = DbUtil.executeQuery(cn,
                    "SELECT fid FROM t_isc_job_inst WHERE fstate='READY' AND fplan_time<=? ORDER BY fplan_time",
                    Collections.<Object>singletonList(new Timestamp(time)), Collections.singletonList(Types.TIMESTAMP));
            try {
                for (DataRow row = reader.read(); row != null; row = reader.read()) {
                    ids.add(D.l(row.get("fid")));
                }
            } finally {
                reader.close();
            }
        } finally {
            DbUtil.close(cn);
        }
        // Each job runs under its submitter's context, rebuilt from the row's account, tenant and
        // user ids and user name. The caller's context is restored in the finally block even if a
        // step throws.
        RequestContext current = RequestContext.get();
        try {
            for (long id : ids) {
                DataRow row = load(id);
                RequestContextCreator.restoreForMQ(ContextUtil.createRequestContext(D.s(row.get("faccount_id")),
                        D.s(row.get("ftenant_id")), D.s(row.get("fuser_id")), D.s(row.get("fuser_name"))));
                Job job;
                try {
                    job = restore(row);
                } catch (Throwable e) {
                    LOGGER.error("job not restorable: " + id, e);
                    // A job that cannot be restored is marked FAILED, with its message cut to 255
                    // characters. The READY condition leaves alone a row that was already taken.
                    update("UPDATE t_isc_job_inst SET fstate='FAILED', fremark=? WHERE fid=? AND fstate='READY'",
                            StringUtil.trim(remark(e), 255), id);
                    continue;
                }
                // A job that its mutex keeps off this server stays READY for a later notify or
                // another server.
                if (JobMutex.isExecutableOnThisServer(job)) {
                    enqueueDirectly(id, job);
                }
            }
        } finally {
            RequestContextCreator.restoreForMQ(current);
        }
    }

    /**
     * The job of that row: the one submitted on this server, else restored through the factory the
     * row names.
     */
    public static Job restore(long jobId) {
        return restore(load(jobId));
    }

    private static Job restore(DataRow row) {
        Job job = SUBMITTED.get(D.l(row.get("fid")));
        if (job != null) {
            return job;
        }
        try {
            // The factory class needs a public no-argument constructor, and reflection failures
            // are rethrown unchecked.
            JobFactory factory = (JobFactory) Class.forName(D.s(row.get("ftype"))).newInstance();
            return factory.restore(D.s(row.get("ftitle")), D.s(row.get("fparam")));
        } catch (ReflectiveOperationException e) {
            throw D.e(e);
        }
    }

    /**
     * Runs the ready job now under the current request context; a job that another server or call
     * has already taken is left alone.
     */
    public static void enqueueDirectly(long jobId, Job job) {
        // Only the caller whose update changes exactly one row owns the job. If row 42 is claimed
        // twice, the second update finds fstate RUNNING, changes 0 rows and does nothing.
        if (update("UPDATE t_isc_job_inst SET fstate='RUNNING' WHERE fid=? AND fstate='READY'", jobId) == 1) {
            // The two-argument remove drops the entry only while it still maps to this job, so a
            // job resubmitted under the same id in the meantime is kept.
            SUBMITTED.remove(jobId, job);
            ScheduleManager.submit(() -> run(jobId, job), 0);
        }
    }

    private static void run(long jobId, Job job) {
        // The state starts as COMPLETE. A TaskCancelException makes it TERMINATED with its
        // message, and any other throwable makes it FAILED.
        String state = "COMPLETE";
        String remark = null;
        try {
            job.run();
        } catch (TaskCancelException e) {
            state = "TERMINATED";
            remark = e.getMessage();
        } catch (Throwable e) {
            LOGGER.error("job failed: " + job.getTitle(), e);
            state = "FAILED";
            remark = remark(e);
        }
        String summary;
        // If building the summary throws, the exception's cascade message is stored instead, so
        // the final update still runs.
        try {
            summary = job.getJobSummary();
        } catch (Throwable e) {
            summary = StringUtil.getCascadeMessage(e);
        }
        // A job that submitted itself again is ready once more and keeps that state.
        update("UPDATE t_isc_job_inst SET fstate=?, fremark=COALESCE(?, fremark), fsummary=? WHERE fid=? AND fstate<>'READY'",
                state, StringUtil.trim(remark, 255), summary, jobId);
    }

    private static String remark(Throwable e) {
        // Falls back to toString when the message is null, so the remark still names the exception
        // class.
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    /**
     * JobMutex compares this count with max_threads. It counts every RUNNING row of the mutex,
     * whichever server runs it.
     */
    static int countRunning(long mutexId) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            return D.i(DbUtil.executeScalar(cn, "SELECT COUNT(*) FROM t_isc_job_inst WHERE fmutex=? AND fstate='RUNNING'",
                    Collections.<Object>singletonList(mutexId), Collections.singletonList(Types.BIGINT)));
        } finally {
            DbUtil.close(cn);
        }
    }

    private static DataRow load(long jobId) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DataRow row = DbUtil.executeRow(cn, "SELECT * FROM t_isc_job_inst WHERE fid=?", Collections.<Object>singletonList(jobId),
                    Collections.singletonList(Types.BIGINT));
            if (row == null) {
                throw new IscBizException(String.format(ResManager.loadKDString("后台任务（%s）不存在。", "JobLoader_0", "isc-iscb-platform-core"), jobId));
            }
            return row;
        } finally {
            DbUtil.close(cn);
        }
    }

    /**
     * SQL types are inferred from the values: a Long binds as BIGINT and everything else, null
     * included, binds as VARCHAR.
     */
    private static int update(String sql, Object... values) {
        List<Integer> types = new ArrayList<Integer>();
        for (Object v : values) {
            types.add(v instanceof Long ? Types.BIGINT : Types.VARCHAR);
        }
        Connection cn = TX.getConnection("ISCB", false);
        try {
            return DbUtil.executeUpdate(cn, sql, Arrays.asList(values), types);
        } finally {
            DbUtil.close(cn, true);
        }
    }
}
