/*
 * Runs the try element and passes any Throwable, Errors included, to the optional catch; the
 * optional finally element is evaluated afterwards whether the try or the catch returned or threw.
 */
package kd.isc.iscb.util.script.feature.control.err;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.Evaluator;

/**
 * try/catch/finally: an error of the try body goes to the catch, if there is one, and the finally
 * body always runs.
 */
class TryCatchFinallyEvaluator implements Evaluator {

    private final Object tryPart;
    private final CatchEvaluator catchPart;
    private final Object finallyPart;

    TryCatchFinallyEvaluator(Object tryPart, CatchEvaluator catchPart, Object finallyPart) {
        this.tryPart = tryPart;
        this.catchPart = catchPart;
        this.finallyPart = finallyPart;
    }

    @Override
    public Object eval(ScriptContext ctx) {
        try {
            return Util.eval(ctx, tryPart);
        } catch (Throwable e) {
            if (catchPart == null) {
                // With no catch the error is rethrown through D.e, and the finally element still
                // runs before it leaves.
                throw D.e(e);
            }
            return catchPart.eval(ctx, e);
        } finally {
            if (finallyPart != null) {
                // The finally value is dropped; if the finally element throws, that error replaces
                // the result or the pending error.
                Util.eval(ctx, finallyPart);
            }
        }
    }

    @Override
    public String toString() {
        return "try" + tryPart + (catchPart == null ? "" : catchPart) + (finallyPart == null ? "" : "finally" + finallyPart);
    }
}
