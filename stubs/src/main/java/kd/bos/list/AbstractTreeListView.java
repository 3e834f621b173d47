// Stand-in for the host platform: the tree part of a tree list: its root node and the list view and tree control it serves.
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public abstract class AbstractTreeListView {

    private TreeNode root;
    private Object currentNodeId;
    private final kd.bos.entity.datamodel.ITreeModel treeModel = new kd.bos.entity.datamodel.ITreeModel() {
        @Override
        public Object getCurrentNodeId() {
            return currentNodeId;
        }

        @Override
        public void setCurrentNodeId(Object nodeId) {
            currentNodeId = nodeId;
        }

        @Override
        public TreeNode getRoot() {
            return root;
        }

        @Override
        public void setRoot(TreeNode node) {
            root = node;
        }
    };

    public abstract void initialize(IListView view, TreeView tv);

    public abstract void refresh();

    public abstract void refreshTreeView();

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public kd.bos.entity.datamodel.ITreeModel getTreeModel() {
        return treeModel;
    }
}
