/*
 * Answers license questions for the current account from the tenant license data held in
 * LicenseCache, and checks per-resource white list entries through IscWhiteListItem. Connection
 * checks first look in the cached account. Only when the account or the connection is missing do
 * they reload the tenant and look again, so an unknown connection id ends in an exception rather
 * than a false result. refreshCache reloads the local cache and then broadcasts a refresh, with
 * the tenant and account ids, to the app's other nodes.
 */
package kd.isc.iscb.platform.core.license;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.license.n.AccountInfo;
import kd.isc.iscb.platform.core.license.n.ConnectionInfo;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.platform.core.license.n.TenantSnapshot;
import kd.isc.iscb.util.dt.D;

public class IscLicenseUtil {
    /**
     * A resource with no white list item counts as unlicensed; otherwise the item decides validity
     * against the already loaded object.
     */
    public static boolean resHasLicense(DynamicObject res) {
        String type = res.getDataEntityType().getName();
        long id = D.l(res.get("id"));

        IscWhiteListItem item = IscWhiteListItem.get(type, id);
        if (item == null) {
            return false;
        }

        return item.isValid(res);
    }

    /**
     * Same check for callers that only have the entity type name and id, so the item validates
     * without a loaded object.
     */
    public static boolean resHasLicense(String type, long id) {
        IscWhiteListItem item = IscWhiteListItem.get(type, id);
        if (item == null) {
            return false;
        }

        return item.isValid();
    }

    public static boolean mqHasLicense(long connectionId) {
        RequestContext current = RequestContext.get();
        TenantInfo tenant = LicenseCache.getTenant();
        String accountId = current.getAccountId();
        AccountInfo account = tenant.getAccount(accountId);
        // MQ connections are looked up apart from system connections; a missing account and a
        // missing connection both take the reload path.
        ConnectionInfo cn = account == null ? null : account.getMqConnection(connectionId);
        if (cn == null) {
            cn = refreshLicense(connectionId, accountId, true);
        }
        return cn.isValid();
    }

    public static boolean hasLicense(long connectionId) {
        return hasLicense(connectionId, null, null, null);
    }

    public static boolean hasLicense(long connectionId, String name, String number, String type) {
        RequestContext current = RequestContext.get();
        TenantInfo tenant = LicenseCache.getTenant();
        String accountId = current.getAccountId();
        AccountInfo account = tenant.getAccount(accountId);
        ConnectionInfo cn = account == null ? null : account.getSystemConnection(connectionId);
        if (cn == null) {
            cn = refreshLicense(connectionId, accountId, false);
        }
        // The match check runs only when a type is given. A connection whose type or number
        // differs then throws CONNECTION_TYPE_NOT_MATCHED instead of returning false; with type
        // set and number null, cn.getNumber().equals(null) is false, so it throws too.
        if (type != null) {
            if (!cn.getType().equals(type) || !cn.getNumber().equals(number)) {
                throw ConnectorError.CONNECTION_TYPE_NOT_MATCHED.create(name, number, type, cn.getName(), cn.getNumber(), cn.getType());
            }
        }
        return cn.isValid();
    }

    /**
     * Reloads the tenant through refreshTenant2 and never returns null: a missing account or
     * connection after the reload throws IllegalArgumentException.
     */
    private static ConnectionInfo refreshLicense(long connectionId, String accountId, boolean isMQ) {
        TenantInfo tenant = LicenseCache.refreshTenant2();
        AccountInfo account = tenant.getAccount(accountId);
        if (account == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("当前账套下没有找到任何连接的配置信息！", "IscLicenseUtil_0", "isc-iscb-platform-core", new Object[0]));
        }
        ConnectionInfo cn = isMQ ? account.getMqConnection(connectionId) : account.getSystemConnection(connectionId);
        if (cn == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("当前账套下没有找到连接(%s )的配置信息！", "IscLicenseUtil_3", "isc-iscb-platform-core", new Object[0]), connectionId));
        }
        return cn;
    }


    public static boolean hasUnusedLicenseCount() {
        return LicenseCache.getTenant().getUnusedLicenseCount() > 0;
    }

    public static TenantInfo getTenantLicenseInfo() {
        return LicenseCache.getTenant();
    }

    public static void refreshCache() {
        // The local reload happens before the broadcast that calls refreshTenantForMQ on other
        // nodes with the tenant and account ids.
        LicenseCache.refreshTenant();
        RequestContext ctx = RequestContext.get();
        BroadcastService.broadcastMessageWithApp("iscb", LicenseCache.class.getName(), "refreshTenantForMQ", new String[]{ctx.getTenantId(), ctx.getAccountId()});
    }

    public static void printTenantLicenseInfo() {
        TenantSnapshot.getInstance().printSnapshot();
    }
}
