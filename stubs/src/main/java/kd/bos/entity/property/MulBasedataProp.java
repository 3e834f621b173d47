// Stand-in for the host platform: a multi-select reference field ("mulbasedata:<entity>" in the metadata): rows whose
// fbasedataid references the entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MulBasedataProp extends DynamicCollectionProperty {

    private final BasedataProp refBaseProp;
    private final DynamicSimpleProperty refIdProp;
    private String baseEntityId;

    public MulBasedataProp(String name, String kind) {
        super(name, new DynamicObjectType(name));
        baseEntityId = kind.substring(kind.indexOf(':') + 1);
        refBaseProp = new BasedataProp("fbasedataid", "basedata:" + baseEntityId);
        refIdProp = new DynamicSimpleProperty(name + "_id", "long");
        getDynamicCollectionItemPropertyType().registerProperty(new DynamicSimpleProperty("id", "long"));
        getDynamicCollectionItemPropertyType().registerProperty(refBaseProp);
    }

    /** A copy with its own row type, so a copied entity type can point it at another entity. */
    @Override
    public DynamicProperty copy() {
        MulBasedataProp copy = new MulBasedataProp(getName(), "mulbasedata:" + baseEntityId);
        copy.refBaseProp.setBaseEntityId(refBaseProp.getBaseEntityId());
        return copy;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public IDataEntityProperty getRefBaseProp() {
        return refBaseProp;
    }

    public DynamicSimpleProperty getRefIdProp() {
        return refIdProp;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
