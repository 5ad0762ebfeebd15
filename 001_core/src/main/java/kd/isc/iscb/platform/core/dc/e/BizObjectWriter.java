package kd.isc.iscb.platform.core.dc.e;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;

/**
 * Saves each record as a record of the target entity, its "id" naming the record to replace.
 */
public class BizObjectWriter extends AbstractWriter {

    public BizObjectWriter(DataCopyConsumer param) {
        super(param);
    }

    @Override
    public void write(Map<String, Object> data) {
        save(data);
    }

    protected void save(Map<String, Object> data) {
        Map<String, Object> record = new HashMap<String, Object>(data);
        record.put("$entityname", param.getTargetFullName());
        record.put("$id", data.get("id"));
        ImportDynamicObject.executeImport(record);
    }
}
