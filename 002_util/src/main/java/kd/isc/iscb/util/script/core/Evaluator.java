package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

/**
 * An analyzed piece of script that gives a value in a context.
 */
public interface Evaluator {

    Object eval(ScriptContext ctx);
}
