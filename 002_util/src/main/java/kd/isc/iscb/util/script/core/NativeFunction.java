package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

/**
 * A function that scripts call by its name.
 */
public interface NativeFunction {

    String name();

    Object call(ScriptContext ctx, Object[] args);
}
