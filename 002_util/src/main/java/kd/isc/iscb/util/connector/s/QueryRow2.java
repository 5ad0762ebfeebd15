/*
 * Exposes a script function named query_row2 that runs a query like query_row but returns the row
 * as a map from DataRow.toMap, with no byte-size check.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class QueryRow2 implements NativeFunction {

    @Override
    public String name() {
        return "query_row2";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Connection cn = (Connection)args[0];

        if (cn == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("第一个参数数据库连接为空，不能执行SQL查询!", "QueryRow2_0", "isc-iscb-util", new Object[0]));
        }

        String sql = D.s(args[1]);

        @SuppressWarnings("unchecked")
        List<Object> values = args.length == 2 ? Collections.EMPTY_LIST : (List<Object>)args[2];
        @SuppressWarnings("unchecked")
        List<Integer> types = args.length == 2 ? Collections.EMPTY_LIST : (List<Integer>)args[3];

        DataRow row = DbUtil.executeRow(cn, sql, values, types);

        // When executeRow gives null, the function returns null rather than an empty map.
        return row == null ? null : row.toMap();
    }

}
