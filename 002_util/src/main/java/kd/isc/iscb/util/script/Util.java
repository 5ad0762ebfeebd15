package kd.isc.iscb.util.script;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.Evaluator;

public final class Util {

    private Util() {
    }

    /**
     * The value bound to the name in the context's scopes, the narrowest first.
     */
    public static Object get(ScriptContext ctx, String name) {
        return ctx.getAttribute(name);
    }

    /**
     * The value of an analyzed element: an evaluator is run, anything else is a literal.
     */
    public static Object eval(ScriptContext ctx, Object element) {
        return element instanceof Evaluator ? ((Evaluator) element).eval(ctx) : element;
    }
}
