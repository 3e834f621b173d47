// Stand-in for the host platform: the tree part of a tree list: its root node and the list view and tree control it serves.
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public abstract class AbstractTreeListView {

    private TreeNode root;

    public abstract void initialize(IListView view, TreeView tv);

    public abstract void refresh();

    public abstract void refreshTreeView();

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }
}
