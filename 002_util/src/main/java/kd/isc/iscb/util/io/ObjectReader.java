package kd.isc.iscb.util.io;

/**
 * Reads objects one by one; read gives null at the end.
 */
public interface ObjectReader<T> extends AutoCloseable {

    T read();

    @Override
    void close();
}
