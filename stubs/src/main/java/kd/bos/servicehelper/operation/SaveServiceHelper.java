// Stand-in for the host platform: saves business objects into the store, with no operation plugins.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            standin.Store.save(o);
        }
        return dataEntities;
    }
}
