package kd.isc.iscb.platform.res;

/**
 * Marks the resource jar: the import jobs find the jar through this class.
 */
public class Stub {
}
