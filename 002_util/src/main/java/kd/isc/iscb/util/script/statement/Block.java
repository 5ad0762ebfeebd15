/*
 * A statement whose elements are evaluated in order through Util.eval, so literals stand for
 * themselves; the last value is returned, and an empty block gives null.
 */
package kd.isc.iscb.util.script.statement;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Statement;

/**
 * A block "{ ... }": its elements run in order, and the last one gives its value.
 */
public class Block extends Statement implements Evaluator {

    public Block(int line, Object... elements) {
        super(line, elements);
    }

    @Override
    public Statement reconstruct(Object[] elements) {
        // Keeps the Block type when elements are rewritten, so the result still evaluates and
        // prints in braces.
        return new Block(line(), elements);
    }

    @Override
    public Object eval(ScriptContext ctx) {
        Object result = null;
        for (int i = 0; i < length(); i++) {
            result = Util.eval(ctx, get(i));
        }
        return result;
    }

    @Override
    public String toString() {
        return "{" + super.toString() + "}";
    }
}
