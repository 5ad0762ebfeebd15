package kd.isc.iscb.util.script.core;

/**
 * A name that is read from the context.
 */
public interface Identifier extends Evaluator {

    String name();
}
