package kd.isc.iscb.platform.core.task;

/**
 * A short task, such as one state change.
 */
public interface LightTask extends Runnable {

    String getId();
}
