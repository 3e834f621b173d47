// Stand-in for the host platform: the data model of an open form: one DynamicObject of the form's type, whose changes raise
// propertyChanged on the form's plugins.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.mvc.form.FormView;

public class BillModel implements IDataModel {

    private final MainEntityType type;
    private final FormView view;
    private DynamicObject dataEntity;
    private boolean dataChanged;

    public BillModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
        this.dataEntity = new DynamicObject(type);
    }

    public void createNewData() {
        dataEntity = new DynamicObject(type);
        dataChanged = false;
    }

    /** Shows the given object on the form, as if it had been loaded. */
    public void push(DynamicObject obj) {
        dataEntity = obj;
        dataChanged = false;
    }

    /** The entry that holds a field, or null for a field of the main entity. */
    private String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? dataEntity.get(key) : getValue(key, 0);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry);
        return row < 0 || row >= rows.size() ? null : rows.get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, entryOf(key) == null ? -1 : 0);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        if (getProperty(key) == null) {
            // a field the entity doesn't have takes no value: the template plugins of all base
            // data set fields (bitindex, sourcedata, srcindex) that only some entities carry
            return;
        }
        String entry = entryOf(key);
        DynamicObject target = entry == null ? dataEntity : dataEntity.getDynamicObjectCollection(entry).get(row);
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (old == null ? now == null : old.equals(now)) {
            return;
        }
        dataChanged = true;
        view.firePropertyChanged(new PropertyChangedArgs(target.getDynamicObjectType().getProperty(key),
                new ChangeData[] {new ChangeData(entry == null ? -1 : row, target, old, now)}));
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored here, and true and false return the same object, whereas the
        // platform's model, given true, hands back the data with its entry rows loaded.
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        return entry == null ? type.getProperty(key)
                : ((DynamicCollectionProperty) type.getProperty(entry)).getDynamicCollectionItemPropertyType().getProperty(key);
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        dataChanged = true;
        return getEntryRowCount(entryKey) - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
        dataChanged = true;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            getEntryEntity(entryKey).remove(sorted[i]);
        }
        dataChanged = true;
    }

    /** The rows are already the entry's own collection in the model; nothing else is cached. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }
}
