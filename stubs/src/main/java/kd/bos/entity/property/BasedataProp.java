// Stand-in for the host platform: a reference (basedata) field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {

    public BasedataProp(String name, String kind) {
        super(name, kind);
    }

    public String getBaseEntityId() {
        return getKind().substring(getKind().indexOf(':') + 1);
    }
}
