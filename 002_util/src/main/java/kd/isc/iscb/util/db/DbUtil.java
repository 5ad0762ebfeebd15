/*
 * Runs SQL on a JDBC connection the caller owns, as a scalar, a first row, a row reader, an update
 * or a batch. Each call prepares a statement, binds the values through setParameters and wraps any
 * SQLException in a DatabaseError's IscBizException. Queries go through RowReader, which turns
 * each result row into a DataRow and closes its statement and result set when it is closed.
 * executeRow and executeScalar read one row and close their reader at once. Only close(Connection,
 * boolean) closes the connection itself.
 */
package kd.isc.iscb.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Plain JDBC helpers. Values are bound by position with their SQL types.
 */
public final class DbUtil {

    private DbUtil() {
    }

    public static Object executeScalar(Connection cn, String sql) {
        // The empty lists bind no parameters, so the SQL must have no placeholders.
        return executeScalar(cn, sql, Collections.emptyList(), Collections.<Integer>emptyList());
    }

    public static Object executeScalar(Connection cn, String sql, List<Object> values, List<Integer> types) {
        DataRow row = executeRow(cn, sql, values, types);
        // Null here means either no row or a null first column; callers cannot tell the two apart.
        return row == null ? null : row.getValue(0);
    }

    /**
     * The first row of the query; null when there is none.
     */
    public static DataRow executeRow(Connection cn, String sql, List<Object> values, List<Integer> types) {
        ObjectReader<DataRow> reader = executeQuery(cn, sql, values, types);
        try {
            // Only the first row is read; closing the reader drops the rest along with the
            // statement.
            return reader.read();
        } finally {
            reader.close();
        }
    }

    /**
     * A reader of the query's rows; the caller closes it.
     */
    public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<Object> values, List<Integer> types) {
        PreparedStatement ps = null;
        ObjectReader<DataRow> reader = null;
        try {
            ps = cn.prepareStatement(sql);
            setParameters(ps, values, types);
            // If executeQuery or the RowReader constructor throws, reader stays null and the
            // finally block closes the statement. On success the open statement passes to the
            // reader.
            reader = new RowReader(ps, ps.executeQuery());
            return reader;
        } catch (SQLException e) {
            throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
        } finally {
            // Without a reader the caller has nothing to close.
            if (reader == null) {
                close(ps);
            }
        }
    }

    public static int executeUpdate(Connection cn, String sql) {
        return executeUpdate(cn, sql, Collections.emptyList(), Collections.<Integer>emptyList());
    }

    public static int executeUpdate(Connection cn, String sql, List<Object> values, List<Integer> types) {
        PreparedStatement ps = null;
        try {
            ps = cn.prepareStatement(sql);
            setParameters(ps, values, types);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw DatabaseError.SQL_UPDATE_FAILURE.wrap(e);
        } finally {
            close(ps);
        }
    }

    /**
     * Runs the statement once for each list of values, in one batch.
     */
    public static int[] executeBatch(Connection cn, String sql, List<List<Object>> batch, List<Integer> types) {
        PreparedStatement ps = null;
        try {
            ps = cn.prepareStatement(sql);
            // The same types list serves every row, and each row's values overwrite the previous
            // ones before addBatch queues them.
            for (List<Object> values : batch) {
                setParameters(ps, values, types);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw DatabaseError.SQL_UPDATE_FAILURE.wrap(e);
        } finally {
            close(ps);
        }
    }

    /**
     * Values and types are paired by index, binding to 1-based positions. types needs at least as
     * many entries as values, and any extra entries are ignored. A null value is bound with
     * setNull and its type.
     */
    public static void setParameters(PreparedStatement ps, List<Object> values, List<Integer> types) {
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            int type = types.get(i);
            try {
                if (value == null) {
                    ps.setNull(i + 1, type);
                } else {
                    ps.setObject(i + 1, value, type);
                }
            } catch (SQLException e) {
                // The error reports the 1-based position and the value's text; D.s gives null for
                // blank text, and StringUtil.trim receives 80 as its limit.
                throw DatabaseError.PARAMETER_ERROR.create(e, D.s(i + 1), StringUtil.trim(D.s(value), 80));
            }
        }
    }

    /**
     * The approximate bytes of the row's values.
     */
    public static int calcBytes(DataRow row) {
        long size = 0;
        for (int i = 0; i < row.size(); i++) {
            size += getObjectSize(row.getValue(i));
        }
        // The sum is kept in a long and capped at Integer.MAX_VALUE so that a huge row cannot wrap
        // to a negative int. Example: "abc", a 10-byte array and an Integer give 6 + 10 + 8 = 24.
        return (int) Math.min(size, Integer.MAX_VALUE);
    }

    /**
     * The approximate bytes of a value: two a character of text, the length of binary data, eight
     * for other simple values, and the sum of the parts of rows, maps, collections and arrays.
     */
    public static long getObjectSize(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof CharSequence) {
            return 2L * ((CharSequence) value).length();
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).length;
        }
        if (value instanceof DataRow) {
            return calcBytes((DataRow) value);
        }
        if (value instanceof Map) {
            long size = 0;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                size += getObjectSize(e.getKey()) + getObjectSize(e.getValue());
            }
            return size;
        }
        if (value instanceof Object[]) {
            // Object arrays are viewed as lists so they are summed like collections; primitive
            // arrays other than byte[] fall through to 8.
            value = java.util.Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            long size = 0;
            for (Object item : (Collection<?>) value) {
                size += getObjectSize(item);
            }
            return size;
        }
        return 8;
    }

    /**
     * Any exception from close is swallowed, so one failing resource does not stop the closing of
     * the next.
     */
    public static void close(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // Closing is best effort.
            }
        }
    }

    /**
     * Commits what the connection holds when commit is asked and it is not in auto-commit mode,
     * then closes it.
     */
    public static void close(Connection cn, boolean commit) {
        if (cn == null) {
            return;
        }
        try {
            // JDBC forbids commit in auto-commit mode, so commit is only called when the
            // connection manages its own transaction.
            if (commit && !cn.getAutoCommit()) {
                cn.commit();
            }
        } catch (SQLException e) {
            throw DatabaseError.SQL_UPDATE_FAILURE.wrap(e);
        } finally {
            // The connection is closed even when the commit fails; the wrapped error is thrown
            // after that.
            close(cn);
        }
    }

    private static class RowReader implements ObjectReader<DataRow> {

        private final PreparedStatement ps;
        private final ResultSet rs;
        private final List<String> names;

        /**
         * Column labels are read once, so aliases become the names. All DataRows from this reader
         * share the one list.
         */
        RowReader(PreparedStatement ps, ResultSet rs) throws SQLException {
            this.ps = ps;
            this.rs = rs;
            ResultSetMetaData meta = rs.getMetaData();
            names = new ArrayList<String>(meta.getColumnCount());
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                names.add(meta.getColumnLabel(i));
            }
        }

        @Override
        public DataRow read() {
            try {
                // At the end of the result, read returns null, which is what executeRow hands back
                // for an empty query.
                if (!rs.next()) {
                    return null;
                }
                Object[] values = new Object[names.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = rs.getObject(i + 1);
                }
                return new DataRow(names, values);
            } catch (SQLException e) {
                throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
            }
        }

        @Override
        public void close() {
            // The result set is closed before its statement.
            DbUtil.close(rs);
            DbUtil.close(ps);
        }
    }
}
