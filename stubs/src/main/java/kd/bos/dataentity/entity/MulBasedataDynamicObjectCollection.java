// Stand-in for the host platform: the rows of a multi-select reference field, one per referenced object.
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection() {
    }

    public MulBasedataDynamicObjectCollection(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object parent) {
        super(type, parent);
    }
}
