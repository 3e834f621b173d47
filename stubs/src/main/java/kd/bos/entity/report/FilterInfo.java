// Stand-in for the host platform: the filter values of a report form, read from its model.
package kd.bos.entity.report;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

public class FilterInfo {

    private final DynamicObject values;

    public FilterInfo(DynamicObject values) {
        this.values = values;
    }

    public Date getDate(String name) {
        return values.getDate(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return values.getDynamicObject(name);
    }

    /** The objects a multi-select reference filter holds. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        MulBasedataProp p = (MulBasedataProp) values.getDynamicObjectType().getProperty(name);
        String entity = ((BasedataProp) p.getRefBaseProp()).getBaseEntityId();
        DynamicObjectCollection objects = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        for (DynamicObject row : values.getDynamicObjectCollection(name)) {
            DynamicObject o = row.getDynamicObject("fbasedataid");
            if (o != null) {
                objects.add(o);
            }
        }
        return objects;
    }
}
