/*
 * Sets a data copy log's state to OMITTED, FAILED or SUCCESS and saves it at once. Each call also
 * writes the error field, so a success or omission clears an earlier error.
 */
package kd.isc.iscb.platform.core.dc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Records the outcome of data copy execution logs.
 */
public class DataCopyTask {

    public static void omitLog(DynamicObject log) {
        setState(log, "OMITTED", null);
    }

    public static void updateLog(DynamicObject log, Throwable error) {
        // The message of the error and its causes, cut to 2000 characters.
        setState(log, "FAILED", StringUtil.trim(StringUtil.getCascadeMessage(error), 2000));
    }

    public static void succeedLog(DynamicObject log) {
        setState(log, "SUCCESS", null);
    }

    private static void setState(DynamicObject log, String state, String error) {
        log.set("state", state);
        log.set("error", error);
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
