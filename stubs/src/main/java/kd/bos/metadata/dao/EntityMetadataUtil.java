// Stand-in for the host platform: an entity's fields as a tree of maps (Id, Name, Items), read from
// its metadata; a reference field says IsBaseData.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Meta;

public class EntityMetadataUtil {

    public static Map<String, Object> getFieldlist(List<Map<String, Object>> items) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("Id", "");
        root.put("Name", "");
        root.put("Items", new ArrayList<>(items));
        return root;
    }

    public static Map<String, Object> getListFields(String entityId, boolean isNeedSeq) {
        Meta m = Meta.get(entityId);
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("Id", entityId);
        root.put("Name", entityId);
        List<Map<String, Object>> items = new ArrayList<>();
        for (String field : m.fields.keySet()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("Id", field);
            item.put("Name", field);
            item.put("IsBaseData", Meta.isRef(m.type(field)));
            items.add(item);
        }
        root.put("Items", items);
        return root;
    }
}
