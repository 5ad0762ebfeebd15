/*
 * Reports a source row as not updated when its target exists but has an older or empty time in the
 * scheme's update-time field.
 */
package kd.isc.iscb.platform.core.datacomp.strategy;

import java.util.Date;

import kd.isc.iscb.platform.core.datacomp.param.DataCompParam;
import kd.isc.iscb.util.db.DataRow;

/**
 * Also finds the target rows that were last updated before their source row.
 */
public class CheckUpdateStrategy implements CompStrategy {

    @Override
    public Result compare(DataCompParam param, DataRow source, DataRow target) {
        if (target == null) {
            return Result.NOT_EXIST;
        }
        // Both values must be Dates, a Timestamp included; anything else throws
        // ClassCastException, which DataCompRunner counts as a failed row.
        Date sourceTime = (Date) source.get(param.getUpdateField());
        Date targetTime = (Date) target.get(param.getUpdateField());
        // Source 10:05 against target 10:00 gives NOT_UPDATE; equal times or a null source time
        // give CONSISTENT.
        return sourceTime != null && (targetTime == null || targetTime.before(sourceTime)) ? Result.NOT_UPDATE : Result.CONSISTENT;
    }
}
