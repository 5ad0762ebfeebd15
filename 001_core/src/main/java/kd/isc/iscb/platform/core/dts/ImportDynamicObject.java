package kd.isc.iscb.platform.core.dts;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * Imports dts records: one JSON object a record, with its entity in "$entityname", its id in
 * "$id" and its fields beside them. A record marked "$isref" is only a reference, imported when no
 * record of that id exists yet.
 */
public class ImportDynamicObject {

    public static void innerImport(List<String> dts) {
        for (String dt : dts) {
            innerImport(dt);
        }
    }

    @SuppressWarnings("unchecked")
    public static void innerImport(String dt) {
        executeImport((Map<String, Object>) Json.toObject(dt));
    }

    public static void executeImport(Map<String, Object> dtMap) {
        String entity = D.s(dtMap.get("$entityname"));
        Object id = dtMap.containsKey("$id") ? dtMap.get("$id") : dtMap.get("id");
        DynamicObject obj = id == null ? null : BusinessDataServiceHelper.loadSingle(id, entity);
        if (obj != null && D.x(dtMap.get("$isref"))) {
            return;
        }
        if (obj == null) {
            obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        }
        fill(obj, dtMap);
        obj.set("id", id);
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    /**
     * Sets the record's fields: a field of a referring property takes the referred record, by the
     * id that the field holds or the "$id" or "id" of the record it holds; a list becomes the
     * records of an entry.
     */
    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> fields) {
        MainEntityType type = obj.getDataEntityType();
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String name = e.getKey();
            Object value = e.getValue();
            String ref = type.getProperties().get(name);
            if (name.startsWith("$")) {
                continue;
            }
            if (value instanceof List && ref != null) {
                obj.getDynamicObjectCollection(name).clear();
                for (Object item : (List<Object>) value) {
                    DynamicObject entry = new DynamicObject(EntityMetadataCache.getDataEntityType(ref.replace("[]", "")));
                    fill(entry, (Map<String, Object>) item);
                    obj.getDynamicObjectCollection(name).add(entry);
                }
            } else if (ref != null && value != null) {
                Object refId = value instanceof Map ? refId((Map<String, Object>) value) : value;
                obj.set(name, BusinessDataServiceHelper.loadSingle(refId, ref));
            } else {
                obj.set(name, value);
            }
        }
    }

    private static Object refId(Map<String, Object> ref) {
        return ref.containsKey("$id") ? ref.get("$id") : ref.get("id");
    }
}
