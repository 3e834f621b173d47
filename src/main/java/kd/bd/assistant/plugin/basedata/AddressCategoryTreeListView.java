/*
 * Tree list view registered for node query and click events whose overridden methods all have
 * empty bodies, so initialization, refreshing, expanding a node and clicking it do no work of
 * their own here.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.IListView;

public class AddressCategoryTreeListView extends AbstractTreeListView implements TreeNodeQueryListener, TreeNodeClickListener {

	@Override
	public void initialize(IListView view, TreeView tv) {

	}

	@Override
	public void refresh() {

	}

	@Override
	public void refreshTreeView() {

	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent nodeEvent) {

	}

	@Override
	public void treeNodeClick(TreeNodeEvent nodeEvent) {

	}
}
