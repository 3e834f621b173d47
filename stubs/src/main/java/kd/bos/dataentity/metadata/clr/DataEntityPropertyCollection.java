// Stand-in for the host platform: the properties of an entity type, in order.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    /** The entry properties; the stand-in stores every one, so onlyDbProperty changes nothing. */
    /** The property with the name, or null. */
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
        List<ICollectionProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof ICollectionProperty) {
                list.add((ICollectionProperty) p);
            }
        }
        return list;
    }

    public List<ISimpleProperty> getSimpleProperties(boolean onlyDbProperty) {
        List<ISimpleProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof ISimpleProperty) {
                list.add((ISimpleProperty) p);
            }
        }
        return list;
    }

    public boolean tryGetValue(String name, RefObject<IDataEntityProperty> property) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                property.argvalue = p;
                return true;
            }
        }
        return false;
    }
}
