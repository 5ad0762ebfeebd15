package kd.isc.iscb.util.script.core;

import javax.script.ScriptException;

/**
 * Rewrites a statement into what runs it; analyzers of a lower priority run later.
 */
public interface Analyzer {

    Object analyze(Statement statement) throws ScriptException;

    int priority();
}
