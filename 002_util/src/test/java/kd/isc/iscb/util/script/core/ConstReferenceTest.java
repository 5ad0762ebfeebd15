/*
 * Checks that a ConstReference looks up its name in the script context on each eval, so a changed
 * attribute shows at once, and that set throws UnsupportedOperationException naming the variable
 * while the stored value stays at 2.
 */
package kd.isc.iscb.util.script.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.script.ScriptContext;
import javax.script.SimpleScriptContext;

import org.junit.Test;

public class ConstReferenceTest {

    @Test
    public void readsTheContextAtEachEvaluationAndRefusesAssignment() {
        ScriptContext ctx = new SimpleScriptContext();
        ConstReference ref = new ConstReference("x");
        ctx.setAttribute("x", 1, ScriptContext.ENGINE_SCOPE);
        assertEquals(1, ref.eval(ctx));
        ctx.setAttribute("x", 2, ScriptContext.ENGINE_SCOPE);
        assertEquals(2, ref.eval(ctx));
        try {
            ref.set(ctx, 3);
            fail();
        } catch (UnsupportedOperationException e) {
            assertEquals("当前上下文环境禁止对“x”进行赋值。 ", e.getMessage());
        }
        assertEquals(2, ctx.getAttribute("x"));
    }
}
