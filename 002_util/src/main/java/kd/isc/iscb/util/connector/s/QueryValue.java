/*
 * Exposes a script function named query_value that returns the scalar result of a query through
 * DbUtil.executeScalar, after rejecting a null connection.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.Connection;
import java.util.List;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class QueryValue implements NativeFunction {

    @Override
    public String name() {
        return "query_value";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Connection cn = (Connection)args[0];

        if (cn == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("第一个参数数据库连接为空，不能执行SQL查询!", "QueryValue_0", "isc-iscb-util", new Object[0]));
        }

        String sql = D.s(args[1]);

        // Two arguments call the plain overload; any other count reads values from args[2] and
        // their SQL types from args[3].
        if (args.length == 2) {
            return DbUtil.executeScalar(cn, sql);
        }

        @SuppressWarnings("unchecked")
        List<Object> values = (List<Object>)args[2];

        @SuppressWarnings("unchecked")
        List<Integer> types = (List<Integer>)args[3];

        return DbUtil.executeScalar(cn, sql, values, types);
    }


}
