// Stand-in for the host platform: the tree part of a tree list: its tree model (root, current node) and the list view and tree control it serves.
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListView implements ITreeListView {

    private final TreeListModel treeModel = new TreeListModel();
    private IListView listView;

    public abstract void initialize(IListView view, TreeView tv);

    public abstract void refresh();

    public abstract void refreshTreeView();

    /** The root is made the current node. */
    @Override
    public void focusRootNode() {
        if (getRoot() != null) {
            treeModel.setCurrentNodeId(getRoot().getId());
        }
    }

    public TreeNode getRoot() {
        return treeModel.getRoot();
    }

    @Override
    public TreeListModel getTreeModel() {
        return treeModel;
    }

    /** The tree control of the list's current request. */
    @Override
    public TreeView getTreeView() {
        return listView == null ? null : listView.getControl("treeview");
    }

    /** The node's children are loaded anew by the tree list's plugins. */
    @Override
    public void refreshTreeNode(String nodeId, boolean expand) {
        treeModel.refreshNode(nodeId);
    }

    public void setListView(IListView listView) {
        this.listView = listView;
        treeModel.setListView(listView);
    }

    public void setRoot(TreeNode root) {
        treeModel.setRoot(root);
    }
}
