/*
 * Deletes tree base data. It loads hierarchy and control fields, adds a permission validator plus
 * a tree delete validator chosen by model, and after the transaction removes the data. Removal
 * goes through the new-model service or the older delete handler, and then the entity's local API
 * cache is cleared. Whether the entity uses the new model is looked up once and kept in newModel.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.List;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.validator.TreeBaseDataDeleteValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.form.impt.ApiServiceLocalCache;
import kd.bos.form.plugin.bdctrl.validator.BaseDataPermValidator;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * <p>
 * 树形基础资料删除插件
 * </p>
 * 
 */
public class BaseDataTreeDeletePlugin extends AbstractOperationServicePlugIn {
    /**
     * Null until the first lookup; later calls reuse the stored answer even when given a different
     * entity name.
     */
    private Boolean newModel = null;

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("longnumber");
        fieldKeys.add("parent");
        fieldKeys.add("enable");
        fieldKeys.add("createorg");
        fieldKeys.add("ctrlstrategy");
        // New-model entities also need the source and bitmap fields for deletion.
        if (this.isNewModel(this.billEntityType.getName())) {
            fieldKeys.add("sourcedata");
            fieldKeys.add("srcindex");
            fieldKeys.add("bitindex");
        }
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();

        final BaseDataPermValidator permValidator = new BaseDataPermValidator();
        permValidator.setEntityKey(entityKey);
        e.addValidator(permValidator);

        // The model decides which tree delete validator runs after the permission check.
        if (this.isNewModel(entityKey)) {
            final TreeBaseDataDeleteValidator v = new TreeBaseDataDeleteValidator();
            v.setEntityKey(entityKey);
            e.addValidator(v);
        } else {
            final DeleteBaseDataTreeValidator validator = new DeleteBaseDataTreeValidator();
            e.addValidator(validator);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        final DynamicObject[] objs = e.getDataEntities();
        if (objs == null || objs.length == 0) {
            return;
        }
        final String entityKey = this.billEntityType.getName();

        if (this.isNewModel(entityKey)) {
            // 处理新模式树形数据的删除
            String useOrgIdStr = getOption().getVariableValue("createOrg", null);
            if (StringUtils.isEmpty(useOrgIdStr)) {
                return;
            }
            Long useOrgId =  Long.valueOf(useOrgIdStr);
            new BaseDataCommonService().deleteData(objs, entityKey, useOrgId);
        } else {
            BaseDataServiceHelper.baseDataDeleteHandler(objs);
        }
        // Reached only after delete handling ran in either model.
        ApiServiceLocalCache.clearEntityCache(entityKey);
    }

    private boolean isNewModel(String entity) {
        if (null == newModel) {
            newModel = BaseDataCommonService.isNewModel(entity);
        }
        return newModel;
    }
}
