package kd.isc.iscb.platform.core.datacomp.strategy;

import kd.isc.iscb.platform.core.datacomp.param.DataCompParam;
import kd.isc.iscb.util.db.DataRow;

/**
 * Finds the source rows that the target misses.
 */
public class CheckExistStrategy implements CompStrategy {

    @Override
    public Result compare(DataCompParam param, DataRow source, DataRow target) {
        return target == null ? Result.NOT_EXIST : Result.CONSISTENT;
    }
}
