package kd.isc.iscb.platform.core.dc.e;

import java.sql.Connection;
import java.sql.PreparedStatement;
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
 * Inserts each record as a row of the target table, its keys naming the columns, on the target
 * connection. In single-transaction mode the rows are committed or rolled back together.
 */
public class DataRowWriter extends AbstractWriter {

    private ConnectionWrapper cn;

    public DataRowWriter(DataCopyConsumer param) {
        super(param);
    }

    @Override
    public void write(Map<String, Object> data) {
        insert(Collections.singletonList(data));
    }

    protected void insert(List<Map<String, Object>> rows) {
        if (rows.isEmpty()) {
            return;
        }
        List<String> columns = new ArrayList<String>(rows.get(0).keySet());
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(param.getTargetFullName()).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i));
        }
        sql.append(") VALUES (").append(String.join(", ", Collections.nCopies(columns.size(), "?"))).append(')');
        PreparedStatement ps = null;
        try {
            ps = connection().prepareStatement(sql.toString());
            for (Map<String, Object> row : rows) {
                for (int i = 0; i < columns.size(); i++) {
                    ps.setObject(i + 1, row.get(columns.get(i)));
                }
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw DatabaseError.SQL_UPDATE_FAILURE.wrap(e);
        } finally {
            DbUtil.close(ps);
        }
    }

    private Connection connection() throws SQLException {
        if (cn == null) {
            cn = ConnectionManager.getConnection(param.getTargetConnectionId());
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
