package kd.isc.iscb.util.err;

/**
 * Message templates of database errors.
 */
public enum DatabaseError implements ErrorTemplate {

    SQL_QUERY_FAILURE("执行SQL查询失败：%s", "DatabaseError_0"),

    SQL_UPDATE_FAILURE("执行SQL更新失败：%s", "DatabaseError_1"),

    PARAMETER_ERROR("第%1$s个参数（%2$s）设置失败。", "DatabaseError_2");

    private final String template;
    private final String key;

    DatabaseError(String template, String key) {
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
