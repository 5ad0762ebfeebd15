/*
 * Delegates every writer call to one instance of the class named by the scheme's target data
 * handler, created by reflection when the writer is built. Commit, rollback's result and close are
 * therefore entirely the handler's.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectWriter;

/**
 * Hands the records to the scheme's handler class, an ObjectWriter of records with a public
 * constructor without arguments.
 */
public class DataHandlerWriter extends AbstractWriter {

    private final ObjectWriter<Map<String, Object>> handler;

    @SuppressWarnings("unchecked")
    public DataHandlerWriter(DataCopyConsumer param) {
        super(param);
        try {
            // The class must be loadable, must have a public no-argument constructor and must
            // implement ObjectWriter, or a ClassCastException follows; reflection failures are
            // passed to D.e and the result thrown.
            handler = (ObjectWriter<Map<String, Object>>) Class.forName(param.getTargetDataHandler()).newInstance();
        } catch (ReflectiveOperationException e) {
            throw D.e(e);
        }
    }

    @Override
    public void write(Map<String, Object> data) {
        handler.write(data);
    }

    @Override
    public void commit() {
        handler.commit();
    }

    @Override
    public boolean rollback(Throwable error) {
        return handler.rollback(error);
    }

    @Override
    public void close() {
        handler.close();
    }
}
