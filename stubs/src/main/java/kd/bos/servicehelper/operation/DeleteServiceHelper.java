// Stand-in for the host platform: deletes rows from the store, with no operation plugins.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(DynamicObjectType type, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            if (standin.Store.loadById(type.getName(), pk) != null) {
                standin.Store.delete(type.getName(), pk);
                n++;
            }
        }
        return n;
    }

    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : standin.Filters.filter(standin.Store.loadAll(entityName), filters)) {
            standin.Store.delete(entityName, o.getPkValue());
            n++;
        }
        return n;
    }
}
