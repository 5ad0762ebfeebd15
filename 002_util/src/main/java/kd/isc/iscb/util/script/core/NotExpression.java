package kd.isc.iscb.util.script.core;

/**
 * Marks a keyword that is not an expression of its own.
 */
public interface NotExpression {
}
