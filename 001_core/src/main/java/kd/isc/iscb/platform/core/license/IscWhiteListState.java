/*
 * Lists the possible outcomes of a white list check, each with a localized label. IscWhiteListUtil
 * stores name() as the state string, and isValid treats only NORMAL as valid.
 */
package kd.isc.iscb.platform.core.license;

import kd.bos.dataentity.resource.ResManager;

/**
 * 白名单状态
 */
public enum IscWhiteListState {
    NORMAL {
        @Override
        String label() {
            return ResManager.loadKDString("正常", "IscWhiteListState_0", "isc-iscb-platform-core", new Object[0]);
        }
    },
    INVALID {
        @Override
        String label() {
            return ResManager.loadKDString("签名不合法", "IscWhiteListState_1", "isc-iscb-platform-core", new Object[0]);
        }
    },
    UNDEPLOYED {
        @Override
        String label() {
            return ResManager.loadKDString("资源未部署", "IscWhiteListState_2", "isc-iscb-platform-core", new Object[0]);
        }
    },
    CORRUPT {
        @Override
        String label() {
            return ResManager.loadKDString("资源已篡改", "IscWhiteListState_3", "isc-iscb-platform-core", new Object[0]);
        }
    };
    /**
     * Package-private, so labels can only be read from within this package.
     */
    abstract String label();
}
