// Stand-in for the host platform: the type of a main entity, built from its metadata.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }
    /** The fields of the main entity, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            fields.put(p.getName(), p);
        }
        return fields;
    }

    /** The app of the entity: "app" in its metadata. */
    public String getAppId() {
        standin.Meta m = standin.Meta.get(getName());
        return m == null ? null : m.raw.getString("app");
    }

    /** The entities this one inherits, nearest first, joined by commas; null where it inherits none. */
    public String getInheritPath() {
        java.util.List<String> path = new java.util.ArrayList<>();
        standin.Meta m = standin.Meta.get(getName());
        for (String p = m == null ? null : m.parent; p != null; p = standin.Meta.get(p).parent) {
            path.add(p);
        }
        return path.isEmpty() ? null : String.join(",", path);
    }

    public String getBizAppNumber() {
        return getAppId();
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
