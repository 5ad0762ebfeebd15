/*
 * Chooses the ServiceEvent implementation for a full name; only the AccountEvent protocol is
 * recognized.
 */
package kd.isc.iscb.platform.core.connector.self.serviceEvent;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 加载服务实例
 */
public class ServiceEventFactory {

    public static ServiceEvent create(String fullName) {
        String evtNumber = fullName.substring(fullName.lastIndexOf('/') + 1);
        if (fullName.startsWith(AccountEvent.PROTOCOL + "://")) {
            return new AccountEvent(evtNumber);
        }
        throw new IscBizException(String.format(ResManager.loadKDString("全名参数不正确，不支持同步全名为%s的加载服务", "ServiceEventFactory_2", "isc-iscb-platform-core"), fullName));
    }
}
