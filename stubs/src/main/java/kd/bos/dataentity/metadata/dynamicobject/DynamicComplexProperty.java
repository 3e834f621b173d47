// Stand-in for the host platform: a property holding a referenced DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicComplexProperty extends DynamicProperty {

    public DynamicComplexProperty(String name, String kind) {
        super(name, kind);
    }
}
