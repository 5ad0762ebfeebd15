/*
 * Data copy writer for script targets: it binds each record under a name and evaluates the
 * scheme's target script against those bindings, on one engine that the writer holds.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;

import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.LifeScriptEngine;

/**
 * Runs the scheme's target script once for each record, bound as "data".
 */
public class TargetScriptWriter extends AbstractWriter {

    private final LifeScriptEngine engine = new LifeScriptEngine();

    public TargetScriptWriter(DataCopyConsumer param) {
        super(param);
    }

    @Override
    public void write(Map<String, Object> data) {
        run("data", data);
    }

    protected void run(String name, Object value) {
        // New bindings are made on every call, so each evaluation sees only the one name and value
        // given here.
        Bindings bindings = engine.createBindings();
        bindings.put(name, value);
        try {
            engine.eval(param.getTargetDataScript(), bindings);
        } catch (ScriptException e) {
            throw D.e(e);
        }
    }
}
