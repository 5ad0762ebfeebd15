/*
 * Bundles an isc_database_link record with the JDBC connection opened for it and the factory that
 * opened it, so a caller holds one object for SQL and speed tests and can close it with
 * try-with-resources.
 */
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.db.DbUtil;

/**
 * A connection of an isc_database_link record: its config, its JDBC connection and its factory.
 */
public class ConnectionWrapper implements AutoCloseable {

    private final DynamicObject config;
    private final Connection connection;
    private final ConnectionFactory factory;

    ConnectionWrapper(DynamicObject config, Connection connection, ConnectionFactory factory) {
        this.config = config;
        this.connection = connection;
        this.factory = factory;
    }

    public DynamicObject getConfig() {
        return config;
    }

    public Connection getConnection() {
        return connection;
    }

    public ConnectionFactory getFactory() {
        return factory;
    }

    @Override
    public void close() {
        // Only the JDBC connection is released; the config and factory references are left as they
        // are.
        DbUtil.close(connection);
    }
}
