package kd.isc.iscb.platform.core.datacomp.param;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;

/**
 * A data comparison execution (isc_data_comp_exe) and its scheme (isc_data_comp): the source and
 * target queries with their connections, the key, compared and update-time fields, the strategy,
 * its script, whether to compensate and through which data copy scheme; and its counts.
 */
public class DataCompParam {

    private final DynamicObject execution;
    private final DynamicObject scheme;
    private final Counter counter = new Counter();

    public DataCompParam(DynamicObject execution) {
        this.execution = execution;
        this.scheme = execution.getDynamicObject("data_comp");
    }

    public long getExecutionId() {
        return D.l(execution.getPkValue());
    }

    public DynamicObject getScheme() {
        return scheme;
    }

    public long getSourceLinkId() {
        return D.l(scheme.getDynamicObject("source_link").getPkValue());
    }

    public long getTargetLinkId() {
        return D.l(scheme.getDynamicObject("target_link").getPkValue());
    }

    public String getSourceSql() {
        return D.s(scheme.get("source_sql"));
    }

    public String getTargetSql() {
        return D.s(scheme.get("target_sql"));
    }

    public List<String> getKeyFields() {
        return fields("key_fields");
    }

    public List<String> getCompareFields() {
        return fields("compare_fields");
    }

    public String getUpdateField() {
        return D.s(scheme.get("update_field"));
    }

    public String getStrategy() {
        return D.s(scheme.get("strategy"));
    }

    public String getCustomScript() {
        return D.s(scheme.get("custom_script"));
    }

    /**
     * Whether the missing and outdated source rows are written to the target afterwards.
     */
    public boolean isFlag() {
        return D.x(scheme.get("compensate"));
    }

    public DynamicObject getDataCopy() {
        return scheme.getDynamicObject("data_copy");
    }

    public Counter getCounter() {
        return counter;
    }

    private List<String> fields(String name) {
        List<String> list = new ArrayList<String>();
        String s = D.s(scheme.get(name));
        for (String field : s == null ? new String[0] : s.split(",")) {
            list.add(field.trim());
        }
        return list;
    }
}
