// Stand-in for the host platform: the change set that a save hands its operation plugins in the
// "becEventOperationParams" option: the rows it adds, and for the rows it updates the fields and
// entry rows that change, each with its new and old value.
package standin;

import java.util.Objects;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

final class ChangeSet {

    private ChangeSet() {
    }

    /** {"add": {id: {}}, "update": {id: {"property": {...}, entry: {"add": [rowIds], "property": {rowId: {...}}}}}} */
    static String of(String entity, DynamicObject[] rows) {
        JSONObject add = new JSONObject();
        JSONObject update = new JSONObject();
        for (DynamicObject row : rows) {
            DynamicObject stored = Values.emptyId(row.getPkValue()) ? null : Store.loadById(entity, row.getPkValue());
            if (stored == null) {
                add.put(String.valueOf(row.getPkValue()), new JSONObject());
            } else {
                JSONObject changes = changes(stored, row);
                if (!changes.isEmpty()) {
                    update.put(String.valueOf(row.getPkValue()), changes);
                }
            }
        }
        JSONObject params = new JSONObject();
        params.put("add", add);
        params.put("update", update);
        return params.toJSONString();
    }

    private static JSONObject changes(DynamicObject old, DynamicObject now) {
        JSONObject changes = new JSONObject();
        JSONObject property = new JSONObject();
        for (IDataEntityProperty p : now.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                JSONObject entry = entryChanges(old.getDynamicObjectCollection(p.getName()), now.getDynamicObjectCollection(p.getName()));
                if (!entry.isEmpty()) {
                    changes.put(p.getName(), entry);
                }
                continue;
            }
            Object before = value(old.get(p.getName()));
            Object after = value(now.get(p.getName()));
            if (!Objects.equals(before, after)) {
                JSONObject change = new JSONObject();
                change.put("newValue", after);
                change.put("oldValue", before);
                property.put(p.getName(), change);
            }
        }
        if (!property.isEmpty()) {
            changes.put("property", property);
        }
        return changes;
    }

    private static JSONObject entryChanges(DynamicObjectCollection old, DynamicObjectCollection now) {
        JSONObject entry = new JSONObject();
        JSONArray added = new JSONArray();
        JSONObject property = new JSONObject();
        for (DynamicObject row : now) {
            DynamicObject before = null;
            for (DynamicObject o : old) {
                if (Objects.equals(o.getPkValue(), row.getPkValue())) {
                    before = o;
                }
            }
            if (before == null) {
                added.add(row.getPkValue());
                continue;
            }
            JSONObject rowChanges = changes(before, row);
            if (rowChanges.containsKey("property")) {
                property.put(String.valueOf(row.getPkValue()), rowChanges.getJSONObject("property"));
            }
        }
        if (!added.isEmpty()) {
            entry.put("add", added);
        }
        if (!property.isEmpty()) {
            entry.put("property", property);
        }
        return entry;
    }

    private static Object value(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }
}
