// Stand-in for the host platform: reads an entity's runtime design from its metadata: one item per
// field, a ComboField where the field lists "items".
package kd.bos.metadata.dao;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import standin.Meta;

public class MetadataDao {

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        Meta m = Meta.get(id);
        EntityMetadata meta = new EntityMetadata();
        for (Map.Entry<String, JSONObject> f : m.fields.entrySet()) {
            JSONObject items = f.getValue() == null ? null : f.getValue().getJSONObject("items");
            EntityItem<?> item = items == null ? new EntityItem<Object>() : new ComboField(items);
            item.setKey(f.getKey());
            meta.getItems().add(item);
        }
        return meta;
    }
}
