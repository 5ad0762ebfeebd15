/*
 * Buffers records and hands them to DataRowWriter.save in batches of up to BATCH_SIZE, so each
 * batch prepares its statements once. Commit writes the remainder before the inherited commit;
 * rollback discards unwritten records before the inherited rollback.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;

/**
 * Writes the records to the target table in batches of up to 1000 rows, the last on commit.
 */
public class DataBatchWriter extends DataRowWriter {

    private static final int BATCH_SIZE = 1000;

    private final List<Map<String, Object>> buffer = new ArrayList<Map<String, Object>>();

    public DataBatchWriter(DataCopyConsumer param) {
        super(param);
    }

    @Override
    public void write(Map<String, Object> data) {
        buffer.add(data);
        // For example, 2500 writes flush twice with 1000 rows each, and the remaining 500 go on
        // commit.
        if (buffer.size() >= BATCH_SIZE) {
            flush();
        }
    }

    private void flush() {
        save(buffer);
        buffer.clear();
    }

    @Override
    public void commit() {
        flush();
        super.commit();
    }

    @Override
    public boolean rollback(Throwable error) {
        buffer.clear();
        return super.rollback(error);
    }
}
