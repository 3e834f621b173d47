/*
 * Hooks base data un-audit into the operation pipeline. It asks for the fields the checks need and
 * registers a permission validator plus one un-audit validator, chosen by whether the entity uses
 * the new model. After the transaction it refreshes cached bitindex or use-range data. If that
 * refresh throws, the transaction has already run, so the failure is reported as one error entry
 * per record on the operation result rather than rethrown.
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

public class BaseDataUnAuditPlugin extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(BaseDataAuditPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // createorg must be loaded here because the un-audit validator compares each record's
        // createorg with the operation's createOrg option; bitindex is requested only for
        // new-model entities.
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("ctrlstrategy");

        if (BaseDataCommonService.isNewModel(this.billEntityType.getName())) {
            e.getFieldKeys().add("bitindex");
        }

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);

        String entityKey = this.billEntityType.getName();

        BaseDataPermValidator permValidator = new BaseDataPermValidator();
        permValidator.setEntityKey(entityKey);
        e.addValidator(permValidator);

        // The new-model validator has the same simple name as the one in this package, hence the
        // fully qualified name; only one of the two is registered.
        if (BaseDataCommonService.isNewModel(entityKey)) {
            kd.bos.bd.validator.BaseDataUnAuditValidator newModelValidator = new kd.bos.bd.validator.BaseDataUnAuditValidator();
            newModelValidator.setEntityKey(entityKey);
            e.addValidator(newModelValidator);
        } else {
            BaseDataUnAuditValidator validator = new BaseDataUnAuditValidator();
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
        // A null entity array means there is nothing to refresh, so neither the cache call nor any
        // error entry happens.
        if (objs == null) {
            return;
        }

        try {
            //保存反审批对应的bitindex和范围记录，并清除对应缓存。
            BaseDataServiceHelper.clearCache(objs);

        } catch (Exception exception) {
            // The exception is swallowed here: every record in the batch is marked failed, and the
            // stack trace goes only to the log.
            this.addFailOperationResult(objs);
            logger.error("反审核更新位图信息或者使用范围记录发生异常...", exception);
        }
    }

    private void addFailOperationResult(DynamicObject[] objs) {
        // Computed once because the model decides the message every record gets: a bitmap update
        // failure for new-model entities, a use-range record failure otherwise.
        boolean isNewModel = BaseDataCommonService.isNewModel(this.billEntityType.getName());
        for (DynamicObject obj : objs) {
            OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, obj.getPkValue());

            if (isNewModel) {
                errorInfo.setMessage(ResManager.loadKDString("反审核时更新位图信息失败。",
                        "BaseDataUnAuditPlugin_0", "bos-bd-formplugin"));
            } else {
                errorInfo.setMessage(ResManager.loadKDString("反审核时保存使用范围记录失败。",
                        "BaseDataUnAuditPlugin_1", "bos-bd-formplugin"));
            }
            operationResult.addErrorInfo(errorInfo);
        }
    }

}
