// Stand-in for the host platform: the type of a DynamicObject, built from metadata or from a query's selected names.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements kd.bos.dataentity.metadata.IDataEntityType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The table of the entity or entry, from its metadata. */
    @Override
    public String getAlias() {
        standin.Meta m = standin.Types.meta(this);
        return m == null ? null : m.table;
    }

    @Override
    public String getDBRouteKey() {
        return "basedata";
    }

    @Override
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(name);
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : (DynamicProperty) byName.get(name.toLowerCase());
    }

    /** Adds a property; the stand-in builds types through this. */
    public void registerProperty(DynamicProperty p) {
        if (byName.containsKey(p.getName().toLowerCase())) {
            return;
        }
        p.setOrdinal(properties.size());
        properties.add(p);
        byName.put(p.getName().toLowerCase(), p);
    }

    @Override
    public String toString() {
        return name;
    }
}
