/*
 * Operation plugin for auditing base data. It has the framework load org, ctrlstrategy and
 * createorg, plus bitindex when the entity uses the new model, and it adds a permission validator
 * for the entity. After the audit transaction it calls the audit handler to build bitmap
 * information or usage-range records. If that handler throws, every audited entity gets an error
 * result whose message depends on the model, and the exception is logged.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.plugin.bdctrl.validator.BaseDataPermValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 *
 *基础资料审核操作插件：增加权限校验，审核后生成位图信息或使用范围记录
 *
 */
public class BaseDataAuditPlugin extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(BaseDataAuditPlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("ctrlstrategy");
		e.getFieldKeys().add("createorg");
		// bitindex is loaded only for entities on the new model, where the audit produces bitmap
		// information.
		if (BaseDataCommonService.isNewModel(billEntityType.getName())) {
			e.getFieldKeys().add("bitindex");
		}
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		String entityKey = billEntityType.getName();
		BaseDataPermValidator permValidator = new BaseDataPermValidator();
		permValidator.setEntityKey(entityKey);
		e.addValidator(permValidator);
	}
	
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e)
    {
        super.beforeExecuteOperationTransaction(e);
    }
    
    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e)
    {
        super.afterExecuteOperationTransaction(e);
        final DynamicObject[] objs = e.getDataEntities();
        if (objs == null || objs.length == 0) {
            return;
        }
		// The exception is caught so it does not propagate out of the operation; instead every
		// entity in the batch is reported as failed, not just the one that caused it.
		try {
			BaseDataServiceHelper.baseDataAuditHandler(objs);
		}catch (Exception exc) {
			addFailOperationResult(objs);
			logger.error("审核生成位图信息或者使用范围记录发生异常...", exc);
		}
    }
    
    private void addFailOperationResult(final DynamicObject[] objs) {
    	boolean isNewModel = BaseDataCommonService.isNewModel(billEntityType.getName());
    	for (DynamicObject dataEntity : objs) {
			// The error code is empty; the entity's primary key ties each error to its record.
			OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, dataEntity.getPkValue());
			if (isNewModel) {
				errorInfo.setMessage(
						ResManager.loadKDString("生成位图信息失败。", "BaseDataAuditPlugin_0", "bos-bd-formplugin", new Object[0]));
			} else {
				errorInfo.setMessage(
						ResManager.loadKDString("保存使用范围记录失败。", "BaseDataAuditPlugin_1", "bos-bd-formplugin", new Object[0]));
			}
			operationResult.addErrorInfo(errorInfo);
		}

    }

}
