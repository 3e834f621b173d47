// Stand-in for the host platform: the design of a control on a form: its key and in which states it shows.
package kd.bos.metadata.form;

public class ControlAp<T> {

    private final String key;
    private final String visible;

    public ControlAp(String key, String visible) {
        this.key = key;
        this.visible = visible;
    }

    public String getKey() {
        return key;
    }

    /** The states the control shows in, e.g. "new,edit,view". */
    public String getVisible() {
        return visible;
    }
}
