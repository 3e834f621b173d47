package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Both hooks are empty, so this list plugin adds nothing on new data or on bind.
 */
public class SetDataNotChangePlugin extends AbstractListPlugin {

    /**
     * Instantiates a new Set data not change plugin.
     *
     */
    public SetDataNotChangePlugin() {
    }

    /**
     * @param e 用于存放事件信息，并提供对事件的访问方法,如获取事件触发对象、事件名称、事件类型。
     */
    @Override
    public void afterCreateNewData(EventObject e) {
    }

    /**
     * After bind data.
     *　@param e AfterBindDataEvent
     */
    public void afterBindData(EventObject e) {
    }
}
