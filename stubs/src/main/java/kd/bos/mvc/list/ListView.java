// Stand-in for the host platform: the view of a list or a tree list; a tree list keeps its tree part.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.list.AbstractTreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import standin.Meta;

public class ListView extends AbstractListView {

    private AbstractTreeListView treeListView;

    public ListView(ListShowParameter parameter, Meta entityMeta) {
        super(parameter, entityMeta);
    }

    public boolean isTreeList() {
        return "tree".equals(meta.raw.getString("listType")) || "bos_treelistf7".equals(parameter.getFormId());
    }

    @Override
    protected String defaultControlType(String key) {
        return "treeview".equals(key) && isTreeList() ? "TreeView" : super.defaultControlType(key);
    }

    @Override
    public AbstractTreeListView getTreeListView() {
        return treeListView;
    }

    public void setTreeListView(AbstractTreeListView treeListView) {
        this.treeListView = treeListView;
        treeListView.setListView(this);
        String group = meta.raw.getString("treeGroup");
        if (group != null) {
            // the group field of the tree list's rows: the tree shows its entity's rows
            if (("basedata:" + meta.id).equals(meta.type(group))) {
                // the parent field of the entity itself: the tree shows the entity's rows from its open root
                treeListView.getTreeModel().setGroupProp(new kd.bos.entity.property.ParentBasedataProp(group, meta.type(group)));
                if (treeListView.getRoot() != null) {
                    treeListView.getRoot().setIsOpened(true);
                }
            } else {
                treeListView.getTreeModel().setGroupProp(new kd.bos.entity.property.GroupProp(group, meta.type(group)));
            }
        }
        fire(kd.bos.list.plugin.StandardTreeListPlugin.class, p -> p.setTreeListView(treeListView));
    }

    @Override
    public List<QFilter> listFilters() {
        List<QFilter> filters = super.listFilters();
        Object node = treeListView == null ? null : treeListView.getTreeModel().getCurrentNodeId();
        if (isTreeList() && node != null) {
            BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(this, node);
            fire(AbstractTreeListPlugin.class, p -> p.buildTreeListFilter(e));
            filters.addAll(e.getFilters());
            if (!e.isCancel() && treeListView instanceof TreeListView && treeListView.getTreeModel().getGroupProp() != null) {
                // the current node lists the rows under it (its group), unless a plugin cancels this filter
                filters.add(((TreeListView) treeListView).nodeFilter(node));
            }
        }
        return filters;
    }
    /** The list is read anew from the store each time it is shown; a refresh drops the ticked rows. */
    public void refresh() {
        getSelectedRows().clear();
    }
}
