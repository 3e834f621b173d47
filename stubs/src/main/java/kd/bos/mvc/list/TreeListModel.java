// Stand-in for the host platform: the model of a tree list's tree: its root, the current node and the group field.
package kd.bos.mvc.list;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.tree.TreeNode;

public class TreeListModel implements kd.bos.entity.datamodel.ITreeModel {

    private TreeNode root;
    private Object currentNodeId;
    private IDataEntityProperty groupProp;
    private final java.util.List<Object> refreshed = new java.util.ArrayList<>();

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public IDataEntityProperty getGroupProp() {
        return groupProp;
    }

    public java.util.List<Object> getRefreshed() {
        return refreshed;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    public void refreshNode(Object nodeId) {
        refreshed.add(nodeId);
    }

    @Override
    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public void setGroupProp(IDataEntityProperty groupProp) {
        this.groupProp = groupProp;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }
}
