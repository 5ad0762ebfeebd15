/*
 * Builds an in-memory H2 database, fills a table with ExecuteUpdate and reads it back with the
 * query functions. Each function is called like a script function, with a context and an argument
 * array of connection, SQL, parameters and types. It then calls a Java-backed procedure with an
 * OUT parameter and prints MD5 and SHA-256 digests from EncryptUtil. Last, it evaluates a switch2
 * statement whose subject is read from the context.
 */
package kd.isc.iscb.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.SimpleScriptContext;

import org.h2.tools.SimpleResultSet;

import kd.isc.iscb.util.connector.s.ExecuteCall;
import kd.isc.iscb.util.connector.s.ExecuteUpdate;
import kd.isc.iscb.util.connector.s.QueryColumn;
import kd.isc.iscb.util.connector.s.QueryList2;
import kd.isc.iscb.util.connector.s.QueryRow2;
import kd.isc.iscb.util.connector.s.QueryValue;
import kd.isc.iscb.util.script.analyzer.expr.MapConstructor;
import kd.isc.iscb.util.script.core.ConstReference;
import kd.isc.iscb.util.script.core.Constructor.Position;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.encoding.EncryptUtil;
import kd.isc.iscb.util.script.feature.control.decision.Switch2;
import kd.isc.iscb.util.script.statement.Block;

/**
 * Runs the util part's script functions, EncryptUtil and a switch2 statement on an H2 database.
 */
public class UtilExample {

    /**
     * The procedure DOUBLE_IT(in, out): H2 gives an OUT value as the result column at its
     * parameter's position, and calls the procedure with nulls when the call is prepared.
     */
    public static ResultSet doubleIt(Integer in, Integer out) {
        // Both columns are declared on every call, so the prepare-time call with nulls still
        // yields a result set of the right shape, only without a row.
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("IN", Types.INTEGER, 10, 0);
        rs.addColumn("OUT", Types.INTEGER, 10, 0);
        if (in != null) {
            // For 21 this gives the row (21, 42), so the OUT value read back is 42.
            rs.addRow(in, in * 2);
        }
        return rs;
    }

    /**
     * One parameter description for execute_call: the mode IN or OUT, the JDBC type, and the
     * value, which is null for an OUT.
     */
    private static Map<String, Object> param(String mode, Object value) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("mode", mode);
        map.put("type", Types.INTEGER);
        map.put("value", value);
        return map;
    }

    public static void main(String[] args) throws Exception {
        ScriptContext ctx = new SimpleScriptContext();
        // Without DB_CLOSE_DELAY an H2 memory database is dropped when its last connection closes,
        // so all SQL work has to stay inside this try.
        try (Connection cn = DriverManager.getConnection("jdbc:h2:mem:example")) {
            cn.createStatement().execute("CREATE TABLE ITEM(ID INT PRIMARY KEY, NAME VARCHAR(50))");
            // The alias binds DOUBLE_IT to the public static method doubleIt by its fully
            // qualified class name.
            cn.createStatement().execute("CREATE ALIAS DOUBLE_IT FOR '" + UtilExample.class.getName() + ".doubleIt'");

            // One instance serves all three inserts. Each call binds the id and the name with
            // explicit types.
            ExecuteUpdate update = new ExecuteUpdate(false);
            for (int i = 1; i <= 3; i++) {
                update.call(ctx, new Object[] {cn, "INSERT INTO ITEM VALUES (?, ?)", Arrays.<Object>asList(i, "item " + i),
                    Arrays.asList(Types.INTEGER, Types.VARCHAR)});
            }
            // Three rows were inserted, so the count printed is 3.
            System.out.println("query_value:  " + new QueryValue().call(ctx, new Object[] {cn, "SELECT COUNT(*) FROM ITEM"}));
            // Parameters and their types are passed as parallel lists. Here ID=2 selects the
            // second row.
            System.out.println("query_row2:   " + new QueryRow2().call(ctx, new Object[] {cn, "SELECT * FROM ITEM WHERE ID=?",
                Collections.<Object>singletonList(2), Collections.singletonList(Types.INTEGER)}));
            System.out.println("query_list2:  " + new QueryList2().call(ctx, new Object[] {cn, "SELECT * FROM ITEM ORDER BY ID"}));
            System.out.println("query_column: " + new QueryColumn().call(ctx, new Object[] {cn, "SELECT NAME FROM ITEM ORDER BY ID"}));
            System.out.println("execute_call: " + new ExecuteCall().call(ctx, new Object[] {cn, "CALL DOUBLE_IT(?, ?)",
                Arrays.asList(param("IN", 21), param("OUT", null))}));
        }

        System.out.println("MD5:          " + EncryptUtil.encrypt("hello", "MD5"));
        System.out.println("SHA-256:      " + EncryptUtil.encrypt("hello", "SHA-256"));

        // Each case is a one-pair map from condition to result, the shape switch2 requires.
        Block cases = new Block(1,
            new MapConstructor(Collections.<Object>singletonList("red"), Collections.<Object>singletonList("stop")),
            new MapConstructor(Collections.<Object>singletonList("green"), Collections.<Object>singletonList("go")));
        Statement statement = new Statement(1, new Switch2(), new ConstReference("light"), cases);
        Evaluator switch2 = (Evaluator) new Switch2().analyze(statement, new Position(0));
        // Set after analysis. The ConstReference reads it at eval, so "green" selects "go".
        ctx.setAttribute("light", "green", ScriptContext.ENGINE_SCOPE);
        System.out.println("switch2:      " + switch2.eval(ctx));
    }
}
