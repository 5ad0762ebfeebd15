package kd.isc.iscb.util.script.core;

/**
 * Marks a keyword that starts a statement.
 */
public interface StatementStart {
}
