package kd.isc.iscb.platform.core.job;

/**
 * Restores a job of its kind from the title and param that its t_isc_job_inst row holds.
 */
public interface JobFactory {

    Job restore(String title, String param);
}
