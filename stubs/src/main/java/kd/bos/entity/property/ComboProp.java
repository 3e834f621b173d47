// Stand-in for the host platform: a combo field of an entity; its items' captions by value.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ComboProp extends DynamicSimpleProperty {

    private final Map<String, String> items = new LinkedHashMap<>();

    /** A combo field with its items (value: caption) from the metadata's "items". */
    public ComboProp(String name, String kind, Map<String, Object> items) {
        super(name, kind);
        items.forEach((value, caption) -> this.items.put(value, String.valueOf(caption)));
    }

    /** The caption of the item with the value, or the value itself when no item has it. */
    public String getItemByName(String value) {
        return items.getOrDefault(value, value);
    }
}
