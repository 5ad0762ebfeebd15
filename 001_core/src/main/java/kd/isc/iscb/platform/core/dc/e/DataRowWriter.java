/*
 * Writes records as rows of the scheme's target table over the target connection, which is opened
 * on the first non-empty save and released by close(). In each save, rows whose primary key
 * already exists are updated and the rest are inserted in one JDBC batch. With rollback on error,
 * auto-commit is off, so commit() and rollback() act on everything written since the last commit.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.err.DatabaseError;

/**
 * Writes each record as a row of the target table, its keys naming the columns, on the target
 * connection: an update where its primary key is already there, else an insert. In
 * single-transaction mode the rows are committed or rolled back together.
 */
public class DataRowWriter extends AbstractWriter {

    private ConnectionWrapper cn;

    /**
     * The table's primary-key columns as the metadata names them; looked up once per writer and
     * reused, and empty when the table has none.
     */
    private List<String> primaryKey;

    public DataRowWriter(DataCopyConsumer param) {
        super(param);
    }

    @Override
    public void write(Map<String, Object> data) {
        save(Collections.singletonList(data));
    }

    /**
     * Updates the row of each record whose primary key is already in the target table, and
     * inserts the others.
     */
    protected void save(List<Map<String, Object>> rows) {
        // Returns before rows.get(0), which an empty list cannot provide; no connection is opened.
        if (rows.isEmpty()) {
            return;
        }
        // Columns come from the first record only: a later record missing one binds null for it,
        // and its extra keys are ignored.
        List<String> columns = new ArrayList<String>(rows.get(0).keySet());
        PreparedStatement update = null;
        PreparedStatement ps = null;
        try {
            List<String> keys = keyColumns(columns);
            // With key [id] and columns [id, name], the statement is UPDATE t SET id=?, name=?
            // WHERE id=?, binding the columns at 1-2 and the key at 3. Without a usable key, no
            // update is tried and every row is inserted.
            if (!keys.isEmpty()) {
                update = connection().prepareStatement("UPDATE " + param.getTargetFullName() + " SET "
                        + String.join("=?, ", columns) + "=? WHERE " + String.join("=? AND ", keys) + "=?");
            }
            ps = connection().prepareStatement("INSERT INTO " + param.getTargetFullName() + " (" + String.join(", ", columns)
                    + ") VALUES (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")");
            for (Map<String, Object> row : rows) {
                if (update != null) {
                    set(update, row, columns, 0);
                    set(update, row, keys, columns.size());
                    // Touching at least one row means the row exists, so the insert is skipped.
                    if (update.executeUpdate() > 0) {
                        continue;
                    }
                }
                set(ps, row, columns, 0);
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw DatabaseError.SQL_UPDATE_FAILURE.wrap(e);
        } finally {
            DbUtil.close(update);
            DbUtil.close(ps);
        }
    }

    /**
     * Binds values to parameters offset+1 onward, so the key values follow the SET values in the
     * update.
     */
    private static void set(PreparedStatement ps, Map<String, Object> row, List<String> columns, int offset) throws SQLException {
        for (int i = 0; i < columns.size(); i++) {
            ps.setObject(offset + i + 1, row.get(columns.get(i)));
        }
    }

    /**
     * The record's columns that make the target table's primary key, as the connection's metadata
     * gives it; none when the table has no primary key or the record lacks part of it.
     */
    private List<String> keyColumns(List<String> columns) throws SQLException {
        if (primaryKey == null) {
            DatabaseMetaData meta = connection().getMetaData();
            String name = param.getTargetFullName();
            // The name is cased the way the database stores unquoted identifiers, since
            // getPrimaryKeys matches names exactly; for example, s.orders becomes S.ORDERS on an
            // upper-case database.
            name = meta.storesUpperCaseIdentifiers() ? name.toUpperCase() : meta.storesLowerCaseIdentifiers() ? name.toLowerCase() : name;
            int dot = name.lastIndexOf('.');
            primaryKey = new ArrayList<String>();
            // Text before the last dot is the schema and the rest is the table; without a dot the
            // schema is null and does not narrow the search.
            try (ResultSet rs = meta.getPrimaryKeys(null, dot < 0 ? null : name.substring(0, dot), name.substring(dot + 1))) {
                while (rs.next()) {
                    primaryKey.add(rs.getString("COLUMN_NAME"));
                }
            }
        }
        List<String> keys = new ArrayList<String>();
        for (String key : primaryKey) {
            for (String column : columns) {
                if (column.equalsIgnoreCase(key)) {
                    keys.add(column);
                }
            }
        }
        // Every key column must appear among the record's columns, ignoring case. With key [ID,
        // CODE] and columns [id, name], only id matches, so the result is empty and rows are only
        // inserted.
        return keys.size() == primaryKey.size() ? keys : Collections.<String>emptyList();
    }

    private Connection connection() throws SQLException {
        if (cn == null) {
            cn = ConnectionManager.getConnection(param.getTargetConnectionId());
            // Auto-commit is off only in rollback-on-error mode, keeping all rows in one
            // transaction until commit or rollback.
            cn.getConnection().setAutoCommit(!param.isRollbackOnError());
        }
        return cn.getConnection();
    }

    @Override
    public void commit() {
        try {
            if (cn != null && param.isRollbackOnError()) {
                cn.getConnection().commit();
            }
        } catch (SQLException e) {
            throw DatabaseError.SQL_UPDATE_FAILURE.wrap(e);
        }
    }

    @Override
    public boolean rollback(Throwable error) {
        try {
            if (cn != null && param.isRollbackOnError()) {
                cn.getConnection().rollback();
                return true;
            }
            // In auto-commit mode nothing can be undone, so success is reported only when no
            // connection was ever opened.
            return cn == null;
        } catch (SQLException e) {
            throw DatabaseError.SQL_UPDATE_FAILURE.wrap(e);
        }
    }

    @Override
    public void close() {
        DbUtil.close(cn);
    }
}
