// Stand-in for the host platform: increasing ids.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class IDService {

    private static final IDService INSTANCE = new IDService();

    private final AtomicLong next = new AtomicLong(System.currentTimeMillis() * 1000);

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return next.incrementAndGet();
    }
}
