package kd.isc.iscb.platform.core.connector;

import kd.isc.iscb.util.err.ErrorTemplate;

/**
 * Message templates of connection errors.
 */
public enum ConnectorError implements ErrorTemplate {

    CONNECTION_TYPE_NOT_MATCHED("连接（%1$s，%2$s，%3$s）与许可中的连接（%4$s，%5$s，%6$s）不匹配。", "ConnectorError_0"),

    CONNECTION_NOT_FOUND("连接配置（%s）不存在。", "ConnectorError_1"),

    NO_LICENSE("连接（%s）没有许可。", "ConnectorError_2"),

    CONNECT_FAILED("连接（%1$s）失败：%2$s", "ConnectorError_3");

    private final String template;
    private final String key;

    ConnectorError(String template, String key) {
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
        return "isc-iscb-platform-core";
    }
}
