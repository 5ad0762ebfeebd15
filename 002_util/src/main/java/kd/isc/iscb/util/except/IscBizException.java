package kd.isc.iscb.util.except;

/**
 * A business error whose message is meant for the user.
 */
public class IscBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IscBizException(String message) {
        super(message);
    }

    public IscBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
