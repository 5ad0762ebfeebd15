// Stand-in for the host platform: saves records into the stand-in's store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            DataStore.save(obj);
        }
        return objects;
    }
}
