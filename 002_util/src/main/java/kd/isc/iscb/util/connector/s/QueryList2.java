/*
 * Exposes a script function named query_list2 that runs a query and returns every row converted to
 * a map through DataRow.toMap. It shares the running byte-size check of QueryList, so the query
 * fails as soon as the total passes the limit, and the reader is closed in every case.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.script.core.NativeFunction;

public class QueryList2 implements NativeFunction {

    @Override
    public String name() {
        return "query_list2";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Connection cn = (Connection)args[0];

        if (cn == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("第一个参数数据库连接为空，不能执行SQL查询!", "QueryList2_0", "isc-iscb-util", new Object[0]));
        }

        String sql = D.s(args[1]);

        @SuppressWarnings("unchecked")
        List<Object> values = args.length == 2 ? Collections.EMPTY_LIST : (List<Object>)args[2];
        @SuppressWarnings("unchecked")
        List<Integer> types = args.length == 2 ? Collections.EMPTY_LIST : (List<Integer>)args[3];

        ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, values, types);

        
        try {
            List<Map<?, ?>> list = new ArrayList<Map<?,?>>();
            int totalBytes = 0;
            for (DataRow item = reader.read(); item != null; item = reader.read()) {
                // The size is counted on the DataRow before conversion, not on the resulting map.
                totalBytes = QueryList.checkTotalBytes(totalBytes, item);
                list.add(item.toMap());
            }
            return list;
        } finally {
            reader.close();
        }

    }

}
