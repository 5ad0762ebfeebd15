/*
 * Buffers written records and saves them as entity records only when commit runs, so rollback can
 * discard everything written since the last commit.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;

/**
 * Keeps the records and saves them as entity records together on commit.
 */
public class BizBatchWriter extends BizObjectWriter {

    private final List<Map<String, Object>> buffer = new ArrayList<Map<String, Object>>();

    public BizBatchWriter(DataCopyConsumer param) {
        super(param);
    }

    @Override
    public void write(Map<String, Object> data) {
        buffer.add(data);
    }

    @Override
    public void commit() {
        for (Map<String, Object> data : buffer) {
            // Records are saved in write order through the inherited save.
            save(data);
        }
        buffer.clear();
    }

    @Override
    public boolean rollback(Throwable error) {
        buffer.clear();
        return true;
    }
}
