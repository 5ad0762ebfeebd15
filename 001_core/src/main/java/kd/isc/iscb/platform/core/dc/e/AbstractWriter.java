package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.io.ObjectWriter;

/**
 * A writer of a data copy's target. Unless a writer says otherwise, what it writes is done at
 * once and cannot be undone.
 */
public abstract class AbstractWriter implements ObjectWriter<Map<String, Object>> {

    protected final DataCopyConsumer param;

    protected AbstractWriter(DataCopyConsumer param) {
        this.param = param;
    }

    @Override
    public void commit() {
    }

    @Override
    public boolean rollback(Throwable error) {
        return false;
    }

    @Override
    public void close() {
    }
}
