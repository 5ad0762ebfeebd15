package kd.isc.iscb.util.io;

/**
 * Writes objects one by one, then commits them, or rolls them back on an error.
 */
public interface ObjectWriter<T> extends AutoCloseable {

    void write(T obj);

    void commit();

    /**
     * @return whether what was written has been undone
     */
    boolean rollback(Throwable error);

    @Override
    void close();
}
