// Stand-in for the host platform: the type of an entity built from its metadata: its inherit path.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Meta;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    /** The ids of the metadata the entity inherits, nearest first, joined by commas. */
    public String getInheritPath() {
        List<String> path = new ArrayList<>();
        for (Meta m = Meta.get(getName()); m != null && m.parent != null; m = Meta.get(m.parent)) {
            path.add(m.parent);
        }
        return String.join(",", path);
    }
}
