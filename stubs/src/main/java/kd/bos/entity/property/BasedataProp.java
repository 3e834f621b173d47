// Stand-in for the host platform: a reference (basedata) field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BasedataProp extends DynamicComplexProperty {

    private String baseEntityId;
    private DynamicObjectType complexType;
    private String refIdPropName;
    private DynamicSimpleProperty refIdProp;

    public BasedataProp(String name, String kind) {
        super(name, kind);
    }

    /** The id property of the reference: a long named after the field. */
    public DynamicSimpleProperty createRefIDProp() {
        return new DynamicSimpleProperty(getName() + "_id", "long");
    }

    public String getBaseEntityId() {
        return baseEntityId != null ? baseEntityId : getKind().substring(getKind().indexOf(':') + 1);
    }

    public DynamicSimpleProperty getRefIdProp() {
        return refIdProp != null ? refIdProp : createRefIDProp();
    }

    public String getTableGroup() {
        return null;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }
}
