package kd.isc.iscb.platform.core.task;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.TaskCancelException;

public class SignalManager {

    /**
     * Ends the running task when its thread was interrupted to cancel it.
     */
    public static void checkCancelSignal() {
        if (Thread.interrupted()) {
            throw new TaskCancelException(ResManager.loadKDString("任务已取消。", "SignalManager_0", "isc-iscb-platform-core"));
        }
    }
}
