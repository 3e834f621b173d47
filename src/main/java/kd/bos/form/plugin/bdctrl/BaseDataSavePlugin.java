/*
 * Handles saving of base data records across the stages of one save operation. Validators
 * registered in onAddValidators check control units and protected fields.
 * beforeExecuteOperationTransaction then sends each valid record through either the
 * personalization path (saving a use-org copy instead of the record) or the ownership check. It
 * also writes the locked fields that changed on master records into the operation variables
 * "changedProperties" and "changedColProperties" as JSON. beginOperationTransaction fills master
 * ids and bit indexes. afterExecuteOperationTransaction reads those variables back and copies the
 * changed fields from each master onto the records sharing its master id. isUpdateDataSet and the
 * operation variables carry state from the before stage to the after stage.
 */
package kd.bos.form.plugin.bdctrl;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.basedata.service.BDCtrlLogServiceHelper;
import kd.bos.bd.ctsy.service.CtsyCommonService;
import kd.bos.bd.ctsy.service.CtsyIndividualizeService;
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.plugin.bdctrl.helper.BaseDataCommonServiceHelper;
import kd.bos.form.plugin.bdctrl.service.BaseDataNewDataCache;
import kd.bos.form.plugin.bdctrl.validator.BaseDataPermValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Description: 基础资料保存操作插件，处理个性化、管控校验及数据同步
 *
 */
public class BaseDataSavePlugin extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(BaseDataSavePlugin.class);
    private static final String USEORG = "useorg";
    private static final String FIELD_ORG_ID = "forgid";
    /**
     * Name of the operation variable that holds the use org id as text; every reader parses it to
     * a Long and treats a missing or empty value as 0, meaning no use org.
     */
    private static final String USEORGID = "useOrgID";
    /**
     * 系统类型：基础管理
     */
    private static final String SYSTEM_TYPE = "bos-bd-formplugin";
    /**
     * 已存在（被修改）的数据ID
     */
    private Set<Long> isUpdateDataSet = new HashSet<>(16);
    /**
     * Entry name appended to the collection properties being synced when the synced simple field
     * is the one named for that record in the "nameVersionChangedProperties" variable, so the
     * matching entry is copied in the same pass.
     */
    private static final String NAME_VERSION_ENTRY = "name$version";
    private static final String PRO_CREATEORG = "createOrg";
    /**
     * Field rules cached per rule org: the key is the org id as text (0 when the record is itself
     * the master) and the value maps field name to whether it may be modified; checkFieldRule
     * fills it and it lives as long as this plugin instance.
     */
    private Map<String, Map<String, Boolean>> fieldRuleMap = new HashMap<>(16);

    /**
     * Description:设置字段
     *
     * @param eventArgs 属性对象
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs eventArgs) {

        // Forces these control fields to be loaded even when the form did not request them,
        // because the before-transaction and validator code reads ctrlstrategy, org, createorg,
        // useorg and srccreateorg on every record.
        eventArgs.getFieldKeys().add("ctrlstrategy");
        eventArgs.getFieldKeys().add("org");
        eventArgs.getFieldKeys().add("createorg");
        eventArgs.getFieldKeys().add(USEORG);
        eventArgs.getFieldKeys().add("srccreateorg");

        String entityId = this.billEntityType.getName();
        // The master id property name depends on the entity, so it is looked up rather than
        // assumed to be "masterid"; beginOperationTransaction and the sync code read the same
        // name.
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        eventArgs.getFieldKeys().add(masterIdPropName);
        // Entities on the new model also need bitindex, srcindex and sourcedata loaded, since
        // beginOperationTransaction regenerates them through generateBaseDataBitIndexAndSourceId.
        if (BaseDataCommonService.isNewModel(entityId)) {
            eventArgs.getFieldKeys().add("bitindex");
            eventArgs.getFieldKeys().add("srcindex");
            eventArgs.getFieldKeys().add("sourcedata");
        }
    }

    /**
     * Description:添加基础资料管控校验器和权限校验器
     *
     * @param e 参数参数
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        String entityKey = this.billEntityType.getName();

        // Both validators get the entity key because they look up the control view and master id
        // property by it; the permission validator is registered before the control-unit
        // validator.
        BaseDataValidator validator = new BaseDataValidator();
        validator.setEntityKey(entityKey);

        BaseDataPermValidator permValidator = new BaseDataPermValidator();
        permValidator.setEntityKey(entityKey);
        e.addValidator(permValidator);
        e.addValidator(validator);
    }

    /**
     * Description:根据个性化标记新增或修改数据
     *
     * @param e 参数
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        //获取要操作的数据对象
        List<ExtendedDataEntity> objs = e.getValidExtDataEntities();
        // With no valid records left after validation, neither personalization nor change tracking
        // runs.
        if (CollectionUtils.isEmpty(objs)) {
            return;
        }
        // The entity name is read from the first record only, so all records in one call are
        // treated as the same entity type.
        ExtendedDataEntity entity = objs.get(0);
        DynamicObject obj = entity.getDataEntity();
        String entityNumber = obj.getDataEntityType().getName();
        //当前实体如果启用了版本管理，直接退出
        if (BaseDataBusinessServiceUtils.isEnableVersion(entityNumber)) {
            return;
        }
        //申明变量用来记录业务主键
        getOption().setVariableValue("dataId", "0");
        //判断个性化页面传过来的个性化标记
        String personalDataKey = "isPersonalizeData";
        // Three cases: flag "1" runs handleModify with the conflict check for already personalized
        // data, flag "0" runs the ownership check, and an absent flag runs handleModify without
        // the conflict check. Any other flag value skips both and only records changes for
        // syncing.
        if (getOption().getVariables().containsKey(personalDataKey)) {
            String isPersonalizeData = (String) getOption().getVariableValue(personalDataKey);
            if ("1".equals(isPersonalizeData)) {
                //调用个性化方法
                handleModify(e, isPersonalizeData);
            } else if ("0".equals(isPersonalizeData)) {
                // Records removed from the valid list by either path are no longer seen by
                // beforeHandleDataSync below, because both work on the same list object.
                beforeExecuteOperationTransaction(objs, e);
            }
        } else {
            //调用修改方法
            handleModify(e, "0");
        }
        //数据同步
        beforeHandleDataSync(objs);
    }


    /**
     * Description:非个性化保存时校验数据归属，并处理跨租户个性化
     *
     * @param objs 数据对象
     * @param e    参数
     */
    private void beforeExecuteOperationTransaction(List<ExtendedDataEntity> objs, BeforeOperationArgs e) {
        // An explicit iterator is needed because rejected or cross-tenant records are removed from
        // the valid list while it is walked.
        Iterator<ExtendedDataEntity> iter = objs.iterator();
        while (iter.hasNext()) {
            ExtendedDataEntity entity = iter.next();
            DynamicObject obj = entity.getDataEntity();
            Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, "createorg");
            String value = getOption().getVariableValue(USEORGID, "0");
            // Example: useOrgID "200" with createorg 100 on a record loaded from the database is
            // rejected below; useOrgID "" or "0" never rejects.
            Long useOrgId = StringUtils.isEmpty(value) ? 0L : Long.parseLong(value);
            boolean fromDatabase = obj.getDataEntityState().getFromDatabase();
            //个性化数据校验
            if (fromDatabase && !useOrgId.equals(0L) && !useOrgId.equals(createOrgId)) {
                // An existing record edited under a use org other than its creating org is
                // reported as an error and dropped from this save, while the other records
                // continue.
                OperateErrorInfo info = new OperateErrorInfo();
                info.setLevel(ErrorLevel.Error);
                info.setMessage(ResManager.loadKDString("不能修改非本组织创建的数据。", "BaseDataSavePlugin_1", SYSTEM_TYPE, new Object[0]));
                operationResult.addErrorInfo(info);
                iter.remove();
                continue;
            }
            // A new record without a source create org takes its own createorg;
            // handleCtsyIndividualize then sees equal ids and leaves the record alone.
            if (!fromDatabase && null == obj.get("srccreateorg")) {
                obj.set("srccreateorg", obj.get("createorg"));
            }

            // Runs for every record that passed the ownership check, and may remove the current
            // record through the same iterator.
            handleCtsyIndividualize(e, iter, obj, createOrgId);
        }
    }

    /**
     * Description:在保存事务前同步数据
     *
     * @param objs 数据对象
     */
    private void beforeHandleDataSync(List<ExtendedDataEntity> objs) {
        // The entity id and master id property are read from the first record, so an empty list
        // would have nothing to read them from.
        if (CollectionUtils.isEmpty(objs)) {
            return;
        }
        String entityId = objs.get(0).getDataEntity().getDataEntityType().getName();
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        // Sync entities keep their full field-rule map; for other entities only the number rule is
        // kept below.
        boolean isSyncData = BaseDataCommonService.isSyncData(entityId);

        Map<String, String> dataChangedProperties = new HashMap<>(16);
        Map<String, String> dataChangedColProperties = new HashMap<>(16);

        // The current database state of all records is loaded in one call, with references
        // resolved, and keyed by primary key; it is used only to compare entry row counts with the
        // edited records.
        Object[] objIds = objs.stream().map(ExtendedDataEntity::getBillPkId).toArray();
        Map<Object, DynamicObject> oldObjs = new HashMap<>(16);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
        DynamicObject[] load = BusinessDataServiceHelper.load(objIds, type);
        BusinessDataReader.loadRefence(load, type);
        for (DynamicObject data : load) {
            oldObjs.put(data.getPkValue(), data);
        }

        String useOrgIdOp = getOption().getVariableValue(USEORGID, "0");
        // Same parsing as elsewhere: an empty variable becomes 0, meaning no use org.
        Long useOrgId = StringUtils.isEmpty(useOrgIdOp) ? 0L : Long.parseLong(useOrgIdOp);
        for (ExtendedDataEntity entity : objs) {
            DynamicObject obj = entity.getDataEntity();
            Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, "createorg");
            // New records are skipped entirely; existing ones are added to isUpdateDataSet, which
            // afterExecuteOperationTransaction passes to BaseDataNewDataCache to tell updates from
            // new data.
            if (!obj.getDataEntityState().getFromDatabase()) {
                continue;
            }
            //记录被修改的已有数据
            isUpdateDataSet.add((Long) obj.getPkValue());
            //个性化
            if (!useOrgId.equals(0L) && !useOrgId.equals(createOrgId)) {
                // Edits made under a different use org are personalization edits and are never
                // propagated to other records.
                continue;
            }
            //管控策略 1分配控制  2自由分配
            String ctrlstrategy = obj.getString("ctrlstrategy");
            // Only strategy 1 (assign control) and 2 (free assign) propagate changes, matching the
            // check in synPorperties.
            boolean notAssignStrategy = !"1".equals(ctrlstrategy) && !"2".equals(ctrlstrategy);
            //分配控制和自由分配才处理数据
            if (notAssignStrategy || !obj.get("id").equals(obj.get(masterIdPropName))) {
                // Records whose id differs from their master id are copies; only a master record's
                // changes are recorded for propagation.
                continue;
            }
            //共享信息
            Map<String, Boolean> mapShare = new HashMap<>();
            //字段是否允许修改：key表示字段名，value表示是否可修改
            Map<String, Boolean> mapUpdate = new HashMap<>();
            // Fills mapUpdate with field name to modifiable flag from the control strategy of the
            // creating org; mapShare is filled but not read here.
            BdCtrlStrtgyUtils.getShareInfoFromBdCtrlStrtgy(entityId, createOrgId, mapShare, mapUpdate);
            //如果不是同步资料，标准过滤一下编码可变的字段
            if (!isSyncData) {
                // Example: a non-sync entity with rules {number:false, name:false} is reduced to
                // {number:false}, so only a number change can be propagated.
                boolean numberUpdate = mapUpdate.getOrDefault("number", false);
                mapUpdate.clear();
                mapUpdate.put("number", numberUpdate);
            }
            //字段不可修改中必须包含编码，如果调整后不包含编码，则默认把编码字段设为不可变更
            if (CollectionUtils.isEmpty(mapUpdate) || !mapUpdate.containsKey("number")) {
                // When no number rule is present, number is treated as not modifiable, so a
                // changed number is always recorded.
                mapUpdate.put("number", false);
            }
            Set<String> changedProperties = new HashSet<>(16);
            Set<String> changedColProperties = new HashSet<>(16);
            // Only dirty stored properties are considered; a property with an empty alias is
            // skipped.
            List<IDataEntityProperty> dirtyProperties = obj.getDataEntityState().GetDirtyProperties();
            for (IDataEntityProperty property : dirtyProperties) {
                String name = property.getName();
                String alias = property.getAlias();
                if (StringUtils.isEmpty(alias)) {
                    continue;
                }
                String tempName = name;
                // A reference field "group_id" is looked up under the rule "group" but recorded
                // under its own name "group_id", which is the name the sync later matches against
                // simple properties.
                if (name.endsWith("_id")) {
                    tempName = name.substring(0, name.lastIndexOf("_id"));
                }
                // Only fields whose rule exists and is not TRUE are recorded. Example: rules
                // {number:false, name:true} with number and name both dirty record only "number";
                // a dirty field with no rule is ignored.
                if (mapUpdate.get(tempName) != null && !mapUpdate.get(tempName).equals(Boolean.TRUE)) {
                    changedProperties.add(name);
                }
            }
            // The database copy is used only for row counts; the dirty flags of the edited rows
            // decide the rest.
            DynamicObject oldObj = oldObjs.get(obj.getPkValue());
            for (ICollectionProperty colproperty : obj.getDataEntityType().getProperties().getCollectionProperties(false)) {
                DynamicObjectCollection entrys = new DynamicObjectCollection();
                if (colproperty.getValue(obj) instanceof DynamicObjectCollection) {
                    entrys = (DynamicObjectCollection) colproperty.getValue(obj);
                }
                DynamicObjectCollection oldEntrys = new DynamicObjectCollection();
                if (colproperty.getValue(oldObj) instanceof DynamicObjectCollection) {
                    oldEntrys = (DynamicObjectCollection) colproperty.getValue(oldObj);
                }
                // A changed row count marks the entry as changed when its rule is locked, without
                // looking at individual rows.
                if (entrys.size() != oldEntrys.size()) {
                    if (mapUpdate.get(colproperty.getName()) != null && !mapUpdate.get(colproperty.getName()).equals(Boolean.TRUE)) {
                        changedColProperties.add(colproperty.getName());
                    }
                    continue;
                }
                // With equal row counts, any dirty stored field in any row marks the entry as
                // changed when its rule is locked.
                for (DynamicObject item : entrys) {
                    List<IDataEntityProperty> changeItemProperties = item.getDataEntityState().GetDirtyProperties();
                    for (IDataEntityProperty property : changeItemProperties) {
                        String alias = property.getAlias();
                        if (StringUtils.isEmpty(alias)) {
                            continue;
                        }
                        if (mapUpdate.get(colproperty.getName()) != null && !mapUpdate.get(colproperty.getName()).equals(Boolean.TRUE)) {
                            changedColProperties.add(colproperty.getName());
                        }
                    }
                }
            }

            if (changedProperties.size() > 0) {
                // Stored as a JSON array keyed by the record's primary key as text, the shape
                // afterExecuteOperationTransaction parses back.
                dataChangedProperties.put(obj.getPkValue().toString(), JSONObject.toJSONString(changedProperties));
            }
            if (changedColProperties.size() > 0) {
                dataChangedColProperties.put(obj.getPkValue().toString(), JSONObject.toJSONString(changedColProperties));
            }
        }
        //写入操作参数变量
        if (dataChangedProperties.size() > 0) {
            // The variables are only written when something changed, so the after stage sees its
            // empty default when no record needs syncing.
            getOption().setVariableValue("changedProperties", JSONObject.toJSONString(dataChangedProperties));
        }
        if (dataChangedColProperties.size() > 0) {
            getOption().setVariableValue("changedColProperties", JSONObject.toJSONString(dataChangedColProperties));
        }
    }

    /**
     * Description:根据个性化标记新增或修改数据
     *
     * @param e                  参数
     * @param isPersonalizeData 个性化标记
     */
    private void handleModify(BeforeOperationArgs e, String isPersonalizeData) {
        List<ExtendedDataEntity> objs = e.getValidExtDataEntities();
        // handleModify reads the valid list again from the operation arguments and works on the
        // same list that the caller later passes to beforeHandleDataSync.
        if (objs == null) {
            return;
        }
        // An explicit iterator is needed because executeIndividuation and handleCtsyIndividualize
        // may remove the current record.
        Iterator<ExtendedDataEntity> iter = objs.iterator();
        while (iter.hasNext()) {
            ExtendedDataEntity dataEntity = iter.next();
            DynamicObject obj = dataEntity.getDataEntity();
            //获取使用组织id
            Long useOrgId = (Long) BaseDataCommonService.getLongPropertyFromDynamicObject(obj, USEORG);
            //获取管控策略
            String ctrlStrategy = obj.getString("ctrlstrategy");
            //是控制策略是分配控制还是自由分配
            boolean isAssignStrategy = "1".equals(ctrlStrategy) || "2".equals(ctrlStrategy);
            //获取实体id
            String entityNumber = obj.getDataEntityType().getName();
            //当前实体是否启用了版本管理
            if (!BaseDataBusinessServiceUtils.isEnableVersion(entityNumber)) {
                //控制策略是分配控制或自由分配、个性标记为数据个性化
                if (isAssignStrategy && "1".equals(isPersonalizeData)) {
                    //判断是否有其他用户个性化此数据
                    if (BaseDataCommonServiceHelper.havePersonaliedData(obj, String.valueOf(useOrgId))) {
                        // One conflict cancels the whole operation and returns at once, so the
                        // records after this one are not processed.
                        e.setCancel(true);
                        e.setCancelMessage(ResManager.loadKDString("该数据已被其他用户个性化，请刷新列表。", "BaseDataSavePlugin_13", SYSTEM_TYPE, new Object[0]));
                        return;
                    }
                }
            }

            // Example: org 0 with createorg 100, or org 300 with createorg 100, both set org_id to
            // 100, so the managing org always ends up equal to the creating org.
            Long adminOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, "org");
            Long createOrgId = (Long) BaseDataCommonService.getLongPropertyFromDynamicObject(obj, "createorg");
            ///管理组织为空，管理组织和创建组织不相等 更改管理组织为创建组织
            if (adminOrgId == 0L || !adminOrgId.equals(createOrgId)) {
                obj.set("org_id", createOrgId);
            }

            // An empty strategy is filled from the configured strategy of the creating org before
            // the personalization checks read it.
            if (StringUtils.isEmpty(obj.getString("ctrlstrategy"))) {
                setCtrlStrategy(createOrgId.toString(), obj);
            }
            // Only existing records can be personalized; new ones just get srccreateorg defaulted.
            boolean fromDatabase = obj.getDataEntityState().getFromDatabase();
            // Existing records go through personalization. New records without a source create
            // org take srccreateorg from createorg here.
            if (fromDatabase) {
                //修改已有数据时执行个性化
                executeIndividuation(e, obj, iter, createOrgId, useOrgId);
            } else if (null == obj.get("srccreateorg")) {
                obj.set("srccreateorg", obj.get("createorg"));
            }
            // Runs even when executeIndividuation already removed the record, but it acts only on
            // new records, which executeIndividuation never handles.
            handleCtsyIndividualize(e, iter, obj, createOrgId);
        }
    }

    /**
     * Description:启用跨租户管理后个性化处理
     *
     * @param e 操作参数
     * @param iter 数据集合迭代器
     * @param obj 动态对象
     * @param createOrgId 创建组织
     */
    private static void handleCtsyIndividualize(BeforeOperationArgs e, Iterator<ExtendedDataEntity> iter, DynamicObject obj, Long createOrgId) {
        // The cross-tenant path applies only to a new record in a sub-tenant whose nonzero source
        // create org differs from its create org. Example: srccreateorg 100 and createorg 200 in a
        // sub-tenant are handed to CtsyIndividualizeService.
        boolean isSubTenant = CtsyCommonService.ifCurrentIsSubTenant();
        //源创建组织id
        Long srcCreateOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(obj, "srccreateorg");
        if (!obj.getDataEntityState().getFromDatabase() && null != srcCreateOrgId && !srcCreateOrgId.equals(0L) && !srcCreateOrgId.equals(createOrgId) && isSubTenant) {

            String entity = obj.getDataEntityType().getName();
            BaseDataResponse response = new CtsyIndividualizeService(entity, createOrgId).handleIndividualizeBeforeSave(obj);
            // The record leaves this save whether the service succeeded or not, so the save itself
            // never writes it.
            iter.remove();
            if (!response.isSuccess()) {
                StringBuilder errorMsg = new StringBuilder();
                // The failure message is "personalization failed", followed by the service's
                // message and then every non-null per-item message from the nested result map,
                // appended without separators; the whole operation is then cancelled.
                errorMsg.append(ResManager.loadKDString("个性化失败", "BaseDataSavePlugin_18", SYSTEM_TYPE, new Object[]{})).append('，').append(response.getErrorMsg());
                Map<Long, Map<Long, String>> errorResult = response.getResult();
                if (!CollectionUtils.isEmpty(errorResult)) {
                    Collection<Map<Long, String>> errorList = errorResult.values();
                    if (!CollectionUtils.isEmpty(errorList)) {
                        errorList.stream().filter(Objects::nonNull)
                                .map(Map::values).flatMap(Collection::stream)
                                .filter(Objects::nonNull).forEach(errorMsg::append);
                    }
                }
                e.setCancel(true);
                e.setCancelMessage(errorMsg.toString());
            }
        }
    }

    /**
     * Takes the configured strategy for the creating org; a blank value leaves the field
     * unchanged. A single value is set as is, and a comma list sets its first non-empty item.
     * Example: ",2,1" sets "2".
     */
    private void setCtrlStrategy(String createOrgId, DynamicObject obj) {
        String ctrlStrategy = BaseDataServiceHelper.getBdCtrlStrgy(obj.getDynamicObjectType().getName(), createOrgId);
        if (StringUtils.isBlank(ctrlStrategy)) {
            return;
        }
        String[] strategyArr = ctrlStrategy.split(",");
        if (strategyArr.length == 1) {
            obj.set("ctrlstrategy", ctrlStrategy);
            return;
        }
        for (String ctr : strategyArr) {
            if (StringUtils.isNotEmpty(ctr)) {
                obj.set("ctrlstrategy", ctr);
                break;
            }
        }
    }


    /**
     * Description:执行个性化操作
     *
     * @param e          操作参数
     * @param data       动态对象
     * @param iter       数据集合迭代器
     * @param createOrgId 创建组织
     * @param useOrgId    使用组织
     */
    private void executeIndividuation(BeforeOperationArgs e, DynamicObject data, Iterator<ExtendedDataEntity> iter, Long createOrgId, Long useOrgId) {
        //是否有子表单据体变更
        boolean isEntryModify = data.getDataEntityState().getDataEntityDirty() ||
                isEntryModify(data);
        // isEntryModify is true when the header or any first-level entry row is dirty.
        String entityNumber = data.getDataEntityType().getName();
        //页面或动态表单插件个性化
        if (!isEntryModify || data.getPkValue() == null || (Long) data.getPkValue() == 0L || useOrgId.equals(0L) || createOrgId.equals(useOrgId)) {
            // Nothing to personalize when nothing changed, the record has no id, there is no use
            // org, or the use org is the creating org; the record is then saved normally.
            return;
        }
        //不可个性化
        if (BaseDataServiceHelper.isNoneCustomEntity(entityNumber)) {
            // Entities marked as not customizable cancel the whole operation, not just this
            // record.
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("该资料类型不能个性化。", "BaseDataSavePlugin_9", SYSTEM_TYPE, new Object[0]));
            return;
        }

        String ctrlStrategy = data.getString("ctrlstrategy");
        //当前实体是否启用了版本管理
        boolean enableVersion = BaseDataBusinessServiceUtils.isEnableVersion(entityNumber);
        //不启用版本管理且管控策略为共享型，则不允许个性化
        boolean shareStrategy = "5".equals(ctrlStrategy) || "6".equals(ctrlStrategy);
        // Strategies 5 and 6 (shared) and 7 (private) cannot be personalized unless the entity has
        // versioning; each cancels the operation with its own message.
        if (!enableVersion && shareStrategy) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("“共享型”策略不允许个性化。", "BaseDataSavePlugin_5", SYSTEM_TYPE, new Object[0]));
            return;
        }
        //不启用版本管理的私有型策略不允许个性化
        if (!enableVersion && "7".equals(ctrlStrategy)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("“私有型”策略不允许个性化。", "BaseDataSavePlugin_7", SYSTEM_TYPE, new Object[0]));
            return;
        }
        //树形资料验证
        if (BaseDataCommonService.isTreeType(entityNumber)
                && individuationValidateOnTreeType(e, data, useOrgId, entityNumber)) {
            // For tree entities only leaf data within the use org's view may be personalized; on
            // rejection the operation is already cancelled.
            return;
        }
        // The id is captured before handleModify so the original record is the one reported as
        // successful; the id read after success is stored in the "dataId" variable.
        Object oldPk = data.getPkValue();
        // A true result means a personalized record was produced; it is then passed to the
        // cross-tenant service by its id.
        boolean isModify = BaseDataServiceHelper.handleModify(data);
        //如果个性化成功
        if (isModify) {
            //跨租户个性化处理
            new CtsyIndividualizeService(entityNumber, useOrgId).ctsyIndividualize(Collections.singleton(data.getLong("id")));
            //缓存中变量
            getOption().setVariableValue("dataId", String.valueOf(data.getPkValue()));
            // The original is removed from the valid list so this save does not also write it.
            iter.remove();
            //收集日志
            List<BaseDataCtrlLog> bdCtrlLogs = new ArrayList<>(1);
            // One log entry per personalized record, under the operation entity's name and the use
            // org.
            String opDescription = String.format(ResManager.loadKDString("%s:个性化成功。", "BaseDataSavePlugin_6", SYSTEM_TYPE, new Object[0]), data.getString("number"));
            String name = e.getDataEntities()[0].getDataEntityType().getName();
            bdCtrlLogs.add(new BaseDataCtrlLog("basedata", name, "individuation", useOrgId, opDescription));
            BDCtrlLogServiceHelper.saveLogBatch(bdCtrlLogs);
        }
        //记录成功数据信息
        getOperationResult().addSuccessPkId(oldPk);
        // Reached whether or not handleModify succeeded: the original id is added to the success
        // ids and the message is set, while the cancel flag is left unchanged here.
        e.setCancelMessage(ResManager.loadKDString("使用组织与创建组织不一致，创建个性化记录。", "BaseDataSavePlugin_2", SYSTEM_TYPE, new Object[0]));
    }

    /**
     * Description:树形资料个性化校验
     *
     * @param e         操作参数
     * @param data      动态对象
     * @param useOrgId   使用组织
     * @param entityNumber 实体id
     * @return 校验不通过返回true
     */
    private boolean individuationValidateOnTreeType(BeforeOperationArgs e, DynamicObject data, Long useOrgId, String entityNumber) {
        // Two rules: for assign-non-detail trees the node must be a leaf within the use org's
        // visible range; otherwise the stored isleaf flag must be true. Both reject with the data
        // number and return true so the caller stops.
        if (TreeBaseDataCommonService.isAssignUnDetail(entityNumber)) {
            //使用组织可见范围内的非末级数据
            List<Long> dataIds = Collections.singletonList((Long) data.getPkValue());
            Collection<DynamicObject> coll = new TreeBaseDataCommonService(entityNumber).getUnLastVisibleNodeByIds(useOrgId, dataIds, "number");
            if (!coll.isEmpty()) {
                String msg = ResManager.loadKDString("%1$s：不是组织可见范围的末级资料，不能个性化。", "BaseDataSavePlugin_14", SYSTEM_TYPE, new Object[]{});
                e.setCancelMessage(String.format(msg, coll.iterator().next().getString("number")));
                e.setCancel(true);
                return true;
            }
            //判断是否有下级资料
        } else if (!data.getBoolean("isleaf")) {
            String number = data.getString("number");
            e.setCancel(true);
            e.setCancelMessage(String.format(ResManager.loadKDString("%1$s：存在下级资料，不允许个性化。", "BaseDataSavePlugin_12", SYSTEM_TYPE, new Object[0]), number));
            return true;
        }
        return false;
    }

    /**
     * 分录内容是否改动 未改动为false
     */
    private static boolean isEntryModify(DynamicObject obj) {
        // Checks all first-level collection properties, whether stored or not, and returns true on
        // the first row whose own dirty flag is set; rows inside nested entries are not checked.
        List<ICollectionProperty> properties = obj.getDataEntityType().getProperties().getCollectionProperties(false);
        for (ICollectionProperty property : properties) {
            DynamicObjectCollection entries = (DynamicObjectCollection) property.getValueFast(obj);
            for (DynamicObject item : entries) {
                if (item.getDataEntityState().getDataEntityDirty()) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Runs inside the save transaction after the before stage, so only records still in the
     * operation get master ids and bit indexes.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (null == dataEntities || dataEntities.length == 0) {
            return;
        }
        String entityId = this.billEntityType.getName();
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        for (DynamicObject obj : dataEntities) {
            // For entities whose master id property is named something other than "masterid", an
            // empty (0) master id is set to the record's own id. Example: id 42 with master id 0
            // gets master id 42 and becomes its own master.
            if (!"masterid".equals(masterIdPropName)) {
                Long id = obj.getLong("id");
                if (0L == obj.getLong(masterIdPropName)) {
                    obj.set(masterIdPropName, id);
                }
            }
        }

        // New-model entities get bitindex, srcindex and sourcedata generated for all records in
        // one call.
        if (BaseDataCommonService.isNewModel(entityId)) {
            BaseDataCommonService baseDataCommonService = new BaseDataCommonService();
            baseDataCommonService.generateBaseDataBitIndexAndSourceId(dataEntities, entityId);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        if (objs == null || objs.length == 0) {
            return;
        }
        //资料ID
        String entityId = objs[0].getDataEntityType().getName();

        // isUpdateDataSet separates updated records from newly created ones for the cache; it was
        // filled in beforeHandleDataSync.
        BaseDataNewDataCache.afterNewData(objs, isUpdateDataSet);

        BaseDataCommonService.isSyncData(entityId);
        Map<String, String> dataChangedProperties = new HashMap<>(16);
        Map<String, String> dataChangedColProperties = new HashMap<>(16);

        // The JSON written in beforeHandleDataSync is parsed back into maps from primary key text
        // to a JSON array of property names.
        String changedPropertiesStr = (String) getOption().getVariableValue("changedProperties", "");
        if (!StringUtils.isEmpty(changedPropertiesStr)) {
            dataChangedProperties = (Map) JSONObject.parse(changedPropertiesStr);
        }
        String changedColPropertiesStr = (String) getOption().getVariableValue("changedColProperties", "");
        if (!StringUtils.isEmpty(changedColPropertiesStr)) {
            dataChangedColProperties = (Map) JSONObject.parse(changedColPropertiesStr);
        }
        // An optional map from primary key text to one property name; empty or absent yields an
        // empty map, so every lookup returns null.
        String nameVersionChangedProperties = (String) getOption().getVariableValue("nameVersionChangedProperties", "");
        Map<String, String> nameVersionPropertiesMap;
        if (StringUtils.isEmpty(nameVersionChangedProperties)) {
            nameVersionPropertiesMap = new HashMap<>(0);
        } else {
            nameVersionPropertiesMap = SerializationUtils.fromJsonString(nameVersionChangedProperties, Map.class);
        }
        // Each saved record looks up its own changed lists by primary key text; records with
        // neither list are skipped.
        for (DynamicObject obj : objs) {
            List<String> changedProperties = new ArrayList<>(16);
            List<String> changedColProperties = new ArrayList<>(16);
            String pkValue = obj.getPkValue().toString();
            if (!CollectionUtils.isEmpty(dataChangedProperties)) {
                changedPropertiesStr = dataChangedProperties.get(pkValue);
                if (!StringUtils.isEmpty(changedPropertiesStr)) {
                    changedProperties = (List) JSONObject.parse(changedPropertiesStr);
                }
            }
            if (!CollectionUtils.isEmpty(dataChangedColProperties)) {
                changedColPropertiesStr = dataChangedColProperties.get(pkValue);
                if (!StringUtils.isEmpty(changedColPropertiesStr)) {
                    changedColProperties = (List) JSONObject.parse(changedColPropertiesStr);
                }
            }
            if (CollectionUtils.isEmpty(changedProperties) && CollectionUtils.isEmpty(changedColProperties)) {
                continue;
            }
            synPorperties(obj, changedProperties, changedColProperties, nameVersionPropertiesMap);
        }
    }

    /**
     * 数据同步
     *
     * @param dataInfo            当前更新的数据
     * @param changedProperties      需要同步的属性
     * @param changedColProperties  需要同步的分录集合属性
     * @param nameVersionPropertiesMap 名称版本属性映射
     */
    private void synPorperties(DynamicObject dataInfo, List<String> changedProperties, List<String> changedColProperties, Map<String, String> nameVersionPropertiesMap) {
        // Propagation needs the record's strategy: 1 syncs copies in subordinate orgs of the
        // control view, 2 syncs every copy sharing the master id.
        if (CollectionUtils.isEmpty(changedProperties) && CollectionUtils.isEmpty(changedColProperties)) {
            return;
        }
        String ctrlstrategy = dataInfo.getString("ctrlstrategy");
        // 选择分配、自由分配时才进行同步
        if (!"1".equals(ctrlstrategy) && !"2".equals(ctrlstrategy)) {
            return;
        }
        String nameVersionProperty = nameVersionPropertiesMap.get(dataInfo.getPkValue().toString());
        if ("1".equals(ctrlstrategy)) {
            synAssignPorperties(dataInfo, changedProperties, changedColProperties, nameVersionProperty);
        } else {
            synFreeAssignPorperties(dataInfo, changedProperties, changedColProperties, nameVersionProperty);

        }
    }

    /**
     * 分配控制同步
     *
     * @param dataInfo            当前更新的数据
     * @param changedProperties      需要同步的属性
     * @param changedColProperties  需要同步的分录集合属性
     * @param nameVersionProperty 名称版本属性
     */
    private void synAssignPorperties(DynamicObject dataInfo, List<String> changedProperties, List<String> changedColProperties, String nameVersionProperty) {
        // Without a control view for the entity nothing is synced.
        IDataEntityType dt = dataInfo.getDataEntityType();
        String entityID = dt.getName();
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityID);
        if (null == ctrlview) {
            return;
        }
        Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(dataInfo, "createorg");
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(createOrgId);
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityID);
        // Subordinate orgs of the creating org in the control view become the create-org filter;
        // copies created elsewhere are not updated.
        List<Long> subOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlview.getPkValue(), orgIds, false);

        Long masterid = dataInfo.getLong(masteridPropName);
        QFilter masteridQFilter = new QFilter(masteridPropName, "=", masterid);
        QFilter createOrgQFilter = new QFilter("createorg", "in", subOrgs);
        // Only ids are loaded here; the full records are loaded again in the overload before being
        // changed.
        DynamicObject[] subCustomDatas = BusinessDataServiceHelper.load(entityID, "id", new QFilter[]{masteridQFilter, createOrgQFilter});
        if (subCustomDatas == null || subCustomDatas.length == 0) {
            return;
        }
        synAssignPorperties(subCustomDatas, dataInfo, dt, changedProperties, changedColProperties, masteridPropName, nameVersionProperty);
    }

    /**
     * Copies the changed fields of dataInfo onto every loaded record except the master, then saves
     * them all in one call.
     */
    private void synAssignPorperties(DynamicObject[] subCustomDatas, DynamicObject dataInfo, IDataEntityType dt, List<String> changedProperties, List<String> changedColProperties, String masteridPropName, String nameVersionProperty) {
        List<Object> subCustomDataPKs = new ArrayList<>(16);
        for (DynamicObject customDataInfo : subCustomDatas) {
            subCustomDataPKs.add(customDataInfo.getPkValue());
        }
        // A full reload is needed because the query loaded only the id field.
        subCustomDatas = BusinessDataServiceHelper.load(subCustomDataPKs.toArray(), dataInfo.getDataEntityType());
        for (DynamicObject customDataInfo : subCustomDatas) {
            // The master itself may be in the list (it matches its own master id filter) and is
            // skipped.
            if (!customDataInfo.getPkValue().equals(customDataInfo.get(masteridPropName))) {
                //非本身
                boolean isOnlyDbProperty = true;
                // Only stored simple properties are copied; each takes the master's value for the
                // property of the same name, unless it is read-only.
                for (ISimpleProperty sp : dt.getProperties().getSimpleProperties(isOnlyDbProperty)) {
                    //变更则同步-包括引用类型数据
                    if (!changedProperties.contains(sp.getName())) {
                        continue;
                    }
                    IDataEntityProperty dpOldProp = null;
                    RefObject<IDataEntityProperty> oldPropRef = new RefObject(dpOldProp);
                    this.TryGetOldProperty(sp, dt, oldPropRef);
                    dpOldProp = oldPropRef.argvalue;
                    if (!sp.getReadOnly() && dpOldProp != null) {
                        //更新当前子数据
                        sp.setValue(customDataInfo, dpOldProp.getValue(dataInfo));
                        //同步该字段多语言
                        if (nameVersionProperty != null && nameVersionProperty.equals(sp.getName())) {
                            // Appending to changedColProperties here means the name-version entry
                            // is copied by the collection loop below for this and every later
                            // copy.
                            changedColProperties.add(NAME_VERSION_ENTRY);
                        }
                    }
                }
                // Each changed collection is replaced wholesale: the copy's stored value is reset,
                // the list is obtained or created, cleared, then filled with clones of every
                // master row.
                for (ICollectionProperty colp : dt.getProperties().getCollectionProperties(isOnlyDbProperty)) {
                    if (!changedColProperties.contains(colp.getName())) {
                        continue;
                    }
                    IDataEntityProperty dpOldProp = null;
                    RefObject<IDataEntityProperty> oldColPropRef = new RefObject(dpOldProp);
                    this.TryGetOldProperty(colp, dt, oldColPropRef);
                    dpOldProp = oldColPropRef.argvalue;
                    Object colpValue = dpOldProp.getValue(dataInfo);
                    if (colp == null || colpValue == null) {
                        continue;
                    }
                    //子表
                    Iterable<?> colpListValue = (Iterable) (colpValue instanceof Iterable ? colpValue : null);
                    if (colpListValue == null) {
                        LOGGER.warn("哦，真不幸，集合的属性返回值不支持枚举。");
                        continue;
                    }
                    customDataInfo.getDataStorage().setLocalValue(colp, null);
                    Object colpNewValue = colp.getValue(customDataInfo);
                    if (colpNewValue == null) {
                        if (colp.getReadOnly()) {
                            LOGGER.warn("哦，真不幸，集合的属性返回值为null。");
                            continue;
                        }
                        // When the reset leaves no value, a new collection of the property's type
                        // is created and set on the copy before it is filled.
                        colpNewValue = TypesContainer.createInstance(colp.getPropertyType());
                        colp.setValue(customDataInfo, colpNewValue);
                    }
                    List colpNewListValue = (List) (colpNewValue instanceof List ? colpNewValue : null);
                    if (colpNewListValue == null) {
                        LOGGER.warn("哦，真不幸，集合的属性返回值不支持IList。");
                        continue;
                    }
                    colpNewListValue.clear();
                    for (Object item : colpListValue) {
                        IDataEntityBase itemAsEntity = (IDataEntityBase) (item instanceof IDataEntityBase ? item : null);
                        IDataEntityType itemType = itemAsEntity == null ? colp.getItemType() : itemAsEntity.getDataEntityType();
                        CloneUtils cloneUtils = new CloneUtils(true, true);
                        colpNewListValue.add(cloneUtils.clone(itemType, item));
                    }
                }
            }
        }
        // Every loaded record is saved, including the master and any copies whose fields were not
        // changed.
        SaveServiceHelper.save(subCustomDatas);
    }

    /**
     * 自由分配控制同步
     *
     * @param dataInfo            当前更新的数据
     * @param changedProperties      需要同步的属性
     * @param changedColProperties  需要同步的分录集合属性
     * @param nameVersionProperty 名称版本属性
     */
    private void synFreeAssignPorperties(DynamicObject dataInfo, List<String> changedProperties, List<String> changedColProperties, String nameVersionProperty) {
        // Free assign syncs from the master only, to all records sharing its master id, without
        // any org filter.
        IDataEntityType dt = dataInfo.getDataEntityType();
        String entityID = dt.getName();
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityID);
        Long id = (Long) dataInfo.getPkValue();
        Long masterid = dataInfo.getLong(masteridPropName);
        //非主数据
        if (!id.equals(masterid)) {
            return;
        }
        //同主ID
        QFilter masteridQFilter = new QFilter(masteridPropName, "=", masterid);
        DynamicObject[] subCustomDatas = BusinessDataServiceHelper.load(entityID, "id", new QFilter[]{masteridQFilter});
        if (subCustomDatas == null || subCustomDatas.length == 0) {
            return;
        }
        synAssignPorperties(subCustomDatas, dataInfo, dt, changedProperties, changedColProperties, masteridPropName, nameVersionProperty);
    }

    /**
     * Looks up the property with the same name in dtOldData through the reference and returns
     * whether it was found; callers read only the reference.
     */
    private boolean TryGetOldProperty(IDataEntityProperty dp, IDataEntityType dtOldData, RefObject<IDataEntityProperty> dpOldProperty) {
        dpOldProperty.argvalue = null;
        if (dtOldData != null && dp != null) {
            return dtOldData.getProperties().tryGetValue(dp.getName(), dpOldProperty);
        }
        return false;
    }

    /**
     * Returns a "[fields] not allowed to modify" message or null. For a copy (id differs from
     * master id) the rules come from the master's creating org, loaded from the cache; for a
     * master the rule org is 0.
     */
    protected String checkFieldRule(ExtendedDataEntity dataEntity, DynamicObject obj, DynamicObject objFromDb) {
        String entityId = obj.getDataEntityType().getName();
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        //非主数据取主数据的创建组织，否则为0
        Long oriOrgId = 0L;
        Long masterId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, masterIdPropName);
        Object id = obj.get("id");
        Object mstId = obj.get(masterIdPropName);
        // Both ids must be present; the comparison uses the master id already converted to a Long.
        boolean notEquals = id != null && mstId != null && !id.equals(masterId);
        if (notEquals) {
            DynamicObject originalData = BusinessDataServiceHelper.loadSingleFromCache(masterId, entityId);
            if (originalData != null && originalData.getDynamicObject(PRO_CREATEORG) != null) {
                oriOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(originalData, PRO_CREATEORG);
            }
        }

        Map<String, Boolean> mapUpdate = fieldRuleMap.get(oriOrgId.toString());
        if (mapUpdate == null) {
            Map<String, Boolean> mapShare = new HashMap<>(16);
            mapUpdate = new HashMap<>(16);
            // Rules are fetched once per rule org; a non-empty set without a number rule gets
            // number locked, and an empty set is cached as empty.
            BdCtrlStrtgyUtils.getShareInfoFromBdCtrlStrtgy(entityId, oriOrgId, mapShare, mapUpdate);
            if (!mapUpdate.isEmpty() && !mapUpdate.containsKey("number")) {
                mapUpdate.put("number", Boolean.FALSE);
            }
            fieldRuleMap.put(oriOrgId.toString(), mapUpdate);
        }
        // mapUpdate为空时只判断number不能改
        if (mapUpdate.size() == 0) {
            Map<String, Boolean> unModifyMap = new HashMap<>(16);
            unModifyMap.put("number", Boolean.FALSE);
            return headUnModifyVerification(obj, objFromDb, unModifyMap);
        } else {
            return unModifyVerification(obj, objFromDb, mapUpdate);
        }
    }

    /**
     * Header fields are checked first and their message returned alone; entries are checked only
     * when the header passed.
     */
    private String unModifyVerification(DynamicObject obj, DynamicObject objFromDb, Map<String, Boolean> mapUpdate) {
        String message = headUnModifyVerification(obj, objFromDb, mapUpdate);
        if (null != message) {
            return message;
        }

        Set<String> changedColProperties = new HashSet<>(16);
        // Only stored entry properties are checked, and an entry is skipped only when its rule is
        // explicitly TRUE, so entries without a rule count as locked.
        for (ICollectionProperty colproperty : obj.getDataEntityType().getProperties().getCollectionProperties(true)) {
            if (!(colproperty instanceof EntryProp)) {
                continue;
            }
            String propertyName = colproperty.getName();
            Boolean isUpdate = mapUpdate.get(propertyName);
            if (Boolean.TRUE.equals(isUpdate)) {
                continue;
            }
            DynamicObjectCollection entrys = (DynamicObjectCollection) obj.get(propertyName);
            DynamicObjectCollection entrysFromDB;
            // With no database copy every edited row counts as added, so any non-empty entry
            // differs in size.
            if (null == objFromDb) {
                entrysFromDB = new DynamicObjectCollection();
            } else {
                entrysFromDB = (DynamicObjectCollection) objFromDb.get(propertyName);
            }
            if (entrys.size() != entrysFromDB.size()) {
                String fldName = colproperty.getDisplayName() == null ? propertyName : colproperty.getDisplayName().toString();
                changedColProperties.add(fldName);
                continue;
            }
            // Clean rows are skipped; a dirty row is matched to its database row by primary key,
            // and an unmatched row marks the entry changed.
            for (DynamicObject item : entrys) {
                List<IDataEntityProperty> changeItemProperties = item.getDataEntityState().GetDirtyProperties();
                if (changeItemProperties == null || changeItemProperties.size() == 0) {
                    continue;
                }
                DynamicObject itemFromDB = null;
                for (DynamicObject tempObj : entrysFromDB) {
                    if (tempObj != null && tempObj.getPkValue().equals(item.getPkValue())) {
                        itemFromDB = tempObj;
                        break;
                    }
                }
                if (itemFromDB == null) {
                    String fldName = colproperty.getDisplayName() == null ? propertyName : colproperty.getDisplayName().toString();
                    changedColProperties.add(fldName);
                    continue;
                }
                boolean isBreak = false;
                for (IDataEntityProperty property : changeItemProperties) {
                    String name = property.getName();
                    String alias = property.getAlias();
                    if (StringUtils.isEmpty(alias)) {
                        continue;
                    }
                    // The first stored field whose value differs from the database row marks the
                    // entry and stops checking its remaining rows.
                    if (!equals(item.get(name), itemFromDB.get(name))) {
                        String fldName = colproperty.getDisplayName() == null ? colproperty.getName() : colproperty.getDisplayName().toString();
                        changedColProperties.add(fldName);
                        //如果存在已经不可修改字段，停止判断
                        isBreak = true;
                        break;
                    }
                }
                if (isBreak) {
                    break;
                }
            }
        }
        if (changedColProperties.size() > 0) {
            // Display names are joined with commas, falling back to the property name when there
            // is none.
            String fldNames = String.join(",", changedColProperties);
            return String.format(ResManager.loadKDString("[%1$s]不允许修改", "BaseDataSavePlugin_10", SYSTEM_TYPE, new Object[0]), fldNames);
        }
        return null;
    }

    /**
     * Only stored header fields whose rule is explicitly FALSE and whose value differs from the
     * database copy are reported; "_id" fields are skipped, and nothing is reported when objFromDb
     * is null.
     */
    private String headUnModifyVerification(DynamicObject obj, DynamicObject objFromDb, Map<String, Boolean> mapUpdate) {
        Set<String> changedProperties = new HashSet<>(16);
        List<IDataEntityProperty> dirtyProperties = obj.getDataEntityState().GetDirtyProperties();
        for (IDataEntityProperty property : dirtyProperties) {
            String name = property.getName();
            String alias = property.getAlias();
            if (StringUtils.isEmpty(alias) || name.endsWith("_id")) {
                continue;
            }
            Boolean isUpdate = mapUpdate.get(name);
            if (Boolean.FALSE.equals(isUpdate) && objFromDb != null && !equals(obj.get(name), objFromDb.get(name))) {
                String fldName = property.getDisplayName() == null ? property.getName() : property.getDisplayName().toString();
                changedProperties.add(fldName);
            }
        }

        if (changedProperties.size() > 0) {
            String fieldName = String.join(",", changedProperties);
            return String.format(ResManager.loadKDString("[%1$s]不允许修改", "BaseDataSavePlugin_10", SYSTEM_TYPE, new Object[0]), fieldName);
        }
        return null;
    }

    /**
     * Maps are equal when their sizes match and each key of mapa maps to an equal value in mapb.
     * Example: {a:null} against {b:null} is false, because a null value also needs the key present
     * in mapb.
     */
    private static boolean isEqualMap(Map mapa, Map mapb) {
        if (mapa.size() != mapb.size()) {
            return false;
        } else {
            Iterator it = mapa.entrySet().iterator();

            while(it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                Object key = entry.getKey();
                Object value = entry.getValue();
                if (value == null) {
                    if (mapb.get(key) != null || !mapb.containsKey(key)) {
                        return false;
                    }
                } else if (!value.equals(mapb.get(key))) {
                    return false;
                }
            }

            return true;
        }
    }
    /**
     * Two maps are compared entry by entry; any other pair uses Objects.equals, so two nulls are
     * equal.
     */
    private boolean equals(Object obj1, Object obj2) {
        boolean isEqual = true;
        if (obj1 instanceof Map && obj2 instanceof Map) {
            Map map1 = (Map) obj1;
            Map map2 = (Map) obj2;
            return isEqualMap(map1, map2);
        } else {
            isEqual = Objects.equals(obj1, obj2);
        }
        return isEqual;
    }

    /**
     * Description:基础资料管控单元及字段修改校验
     *
     */
    class BaseDataValidator extends AbstractValidator {

        private static final String PRO_ID = "id";
        String masterIdPropName = "";
        Map<String, Map<String, Boolean>> fieldRuleMap = new HashMap<>(16);

        /**
         * Does nothing without data, without base data control on the entity, or without a control
         * view. Page saves check the control unit first and fields second; other saves check
         * fields first, then control units together with field rules.
         */
        @Override
        public void validate() {
            if (null == dataEntities || dataEntities.length == 0) {
                return;
            }
            if (!BaseDataServiceHelper.checkBaseDataCtrl(this.entityKey)) {
                return;
            }
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(this.entityKey);
            if (null == ctrlView) {
                return;
            }
            List<Object> dataIds = new ArrayList<>(dataEntities.length);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                dataIds.add(dataEntity.getDataEntity().get(PRO_ID));
            }

            // The stored versions of all records are loaded in one cached query keyed by id; new
            // records have no entry.
            Map<Object, DynamicObject> dbDataMap = BusinessDataServiceHelper.loadFromCache(this.getEntityKey(),
                    new QFilter[]{new QFilter(PRO_ID, "in", dataIds)});
            //判断个性化页面传过来的个性化标记
            String personalDataKey = "isPersonalizeData";
            if (getOption().getVariables().containsKey(personalDataKey)) {
                String isPersonalizeData = (String) this.getOption().getVariableValue(personalDataKey);
                String orgField = "createorg";
                // A personalize page checks the use org as the control unit, and any other page
                // with the flag checks the creating org.
                if ("1".equals(isPersonalizeData)) {
                    orgField = USEORG;
                }
                cuValidateOnPageOp(orgField, ctrlView);
                validateFieldCannotChanged(dbDataMap);
            } else {
                validateFieldCannotChanged(dbDataMap);
                cuValidateOnOtherSaveType(ctrlView, dbDataMap);
            }
        }

        private void validateFieldCannotChanged(Map<Object, DynamicObject> idDataMap) {
            String skipValidation = getOption().getVariableValue("bdCtrl_skipValidation", "0");
            // Setting the variable "bdCtrl_skipValidation" to "1" skips these checks, as does
            // having no stored versions (all records new).
            if ("1".equals(skipValidation) || CollectionUtils.isEmpty(idDataMap)) {
                return;
            }
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject obj = dataEntity.getDataEntity();
                String ctrlStrategy = obj.getString("ctrlstrategy");
                //当前创建组织id
                DynamicObject createOrg = obj.getDynamicObject("createorg");
                long createOrgId = null != createOrg ? createOrg.getLong(PRO_ID) : 0;

                DynamicObject data = idDataMap.get(dataEntity.getDataEntity().get(PRO_ID));
                // The strategy can change only through its dedicated function; any difference from
                // the stored value is an error.
                if (null != ctrlStrategy && null != data && !data.getString("ctrlstrategy").equals(ctrlStrategy)) {
                    String errorMsg = ResManager.loadKDString("“控制策略”不允许直接修改，请通过“变更控制策略”功能变更。", "BaseDataSavePlugin_15", SYSTEM_TYPE, new Object[0]);
                    addErrorMessage(dataEntity, errorMsg);
                }
                //数据库中原创建组织id
                long oldCreateOrgId = (null != data && null != data.getDynamicObject("createorg")) ?
                        data.getDynamicObject("createorg").getLong(PRO_ID) : 0;
                // Example: createorg 100 changed to 200 is an error; 0 to 200 or 100 to 0 is not,
                // since either side being 0 skips the check.
                if (createOrgId != oldCreateOrgId && createOrgId != 0 && oldCreateOrgId != 0) {
                    String errorMsg = ResManager.loadKDString("“创建组织”不允许直接修改，请通过“管理权转让”功能变更。", "BaseDataSavePlugin_16", SYSTEM_TYPE, new Object[]{});
                    addErrorMessage(dataEntity, errorMsg);
                }
            }
        }

        private void cuValidateOnOtherSaveType(DynamicObject ctrlView, Map<Object, DynamicObject> idDataMap) {
            masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(this.getEntityKey());
            List<Object> orgIds = new ArrayList<>(dataEntities.length);
            Map<ExtendedDataEntity, Long> baseDataMap = new HashMap<>(dataEntities.length);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject obj = dataEntity.getDataEntity();
                // Both ids come back as 0 when unset, so the equals calls below never see null.
                Long useOrgId = (Long) BaseDataCommonService.getLongPropertyFromDynamicObject(obj, USEORG);
                Long createOrgId = (Long) BaseDataCommonService.getLongPropertyFromDynamicObject(obj, "createorg");
                //是否有子表单据体变更
                boolean isEntryModify = obj.getDataEntityState().getDataEntityDirty() ||
                        BaseDataSavePlugin.isEntryModify(obj);
                //个性化逻辑
                if (!isEntryModify || obj.getPkValue() == null || (Long) obj.getPkValue() == 0L || useOrgId.equals(0L) || createOrgId.equals(useOrgId)) {
                    // The record is checked as its own creating org; a dirty copy (id differs from
                    // master id) with a stored version also gets field rules checked.
                    if (isEntryModify && !Objects.equals(obj.getPkValue(), obj.getLong(masterIdPropName))) {
                        DynamicObject dbData = idDataMap.get(obj.get(PRO_ID));
                        if (null != dbData) {
                            String errorMsg = checkFieldRule(dataEntity, obj, dbData);
                            if (null != errorMsg) {
                                addErrorMessage(dataEntity, errorMsg);
                            }
                        }
                    }
                    orgIds.add(createOrgId);
                    baseDataMap.put(dataEntity, createOrgId);
                } else {
                    // A personalization edit is checked against its use org as the control unit,
                    // and its fields against the rules of the master's creating org.
                    orgIds.add(useOrgId);
                    baseDataMap.put(dataEntity, useOrgId);
                    DynamicObject dbData = idDataMap.get(obj.get(PRO_ID));
                    if (null != dbData) {
                        String errorMsg = checkFieldRule(dataEntity, obj, dbData);
                        if (null != errorMsg) {
                            addErrorMessage(dataEntity, errorMsg);
                        }
                    }
                }
            }


            // When no org in the batch is a control unit, every record fails.
            Set<Long> cuOrgIds = getCuOrgIds(ctrlView, orgIds);
            if (CollectionUtils.isEmpty(cuOrgIds)) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    addErrorMessage(dataEntity);
                }
                return;
            }


            for (ExtendedDataEntity dataEntity : dataEntities) {
                Long orgId = baseDataMap.get(dataEntity);
                // Each record fails when the org chosen for it is not a control unit of the view.
                if (null != orgId && !cuOrgIds.contains(orgId)) {
                    addErrorMessage(dataEntity);
                }
            }
        }

        /**
         * Default message: adding data failed because the creating org is not a control unit on
         * the org view.
         */
        private void addErrorMessage(ExtendedDataEntity dataEntity) {
            addErrorMessage(dataEntity, ResManager.loadKDString("新增数据失败，创建组织不是组织视图上的管控单元。", "BaseDataSavePlugin_8", SYSTEM_TYPE, new Object[0]));
        }

        /**
         * Description:管控单元校验
         *
         * @param orgField 使用组织或创建组织
         * @param ctrlView 组织视图
         */
        private void cuValidateOnPageOp(String orgField, DynamicObject ctrlView) {
            // Records are grouped by the org read from orgField, whether it is a loaded object or
            // a raw id. A record whose org cannot be read is logged and left out of the grouping,
            // so it gets an error only when no control unit is found at all.
            Map<Long, Set<ExtendedDataEntity>> baseDataMap = new HashMap<>(16);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                try {
                    DynamicObject baseData = dataEntity.getDataEntity();
                    Object org = baseData.get(orgField);
                    Long orgId;
                    if (org instanceof DynamicObject) {
                        orgId = (Long) ((DynamicObject) org).getPkValue();
                    } else {
                        orgId = Long.valueOf(org.toString());
                    }
                    baseDataMap.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(dataEntity);
                } catch (Exception e) {
                    LOGGER.error("获取数据创建组织失败...", e);
                }
            }
            if (baseDataMap.isEmpty()) {
                return;
            }
            // One query covers the distinct org ids of all grouped records.
            Set<Long> orgIds = getCuOrgIds(ctrlView, new ArrayList<>(baseDataMap.keySet()));
            if (CollectionUtils.isEmpty(orgIds)) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    addErrorMessage(dataEntity);
                }
                return;
            }
            for (Map.Entry<Long, Set<ExtendedDataEntity>> entry : baseDataMap.entrySet()) {
                if (!orgIds.contains(entry.getKey())) {
                    Set<ExtendedDataEntity> value = entry.getValue();
                    value.forEach(this::addErrorMessage);
                }
            }
        }

        /**
         * Returns the subset of orgIds that are marked as control units in the given view's org
         * structure, read from the basedata route; the result set is empty when none match.
         */
        private Set<Long> getCuOrgIds(DynamicObject ctrlView, List<Object> orgIds) {
            Long viewId = (Long) ctrlView.getPkValue();
            SqlBuilder builder = new SqlBuilder();
            builder.append("select forgid from t_org_structure where fviewid = ").append(viewId.toString());
            builder.append(" and fisctrlunit = '1' and ");
            builder.appendIn(FIELD_ORG_ID, orgIds);
            return DB.query(DBRoute.basedata, builder, (ResultSet resultSet) -> {
                Set<Long> result = new HashSet<>(16);
                while (resultSet.next()) {
                    result.add(resultSet.getLong(FIELD_ORG_ID));
                }
                return result;
            });
        }
    }

}
