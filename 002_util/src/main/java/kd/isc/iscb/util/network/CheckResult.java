package kd.isc.iscb.util.network;

/**
 * The result of a check: whether it passed, its message, and when it started.
 */
public class CheckResult {

    private final boolean success;
    private final String message;
    private final long startTime;

    public CheckResult(boolean success, String message, long startTime) {
        this.success = success;
        this.message = message;
        this.startTime = startTime;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return (success ? "OK " : "FAILED ") + message + " (started " + startTime + ")";
    }
}
