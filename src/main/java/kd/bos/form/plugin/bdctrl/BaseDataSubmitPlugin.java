/*
 * Submits base data. It loads the fields the submit steps read and adds a permission check. Before
 * the transaction it adjusts each valid record; inside the transaction it fills master ids and
 * bitmap data; afterwards it runs change handling. Primary keys of records not read from the
 * database go into isUpdateDataSet before the transaction and are passed to the new-data cache
 * after it, so both steps must run on the same plugin instance. New-model entities use the bitmap
 * path, and the others use the older submit handler.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.plugin.bdctrl.op.AbstractBaseDataOpServicePlugin;
import kd.bos.form.plugin.bdctrl.service.BaseDataNewDataCache;
import kd.bos.form.plugin.bdctrl.validator.BaseDataPermValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * <p>
 * 基础资料提交功能插件
 * </p>
 * 
 */
public class BaseDataSubmitPlugin extends AbstractBaseDataOpServicePlugin {
    private static final Log LOGGER = LogFactory.getLog(BaseDataSubmitPlugin.class);
    /**
     * Filled in beforeExecuteOperationTransaction with keys of new records and read in
     * afterExecuteOperationTransaction.
     */
    private Set<Long> isUpdateDataSet = new HashSet<>(16);

    /**
     * 添加字段
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs eventArgs) {

        eventArgs.getFieldKeys().add("ctrlstrategy");// 控制策略
        eventArgs.getFieldKeys().add("org");
        eventArgs.getFieldKeys().add("createorg");
        eventArgs.getFieldKeys().add("useorg");
        eventArgs.getFieldKeys().add("srccreateorg");
        final String entityId = this.billEntityType.getName();
        // The master id field name depends on the entity, so it is looked up here;
        // beginOperationTransaction writes to that field.
        final String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        eventArgs.getFieldKeys().add(masterIdPropName);
        // New-model entities also load bitmap and source fields, which beginOperationTransaction
        // generates.
        if (BaseDataCommonService.isNewModel(entityId)) {
            eventArgs.getFieldKeys().add("bitindex");// 位图数据
            eventArgs.getFieldKeys().add("srcindex");// 共用数据位图
            eventArgs.getFieldKeys().add("sourcedata");// 来源数据id
        }

        //处理树形基础资料
        if (BaseDataCommonService.isTreeType(entityId)) {
            // setCtrlStrategy reads parent to copy the parent's control strategy onto new tree
            // records.
            eventArgs.getFieldKeys().add("parent");
            eventArgs.getFieldKeys().add("longnumber");
            eventArgs.getFieldKeys().add("isleaf");
            eventArgs.getFieldKeys().add("level");
        }
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        final String entityKey = this.billEntityType.getName();

        final BaseDataPermValidator permValidator = new BaseDataPermValidator();
        permValidator.setEntityKey(entityKey);
        e.addValidator(permValidator);
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only records that passed validation are handled; a null or empty list ends the step.
        final List<ExtendedDataEntity> objs = e.getValidExtDataEntities();
        if (CollectionUtils.isEmpty(objs)) {
            return;
        }
        boolean isNewData;
        for (ExtendedDataEntity entity : objs) {
            DynamicObject obj = entity.getDataEntity();
            isNewData = !obj.getDataEntityState().getFromDatabase();
            //新构的树形基础资料，执行单条数据的事务前处理
            if (isNewData && this.isTreeType()) {
                super.beforeExecuteOperationTransaction(e, entity);
            }
            if (isNewData) {
                // The primary key must be a Long here, or the cast fails.
                this.isUpdateDataSet.add((Long) obj.getPkValue());
            }
            // 管理组织为空或与创建组织不一致时，以创建组织写入org_id
            Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, "createorg");
            Long adminOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, "org");
            // An admin org of 0, or one that differs from the create org, is replaced by the
            // create org. For example, org 0 with createorg 100, or org 200 with createorg 100,
            // both give org_id 100; org 100 with createorg 100 is left as is.
            if (adminOrgId == 0 || !adminOrgId.equals(createOrgId)) {
                obj.set("org_id", createOrgId);
            }
            //新构的树形数据沿用父节点的控制策略
            if (isNewData && this.isTreeType()) {
                this.setCtrlStrategy(obj);
            }
        }
    }

    /**
     * When the record has a parent whose ctrlstrategy differs from its own, it takes the parent's
     * value; a record with no parent keeps its own. The parent's strategy must not be null, since
     * equals is called on it.
     */
    private void setCtrlStrategy(DynamicObject obj) {
        Object value = obj.get("parent");
        if (null == value) {
            return;
        }
        DynamicObject parent = (DynamicObject) value;
        String parentStrategy = parent.getString("ctrlstrategy");
        String objStrategy = obj.getString("ctrlstrategy");
        if (!parentStrategy.equals(objStrategy)) {
            obj.set("ctrlstrategy", parentStrategy);
        }
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final DynamicObject[] dataEntities = e.getDataEntities();
        if (null == dataEntities || dataEntities.length == 0) {
            return;
        }
        // The first record's type names the entity for the whole batch.
        final String entityId = dataEntities[0].getDataEntityType().getName();
        final String masterIdPropName =
            BaseDataServiceHelper.getMasterIdPropName(entityId);
        for (DynamicObject obj : dataEntities) {
            // When the master id is kept in a field other than masterid and is still 0, it is set
            // to the record's own id. For example, id 5001 with master 0 becomes master 5001; a
            // nonzero master is kept.
            if (!"masterid".equals(masterIdPropName)) {
                Long id = obj.getLong("id");
                if (0 == obj.getLong(masterIdPropName)) {
                    obj.set(masterIdPropName, id);
                }
            }
        }
        // Runs after master ids are filled.
        if (BaseDataCommonService.isNewModel(entityId)) {
            new BaseDataCommonService().generateBaseDataBitIndexAndSourceId(dataEntities, entityId);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        final DynamicObject[] objs = e.getDataEntities();
        if (objs == null) {
            triggerEventSubscribe();
            return;
        }
        // 基础资料变更消息
        BaseDataNewDataCache.afterNewData(objs, this.isUpdateDataSet);

        // In the new model, bitmap handling runs only when the option new_submit is true; it
        // defaults to false. Otherwise only subscribers fire.
        if (BaseDataCommonService.isNewModel(this.billEntityType.getName())) {
            Boolean isNewData = Boolean.valueOf(this.operateOption.getVariableValue("new_submit",
                String.valueOf(false)));
            if (!isNewData) {
                triggerEventSubscribe();
                return;
            }
            try {
                new BaseDataCommonService().handleSubmitNewCtrlData(objs);
            } catch (Exception ex) {
                // The failure is logged and becomes one error per record in the operation result
                // instead of being rethrown; subscribers still fire afterwards.
                LOGGER.error("提交数据时，处理位图信息异常", ex);
                for (DynamicObject obj : objs) {
                    OperateErrorInfo errorInfo =
                        new OperateErrorInfo("", ErrorLevel.Error, obj.getPkValue());
                    errorInfo.setMessage(
                        ResManager.loadKDString("提交处理位图信息发生异常。", "BaseDataSubmitPlugin_0", "bos-bd-formplugin"));
                    this.operationResult.addErrorInfo(errorInfo);
                }
            }
        } else {
            // 兼容老模式
            BaseDataServiceHelper.baseDataSubmitHandler(objs);
        }
        triggerEventSubscribe();
    }
}
