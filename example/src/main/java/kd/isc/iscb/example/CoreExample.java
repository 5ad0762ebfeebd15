package kd.isc.iscb.example;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.stub.CloudApiServer;
import kd.bos.stub.Host;
import kd.isc.iscb.platform.core.datacomp.DataCompThread;
import kd.isc.iscb.platform.core.dc.e.ExecutionLogRedoJob;
import kd.isc.iscb.platform.core.imp.MServiceImportJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.license.UpdateCloudWhiteListJob;
import kd.isc.iscb.platform.core.solution.SolutionResourceImportJob;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * Plays the host: starts the stand-in from the JSON file of the first argument, submits the job
 * that the second names through the job engine, waits for its row to end and prints it.
 */
public class CoreExample {

    private static Job createJob(String[] args) throws Exception {
        switch (args[1]) {
            case "mservice-import":
                return new MServiceImportJob("Preset microservices", args.length > 2 ? args[2] : "isc/iscb/mservice");
            case "solution-import":
                return new SolutionResourceImportJob("Solutions");
            case "log-redo":
                List<Object> logIds = new ArrayList<Object>();
                for (String logId : args[2].split(",")) {
                    logIds.add(Long.parseLong(logId));
                }
                return new ExecutionLogRedoJob(logIds);
            case "data-comp":
                return new DataCompThread(Long.parseLong(args[2]));
            case "cloud-white-list":
                System.setProperty("ISC_CLOUD_API_URL", CloudApiServer.start(Paths.get(args[2])));
                return new UpdateCloudWhiteListJob("Cloud white list", "");
            default:
                throw new IllegalArgumentException("unknown job: " + args[1]);
        }
    }

    public static void main(String[] args) throws Exception {
        Host.start(Paths.get(args[0]));
        long id = JobEngine.submit(createJob(args), new Timestamp(System.currentTimeMillis()));
        System.out.println("submitted job " + id + "; the job coordinator starts it within seconds");
        DataRow row;
        do {
            D.sleep(500);
            Connection cn = TX.getConnection("ISCB", false);
            try {
                row = DbUtil.executeRow(cn, "SELECT ftitle, fstate, fremark, fsummary FROM t_isc_job_inst WHERE fid=?",
                        Collections.<Object>singletonList(id), Collections.singletonList(Types.BIGINT));
            } finally {
                DbUtil.close(cn);
            }
            // A job may write its own end before the loader records the remark and the summary.
        } while ("READY".equals(row.get("fstate")) || "RUNNING".equals(row.get("fstate")) || row.get("fsummary") == null);
        System.out.println(row.get("ftitle") + ": " + row.get("fstate"));
        if (D.s(row.get("fremark")) != null) {
            System.out.println(row.get("fremark"));
        }
        System.out.println(row.get("fsummary"));
        // The cloud API stand-in's server thread would keep the JVM alive.
        System.exit(0);
    }
}
