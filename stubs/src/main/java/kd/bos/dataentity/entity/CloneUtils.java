// Stand-in for the host platform: copies a DynamicObject with its entries.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class CloneUtils {

    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object source) {
        DynamicObject from = (DynamicObject) source;
        return clone(from.getDataEntityType(), from);
    }

    public Object clone(IDataEntityType type, Object source) {
        DynamicObject from = (DynamicObject) source;
        DynamicObject to = new DynamicObject(from.getDynamicObjectType());
        for (IDataEntityProperty p : from.getDynamicObjectType().getProperties()) {
            if (p instanceof ICollectionProperty) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : from.getDynamicObjectCollection(p.getName())) {
                    rows.add((DynamicObject) clone(row));
                }
            } else if (!(clearPrimaryKeyValue && "id".equals(p.getName()))) {
                to.set(p.getName(), from.get(p.getName()));
            }
        }
        return to;
    }
}
