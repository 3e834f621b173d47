// Stand-in for the host platform: the base of tree list plugins: empty handlers of the tree's events.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeBuildTreeNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements kd.bos.form.control.events.SearchEnterListener {

    /** The model of the list's tree, kept by the list view between requests. */
    public kd.bos.entity.datamodel.ITreeModel getTreeModel() {
        return ((kd.bos.mvc.list.ListView) getView()).getTreeListView().getTreeModel();
    }

    @Override
    public void search(kd.bos.form.control.events.SearchEnterEvent e) {
    }

    public void initializeTree(EventObject e) {
    }

    public void beforeBuildTreeNode(BeforeBuildTreeNodeEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void treeToolbarClick(EventObject e) {
    }
}
