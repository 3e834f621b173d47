// Stand-in for the host platform: the type of a main entity, built from its metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The stand-in keeps no application metadata: no entity names its app. */
    public String getAppId() {
        return null;
    }

    public void addProperty(DynamicProperty p) {
        registerProperty(p);
    }

    /** A copy with copies of the properties, which can be changed without changing this type. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        for (IDataEntityProperty p : getProperties()) {
            copy.registerProperty(((DynamicProperty) p).copy());
        }
        return copy;
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }
}
