/*
 * A form plugin that also listens for tree node clicks, overriding initialize, afterCreateNewData,
 * click, closedCallBack and treeNodeClick with empty bodies, so none of these events triggers any
 * work here.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AccountListEditPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    @Override
    public void initialize() {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void click(EventObject evt) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
    }
}
