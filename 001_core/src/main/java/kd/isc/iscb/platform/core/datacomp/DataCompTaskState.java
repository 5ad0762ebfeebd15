package kd.isc.iscb.platform.core.datacomp;

import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;

/**
 * Keeps an execution's counts current every 2 seconds while its runner runs; and moves the state
 * of an execution record: C (created) or W (waiting) to R (running), to W, or to F (failed).
 */
public class DataCompTaskState implements LightTask {

    private final String id = UUID.randomUUID().toString();
    private final DataCompRunner runner;

    public DataCompTaskState(DataCompRunner runner) {
        this.runner = runner;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void run() {
        if (!runner.isFinished()) {
            DataCompTask.update(runner.getParam(), null, true);
            ScheduleManager.submit(this, 2);
        }
    }

    /**
     * Moves the execution from the given state to running; false when it is in another state.
     */
    public static boolean setStarting(long executionId, String from) {
        return move(executionId, from, "R");
    }

    public static boolean setWaiting(long executionId, String from) {
        return move(executionId, from, "W");
    }

    /**
     * Marks the execution failed; false when that could not be saved.
     */
    public static boolean setFailed(long executionId) {
        try {
            return move(executionId, null, "F");
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static synchronized boolean move(long executionId, String from, String to) {
        DynamicObject execution = BusinessDataServiceHelper.loadSingle(executionId, "isc_data_comp_exe");
        if (execution == null || (from != null && !from.equals(execution.getString("state")))) {
            return false;
        }
        execution.set("state", to);
        SaveServiceHelper.save(new DynamicObject[] {execution});
        return true;
    }
}
