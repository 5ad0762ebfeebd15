/*
 * Replays one execution log. Its stored source_data JSON is parsed into a map and written through
 * a DataCopyOutput built for the log's data copy scheme, and then the log is marked succeeded.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * Writes the source data that an execution log kept again, to the target of the log's scheme.
 */
public class ExecutionLogRetry {

    @SuppressWarnings("unchecked")
    public static void execute(DynamicObject log) {
        DynamicObject scheme = log.getDynamicObject("data_copy_execution").getDynamicObject("data_copy");
        DataCopyOutput output = new DataCopyOutput(new DataCopyConsumer(scheme));
        try {
            try {
                output.write((Map<String, Object>) Json.toObject(D.s(log.get("source_data"))));
                output.commit();
            } catch (RuntimeException e) {
                output.rollback(e);
                throw e;
            }
        } finally {
            output.dispose();
        }
        DataCopyTask.succeedLog(log);
    }
}
