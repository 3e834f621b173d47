package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Every hook here has an empty body and no super call, so this plugin adds no behaviour to the
 * form.
 */
public class BdCtrlStrtgyCreateOrgEditPlugin extends AbstractFormPlugin {

    public void initialize() {
    }

    /**
     * 属性值更新
     * @param e PropertyChangedArgs - the property changed args
     */
    public void propertyChanged(PropertyChangedArgs e) {
    }

    /**
     * 点击监听
     * @param evt the event object
     */
    public void click(EventObject evt) {
    }

    /**
     * After create new data.
     *
     * @param e the e
     */
    public void afterCreateNewData(EventObject e) {
    }
}
