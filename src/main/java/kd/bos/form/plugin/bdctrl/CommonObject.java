package kd.bos.form.plugin.bdctrl;

import java.util.HashMap;
import java.util.Map;

/**
 * A row read for the control strategy card: an id, a name and named extra values.
 */
public class CommonObject {

    private String id;
    private String name;
    /**
     * A missing key reads as null, and putting a key again replaces its value. An unset id or name
     * is null.
     */
    private final Map<String, Object> objects = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getObject(String key) {
        return objects.get(key);
    }

    public void putObject(String key, Object value) {
        objects.put(key, value);
    }
}
