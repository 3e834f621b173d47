// Stand-in for the host platform: a plain value property.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {

    public DynamicSimpleProperty(String name, String kind) {
        super(name, kind);
    }
}
