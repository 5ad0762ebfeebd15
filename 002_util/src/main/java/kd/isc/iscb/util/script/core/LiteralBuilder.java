package kd.isc.iscb.util.script.core;

/**
 * Builds the literal that a keyword stands for; keywords without one give null.
 */
public interface LiteralBuilder {
}
