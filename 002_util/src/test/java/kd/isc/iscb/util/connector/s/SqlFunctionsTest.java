/*
 * Tests the SQL native functions against an in-memory H2 table T of two rows, calling each through
 * NativeFunction.call with a fresh script context. It covers single values, rows, lists and
 * columns, the result-size limit read from ISC_QUERY_MAX_SIZE, restricted updates, procedure calls
 * with parameter modes and types, and EncryptUtil digests. Tests that change the limit rely on
 * tearDown to reset it.
 */
package kd.isc.iscb.util.connector.s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.SimpleScriptContext;

import org.h2.tools.SimpleResultSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.encoding.EncryptUtil;

public class SqlFunctionsTest {

    private Connection cn;

    @Before
    public void setUp() throws Exception {
        // The unnamed in-memory database belongs to this connection alone, so each test starts
        // from the same two rows and closing the connection drops it.
        cn = DriverManager.getConnection("jdbc:h2:mem:");
        cn.createStatement().execute("CREATE TABLE T(ID INT, NAME VARCHAR(20000))");
        cn.createStatement().execute("INSERT INTO T VALUES (1, 'a'), (2, 'b')");
    }

    @After
    public void tearDown() throws Exception {
        cn.close();
        // The property is cleared before the limit is read again, so the next test sees the
        // default.
        System.clearProperty("ISC_QUERY_MAX_SIZE");
        QueryList.initResultSetMaxSize();
    }

    private static Object call(NativeFunction f, Object... args) {
        return f.call(new SimpleScriptContext(), args);
    }

    /**
     * Bound values and their SQL types go in as parallel lists; here ID=2 as INTEGER.
     */
    private static final List<Object> ID_2 = Collections.<Object>singletonList(2);
    private static final List<Integer> INT = Collections.singletonList(Types.INTEGER);

    @Test
    public void queryValue() {
        // COUNT(*) comes back as a Long, hence 2L.
        assertEquals(2L, call(new QueryValue(), cn, "SELECT COUNT(*) FROM T"));
        assertEquals("b", call(new QueryValue(), cn, "SELECT NAME FROM T WHERE ID=?", ID_2, INT));
        try {
            // A null connection is expected to raise IllegalArgumentException.
            call(new QueryValue(), null, "SELECT 1");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("第一个参数数据库连接为空，不能执行SQL查询!", e.getMessage());
        }
    }

    @Test
    public void queryRowAndRow2() {
        DataRow row = (DataRow) call(new QueryRow(), cn, "SELECT ID, NAME FROM T WHERE ID=?", ID_2, INT);
        // The column is NAME, so the lowercase lookup expects DataRow to match keys regardless of
        // case.
        assertEquals("b", row.get("name"));
        Map<?, ?> map = (Map<?, ?>) call(new QueryRow2(), cn, "SELECT ID, NAME FROM T ORDER BY ID");
        // QueryRow2 is expected to give the first row, ID 1, as a map keyed in column order.
        assertEquals(Arrays.asList("ID", "NAME"), Arrays.asList(map.keySet().toArray()));
        assertEquals(1, map.get("ID"));
        // With no matching row, both functions give null.
        assertNull(call(new QueryRow(), cn, "SELECT * FROM T WHERE ID=3"));
        assertNull(call(new QueryRow2(), cn, "SELECT * FROM T WHERE ID=3"));
    }

    @Test
    public void queryListList2AndColumn() {
        List<?> rows = (List<?>) call(new QueryList(), cn, "SELECT * FROM T ORDER BY ID");
        assertEquals("b", ((DataRow) rows.get(1)).get("NAME"));
        List<?> maps = (List<?>) call(new QueryList2(), cn, "SELECT NAME FROM T WHERE ID=?", ID_2, INT);
        assertEquals(Collections.singletonMap("NAME", "b"), maps.get(0));
        assertEquals(Arrays.asList(1, 2), call(new QueryColumn(), cn, "SELECT ID FROM T ORDER BY ID"));
    }

    @Test
    public void resultPastTheLimitOrAValueNotBoundClosesTheStatement() throws Exception {
        // A third row of 6000 characters, with the limit set to 10000 bytes, is expected to push
        // every full-table query past the limit.
        cn.createStatement().execute("INSERT INTO T VALUES (3, REPEAT('x', 6000))");
        System.setProperty("ISC_QUERY_MAX_SIZE", "10000");
        QueryList.initResultSetMaxSize();
        final PreparedStatement[] opened = new PreparedStatement[1];
        // Forwards each call to the real connection and remembers the last PreparedStatement
        // returned, so the test can check that the statement was closed after a failure.
        Connection spy = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    Object result = method.invoke(cn, args);
                    if (result instanceof PreparedStatement) {
                        opened[0] = (PreparedStatement) result;
                    }
                    return result;
                });
        for (NativeFunction f : new NativeFunction[] {new QueryList(), new QueryList2(), new QueryColumn()}) {
            try {
                call(f, spy, "SELECT * FROM T ORDER BY ID");
                fail();
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("查询结果超过了“10000”字节"));
            }
            // opened[0] is replaced by each function's call, so each function is checked against
            // its own statement.
            assertTrue(opened[0].isClosed());
        }
        try {
            // "eleven" cannot be bound as INTEGER, and the statement must still be closed after
            // the failure.
            call(new QueryValue(), spy, "SELECT NAME FROM T WHERE ID=?", Collections.<Object>singletonList("eleven"), INT);
            fail();
        } catch (RuntimeException e) {
            assertEquals("第1个参数（eleven）设置失败。", e.getMessage());
        }
        assertTrue(opened[0].isClosed());
    }

    @Test
    public void maxSizeFallsBackToTheDefault() {
        // Both 0 and an unparsable setting are expected to fall back to 20000000.
        for (String setting : new String[] {"0", "not a number"}) {
            System.setProperty("ISC_QUERY_MAX_SIZE", setting);
            QueryList.initResultSetMaxSize();
            assertEquals(20000000, QueryList.getResultSetMaxSize());
        }
        // The test expects a setting of 5000 to be raised to 10000.
        System.setProperty("ISC_QUERY_MAX_SIZE", "5000");
        QueryList.initResultSetMaxSize();
        assertEquals(10000, QueryList.getResultSetMaxSize());
    }

    @Test
    public void executeUpdate() {
        // Starting from two rows: the UPDATE touches both, the DELETE of ID 2 leaves one, and the
        // insert makes two again; ExecuteUpdate(true) accepts the lowercase insert but refuses the
        // DELETE, so the final count is 2.
        assertEquals(2, call(new ExecuteUpdate(false), cn, "UPDATE T SET NAME='z'"));
        assertEquals(1, call(new ExecuteUpdate(false), cn, "DELETE FROM T WHERE ID=?", ID_2, INT));
        assertEquals(1, call(new ExecuteUpdate(true), cn, "insert into T VALUES (5, 'e')"));
        try {
            call(new ExecuteUpdate(true), cn, "DELETE FROM T");
            fail();
        } catch (IscBizException e) {
            assertEquals("当前环境不允许执行SQL：DELETE FROM T", e.getMessage());
        }
        assertEquals(2L, call(new QueryValue(), cn, "SELECT COUNT(*) FROM T"));
    }

    /**
     * The procedure behind the alias P: H2 gives the OUT and INOUT values as the columns of the
     * result at the positions of their parameters. It is called with nulls when the call is prepared.
     */
    public static ResultSet p(Integer in, Integer out, Integer inout) {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("IN", Types.INTEGER, 10, 0);
        rs.addColumn("OUT", Types.INTEGER, 10, 0);
        rs.addColumn("INOUT", Types.INTEGER, 10, 0);
        if (in != null) {
            // For in 3 and inout 4 the row is (3, 30, 7).
            rs.addRow(in, in * 10, inout + in);
        }
        return rs;
    }

    /**
     * One parameter description for ExecuteCall, with its mode, SQL type and value under those
     * keys.
     */
    private static Map<String, Object> param(String mode, int type, Object value) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("mode", mode);
        map.put("type", type);
        map.put("value", value);
        return map;
    }

    @Test
    public void executeCall() throws Exception {
        cn.createStatement().execute("CREATE ALIAS P FOR '" + getClass().getName() + ".p'");
        // Modes written as in, OUT and InOut are expected to match regardless of case; the result
        // holds the OUT and then the INOUT value, 30 and 7, and skips the IN parameter.
        List<?> out = (List<?>) call(new ExecuteCall(), cn, "CALL P(?, ?, ?)", Arrays.asList(param("in", Types.INTEGER, 3),
                param("OUT", Types.INTEGER, null), param("InOut", Types.INTEGER, 4)));
        assertEquals(Arrays.asList(30, 7), out);
        try {
            // An unknown mode is expected to give IllegalArgumentException, and an unsupported SQL
            // type IscBizException.
            call(new ExecuteCall(), cn, "CALL P(?, ?, ?)", Arrays.asList(param("REF", Types.INTEGER, 3)));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("不支持Mode类型为：REF的参数。", e.getMessage());
        }
        try {
            call(new ExecuteCall(), cn, "CALL P(?, ?, ?)", Arrays.asList(param("IN", Types.SQLXML, "<a/>")));
            fail();
        } catch (IscBizException e) {
            assertEquals("不支持sqlType类型为：" + Types.SQLXML + "的参数。", e.getMessage());
        }
    }

    @Test
    public void encrypt() {
        // Algorithm names are taken exactly as written: MD5 and SHA-256 work, and lowercase md5 is
        // refused with UnsupportedOperationException.
        assertEquals("7pd3s+Mj52N5W9VNroWk2w==", EncryptUtil.encrypt("héllo", "MD5"));
        assertEquals("ZNlSYnUHAcNb49cAr4RwJCKITEzHqjLK6pm0GEAnFk8=", EncryptUtil.encrypt("héllo", "SHA-256"));
        try {
            EncryptUtil.encrypt("héllo", "md5");
            fail();
        } catch (UnsupportedOperationException e) {
            assertEquals("暂不支持加密算法：md5", e.getMessage());
        }
    }
}
