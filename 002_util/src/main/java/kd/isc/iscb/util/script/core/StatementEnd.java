package kd.isc.iscb.util.script.core;

/**
 * Marks a keyword that may end a statement.
 */
public interface StatementEnd {
}
