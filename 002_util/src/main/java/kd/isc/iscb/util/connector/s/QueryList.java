/*
 * Exposes a script function named query_list that runs a query and returns all rows as DataRow
 * objects, and holds the byte limit that the other query functions also check. The limit is read
 * once when the class loads, from a system property or environment variable, into a volatile
 * field. The checks add up row sizes from DbUtil.calcBytes and throw once the running total passes
 * it.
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

public class QueryList implements NativeFunction {

    //执行查询SQL结果集太大容易出现OOM，现在对其进行长度限制，请合理调整
    private static volatile int MAX_SIZE;
    static {
        initResultSetMaxSize();
    }

    @Override
    public String name() {
        return "query_list";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Connection cn = (Connection)args[0];

        if (cn == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("第一个参数数据库连接为空，不能执行SQL查询!", "QueryList_0", "isc-iscb-util", new Object[0]));
        }

        String sql = D.s(args[1]);

        @SuppressWarnings("unchecked")
        List<Object> values = args.length == 2 ? Collections.EMPTY_LIST : (List<Object>)args[2];
        @SuppressWarnings("unchecked")
        List<Integer> types = args.length == 2 ? Collections.EMPTY_LIST : (List<Integer>)args[3];

        ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, values, types);

        
        try {
            List<DataRow> list = new ArrayList<DataRow>();
            int totalBytes = 0;
            for (DataRow item = reader.read(); item != null; item = reader.read()) {
                totalBytes = checkTotalBytes(totalBytes, item);
                list.add(item);
            }
            return list;
        } finally {
            // Closing in finally releases the reader even when the size check throws midway.
            reader.close();
        }
        
    }

    /**
     * Adds one row's size to the running total, checks the new total and returns it for the next
     * row; the int total widens to the long overload. With the default 20,000,000 and 1000-byte
     * rows, the 20,001st row brings the total to 20,001,000 and throws.
     */
    static int checkTotalBytes(int totalBytes, DataRow item) {
        totalBytes += DbUtil.calcBytes(item);
        checkTotalBytes(totalBytes);
        return totalBytes;
    }

    /**
     * 
     * 检查查询结果集大小是否超过了限制，如果超过了直接抛异常
     * 
     * 
     * 
     * @param result 查询结果集
     */
    public static void checkTotalBytes(Object result) {
        // Measures a whole result at once with DbUtil.getObjectSize instead of row by row.
        long totalBytes = DbUtil.getObjectSize(result);
        checkTotalBytes(totalBytes);
    }

    /**
     * 
     * 检查查询结果集大小是否超过了限制，如果超过了直接抛异常
     * 
     * 
     * 
     * @param totalBytes 数据的近似byte数
     */
    public static void checkTotalBytes(long totalBytes) {
        //执行查询SQL结果集太大容易出现OOM，对其进行长度限制，请合理调整
        int max_size = MAX_SIZE;
        // The field is read once into a local so the comparison and the message use the same value
        // even if the limit is reloaded meanwhile; a total equal to the limit passes.
        if (totalBytes > max_size) {
            throw new RuntimeException(
                    String.format(ResManager.loadKDString("查询结果超过了“%s”字节，此措施是为了限制查询结果集的大小以降低系统OOM的风险。建议解决办法：调整业务实现为分批处理避免一次查询太多数据，或联系管理员调整JVM系统参数 ISC_QUERY_MAX_SIZE 提高上限。","QueryList_4","isc-iscb-util",new Object[0]), max_size));
        }
    }

    /**
     * 查询操作返回的结果集最大值限制
     * 
     * @return 结果集最大字节数
     */
    public static int getResultSetMaxSize() {
        return MAX_SIZE;
    }


    /**
     * The property takes precedence over the environment variable. A value of zero or less gives
     * the default of 20,000,000. A positive value is raised to at least 10,000, for example 5000
     * becomes 10000. Any failure while reading also gives the default.
     */
    public static void initResultSetMaxSize() {
        int defaultMaxSize = 10 * 1000 * 1000 * 2;
        try {
            String s = System.getProperty("ISC_QUERY_MAX_SIZE");
            if (s == null) {
                s = System.getenv("ISC_QUERY_MAX_SIZE");
            }
            int max_size = D.i(s);
            if (max_size <= 0) {
                MAX_SIZE = defaultMaxSize;
            } else {
                MAX_SIZE = Math.max(10000, max_size);
            }
        } catch (Throwable e) {
            MAX_SIZE = defaultMaxSize;
        }
    }
}
