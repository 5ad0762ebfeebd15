package kd.isc.iscb.util.err;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * A message template of an error enum, that makes the IscBizException of its arguments. Its
 * resource key is the enum's name and the constant's ordinal, such as "CommonError_1".
 */
public interface ErrorTemplate {

    String template();

    default String key() {
        Enum<?> e = (Enum<?>) this;
        return e.getDeclaringClass().getSimpleName() + "_" + e.ordinal();
    }

    default String project() {
        return "isc-iscb-util";
    }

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
