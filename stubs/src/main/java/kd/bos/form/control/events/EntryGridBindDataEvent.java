// Stand-in for the host platform: raised when an entry grid binds its rows.
package kd.bos.form.control.events;

import java.util.EventObject;

public class EntryGridBindDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public EntryGridBindDataEvent(Object source) {
        super(source);
    }

    /** The first row bound: the stand-in binds all rows at once. */
    public int getStartIndex() {
        return 0;
    }
}
