// Stand-in for the host platform: raised before a tree list builds its nodes.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeBuildTreeNodeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public BeforeBuildTreeNodeEvent(Object source) {
        super(source);
    }
}
