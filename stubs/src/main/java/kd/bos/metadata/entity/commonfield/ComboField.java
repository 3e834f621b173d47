// Stand-in for the host platform: a combo field of an entity's design, its items from the
// metadata's "items" (value: caption).
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityItem;

public class ComboField extends EntityItem<Object> {

    private final List<ComboItem> items = new ArrayList<>();

    public ComboField(Map<String, Object> items) {
        for (Map.Entry<String, Object> e : items.entrySet()) {
            this.items.add(new ComboItem(e.getKey(), new LocaleString(String.valueOf(e.getValue()))));
        }
    }

    public List<ComboItem> getItems() {
        return items;
    }
}
