// Stand-in for the host platform: a tree node refresh.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Has a fixed node id; its child nodes stay null until a listener sets them.
 */
public class RefreshNodeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object nodeId;
    private java.util.List<kd.bos.entity.tree.TreeNode> childNodes;

    public RefreshNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public java.util.List<kd.bos.entity.tree.TreeNode> getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(java.util.List<kd.bos.entity.tree.TreeNode> childNodes) {
        this.childNodes = childNodes;
    }
}
