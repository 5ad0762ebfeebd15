// Stand-in for the host platform: connections to the database of a route. The URL comes from the setting
// ISC_DB_URL_<route>; the default is an H2 database in memory that lives as long as the JVM. On the
// first connection to a database the schema that the core ships is run on it.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import kd.bos.stub.Settings;

public class TX {

    static final String SCHEMA = "kd/isc/iscb/platform/core/schema.sql";

    private static final Set<String> PREPARED = new HashSet<String>();

    public static Connection getConnection(String route, boolean requiresNew) {
        String url = Settings.get("ISC_DB_URL_" + route, "jdbc:h2:mem:" + route.toLowerCase() + ";DB_CLOSE_DELAY=-1");
        try {
            Connection cn = DriverManager.getConnection(url);
            synchronized (PREPARED) {
                if (PREPARED.add(url) && TX.class.getClassLoader().getResource(SCHEMA) != null) {
                    try (Statement s = cn.createStatement()) {
                        s.execute("RUNSCRIPT FROM 'classpath:/" + SCHEMA + "'");
                    }
                }
            }
            return cn;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
