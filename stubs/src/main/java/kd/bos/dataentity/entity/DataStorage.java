// Stand-in for the host platform: the local values of a DynamicObject.
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataStorage {

    private final Map<String, Object> values;

    DataStorage(Map<String, Object> values) {
        this.values = values;
    }

    public void setLocalValue(IDataEntityProperty property, Object value) {
        values.put(property.getName().toLowerCase(), value);
    }
}
