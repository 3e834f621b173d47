/*
 * Form plugin for the assistant data page whose initialize, new-data, binding, closing and loading
 * hooks are empty overrides, so the AbstractBasePlugIn versions of these hooks are not run.
 */
package kd.bd.assistant.plugin.bdctrl;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.events.BeforeClosedEvent;

/**
 * 基础资料页面插件
 *
 */
public class BdCtrlAssistantDataPlugin extends AbstractBasePlugIn
{
    
    /**
     * Public field-key constants for the data type and parent references, visible to other
     * classes.
     */
    public static final String GROUP_NUMBER = "datatype";
    public static final String PARENT_ID = "parent";
    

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
    public void beforeClosed(BeforeClosedEvent e)
    {
    }

    @Override
    public void afterLoadData(EventObject e)
    {
    }

    
}
