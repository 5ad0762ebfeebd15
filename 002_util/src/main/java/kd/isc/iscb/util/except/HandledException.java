package kd.isc.iscb.util.except;

/**
 * An error that has already been handled and recorded where it happened.
 */
public class HandledException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HandledException(String message, Throwable cause) {
        super(message, cause);
    }
}
