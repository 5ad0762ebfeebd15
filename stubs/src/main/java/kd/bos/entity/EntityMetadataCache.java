// Stand-in for the host platform: the registered entity types.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<String, MainEntityType>();

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            throw new IllegalArgumentException("entity not registered: " + name);
        }
        return type;
    }

    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }
}
