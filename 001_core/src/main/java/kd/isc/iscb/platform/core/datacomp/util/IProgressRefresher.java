package kd.isc.iscb.platform.core.datacomp.util;

/**
 * Something that shows the progress of a data comparison; the job itself reports it through its
 * progress methods.
 */
public interface IProgressRefresher {
}
