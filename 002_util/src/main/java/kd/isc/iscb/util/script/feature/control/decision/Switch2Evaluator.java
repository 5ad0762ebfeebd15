/*
 * Evaluates the target once, then each condition in order until one equals it, and runs only that
 * item's statement. Null matches only null, and equality is Object.equals, so an Integer 1 does
 * not match a Long 1.
 */
package kd.isc.iscb.util.script.feature.control.decision;

import java.util.List;

import javax.script.ScriptContext;

import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.Evaluator;

/**
 * Runs the statement of the first condition equal to the target; null when none is.
 */
final class Switch2Evaluator implements Evaluator {

    private final Object target;
    private final List<Pair<Object, Object>> items;
    private final int line;

    Switch2Evaluator(Object target, List<Pair<Object, Object>> items, int line) {
        this.target = target;
        this.items = items;
        this.line = line;
    }

    @Override
    public Object eval(ScriptContext ctx) {
        Object value = Util.eval(ctx, target);
        // With target 2 and conditions 1, 2 and 3, the second item runs and condition 3 is never
        // evaluated.
        for (Pair<Object, Object> item : items) {
            Object condition = Util.eval(ctx, item.getKey());
            if (value == null ? condition == null : value.equals(condition)) {
                return Util.eval(ctx, item.getValue());
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "switch2(" + target + ")" + items + " at line " + line;
    }
}
