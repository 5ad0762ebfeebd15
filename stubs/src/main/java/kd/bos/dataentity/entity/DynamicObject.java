// Stand-in for the host platform: a record of an entity, a map of its property values.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class DynamicObject {

    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    /**
     * The value of the property; "x_id" of a referring property x is the referred record's id, and
     * an entry property ("x:entity[]") is never null.
     */
    public Object get(String name) {
        Object value = values.get(name);
        String ref = type.getProperties().get(name);
        if (value == null && ref != null && ref.endsWith("[]")) {
            return getDynamicObjectCollection(name);
        }
        if (value == null && name.endsWith("_id") && type.getProperties().get(name.substring(0, name.length() - 3)) != null) {
            DynamicObject referred = getDynamicObject(name.substring(0, name.length() - 3));
            return referred == null ? null : referred.getPkValue();
        }
        return value;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /**
     * This stub reads only the value stored under "id", whatever primary key the entity type
     * names; the platform's DynamicObject reads the type's primary-key property.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name) {
        Object value = values.get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && "true".equalsIgnoreCase(value.toString());
    }

    public long getLong(String name) {
        Object value = values.get(name);
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null) {
            value = new DynamicObjectCollection();
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /**
     * The property values, for the stand-in's store.
     */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
