package kd.isc.iscb.util.except;

/**
 * Ends a task whose cancellation was asked for.
 */
public class TaskCancelException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TaskCancelException(String message) {
        super(message);
    }
}
