/*
 * Tree-list plugin for the assistant data group tree that overrides the filter, bill-opening,
 * tree-building, click, callback and tree-initialisation hooks of StandardTreeListPlugin with
 * empty bodies. None of these bodies calls super, so for each hook it overrides the inherited
 * handling does not run and the event passes with no action.
 */
package kd.bd.assistant.plugin.bdctrl;

import java.util.EventObject;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;

/**
 * 辅助资料分组树插件
 */
public class BdCtrlAssistTreeListEditPlugin extends StandardTreeListPlugin
{
    @Override
    public void setFilter(SetFilterEvent e)
    {
    }

    public void beforeShowBill(BeforeShowBillFormEvent evt)
    {
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args)
    {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent evt)
    {
    }

    /**
     * 工具栏点击事件
     */
    public void treeToolbarClick(EventObject e)
    {
    }

    /**
     * 树的点击事件
     */
    public void treeNodeClick(TreeNodeEvent e)
    {}

    @Override
    public void closedCallBack(ClosedCallBackEvent e)
    {
    }
    
    public void refreshNode(RefreshNodeEvent e) {}

    @Override
    public void afterBindData(EventObject e)
    {}

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt)
    {}

    @Override
    public void itemClick(ItemClickEvent evt)
    {}

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e)
    {
    }

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs evt) {
	}
	
	/**
	 * Empty initializeTree: any tree setup done by the base implementation is replaced by nothing
	 * here.
	 */
	@Override
    public void initializeTree(EventObject e)
    {
    }

}
