package kd.isc.iscb.util.script.core;

/**
 * Marks a keyword whose elements are left to its own analysis.
 */
public interface StopAnalyzeElements {
}
