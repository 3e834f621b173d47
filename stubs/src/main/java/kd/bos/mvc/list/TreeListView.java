// Stand-in for the host platform: the default tree part of a tree list. Where the list's group field
// is the parent field of the listed entity itself, the tree shows the entity's rows: a node's
// children are the rows under it that pass the tree's filters, and a node lists the rows under it.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;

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

    /** Loads a node's children: the rows whose parent is the node (none for the root) that pass the tree filters. */
    void loadChildren(Object nodeId) {
        GroupProp group = getTreeModel().getGroupProp();
        TreeNode node = getRoot() == null ? null : getRoot().getTreeNode(String.valueOf(nodeId), Integer.MAX_VALUE);
        if (!(group instanceof ParentBasedataProp) || node == null) {
            return;
        }
        List<QFilter> filters = new ArrayList<>(getTreeModel().getTreeFilter());
        String parent = group.getName();
        filters.add(getRoot().getId().equals(String.valueOf(nodeId))
                ? new QFilter(parent, "=", 0L).or(new QFilter(parent, "is null", null))
                : new QFilter(parent, "=", Long.valueOf(String.valueOf(nodeId))));
        List<TreeNode> children = new ArrayList<>();
        for (DynamicObject o : standin.Filters.filter(standin.Store.loadAll(group.getBaseEntityId()), filters.toArray(new QFilter[0]))) {
            children.add(new TreeNode(node.getId(), String.valueOf(o.getPkValue()), o.getString("name")));
        }
        node.setChildren(children);
    }

    /** The rows a node lists: those whose parent (or group) is the node; the root lists all (null: no filter). */
    QFilter nodeFilter(Object nodeId) {
        return getRoot().getId().equals(String.valueOf(nodeId)) ? null
                : new QFilter(getTreeModel().getGroupProp().getName(), "=", Long.valueOf(String.valueOf(nodeId)));
    }
}
