// Stand-in for the host platform: the tree part of a tree list: its tree model and tree control.
package kd.bos.list;

import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.TreeListModel;

public interface ITreeListView {

    void focusRootNode();

    TreeListModel getTreeModel();

    TreeView getTreeView();

    void refreshTreeNode(String nodeId, boolean expand);
}
