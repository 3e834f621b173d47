// Stand-in for the host platform: a multi-language text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MuliLangTextProp extends DynamicSimpleProperty {

    public MuliLangTextProp(String name, String kind) {
        super(name, kind);
    }
}
