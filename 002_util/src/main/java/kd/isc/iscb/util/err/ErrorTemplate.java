package kd.isc.iscb.util.err;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * A message template of an error enum, with its resource key and project, that makes the
 * IscBizException of its arguments.
 */
public interface ErrorTemplate {

    String template();

    String key();

    String project();

    default IscBizException create(Object... args) {
        return create(null, args);
    }

    default IscBizException create(Throwable cause, Object... args) {
        String message = String.format(ResManager.loadKDString(template(), key(), project(), new Object[0]), args);
        return new IscBizException(message, cause);
    }

    /**
     * Wraps the error, its message filling the template's first argument.
     */
    default IscBizException wrap(Throwable cause) {
        return create(cause, String.valueOf(cause.getMessage()));
    }
}
