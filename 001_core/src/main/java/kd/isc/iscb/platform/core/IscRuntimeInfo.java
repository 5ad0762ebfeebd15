/*
 * Holds process-wide counters of data copy writes, total and failed, in one shared instance that
 * get() returns. AtomicLong lets any thread increment or read a count without locking, but the two
 * counts are not read together as one snapshot.
 */
package kd.isc.iscb.platform.core;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of this server's runtime, such as the data copy writes that called another service.
 */
public class IscRuntimeInfo {

    private static final IscRuntimeInfo INSTANCE = new IscRuntimeInfo();

    private final AtomicLong dataCopyWriteTotalCount = new AtomicLong();
    private final AtomicLong dataCopyWriteFailedCount = new AtomicLong();

    public static IscRuntimeInfo get() {
        return INSTANCE;
    }

    public void incDataCopyWriteTotalCount() {
        dataCopyWriteTotalCount.incrementAndGet();
    }

    public void incDataCopyWriteFailedCount() {
        dataCopyWriteFailedCount.incrementAndGet();
    }

    public long getDataCopyWriteTotalCount() {
        return dataCopyWriteTotalCount.get();
    }

    public long getDataCopyWriteFailedCount() {
        return dataCopyWriteFailedCount.get();
    }
}
