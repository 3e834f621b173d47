// Stand-in for the host platform: whether a DynamicObject was loaded from the store.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {

    private boolean fromDatabase;
    /** the properties set since the row was read or written; the store clears them */
    private final List<IDataEntityProperty> dirty = new ArrayList<>();

    public List<IDataEntityProperty> GetDirtyProperties() {
        return new ArrayList<>(dirty);
    }

    public boolean getDataEntityDirty() {
        return !dirty.isEmpty();
    }

    void setDirty(IDataEntityProperty p) {
        if (!dirty.contains(p)) {
            dirty.add(p);
        }
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        dirty.clear();
    }
}
