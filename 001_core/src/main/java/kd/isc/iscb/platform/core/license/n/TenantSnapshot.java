/*
 * Writes one info log message per call. It holds the current tenant's id and unused licence count,
 * then one line per account, read through LicenseCache so that a first call loads the tenant.
 */
package kd.isc.iscb.platform.core.license.n;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Logs the licence information of the current tenant.
 */
public class TenantSnapshot {

    private static final Log LOGGER = LogFactory.getLog(TenantSnapshot.class);

    private static final TenantSnapshot INSTANCE = new TenantSnapshot();

    public static TenantSnapshot getInstance() {
        return INSTANCE;
    }

    public void printSnapshot() {
        TenantInfo tenant = LicenseCache.getTenant();
        StringBuilder sb = new StringBuilder("tenant ").append(tenant.getId()).append(", unused licences: ")
                .append(tenant.getUnusedLicenseCount());
        for (AccountInfo account : tenant.getAccounts()) {
            sb.append('\n').append(account);
        }
        LOGGER.info(sb.toString());
    }
}
