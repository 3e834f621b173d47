package kd.bd.assistant.plugin.basedata;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * <h1>单位基础资料列表插件
 *
 */
public class MeasureUnitsListPlugin extends AbstractListPlugin {

    /**
     * 操作执行前
     *
     * @param event event
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
    }
}
