package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

/**
 * Something that can be read and assigned.
 */
public interface Accessor extends Evaluator {

    Object set(ScriptContext ctx, Object value);
}
