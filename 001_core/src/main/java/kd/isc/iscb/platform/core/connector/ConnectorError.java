/*
 * Error templates of the connector, using positional printf-style placeholders filled from the
 * arguments given to create.
 */
package kd.isc.iscb.platform.core.connector;

import kd.isc.iscb.util.err.ErrorTemplate;

/**
 * Message templates of connection errors.
 */
public enum ConnectorError implements ErrorTemplate {

    /**
     * Takes six arguments, three for the actual connection and three for the licensed one.
     */
    CONNECTION_TYPE_NOT_MATCHED("连接（%1$s，%2$s，%3$s）与许可中的连接（%4$s，%5$s，%6$s）不匹配。"),

    CONNECTION_NOT_FOUND("连接配置（%s）不存在。"),

    NO_LICENSE("连接（%s）没有许可。"),

    CONNECT_FAILED("连接（%1$s）失败：%2$s");

    private final String template;

    ConnectorError(String template) {
        this.template = template;
    }

    public String template() {
        return template;
    }

    public String project() {
        return "isc-iscb-platform-core";
    }
}
