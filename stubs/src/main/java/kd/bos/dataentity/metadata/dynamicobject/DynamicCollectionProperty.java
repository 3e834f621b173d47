// Stand-in for the host platform: a property holding an entry's rows.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty implements kd.bos.dataentity.metadata.ICollectionProperty {

    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, "entry");
        this.itemType = itemType;
    }

    @Override
    public kd.bos.dataentity.metadata.IDataEntityType getItemType() {
        return itemType;
    }

    @Override
    public Class<?> getPropertyType() {
        return kd.bos.dataentity.entity.DynamicObjectCollection.class;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
