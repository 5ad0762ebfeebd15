package kd.isc.iscb.platform.core.datacomp.strategy;

import javax.script.Bindings;
import javax.script.ScriptException;

import kd.isc.iscb.platform.core.datacomp.param.DataCompParam;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.LifeScriptEngine;

/**
 * Runs the scheme's script on each pair of rows, bound as "source" and "target" (null when
 * missing), as maps; the script answers CONSISTENT, NOT_EXIST or NOT_UPDATE.
 */
public class CustomStrategy implements CompStrategy {

    private final LifeScriptEngine engine = new LifeScriptEngine();

    @Override
    public Result compare(DataCompParam param, DataRow source, DataRow target) {
        Bindings bindings = engine.createBindings();
        bindings.put("source", source.toMap());
        bindings.put("target", target == null ? null : target.toMap());
        try {
            return Result.valueOf(D.s(engine.eval(param.getCustomScript(), bindings)));
        } catch (ScriptException e) {
            throw D.e(e);
        }
    }
}
