/*
 * Tests the switch2 statement, built from a subject expression and a block of single-pair map
 * entries that each pair a condition with a result. Analysis checks the shape of each entry.
 * Evaluation returns the result of the first condition equal to the subject, or null when none
 * matches.
 */
package kd.isc.iscb.util.script.feature.control.decision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import javax.script.ScriptContext;
import javax.script.SimpleScriptContext;

import org.junit.Test;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.analyzer.expr.MapConstructor;
import kd.isc.iscb.util.script.core.ConstReference;
import kd.isc.iscb.util.script.core.Constructor.Position;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.statement.Block;

public class Switch2Test {

    /**
     * One case: a MapConstructor with exactly one key (the condition) and one value (the
     * statement), the shape that analysis accepts.
     */
    private static MapConstructor entry(Object condition, Object statement) {
        return new MapConstructor(Collections.singletonList(condition), Collections.singletonList(statement));
    }

    @Test
    public void runsTheStatementOfTheFirstEqualCondition() throws Exception {
        // Two entries share condition 2, so getting "two" rather than "again" shows that the first
        // match wins.
        Block block = new Block(1, entry(1, "one"), entry(2, "two"), entry(2, "again"));
        Statement s = new Statement(1, new Switch2(), new ConstReference("x"), block);
        Evaluator e = (Evaluator) new Switch2().analyze(s, new Position(0));
        ScriptContext ctx = new SimpleScriptContext();
        // The subject is a ConstReference read at each eval, so changing x between calls changes
        // the branch. 3 matches no condition and gives null.
        ctx.setAttribute("x", 2, ScriptContext.ENGINE_SCOPE);
        assertEquals("two", e.eval(ctx));
        ctx.setAttribute("x", 3, ScriptContext.ENGINE_SCOPE);
        assertNull(e.eval(ctx));
    }

    @Test
    public void refusesAnEntryOfTwoPairs() throws Exception {
        // A single entry holding two pairs is rejected during analysis, before anything is
        // evaluated.
        Block block = new Block(1, new MapConstructor(Arrays.<Object>asList(1, 2), Arrays.<Object>asList("a", "b")));
        try {
            new Switch2().analyze(new Statement(1, new Switch2(), 1, block), new Position(0));
            fail();
        } catch (IscBizException e) {
            assertEquals("子语句的语法是“条件 : 语句;”, 必须用分号（;）结尾。", e.getMessage());
        }
    }
}
