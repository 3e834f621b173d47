// Stand-in for the host platform: loads the rows referenced by loaded rows; the stand-in's
// reference fields load theirs when read, so this reads each one.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

public class BusinessDataReader {

    public static void loadRefence(DynamicObject[] objs, DynamicObjectType type) {
        for (DynamicObject o : objs) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof BasedataProp) {
                    o.get(p.getName());
                }
            }
        }
    }
}
