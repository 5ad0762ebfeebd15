// Stand-in for the host platform: queries the stand-in's store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

public class QueryServiceHelper {

    public static boolean exists(String entity, Object id) {
        return DataStore.load(entity, id) != null;
    }

    /**
     * The first record that matches the filters; null when none does.
     */
    public static DynamicObject queryOne(String entity, String properties, QFilter[] filters) {
        List<DynamicObject> list = DataStore.query(entity, filters);
        return list.isEmpty() ? null : list.get(0);
    }
}
