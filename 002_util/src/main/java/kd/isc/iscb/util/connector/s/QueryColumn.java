/*
 * Exposes a script function named query_column that runs a query and returns only the first column
 * of each row as a list. Rows are read one by one, and the running byte size of whole rows, not
 * just the kept column, is checked against the limit held by QueryList, so a large result fails
 * before the list is complete.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.script.core.NativeFunction;

public class QueryColumn implements NativeFunction {

    @Override
    public String name() {
        return "query_column";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Connection cn = (Connection) args[0];

        if (cn == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("第一个参数数据库连接为空，不能执行SQL查询!", "QueryColumn_0", "isc-iscb-util", new Object[0]));
        }

        String sql = D.s(args[1]);

        @SuppressWarnings("unchecked")
        List<Object> values = args.length == 2 ? Collections.EMPTY_LIST : (List<Object>) args[2];
        @SuppressWarnings("unchecked")
        List<Integer> types = args.length == 2 ? Collections.EMPTY_LIST : (List<Integer>) args[3];

        ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, values, types);


        try {
            List<Object> list = new ArrayList<Object>();
            int totalBytes = 0;
            for (DataRow item = reader.read(); item != null; item = reader.read()) {
                totalBytes = QueryList.checkTotalBytes(totalBytes, item);
                list.add(item.getValue(0));
            }
            return list;
        } finally {
            // Closing in finally releases the reader even when the size check throws partway
            // through.
            reader.close();
        }

    }

}
