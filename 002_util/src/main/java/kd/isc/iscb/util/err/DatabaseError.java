/*
 * DbUtil's wrap fills the first argument of the query and update templates with the SQLException's
 * message. PARAMETER_ERROR takes the position first, then the value.
 */
package kd.isc.iscb.util.err;

/**
 * Message templates of database errors.
 */
public enum DatabaseError implements ErrorTemplate {

    SQL_QUERY_FAILURE("执行SQL查询失败：%s"),

    SQL_UPDATE_FAILURE("执行SQL更新失败：%s"),

    PARAMETER_ERROR("第%1$s个参数（%2$s）设置失败。");

    private final String template;

    DatabaseError(String template) {
        this.template = template;
    }

    public String template() {
        return template;
    }
}
