// Stand-in for the host platform: a decimal field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DecimalProp extends DynamicSimpleProperty {

    public DecimalProp(String name, String kind) {
        super(name, kind);
    }
}
