/*
 * Tests TryCatchFinallyAnalyzer, which turns a TryPart followed by an optional CatchPart and an
 * optional FinallyPart into one evaluator. A shared trace records the order in which the step
 * blocks run. The context receives the caught error under the catch's name. When the parts sit
 * among other elements, only they are replaced by the evaluator, and the line and neighbours are
 * kept. A lone try or a misplaced part raises ScriptException.
 */
package kd.isc.iscb.util.script.feature.control.err;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.junit.Test;

import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.statement.Block;

public class TryCatchFinallyTest {

    /**
     * JUnit creates a fresh instance for each test, so this list starts empty in every test and is
     * shared by all blocks made within it.
     */
    private final List<String> trace = new ArrayList<String>();
    private final ScriptContext ctx = new SimpleScriptContext();
    private final TryCatchFinallyAnalyzer analyzer = new TryCatchFinallyAnalyzer();

    /**
     * A block whose single evaluator logs its name, then throws error when one is given and
     * otherwise returns the name.
     */
    private Block step(String name, RuntimeException error) {
        return new Block(1, (Evaluator) c -> {
            trace.add(name);
            if (error != null) {
                throw error;
            }
            return name;
        });
    }

    /**
     * Builds the try part as the parser would, through the keyword's statement builder, with the
     * keyword and body as the elements and null for the other arguments.
     */
    private TryPart tryPart(Block body) throws ScriptException {
        return (TryPart) Try.KEYWORD.getStatementBuilder().build(null, null, 1, 1, null, Arrays.<Object>asList(Try.KEYWORD, body), false);
    }

    @Test
    public void catchesTheErrorUnderItsNameAndAlwaysRunsFinally() throws Exception {
        IllegalStateException boom = new IllegalStateException("boom");
        Statement s = new Statement(1, tryPart(step("try", boom)), new CatchPart("err", step("catch", null)), new FinallyPart(step("finally", null)));
        // The try step throws, so the catch block's result becomes the value, and finally still
        // runs after it.
        Evaluator e = (Evaluator) analyzer.analyze(s);
        assertEquals("catch", e.eval(ctx));
        assertSame(boom, ctx.getAttribute("err"));
        assertEquals(Arrays.asList("try", "catch", "finally"), trace);

        // Without a catch, the same exception object leaves eval. The trace shows that finally ran
        // before it did.
        Evaluator noCatch = (Evaluator) analyzer.analyze(new Statement(1, tryPart(step("try", boom)), new FinallyPart(step("finally", null))));
        try {
            noCatch.eval(ctx);
            fail();
        } catch (IllegalStateException ex) {
            assertSame(boom, ex);
        }
        assertEquals(Arrays.asList("try", "catch", "finally", "try", "finally"), trace);

        // A catch with no finally is accepted too, and its result is returned.
        Statement onlyCatch = new Statement(1, tryPart(step("try", boom)), new CatchPart("err", step("catch", null)));
        assertEquals("catch", ((Evaluator) analyzer.analyze(onlyCatch)).eval(ctx));
    }

    @Test
    public void foldsTheTryInsideALongerStatement() throws Exception {
        Statement s = new Statement(7, "x", tryPart(step("try", null)), new CatchPart("err", step("catch", null)), "y");
        // From five elements, "x" and "y" stay and the try and catch collapse into index 1, which
        // leaves length 3.
        Statement folded = (Statement) analyzer.analyze(s);
        assertEquals(3, folded.length());
        assertEquals(7, folded.line());
        assertEquals("x", folded.get(0));
        assertEquals("y", folded.get(2));
        assertEquals("try", ((Evaluator) folded.get(1)).eval(ctx));
        // Analyzing the folded statement again returns the same instance, since it holds no try
        // part any more.
        assertSame(folded, analyzer.analyze(folded));
    }

    @Test
    public void refusesATryAloneAndPartsOutOfPlace() throws Exception {
        // Each message pairs with the statement at the same index. startsWith is used because
        // ScriptException.getMessage can append position details.
        String[] messages = {"try没有对应的catch或finally！", "finally不在try之后！", "catch不在try之后！", "finally不在catch之后！"};
        Statement[] statements = {
            new Statement(1, tryPart(step("t", null)), "x"),
            new Statement(1, tryPart(step("t", null)), "x", new FinallyPart(step("f", null))),
            new Statement(1, tryPart(step("t", null)), "x", new CatchPart("e", step("c", null))),
            new Statement(1, tryPart(step("t", null)), new CatchPart("e", step("c", null)), "x", new FinallyPart(step("f", null)))};
        for (int i = 0; i < statements.length; i++) {
            try {
                analyzer.analyze(statements[i]);
                fail();
            } catch (ScriptException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(messages[i]));
            }
        }
    }
}
