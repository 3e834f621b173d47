/*
 * Asks for confirmation before saving a unit whose precision is being raised above the value
 * stored in bd_measureunits. registerListener hooks the save button so that beforeClick sees its
 * clicks. beforeClick compares the edited precision with the stored one; when the new value is
 * larger, it shows a Yes/No box and cancels the click. confirmCallBack then starts the save
 * operation itself if the user answers Yes, so the two methods form one save path split by the
 * dialog.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <h1>单位插件类
 * <p>保存单位时，若精度被改大则先提示确认</p>
 *
 */
public class MeasureUnitEditPlugin extends AbstractFormPlugin {
    /**
     * The constant FIELD_UNITID
     */
    private static final String FIELD_UNITID = "id";

    /**
     * The constant FIELD_PRECISION
     */
    private static final String FIELD_PRECISION = "precision";

    /**
     * The constant FORM_BD_MEASUREUNITS
     */
    private static final String FORM_BD_MEASUREUNITS = "bd_measureunits";

    /**
     * 保存操作名称
     */
    private static final String OP_SAVE = "save";

    /**
     * 确认修改小数位数信息提示的Callback id标识
     */
    private static final String CONFIRM_CHANGE_PRECISION = "confirmChangePrecision";

    /**
     * 单位表单界面中，保存按钮的key，值为btnsave
     */
    private static final String BTN_SAVE = "btnsave";

    /**
     * 注册界面级别事件
     *
     * @param e 用于存放事件信息，并提供对事件的访问方法,如获取事件触发对象、事件名称、事件类型。
     */
    @Override
    public void registerListener(EventObject e) {
        //注册界面中保存按钮的监听
        this.addClickListeners(BTN_SAVE);
    }

    /**
     * 当界面中的按钮点击 处理事件
     *
     * @param evt the evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {

        Object source = evt.getSource();
        if (source instanceof Button) {
            // The operation key bound to the button decides whether the check runs, not the button
            // key.
            String operationKey = ((Button) source).getOperationKey();
            // 仅对已存入数据库的数据检查精度变化
            boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
            // A new unit has no stored row to compare against, so only records loaded from the
            // database are checked.
            if (fromDatabase && OP_SAVE.equals(operationKey)) {
                //修改后的小数位数的值
                Integer newPrecision = (Integer) this.getModel().getValue(FIELD_PRECISION);
                //单位id
                Object unitId = this.getModel().getValue(FIELD_UNITID);
                // The stored precision is read from bd_measureunits rather than from the model,
                // because the model already holds the edited value.
                DynamicObject unitObj = BusinessDataServiceHelper.loadSingle(FORM_BD_MEASUREUNITS, FIELD_PRECISION,
                        new QFilter[]{new QFilter("id", "=", unitId)});
                Integer precision = unitObj.getInt(FIELD_PRECISION);
                // Example: a stored precision of 2 edited to 4 prompts the user; edited to 2 or 1,
                // the save goes ahead with no prompt.
                if (newPrecision > precision) {
                    ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_CHANGE_PRECISION);
                    this.getView().showConfirm(ResManager.loadKDString("单位精度值被改大后，若存在引用，则精度不能再被改小，请确认是否修改？",
                            "MeasureUnitEditPlugin_1", "bos-bd-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                            callBack);
                    // 阻止界面默认的保存操作
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * 信息提示框callback处理
     *
     * @param evt callback事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();

        // Only a Yes on this particular dialog triggers the save; No, or any other callback id,
        // leaves the form unsaved.
        if (CONFIRM_CHANGE_PRECISION.equals(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            //已经确保点击了Yes，所以在这里直接save
            this.getView().invokeOperation(OP_SAVE);

        }
    }

}
