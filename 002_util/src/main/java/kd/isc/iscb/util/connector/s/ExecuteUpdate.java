/*
 * Exposes a script function named execute_update that runs a data-changing statement through
 * DbUtil, with or without bound parameters. When built with functionDisabled set, call first
 * rejects any statement whose text does not start with UPDATE or INSERT.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.Connection;
import java.util.List;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class ExecuteUpdate implements NativeFunction {

    private boolean functionDisabled;

    public ExecuteUpdate(boolean functionDisabled) {
        this.functionDisabled = functionDisabled;
    }

    @Override
    public String name() {
        return "execute_update";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Connection cn = (Connection)args[0];
        String sql = D.s(args[1]);

        check(sql);

        // Two arguments mean plain SQL; otherwise args[2] holds the values and args[3] their SQL
        // types.
        if (args.length == 2) {
            return DbUtil.executeUpdate(cn, sql);
        }

        @SuppressWarnings("unchecked")
        List<Object> values = (List<Object>)args[2];
        @SuppressWarnings("unchecked")
        List<Integer> types = (List<Integer>)args[3];

        return DbUtil.executeUpdate(cn, sql, values, types);
    }

    private void check(String sql) {
        if (functionDisabled) {
            // Compares the first six characters ignoring case, so "insert into t ..." passes and
            // "DELETE FROM t" throws.
            String prefix = sql.substring(0, 6);
            if (!("UPDATE".equalsIgnoreCase(prefix) || "INSERT".equalsIgnoreCase(prefix))) {
                throw new IscBizException(String.format(ResManager.loadKDString("当前环境不允许执行SQL：%s","ExecuteUpdate_1","isc-iscb-util",new Object[0]), sql));
            }
        }
    }

}
