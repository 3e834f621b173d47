// Stand-in for the host platform: the default tree part of a tree list.
package kd.bos.mvc.list;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.IListView;

public class TreeListView extends AbstractTreeListView {

    public TreeListView() {
        setRoot(new TreeNode(null, "0", ""));
    }

    @Override
    public void initialize(IListView view, TreeView tv) {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void refreshTreeView() {
    }
}
