/*
 * Turns a comparison strategy name into a new CompStrategy object, creating a fresh instance on
 * every call.
 */
package kd.isc.iscb.platform.core.datacomp.factory;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.datacomp.strategy.CheckConsistencyStrategy;
import kd.isc.iscb.platform.core.datacomp.strategy.CheckExistStrategy;
import kd.isc.iscb.platform.core.datacomp.strategy.CheckUpdateStrategy;
import kd.isc.iscb.platform.core.datacomp.strategy.CompStrategy;
import kd.isc.iscb.platform.core.datacomp.strategy.CustomStrategy;
import kd.isc.iscb.util.except.IscBizException;

public class StrategyFactory {

    /**
     * Names must match exactly, including case. An unknown name throws IscBizException with the
     * name in the localized message, and a null name throws NullPointerException from the string
     * switch.
     */
    public static CompStrategy getService(String strategyName) {
        switch (strategyName) {
            case "CheckUpdate":
                return new CheckUpdateStrategy();
            case "CheckExist":
                return new CheckExistStrategy();
            case "CheckConsistency":
                return new CheckConsistencyStrategy();
            case "Custom":
                return new CustomStrategy();
            default:
                throw new IscBizException(String.format(ResManager.loadKDString("%s对应的策略实现未找到", "StrategyFactory_0", "isc-iscb-platform-core"), strategyName));
        }
    }
}
