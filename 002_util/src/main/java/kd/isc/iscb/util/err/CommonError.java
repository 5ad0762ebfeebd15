package kd.isc.iscb.util.err;

/**
 * Message templates of common errors.
 */
public enum CommonError implements ErrorTemplate {

    NO_SUCH_HASH_ALGO("不支持的哈希算法：%s", "CommonError_0"),

    LOCK_TIMEOUT("等待锁超时（%1$s毫秒），锁标识：%2$s", "CommonError_1");

    private final String template;
    private final String key;

    CommonError(String template, String key) {
        this.template = template;
        this.key = key;
    }

    public String template() {
        return template;
    }

    public String key() {
        return key;
    }

    public String project() {
        return "isc-iscb-util";
    }
}
