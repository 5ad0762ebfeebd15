/*
 * Writes an execution's state, counts and error to its isc_data_comp_exe record. Every write
 * reloads the record by the execution id, sets only its own fields and saves it inside a lock on
 * the DataCompParam. As a result, the periodic count refresh and a final state or error write for
 * the same execution never interleave a load with another's save.
 */
package kd.isc.iscb.platform.core.datacomp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.platform.core.datacomp.param.DataCompParam;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Writes an execution's outcome and counts to its isc_data_comp_exe record.
 */
public class DataCompTask {

    public static void setSuccess(DataCompParam param) {
        update(param, "S", true);
    }

    /**
     * F marks failure; the counts go along only when withCounts is true.
     */
    public static void setFailed(DataCompParam param, Throwable error, boolean withCounts) {
        update(param, "F", withCounts);
    }

    /**
     * Saves the error, with the rows and key it happened at when they are known.
     */
    public static void saveErrorLog(DataCompParam param, Throwable error, Object source, Object target, Object key, Object remark) {
        synchronized (param) {
            DynamicObject execution = load(param);
            // The cascade message comes first, then key, source, target and remark, in that order
            // and each on its own line. Null details are left out, so a failure before any row is
            // known records only the message, trimmed to 2000 characters.
            StringBuilder sb = new StringBuilder(StringUtil.getCascadeMessage(error));
            for (Object detail : new Object[] {key, source, target, remark}) {
                if (detail != null) {
                    sb.append('\n').append(detail);
                }
            }
            execution.set("error", StringUtil.trim(sb.toString(), 2000));
            SaveServiceHelper.save(new DynamicObject[] {execution});
        }
    }

    /**
     * A null state leaves the stored state unchanged, which is how the count refresh updates the
     * counts alone.
     */
    static void update(DataCompParam param, String state, boolean withCounts) {
        synchronized (param) {
            DynamicObject execution = load(param);
            if (state != null) {
                execution.set("state", state);
            }
            if (withCounts) {
                Counter c = param.getCounter();
                execution.set("total_count", c.getTotal_count());
                execution.set("success_count", c.getSuccess_count());
                execution.set("failed_count", c.getFailed_count());
                execution.set("not_exist_count", c.getNot_exist_count());
                execution.set("not_update_count", c.getNot_update_count());
                execution.set("syn_total_count", c.getSyn_total_count());
                execution.set("syn_suc_count", c.getSyn_suc_count());
                execution.set("syn_err_count", c.getSyn_err_count());
            }
            SaveServiceHelper.save(new DynamicObject[] {execution});
        }
    }

    /**
     * Reloading on each write means every save starts from the stored record rather than an
     * earlier copy.
     */
    private static DynamicObject load(DataCompParam param) {
        return BusinessDataServiceHelper.loadSingle(param.getExecutionId(), "isc_data_comp_exe");
    }
}
