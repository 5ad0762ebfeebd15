package kd.isc.iscb.util.script.feature.control.err;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.Util;

/**
 * Runs the catch body with the caught error bound under the catch's name.
 */
class CatchEvaluator {

    private final String name;
    private final Object body;

    CatchEvaluator(String name, Object body) {
        this.name = name;
        this.body = body;
    }

    Object eval(ScriptContext ctx, Throwable error) {
        ctx.setAttribute(name, error, ScriptContext.ENGINE_SCOPE);
        return Util.eval(ctx, body);
    }

    @Override
    public String toString() {
        return "catch(" + name + ")" + body;
    }
}
