/*
 * Holds one account's id with its system and MQ connections, each keyed by connection id, for
 * lookups by id and a readable summary.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Map;

/**
 * An account with its system connections (isc_database_link) and MQ connections (isc_mq_server).
 */
public class AccountInfo {

    private final String id;
    private final Map<Long, ConnectionInfo> systemConnections;
    private final Map<Long, ConnectionInfo> mqConnections;

    AccountInfo(String id, Map<Long, ConnectionInfo> systemConnections, Map<Long, ConnectionInfo> mqConnections) {
        this.id = id;
        this.systemConnections = systemConnections;
        this.mqConnections = mqConnections;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns null when the account has no system connection with that id. Both maps are kept as
     * passed in, without copying.
     */
    public ConnectionInfo getSystemConnection(long id) {
        return systemConnections.get(id);
    }

    public ConnectionInfo getMqConnection(long id) {
        return mqConnections.get(id);
    }

    @Override
    public String toString() {
        return "account " + id + ": system connections " + systemConnections.values() + ", MQ connections " + mqConnections.values();
    }
}
