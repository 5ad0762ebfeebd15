/*
 * Builds a tenant's licence view in its constructor and never changes it afterwards, so a refresh
 * means building a new instance. It loads every database-link and MQ-server record and asks the
 * licence server whether each id is licensed for this tenant and account. It then files the
 * connections under the account and fetches the tenant's unused licence count. LicenseCache
 * constructs it, and TenantSnapshot reads it.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.LicenseServer;
import kd.isc.iscb.util.dt.D;

/**
 * A tenant's accounts that have connections, each connection's validity asked of the licence
 * server, and the tenant's unused licences.
 */
public class TenantInfo {

    private final String id;
    private final Map<String, AccountInfo> accounts = new LinkedHashMap<String, AccountInfo>();
    private final int unusedLicenseCount;

    /**
     * Loads the connections of the account, which holds the records of the current store.
     */
    TenantInfo(String id, String accountId) {
        this.id = id;
        Map<Long, ConnectionInfo> system = load(accountId, "isc_database_link");
        Map<Long, ConnectionInfo> mq = load(accountId, "isc_mq_server");
        // An account with neither kind of connection is left out. getAccount then answers null for
        // it, and getAccounts is empty.
        if (!system.isEmpty() || !mq.isEmpty()) {
            accounts.put(accountId, new AccountInfo(accountId, system, mq));
        }
        unusedLicenseCount = LicenseServer.getUnusedLicenseCount(id);
    }

    private Map<Long, ConnectionInfo> load(String accountId, String entity) {
        Map<Long, ConnectionInfo> map = new LinkedHashMap<Long, ConnectionInfo>();
        // No filter is passed, so every record of the entity is loaded, and the licence server is
        // called once per record.
        for (DynamicObject o : BusinessDataServiceHelper.load(entity, "id,number,name,type", new QFilter[0])) {
            long cid = D.l(o.getPkValue());
            map.put(cid, new ConnectionInfo(cid, o.getString("number"), o.getString("name"), o.getString("type"),
                    LicenseServer.isLicensed(id, accountId, cid)));
        }
        return map;
    }

    public String getId() {
        return id;
    }

    public AccountInfo getAccount(String accountId) {
        return accounts.get(accountId);
    }

    public Iterable<AccountInfo> getAccounts() {
        return accounts.values();
    }

    public int getUnusedLicenseCount() {
        return unusedLicenseCount;
    }
}
