/*
 * Form plugin for editing how many days each operation type's log records are kept before
 * archiving. When the form is created, it loads every operation type and adds one grid row for
 * each type that has a name and a retention day count other than zero. Each row stores the type's
 * primary key in its id field, so that save can match rows back to types by primary key. When the
 * OK button is clicked, the edited day counts are written onto freshly loaded operation types and
 * saved. The plugin then notifies the parent page, sends a form action to it and closes itself.
 */
package kd.bos.form.plugin.bdlog;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 描述：数据日志-配置数据日志设置<br>
 *
 * @see AbstractFormPlugin
 */
public class BDCtrlLogSettingsPlugin extends AbstractFormPlugin {

    private static final String ENTITY_OPERATE_TYPE = "bdlog_optype";
    private static final String PROP_ID = "id";
    private static final String PROP_NAME = "name";
    private static final String PROP_OPERATE_TYPE = "operatetype";
    private static final String PROP_ARCHIVE_RETAIN_DAYS = "archiveretaindays";
    private static final String PROP_ENTRYENTITY = "entryentity";
    private static final String BTN_SAVE = "btnok";

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, click() would never be called for the OK button.
        addClickListeners(new String[]{BTN_SAVE});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        loadOperateTypeData();
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Only the OK button is handled, so any other control's click does nothing here.
        if (BTN_SAVE.equals(key)) {
            saveSettings();
        }
    }

    /**
     * 加载操作类型数据
     */
    private void loadOperateTypeData() {
        String selectFields = PROP_NAME + "," + PROP_ARCHIVE_RETAIN_DAYS;
        // The empty filter array loads every operation type, reading only its name and retention
        // days.
        DynamicObject[] operateTypes = BusinessDataServiceHelper.load(ENTITY_OPERATE_TYPE, selectFields, new QFilter[]{});
        if (operateTypes == null || operateTypes.length == 0) {
            return;
        }
        // If the grid is missing, the form stays empty and nothing is added.
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) this.getModel().getEntryEntity(PROP_ENTRYENTITY);
        if (entryEntity != null) {
            for (DynamicObject operateType : operateTypes) {
                ILocaleString operateTypeName = (ILocaleString) operateType.getLocaleString(PROP_NAME);
                int archiveRetainDays = operateType.getInt(PROP_ARCHIVE_RETAIN_DAYS);
                // A type whose retention days read as 0 gets no row, so its value cannot be edited
                // on this form.
                if (operateTypeName != null && archiveRetainDays != 0) {
                    DynamicObject row = entryEntity.addNew();
                    row.set(PROP_OPERATE_TYPE, operateTypeName);
                    row.set(PROP_ARCHIVE_RETAIN_DAYS, archiveRetainDays);
                    // The type's primary key is copied into the row so that saveSettings can look
                    // the value up by primary key.
                    row.set(PROP_ID, operateType.getPkValue());
                }
            }
        }
    }

    /**
     * 保存当前编辑设置
     */
    private void saveSettings() {
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) getModel().getEntryEntity(PROP_ENTRYENTITY);
        if (entryEntity == null || entryEntity.isEmpty()) {
            return;
        }
        // Maps each row's primary key to its edited day count; if two rows share a key, the later
        // row's value wins.
        Map<Object, Integer> archiveRetainDaysMap = new HashMap<>(entryEntity.size());
        for (DynamicObject row : entryEntity) {
            Object id = row.getPkValue();
            int archiveRetainDays = row.getInt(PROP_ARCHIVE_RETAIN_DAYS);
            archiveRetainDaysMap.put(id, archiveRetainDays);
        }
        // All operation types are loaded again, not only the rows shown, and each one takes the
        // value mapped to its own primary key.
        DynamicObject[] operateTypes = BusinessDataServiceHelper.load(ENTITY_OPERATE_TYPE, PROP_ARCHIVE_RETAIN_DAYS, new QFilter[]{});
        if (operateTypes == null || operateTypes.length == 0) {
            return;
        }
        for (DynamicObject operateType : operateTypes) {
            Object id = operateType.getPkValue();
            operateType.set(PROP_ARCHIVE_RETAIN_DAYS, archiveRetainDaysMap.get(id));
        }
        // All types are saved together, after every value has been set.
        SaveServiceHelper.save(operateTypes);

        // 提示保存成功并向父页面发送动作
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        // The parent view is looked up by the page id this form was opened from, and the success
        // message is shown there rather than on this form.
        IFormView parentView = getView().getViewNoPlugin(parentPageId);
        parentView.showSuccessNotification(ResManager.loadKDString("保存成功。", "BDCtrlLogSettingsPlugin_0", "bos-bd-formplugin", new Object[]{}));
        // Called after the notification is added to the parent view and before this form closes.
        getView().sendFormAction(parentView);
        // 关闭当前页面
        getView().close();
    }

}
