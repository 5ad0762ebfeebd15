/*
 * Exposes a script function named execute_call that runs a callable SQL statement on a supplied
 * connection and returns the values of its output parameters. call prepares the statement,
 * setParameter binds each parameter description in list order and records which positions are
 * outputs, execute runs it, and getOutputs reads those positions back. The same statement object
 * is shared by these steps and is closed in the finally block whether or not a step fails.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.core.NativeFunction;

public class ExecuteCall implements NativeFunction {


    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Connection cn = (Connection)args[0];
        String sql = D.s(args[1]);

        CallableStatement cal = null;
        try {
            cal = cn.prepareCall(sql);

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> values = (List<Map<String, Object>>)args[2];

            List<Integer> outIndexList = setParameter(cal, values);
            cal.execute();
            return getOutputs(cal, outIndexList);
        } catch (SQLException e) {
            throw DatabaseError.SQL_UPDATE_FAILURE.wrap(e);
        } finally {
            DbUtil.close(cal);
        }
    }

    /**
     * Reads outputs in the order their positions were recorded, so for modes IN, OUT, INOUT the
     * result holds the values at positions 2 and 3, in that order; with no output parameters it is
     * an empty list.
     */
    private List<Object> getOutputs(CallableStatement cal, List<Integer> outIndexList) throws SQLException {
        List<Object> result = new ArrayList<Object>(outIndexList.size());
        for (int outIndex : outIndexList) {
            result.add(cal.getObject(outIndex));
        }
        return result;
    }

    /**
     * Each map gives mode, type and value, and the 1-based JDBC position is the map's place in the
     * list. The type is checked before that parameter is bound, and an unknown mode stops the loop
     * with IllegalArgumentException, which is not wrapped as a database error.
     */
    private List<Integer> setParameter(CallableStatement cal, List<Map<String, Object>> values) throws SQLException {
        List<Integer> outIndexList = new ArrayList<Integer>();
        for (int i = 1; i <= values.size(); i++) {
            Map<String, Object> paramInfo = values.get(i - 1);
            
            String mode = D.s(paramInfo.get("mode"));
            int sqlType = (Integer)paramInfo.get("type");
            checkSqlType(sqlType);
            Object value = paramInfo.get("value");
            if ("IN".equalsIgnoreCase(mode)) {
                innerSetParameter(cal, i, value, sqlType);
            } else if ("OUT".equalsIgnoreCase(mode)) {
                cal.registerOutParameter(i, sqlType);
                outIndexList.add(i);
            } else if ("INOUT".equalsIgnoreCase(mode)) {
                innerSetParameter(cal, i, value, sqlType);
                cal.registerOutParameter(i, sqlType);
                outIndexList.add(i);
            } else {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("不支持Mode类型为：%s的参数。","ExecuteCall_3","isc-iscb-util",new Object[0]), mode));
            }
        }
        return outIndexList;
    }

    private void checkSqlType(int sqlType) {
        if (sqlType == Types.REF_CURSOR || sqlType == Types.SQLXML || sqlType == Types.JAVA_OBJECT || sqlType == Types.DATALINK) {
            throw new IscBizException(String.format(ResManager.loadKDString("不支持sqlType类型为：%s的参数。","ExecuteCall_4","isc-iscb-util",new Object[0]), sqlType));
        }
    }

    private void innerSetParameter(CallableStatement cal, int i, Object value, int sqlType) {
        try {
            if (value == null) {
                cal.setNull(i, sqlType);
            } else {
                // A byte array declared as BLOB is bound with VARBINARY as its target type
                // instead; other combinations keep the declared type.
                if (sqlType == Types.BLOB && value instanceof byte[]) {
                    sqlType = Types.VARBINARY;
                }
                cal.setObject(i, value, sqlType);
            }
        } catch (SQLException e) {
            // Binding failures report the 1-based position and the value's text, passed through
            // StringUtil.trim with 80 as the limit.
            throw DatabaseError.PARAMETER_ERROR.create(e, D.s(i), StringUtil.trim(D.s(value), 80));
        }
    }

    @Override
    public String name() {
        return "execute_call";
    }

}
