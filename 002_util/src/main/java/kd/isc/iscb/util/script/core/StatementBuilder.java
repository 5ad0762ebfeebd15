package kd.isc.iscb.util.script.core;

import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import kd.isc.iscb.util.script.LifeScriptEngine;

/**
 * Builds a statement from its elements, the keyword being the first.
 */
public interface StatementBuilder {

    Object build(LifeScriptEngine engine, Map<String, Object> ctx, int line, int column, StatementEnd terminator,
            List<Object> elements, boolean isBlock) throws ScriptException;
}
