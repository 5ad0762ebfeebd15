package kd.isc.iscb.platform.core.datacomp.strategy;

import java.math.BigDecimal;

import kd.isc.iscb.platform.core.datacomp.param.DataCompParam;
import kd.isc.iscb.util.db.DataRow;

/**
 * Also finds the target rows whose compared fields differ from the source row's; numbers are
 * compared by value, everything else by its text.
 */
public class CheckConsistencyStrategy implements CompStrategy {

    @Override
    public Result compare(DataCompParam param, DataRow source, DataRow target) {
        if (target == null) {
            return Result.NOT_EXIST;
        }
        for (String field : param.getCompareFields()) {
            if (!normalize(source.get(field)).equals(normalize(target.get(field)))) {
                return Result.NOT_UPDATE;
            }
        }
        return Result.CONSISTENT;
    }

    private static String normalize(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }
}
