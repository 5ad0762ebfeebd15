package kd.isc.iscb.platform.core.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class JobEngine {

    /**
     * Records the job in t_isc_job_inst, ready to run at the given time under the current request
     * context, keeps the job to run as it is on this server, and tells the coordinator. A job that
     * gives its own id replaces its earlier row.
     *
     * @return the id of the job's row
     */
    public static long submit(Job job, Timestamp time) {
        long id = job.getId() == null ? IDService.get().genLongId() : D.l(job.getId());
        RequestContext ctx = RequestContext.get();
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, "DELETE FROM t_isc_job_inst WHERE fid=?", Collections.<Object>singletonList(id),
                    Collections.singletonList(Types.BIGINT));
            String sql = "INSERT INTO t_isc_job_inst (fid, ftitle, ftype, fparam, fstate, fplan_time, fmutex, fowner_id, "
                    + "ftenant_id, faccount_id, fuser_id, fuser_name) VALUES (?, ?, ?, ?, 'READY', ?, ?, ?, ?, ?, ?, ?)";
            DbUtil.executeUpdate(cn, sql,
                    Arrays.<Object>asList(id, job.getTitle(), job.getFactory().getClass().getName(), job.getParam(), time,
                            job.getMutex(), job.getOwnerId(), ctx == null ? null : ctx.getTenantId(),
                            ctx == null ? null : ctx.getAccountId(), ctx == null ? null : ctx.getUserId(),
                            ctx == null ? null : ctx.getUserName()),
                    Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT,
                            Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR));
        } finally {
            DbUtil.close(cn, true);
        }
        JobLoader.submitted(id, job);
        JobCoordinator.notifyOtherServer(job);
        return id;
    }
}
