/*
 * Each constant is a String.format template, and ErrorTemplate keys it by ordinal, so inserting or
 * reordering constants changes the resource keys of those after it.
 */
package kd.isc.iscb.util.err;

/**
 * Message templates of common errors.
 */
public enum CommonError implements ErrorTemplate {

    NO_SUCH_HASH_ALGO("不支持的哈希算法：%s"),

    LOCK_TIMEOUT("等待锁超时（%1$s毫秒），锁标识：%2$s");

    private final String template;

    CommonError(String template) {
        this.template = template;
    }

    public String template() {
        return template;
    }
}
