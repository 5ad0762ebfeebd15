package kd.isc.iscb.platform.core.license.n;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * The licence information of each tenant, loaded once and kept until it is refreshed.
 */
public class LicenseCache {

    private static final Map<String, TenantInfo> TENANTS = new ConcurrentHashMap<String, TenantInfo>();

    /**
     * The cached information of the current tenant, loaded on first use.
     */
    public static TenantInfo getTenant() {
        TenantInfo tenant = TENANTS.get(RequestContext.get().getTenantId());
        return tenant == null ? refreshTenant2() : tenant;
    }

    public static void refreshTenant() {
        refreshTenant2();
    }

    /**
     * Reloads the current tenant and answers it.
     */
    public static TenantInfo refreshTenant2() {
        RequestContext ctx = RequestContext.get();
        TenantInfo tenant = new TenantInfo(ctx.getTenantId(), ctx.getAccountId());
        TENANTS.put(tenant.getId(), tenant);
        return tenant;
    }

    // MQ入口方法：其他服务器刷新了租户的许可信息
    public static void refreshTenantForMQ(String tenantId, String accountId) {
        TENANTS.put(tenantId, new TenantInfo(tenantId, accountId));
    }
}
