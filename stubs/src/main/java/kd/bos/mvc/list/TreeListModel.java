// Stand-in for the host platform: the model of a tree list's tree: its root, the current node and the group field.
package kd.bos.mvc.list;

import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;

public class TreeListModel implements kd.bos.entity.datamodel.ITreeModel {

    private TreeNode root;
    private Object currentNodeId;
    private GroupProp groupProp;
    private kd.bos.list.IListView listView;
    private final java.util.List<kd.bos.orm.query.QFilter> treeFilter = new java.util.ArrayList<>();

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public GroupProp getGroupProp() {
        return groupProp;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public java.util.List<kd.bos.orm.query.QFilter> getTreeFilter() {
        return treeFilter;
    }

    /** The tree list's plugins refresh the node: the children they return replace its children; the default tree part then loads them. */
    @Override
    public void refreshNode(Object nodeId) {
        if (listView instanceof ListView) {
            ListView view = (ListView) listView;
            // the tree's filters are those the plugins give for this refresh
            treeFilter.clear();
            kd.bos.form.control.events.RefreshNodeEvent e = new kd.bos.form.control.events.RefreshNodeEvent(view, nodeId);
            view.fire(kd.bos.list.plugin.AbstractTreeListPlugin.class, p -> p.refreshNode(e));
            TreeNode node = root == null ? null : root.getTreeNode(String.valueOf(nodeId));
            if (node != null && e.getChildNodes() != null) {
                node.setChildren(e.getChildNodes());
            }
            if (view.getTreeListView() instanceof TreeListView) {
                ((TreeListView) view.getTreeListView()).loadChildren(nodeId);
            }
        }
    }

    @Override
    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public void setListView(kd.bos.list.IListView listView) {
        this.listView = listView;
    }

    public void setGroupProp(GroupProp groupProp) {
        this.groupProp = groupProp;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }
}
