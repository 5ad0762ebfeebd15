// Stand-in for the product's script engine, whose parser is not in these files: a javax.script
// engine that hands the script text to Rhino.
package kd.isc.iscb.util.script;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.mozilla.javascript.engine.RhinoScriptEngineFactory;

/**
 * Each instance wraps its own Rhino engine, made by one factory shared by all instances; a reader
 * is read to its end into a string before evaluation, and read failures become ScriptException.
 */
public class LifeScriptEngine extends AbstractScriptEngine {

    private static final RhinoScriptEngineFactory FACTORY = new RhinoScriptEngineFactory();

    private final ScriptEngine rhino = FACTORY.getScriptEngine();

    @Override
    public Object eval(String script, ScriptContext context) throws ScriptException {
        return rhino.eval(script, context);
    }

    @Override
    public Object eval(Reader reader, ScriptContext context) throws ScriptException {
        StringWriter out = new StringWriter();
        try {
            char[] buffer = new char[4096];
            for (int n = reader.read(buffer); n >= 0; n = reader.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new ScriptException(e);
        }
        return eval(out.toString(), context);
    }

    @Override
    public Bindings createBindings() {
        return new SimpleBindings();
    }

    @Override
    public ScriptEngineFactory getFactory() {
        return FACTORY;
    }
}
