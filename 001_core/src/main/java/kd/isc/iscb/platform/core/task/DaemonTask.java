package kd.isc.iscb.platform.core.task;

/**
 * A task of the platform itself, such as one that runs again on each interval.
 */
public interface DaemonTask extends Runnable {

    String getId();
}
