package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.IListView;

/**
 * <p>通用的树形结构列表</p>
 *
 */
public class GeneralTreeListView extends AbstractTreeListView implements TreeNodeQueryListener, TreeNodeClickListener {

    /**
     * Instantiates a new General tree list view.
     *
     */
    public GeneralTreeListView(String billName, Boolean dataIsTree, TreeNode rootNode) {
    }

    /**
     * 初始化界面
     *
     * @param view 视图对象
     * @param tv treeView控件
     */
    @Override
    public void initialize(IListView view, TreeView tv) {
    }

    /**
     * 刷新
     */
    @Override
    public void refresh() {
    }

    /**
     * 刷新树视图
     */
    @Override
    public void refreshTreeView() {
    }

    /**
     * 点击树节点
     *
     * @param nodeEvent the nodeEvent
     */
    @Override
    public void treeNodeClick(TreeNodeEvent nodeEvent) {
    }

    /**
     * 双击树节点
     *
     * @param nodeEvent the nodeEvent
     */
    @Override
    public void treeNodeDoubleClick(TreeNodeEvent nodeEvent) {
    }

    /**
     * 查询树节点的下级节点
     *
     * @param nodeEvent the nodeEvent
     *
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent nodeEvent) {
    }

}
