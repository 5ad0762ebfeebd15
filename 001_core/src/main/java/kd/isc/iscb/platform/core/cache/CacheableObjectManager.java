package kd.isc.iscb.platform.core.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the caches of loaded objects, so that they can be cleared when their records change.
 */
public class CacheableObjectManager {

    private static final List<Map<?, ?>> CACHES = new CopyOnWriteArrayList<Map<?, ?>>();

    public static <K, V> Map<K, V> register(Map<K, V> cache) {
        CACHES.add(cache);
        return cache;
    }

    public static void clearCache() {
        for (Map<?, ?> cache : CACHES) {
            cache.clear();
        }
    }
}
