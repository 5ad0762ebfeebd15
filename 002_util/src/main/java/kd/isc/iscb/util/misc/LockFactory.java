/*
 * Hands out one ReentrantLock per key, shared by every caller of that key, and counts open handles
 * so the entry is dropped once the last handle closes. Each getLock must be matched by one close,
 * and each successful tryLock by one unLock on the shared lock.
 */
package kd.isc.iscb.util.misc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Named locks inside this JVM. A lock lives while some caller holds it open; close releases it.
 */
public class LockFactory {

    public static final AtomicReference<LockFactory> INSTANCE = new AtomicReference<LockFactory>(new LockFactory());

    private final Map<String, Entry> locks = new HashMap<String, Entry>();

    public synchronized Lock getLock(String key) {
        Entry entry = locks.get(key);
        if (entry == null) {
            entry = new Entry();
            locks.put(key, entry);
        }
        // Counted before any locking, so a caller still waiting keeps the entry, and its lock,
        // alive.
        entry.users++;
        return new Lock(key, entry);
    }

    private synchronized void release(String key, Entry entry) {
        // Two handles for "a" give users 2: closing one keeps the entry, closing both removes it,
        // and the next getLock makes a fresh lock.
        if (--entry.users == 0) {
            locks.remove(key);
        }
    }

    private static class Entry {
        final ReentrantLock lock = new ReentrantLock();
        int users;
    }

    public class Lock {

        private final String key;
        private final Entry entry;
        private boolean closed;

        private Lock(String key, Entry entry) {
            this.key = key;
            this.entry = entry;
        }

        /**
         * Waits at most timeout milliseconds for the lock.
         */
        public boolean tryLock(long timeout) {
            try {
                return entry.lock.tryLock(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again, since the interrupted wait cleared it, and
                // reports the lock as not taken.
                Thread.currentThread().interrupt();
                return false;
            }
        }

        public void unLock() {
            entry.lock.unlock();
        }

        public void close() {
            // A second close is ignored so it cannot lower the count of other handles.
            if (!closed) {
                closed = true;
                release(key, entry);
            }
        }
    }
}
