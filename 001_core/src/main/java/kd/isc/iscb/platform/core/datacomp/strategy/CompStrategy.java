package kd.isc.iscb.platform.core.datacomp.strategy;

import kd.isc.iscb.platform.core.datacomp.param.DataCompParam;
import kd.isc.iscb.util.db.DataRow;

/**
 * Compares a source row with the target row of the same key.
 */
public interface CompStrategy {

    enum Result {
        CONSISTENT, NOT_EXIST, NOT_UPDATE
    }

    /**
     * @param target the target row of the source row's key; null when there is none
     */
    Result compare(DataCompParam param, DataRow source, DataRow target);
}
