/*
 * Form plugin for editing an assistant data group; its initialize, new-data, binding, click and
 * closing hooks are all empty overrides, so none of them runs the inherited AbstractBasePlugIn
 * logic.
 */
package kd.bd.assistant.plugin.bdctrl;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.events.BeforeClosedEvent;

/**
 * 辅助资料分组编辑页面插件
 */
public class BdCtrlAssistantTypeEditPlugin extends AbstractBasePlugIn
{


    @Override
    public void initialize()
    {
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {

    }

    @Override
    public void afterBindData(EventObject e)
    {
    }

    @Override
    public void click(EventObject evt)
    {
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e)
    {
    }

}
