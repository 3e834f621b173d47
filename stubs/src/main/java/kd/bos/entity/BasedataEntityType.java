// Stand-in for the host platform: the type of a base data entity: its number property, primary key and fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataEntityType extends BillEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }

    /** 2 where the entity's master is another entity's row (its "masterid" refers elsewhere), else 1. */
    public int getMasteridType() {
        return kd.bos.bd.service.BaseDataCommonService.isOtherMasterIdType(getName()) ? 2 : 1;
    }

    public String getNameProperty() {
        return "name";
    }

    public String getNumberProperty() {
        return "number";
    }

    public IDataEntityProperty getPrimaryKey() {
        return getProperty("id");
    }

    /** The fields of the head, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof ICollectionProperty)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
