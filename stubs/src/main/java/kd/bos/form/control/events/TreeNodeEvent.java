// Stand-in for the host platform: a tree node click or expand.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Parent id is fixed; node id and cancel can be set; the one-argument constructor leaves both ids
 * null.
 */
public class TreeNodeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object parentNodeId;
    private Object nodeId;
    private boolean cancel;

    public TreeNodeEvent(Object source) {
        this(source, null, null);
    }

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public void setNodeId(Object nodeId) {
        this.nodeId = nodeId;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
