// Stand-in for the host platform: loads records from the stand-in's store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

public class BusinessDataServiceHelper {

    /**
     * The record of that id; null when there is none.
     */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.load(entity, pk);
    }

    public static DynamicObject[] load(Object[] ids, MainEntityType type) {
        List<DynamicObject> list = new ArrayList<DynamicObject>();
        for (Object id : ids) {
            DynamicObject obj = DataStore.load(type.getName(), id);
            if (obj != null) {
                list.add(obj);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * The records that match the filters, with all their properties.
     */
    public static DynamicObject[] load(String entity, String properties, QFilter[] filters) {
        return DataStore.query(entity, filters).toArray(new DynamicObject[0]);
    }
}
