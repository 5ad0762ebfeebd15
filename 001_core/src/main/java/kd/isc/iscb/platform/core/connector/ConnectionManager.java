package kd.isc.iscb.platform.core.connector;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;

/**
 * Opens the connections of isc_database_link records. A connection needs a licence, unless the
 * caller works for a licensed resource and says so with pushResLicense(true) on its thread.
 */
public class ConnectionManager {

    private static final ThreadLocal<Deque<Boolean>> RES_LICENSE = ThreadLocal.withInitial(ArrayDeque::new);

    private static final ConnectionFactory FACTORY = new ConnectionFactory();

    public static void pushResLicense(boolean hasLicense) {
        RES_LICENSE.get().push(hasLicense);
    }

    public static void popResLicense() {
        RES_LICENSE.get().pop();
    }

    /**
     * Whether the caller said on this thread that it works for a licensed resource.
     */
    public static boolean hasResLicense() {
        Boolean top = RES_LICENSE.get().peek();
        return top != null && top;
    }

    public static ConnectionWrapper getConnection(long id) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(id, "isc_database_link");
        if (config == null) {
            throw ConnectorError.CONNECTION_NOT_FOUND.create(id);
        }
        if (!hasResLicense() && !IscLicenseUtil.hasLicense(id)) {
            throw ConnectorError.NO_LICENSE.create(config.getString("name"));
        }
        return new ConnectionWrapper(config, FACTORY.open(config), FACTORY);
    }
}
