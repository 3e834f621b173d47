// Stand-in for the host platform: the common ground of the base data services.
package kd.bos.bd.service;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractBaseDataService {

    /** A property's value as a long: a referenced row's id, a number, else 0. */
    public static Long getLongPropertyFromDynamicObject(DynamicObject obj, String property) {
        if (obj == null || !obj.containsProperty(property)) {
            return 0L;
        }
        Object v = obj.get(property);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.valueOf(v.toString().trim());
    }
}
