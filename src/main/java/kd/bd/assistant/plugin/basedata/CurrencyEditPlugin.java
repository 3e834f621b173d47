/*
 * Keeps the currency form's sign field in line with the isshowsign checkbox, and blocks saving
 * when a sign is required but empty. afterBindData and propertyChanged both copy the checkbox
 * value into the "mi" metadata entry of the sign control, and switching the checkbox off also
 * clears the stored sign. beforeDoOperation sends only the save operation to beforeSave, which
 * cancels it when the sign is missing.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

public class CurrencyEditPlugin extends AbstractBillPlugIn {

    /**
     * The constant ISSHOWSIGN.
     */
    private static final String ISSHOWSIGN = "isshowsign";

    /**
     * Instantiates a new Currency edit plugin.
     *
     */
    public CurrencyEditPlugin() {
    }

    /**
     * Initialize.
     */
    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * After bind data.
     * @param e the e
     */
    @Override
    public void afterBindData(EventObject e) {
// 		直接从model中获取是否显示币别符号的值
        boolean isshowsign = (boolean) getModel().getValue(ISSHOWSIGN);
// 		币别符号控制显示隐藏
        Map<String, Object> map = new HashMap<>();
        // The flag goes into the "mi" entry unchanged: true when isshowsign is checked, false
        // otherwise.
        if (isshowsign) {
            map.put("mi", Boolean.TRUE);
        } else {
            map.put("mi", Boolean.FALSE);
        }
        // This runs on every bind, so a loaded record with isshowsign false starts with the sign
        // control's "mi" set to false.
        getView().updateControlMetadata("sign", map);
    }

    /**
     * Property changed.
     *
     * @param e the e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String proName = e.getProperty().getName();
// 		判断编辑字段
        if (ISSHOWSIGN.equals(proName)) {
// 		直接从model中获取是否显示币别符号的值
            boolean isshowsign = (boolean) getModel().getValue(ISSHOWSIGN);
// 		币别符号控制显示隐藏
            Map<String, Object> map = new HashMap<>();
            if (isshowsign) {
                map.put("mi", Boolean.TRUE);
            } else {
                map.put("mi", Boolean.FALSE);
                IDataModel dataModel = getModel();
                // Clearing the value when the flag is switched off means a record saved with
                // isshowsign off carries no sign value.
                dataModel.setValue("sign", null);
            }
            getView().updateControlMetadata("sign", map);
        }
    }

    /**
     * 当按钮执行前
     * @param event BeforeDoOperationEventArgs
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        if (event.getSource() instanceof AbstractOperate) {
            // 获得按钮实例
            AbstractOperate oper = (AbstractOperate) event.getSource();
            // Only the save operation key is checked here; every other operation passes through
            // untouched.
            if (oper.getOperateKey().equals("save")) {
                beforeSave(event);
            }
        }
    }

    /**
     * 当保存时
     *
     * @param event BeforeDoOperationEventArgs
     */
    private void beforeSave(BeforeDoOperationEventArgs event) {
        boolean isshowsign = (boolean) getModel().getValue(ISSHOWSIGN);
        // A sign is required only when isshowsign is true, and null or whitespace counts as empty;
        // a sign of "  " trims to length 0 and blocks the save.
        if(isshowsign && (getModel().getValue("sign") == null || String.valueOf(getModel().getValue("sign")).trim().length() == 0)){
            getView().showErrorNotification(ResManager.loadKDString("币种符号不能为空。", "CurrencyEditPlugin_0", "bos-bd-formplugin",
                    new Object[0]));
            // Setting cancel stops the save after the error notification has been shown.
            event.cancel = true;
            return;
        }
    }
}
