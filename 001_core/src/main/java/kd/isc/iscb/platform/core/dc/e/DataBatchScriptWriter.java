package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;

/**
 * Keeps the records and runs the scheme's target script once on commit, the records bound as
 * "datas".
 */
public class DataBatchScriptWriter extends TargetScriptWriter {

    private final List<Map<String, Object>> buffer = new ArrayList<Map<String, Object>>();

    public DataBatchScriptWriter(DataCopyConsumer param) {
        super(param);
    }

    @Override
    public void write(Map<String, Object> data) {
        buffer.add(data);
    }

    @Override
    public void commit() {
        if (!buffer.isEmpty()) {
            run("datas", new ArrayList<Map<String, Object>>(buffer));
            buffer.clear();
        }
    }

    @Override
    public boolean rollback(Throwable error) {
        buffer.clear();
        return true;
    }
}
