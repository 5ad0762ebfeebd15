/*
 * Opens a JDBC connection from an isc_database_link record's url, user and password, and checks
 * that a fixed-size payload can be read through an open connection; open() is package-private and
 * is reached through ConnectionManager.
 */
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Opens the JDBC connections of isc_database_link records (url, user, password) and tests them.
 */
public class ConnectionFactory {

    static final int SPEED_TEST_BYTES = 512 * 1024;

    Connection open(DynamicObject config) {
        try {
            return DriverManager.getConnection(config.getString("url"), config.getString("user"), config.getString("password"));
        } catch (SQLException e) {
            throw ConnectorError.CONNECT_FAILED.create(e, config.getString("name"), e.getMessage());
        }
    }

    /**
     * Reads 512 KB that the database makes through the connection.
     */
    public void netSpeedTest(ConnectionWrapper cn) {
        // The database itself builds SPEED_TEST_BYTES (524288) 'x' characters, so the whole
        // payload has to cross the network to this side.
        String data = D.s(DbUtil.executeScalar(cn.getConnection(), "SELECT REPEAT('x', " + SPEED_TEST_BYTES + ")"));
        // A null or shorter result means the data did not arrive whole.
        if (data == null || data.length() != SPEED_TEST_BYTES) {
            throw new IscBizException(ResManager.loadKDString("网速测试读取的数据不完整。", "ConnectionFactory_0", "isc-iscb-platform-core"));
        }
    }
}
