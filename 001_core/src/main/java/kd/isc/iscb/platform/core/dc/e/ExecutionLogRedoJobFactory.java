/*
 * Converts a list of execution log ids to the comma-joined param that a redo job is stored with,
 * and parses that param back into an ExecutionLogRedoJob when the job is restored.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class ExecutionLogRedoJobFactory implements JobFactory {

    /**
     * The log ids joined by ','.
     */
    public static String getParam(List<Object> logIds) {
        StringBuilder sb = new StringBuilder();
        for (Object id : logIds) {
            // A comma goes only between ids, so ids 5 and 7 give "5,7".
            sb.append(sb.length() == 0 ? "" : ",").append(id);
        }
        return sb.toString();
    }

    @Override
    public Job restore(String title, String param) {
        List<Object> ids = new ArrayList<Object>();
        // Each part is trimmed and parsed as a long, so the restored list holds Long values.
        for (String id : param.split(",")) {
            ids.add(Long.parseLong(id.trim()));
        }
        return new ExecutionLogRedoJob(ids);
    }
}
