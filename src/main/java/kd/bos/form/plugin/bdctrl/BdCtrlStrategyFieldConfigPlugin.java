/*
 * Edits a control strategy field configuration. The user first picks base data, offered only from
 * a fixed set found by a meta-database query. Clicking the button on the number field then opens
 * the bdctrl_listfieldid modal in single-select mode for that entity. When it closes, the returned
 * value and Name rows fill the number and name fields. Save and Submit are cancelled for the
 * numbers "number" and "srccreateorg".
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 管控策略字段配置插件
 */
public class BdCtrlStrategyFieldConfigPlugin extends AbstractFormPlugin implements ICloseCallBack {

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    private static final String BASE_DATA = "basedata";

    private static final String IDE_LISTFIELDID = "bdctrl_listfieldid";

    private static final String SYSTEM_TYPE = "bos-bd-formplugin";

    private static final String BUTTON_SAVE = "bar_save";

    /**
     * The button click listener on the number text edit is what routes the lookup button to click.
     */
    public void registerListener(EventObject e) {
        TextEdit numberEdit = this.getControl(NUMBER);
        numberEdit.addButtonClickListener(this);
        this.addItemClickListeners("tbmain");
        super.registerListener(e);
    }

    public void click(EventObject evt) {
        Control con = (Control)evt.getSource();
        String key = con.getKey();
        if (NUMBER.equalsIgnoreCase(key.toLowerCase())) {
            // The picker needs an entity id taken from the selected base data, so it is not opened
            // until base data is chosen.
            if (this.getModel().getValue(BASE_DATA) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择基础数据。", "BdCtrlStrategyFieldConfigPlugin_0", SYSTEM_TYPE, new Object[0]));
                return;
            }

            this.showForm();
        }

    }

    /**
     * No "context" is passed, so the picker takes its "entityId" path. isNeedSeq=false leaves out
     * the sequence column, and a non-empty fieldTypes turns on filtering. checkedFields is read by
     * the picker only when isMulti is true.
     */
    private void showForm() {
        DynamicObject entityObject = (DynamicObject)this.getModel().getValue(BASE_DATA);
        String entityId = entityObject.getString("dentityid");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(IDE_LISTFIELDID);
        parameter.setCaption(ResManager.loadKDString("选择字段", "BdCtrlStrategyFieldConfigPlugin_1", SYSTEM_TYPE, new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, IDE_LISTFIELDID);
        parameter.setCloseCallBack(closeCallBack);
        parameter.setCustomParam("entityId", entityId);
        parameter.setCustomParam("isMulti", Boolean.FALSE);
        parameter.setCustomParam("isNeedSeq", Boolean.FALSE);
        parameter.setCustomParam("isNeedBaseData", Boolean.TRUE);
        parameter.setCustomParam("checkedFields", this.getModel().getValue(NUMBER));
        List<String> fieldTypes = new ArrayList();
        fieldTypes.add("entity");
        parameter.setCustomParam("fieldTypes", fieldTypes);
        this.getView().showForm(parameter);
    }

    /**
     * Cancel closes the picker without returning data, which gives null here. Otherwise row 0
     * holds the field id and row 1 the Name row built by postReturnData.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        if (IDE_LISTFIELDID.equals(e.getActionId())) {
            List<Map<String, Object>> fieldList = (List)e.getReturnData();
            if (fieldList == null) {
                return;
            }
            this.getModel().setValue(NUMBER,fieldList.get(0).get("value"));
            this.getModel().setValue(NAME,fieldList.get(1).get("value"));
        }

    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        if (operate instanceof Save || operate instanceof Submit) {
            String number = (String)this.getModel().getDataEntity().get(NUMBER);
            // The match is case-sensitive and checks the stored number exactly.
            if ("number".equals(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("不能添加编码为“number”的字段。", "BdCtrlStrategyFieldConfigPlugin_2", SYSTEM_TYPE, new Object[0]));
                args.cancel = true;
            } else if ("srccreateorg".equals(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("不能添加编码为“srccreateorg”的字段。", "BdCtrlStrategyFieldConfigPlugin_3", SYSTEM_TYPE, new Object[0]));
                args.cancel = true;
            }
        }
        super.beforeDoOperation(args);
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.setBaseDataFilter();

    }
    private void setBaseDataFilter() {

        // Selects the numbers of non-template entity designs whose app has deploy status '2' and
        // whose inherit path contains any one of three fixed ids.
        String sql = 	"select a.fNumber from t_meta_entityDesign a left join t_meta_bizApp  app on a.FBizAppId =app.fid  where  " +
                "a.fIsTemplate = '0'  and app.fDeployStatus ='2' AND (a.fInheritPath like '%6138b0d200000eac%' " +
                "or a.fInheritPath like '%ab7efc31000015ac%' or a.fInheritPath like '%b0d31cea000006ac%')";
        Set<String> idSet = DB.query(DBRoute.meta, sql, null, rs -> {
            Set<String> ids = new HashSet<>(16);
            while (rs.next()) {
                ids.add(rs.getString("fnumber"));
            }
            return ids;
        });
        BasedataEdit bde = this.getControl(BASE_DATA);
        // The base data picker is limited to entities whose number is in that set.
        bde.setQFilter(new QFilter("number","in",idSet));
    }
}
