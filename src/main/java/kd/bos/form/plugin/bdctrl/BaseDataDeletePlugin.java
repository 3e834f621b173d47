/*
 * Operation plugin for deleting base data. It has the framework load the control strategy and the
 * entity's master id property, plus source, source index and bitmap fields when the entity uses
 * the new model. It always adds a permission validator, plus the delete validator matching the
 * entity's model. After the delete transaction, new-model entities are cleaned up through
 * BaseDataCommonService for the organisation passed as the createOrg option; all others go through
 * the delete handler.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.List;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.form.plugin.bdctrl.validator.BaseDataPermValidator;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 *
 * 基础资料删除操作插件：增加权限校验和删除校验，删除后处理相关数据
 *
 */
public class BaseDataDeletePlugin extends AbstractOperationServicePlugIn{

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("ctrlstrategy");
		String entityName = billEntityType.getName();
		String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityName);
		// The master id property name is looked up per entity, so it may differ between base data
		// types.
		fieldKeys.add(masterIdPropName);
		//是否启用位图
		if (BaseDataCommonService.isNewModel(entityName)) {
			//源数据，数据来源
			fieldKeys.add("sourcedata");
			fieldKeys.add("srcindex");
			//位图属性
			fieldKeys.add("bitindex");
			//控制策略
			fieldKeys.add("ctrlstrategy");
		}
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);

		String entityKey = billEntityType.getName();

		BaseDataPermValidator permValidator = new BaseDataPermValidator();
		permValidator.setEntityKey(entityKey);
		e.addValidator(permValidator);
		
		// New-model entities use the delete validator from kd.bos.bd.validator, written out in
		// full because a class with the same simple name exists in this package.
		if (BaseDataCommonService.isNewModel(entityKey)) {
			final kd.bos.bd.validator.BaseDataDeleteValidator v = new kd.bos.bd.validator.BaseDataDeleteValidator();
			v.setEntityKey(entityKey);
			e.addValidator(v);
		}else {
			BaseDataDeleteValidator validator = new BaseDataDeleteValidator();
			validator.setEntityKey(entityKey);
			e.addValidator(validator);
		}

	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

		DynamicObject[] objs = e.getDataEntities();
		// Only a null array stops here; an empty array is still passed on to the cleanup below.
		if (objs == null) {
			return;
		}

		String entityKey = billEntityType.getName();
		if (BaseDataCommonService.isNewModel(entityKey)) {
			// The createOrg option must carry the organisation id as a numeric string. When it is
			// absent or empty, the cleanup is skipped for new-model entities.
			String useOrgIdStr = getOption().getVariableValue("createOrg", null);
			if (StringUtils.isEmpty(useOrgIdStr)) {
				return;
			}
			Long useOrgId = Long.valueOf(useOrgIdStr);
			final BaseDataCommonService bdService = new BaseDataCommonService();
			bdService.deleteData(objs, entityKey, useOrgId);
		} else {
			// Entities not on the new model are cleaned up by the delete handler without an
			// organisation id.
			BaseDataServiceHelper.baseDataDeleteHandler(objs);
		}

	}

}
