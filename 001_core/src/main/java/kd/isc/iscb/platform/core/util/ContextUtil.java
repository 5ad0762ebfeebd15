package kd.isc.iscb.platform.core.util;

import java.util.UUID;

import kd.bos.context.RequestContext;

public class ContextUtil {

    /**
     * A property of the tenant: the setting of that name, from a system property first, then from
     * an environment variable; null when unset.
     */
    public static String getTenantProperty(String name) {
        String value = System.getProperty(name);
        return value == null ? System.getenv(name) : value;
    }

    public static RequestContext createRequestContext(String account, String tenant) {
        return createRequestContext(account, tenant, null, null);
    }

    public static RequestContext createRequestContext(String account, String tenant, String userId, String userName) {
        RequestContext ctx = new RequestContext();
        ctx.setAccountId(account);
        ctx.setTenantId(tenant);
        ctx.setUserId(userId);
        ctx.setUserName(userName);
        ctx.setTraceId(UUID.randomUUID().toString());
        return ctx;
    }
}
