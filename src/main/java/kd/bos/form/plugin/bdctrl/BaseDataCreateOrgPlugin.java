/*
 * Fills the creation-org fields ("useOrg", "createOrg", "org", "srccreateorg", "ctrlstrategy") on
 * a base data form when a record is created, copied or imported. Interactive paths resolve one org
 * id, in order, from this page's or the parent page's cache, from the current "createorg" value,
 * or from the request's org. Imports work in two phases. initImportData runs once per batch: it
 * resolves each row's createorg map to an org id, matches rows to existing records by unique keys,
 * and fills the shared maps and sets. beforeImportData and afterImportData then read that shared
 * state for each row, so they rely on initImportData having run first. Operation events pass the
 * use org to later steps through an option variable, and clear the page-cache flag that controls
 * re-initialisation.
 */
package kd.bos.form.plugin.bdctrl;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * <p>
 * 基础资料初始化创建组织创建策略信息
 * </p>
 */
public class BaseDataCreateOrgPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(BaseDataCreateOrgPlugin.class);

    /**
     * Resource project key passed to every ResManager.loadKDString call in this class.
     */
    private static final String SYSTEM_TYPE = "bos-bd-formplugin";

    /**
     * Mixed-case key used for model fields and as the parent page cache key; PROP_CREATE_ORG is
     * the lower-case key used in import source maps.
     */
    private static final String PRO_CREATEORG = "createOrg";
    private static final String PRO_USEORG = "useOrg";
    private static final String PRO_ORG = "org";
    private static final String PRO_ORG_ID = "org.id";
    private static final String ENTITY_BOS_ORG = "bos_org";

    /**
     * Page cache key. While it is absent, the next afterCreateNewData writes createOrg and
     * srccreateorg and then stores "true". The "new" and "saveandnew" operations clear it, so the
     * next new record is initialised again.
     */
    private static final String NEW_FLAG = "newFlag";

    /**
     * Marker put into a row's source map by beforeImportData only when the row is accepted as new
     * data. afterImportData checks for it to decide whether to write srccreateorg.
     */
    private static final String PRO_SRC_ORG="_src_create_org_";
    private static final String PROP_CREATE_ORG = "createorg";

    /**
     * 组织编码和组织ID映射关系
     */
    private Map<Object, Long> numberOrgMap = null;

    /**
     * 有新增权限的组织
     */
    private Set<Long> createOrgs = null;

    /**
     * 导入整理后的数据映射id、业务组织
     */
    private Map<Long, Long> dataCreateOrgMap = null;

    /**
     * 业务控制策略
     */
    private Map<String, String> ctrlStrategyMap = null;

    /**
     * 禁用/封存组织，导入时组织不可用，不允许新增
     */
    private Set<Long> disableOrgIds = null;

    /**
     * 已存在的数据ID
     */
    private Set<Long> existDataIds = null;

    @Override
    public void afterCreateNewData(EventObject e) {

        // 业务组织
        String createOrg;

        // 数据所属组织
        String useorg;

        // A non-blank parent page id means the form was opened from another page, for example a
        // list. The org then comes from a page cache instead of the model.
        String parentPageId = getView().getFormShowParameter().getParentPageId();

        // 代表是新增页面
        if (StringUtils.isNotBlank(parentPageId)) {
            // A value in this page's own cache takes precedence over the parent's createOrg. When
            // it is used, NEW_FLAG is cleared so the private overload rewrites createOrg and
            // srccreateorg for this record.
            String newOrgValue = getPageCache().get("newOrgValue");

            if (StringUtils.isEmpty(newOrgValue)) {
                IPageCache pageCache = SessionManager.getCurrent().getPageCache(parentPageId);
                // If the parent cache has no createOrg, both values stay null and no field is
                // written below.
                useorg = createOrg = pageCache.get(PRO_CREATEORG);
            } else {
                useorg = createOrg = newOrgValue;
                getPageCache().put(NEW_FLAG, null);
            }
        } else {
            // Opened standalone: a createorg already on the model wins. Otherwise the org of the
            // current request is used as a decimal string.
            if (getModel().getValue("createorg") != null
                    && getModel().getValue("createorg") instanceof DynamicObject) {
                createOrg = ((DynamicObject) getModel().getValue("createorg")).getPkValue().toString();
                useorg = createOrg;
            } else {
                useorg = createOrg = Long.toString(RequestContext.getOrCreate().getOrgId());
            }
        }
        if (useorg != null) {
            getModel().setValue(PRO_USEORG, useorg);
        }
        // An empty string is skipped here because the overload parses it with Long.parseLong.
        if (createOrg != null && createOrg.length() > 0) {
            afterCreateNewData(createOrg);
        }
    }

    private void afterCreateNewData(String createOrg) {
        String entityName = getModel().getDataEntity().getDataEntityType().toString();
        // A non-numeric value throws NumberFormatException. Callers only pass a primary key or an
        // org id rendered as a decimal string.
        long createOrgId = Long.parseLong(createOrg);

        Object newFlag = getPageCache().get(NEW_FLAG);

        // createOrg and srccreateorg are written only once while NEW_FLAG is absent. The business
        // org field and the control strategy are refreshed on every call.
        if (newFlag == null) {
            getPageCache().put(NEW_FLAG, "true");

            getModel().setValue(PRO_CREATEORG, createOrgId);
            // 原创建组织与业务组织保持一致
            setSrcCreateOrg(createOrgId);
        }

        getModel().setValue(PRO_ORG, createOrgId);
        // Locks the business org field after it is set to the creation org.
        getView().setEnable(Boolean.FALSE, PRO_ORG);

        // Reads the strategy configured for this entity and org. A blank result leaves the current
        // ctrlstrategy value untouched.
        String ctrlStrategy = BaseDataServiceHelper.getBdCtrlStrgy(entityName, String.valueOf(createOrgId));
        if (StringUtils.isNotBlank(ctrlStrategy)) {
            // 控制策略字段为单选框，如果返回值不为空且不为单个值，使用逗号隔开
            setCtrlStrategy(ctrlStrategy);
        }
    }

    /**
     * 设置原创建组织值
     *
     * @param orgId 组织ID
     */
    private void setSrcCreateOrg(Object orgId) {
        try {
            // Entities without a srccreateorg property are skipped. Any failure while setting the
            // value is logged and does not stop the caller.
            if (null != getModel().getProperty("srccreateorg")) {
                getModel().setValue("srccreateorg", orgId);
            }
        } catch (Exception e) {
            logger.error("设置原创建组织属性异常...", e);
        }
    }

    public void initImportData(InitImportDataEventArgs e) {
        String entity = getView().getEntityId();
        String appId = null;
        String appNumber = null;
        // API calls take the app number from the import option "appid". Form imports take it from
        // the show parameter.
        if ("api".equalsIgnoreCase(RequestContext.get().getClient())) {
            appNumber = (null == e.getOption().get("appid") ? null : e.getOption().get("appid").toString());
            logger.info("initImportData from api ,appNumber:" + appNumber);
        } else {
            appNumber = (getView().getFormShowParameter().getAppId());
        }
        if (!StringUtils.isBlank(appNumber)) {
            MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
            // If the app lookup throws, the entity's own app id is used. When the app number is
            // blank, appId stays null and is passed on as null.
            try {
                appId = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appId = met.getAppId();
            }
        }
        if (null == createOrgs) {
            createOrgs = new HashSet<>(BaseDataServiceHelper.getCreateOrgList(entity, appId));
        }
        // The order below matters. Org resolution fills numberOrgMap and writes "id", "number" and
        // "name" back into each row's createorg map. initOriginalData then reads those ids. The
        // strategy map and the disabled set are built from numberOrgMap's values.
        numberOrgMap = new HashMap<>(16);
        this.initImportCreateOrgInfo(e);
        this.initOriginalData(e, entity);
        this.initExistDataIds(e);
        ctrlStrategyMap = BaseDataServiceHelper.getBdCtrlStrgyBatch(entity, new ArrayList<>(numberOrgMap.values()));
        disableOrgIds = this.getDisableOrgIds();
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> dataMap = e.getSourceData();
        Object createOrg = dataMap.get(PROP_CREATE_ORG);
        // A row without a createorg map is cancelled with a message. initImportCreateOrgInfo has
        // already flagged such rows.
        if (createOrg == null) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("请填写创建组织信息。",
                    "BaseDataCreateOrgPlugin_0", SYSTEM_TYPE));
            return;
        }

        // For rows given by id or name, "number" was filled in during org resolution, so this
        // lookup works for all three ways of naming an org.
        Map<String, Object> orgMap = (Map<String, Object>) createOrg;
        String orgNumber = (String) orgMap.get("number");
        Long createOrgId = numberOrgMap.get(orgNumber);
        // An unresolved org is cancelled without a message here, because the resolution step
        // already added one for that row.
        if (StringUtils.isBlank(orgNumber) || null == createOrgId) {
            e.setCancel(true);
            return;
        }

        Object importType = e.getOption().get("importtype");
        String entity = getView().getEntityId();

        // Rows default to new data. A row counts as an update only when its id is in existDataIds
        // and the import type is "override", "overridenew" or blank. For example, importtype "new"
        // with an existing id still goes through the creation checks below.
        boolean isNewData = true;
        Object dataId = dataMap.get("id");
        if (null != dataId) {
            boolean containModifyOp = "overridenew".equals(importType) || "override".equals(importType);
            dataId = Long.valueOf(dataId.toString());
            boolean exists = existDataIds.contains(dataId);
            if (exists && containModifyOp) {
                isNewData = false;
            } else if (exists && StringUtils.isBlank(importType)) {
                isNewData = false;
                QFilter filter = new QFilter("id", "=", dataId);
                // 校验使用权限
                DynamicObjectCollection collection = BaseDataServiceHelper.queryBaseData(entity, createOrgId, filter, "id");
                if (CollectionUtils.isEmpty(collection)) {
                    e.setCancel(true);
                    String number = Objects.toString(dataMap.get("number"), "");
                    e.setCancelMessage(String.format(ResManager.loadKDString("当前组织无%1$s数据的使用权，不能更新内码为'%2$s'的数据。",
                            "BaseDataCreateOrgPlugin_5", SYSTEM_TYPE), number, dataId));
                    return;
                }
            }
        }

        if (isNewData) {
            // 新增校验新增权限
            if (!CollectionUtils.isEmpty(disableOrgIds) && disableOrgIds.contains(createOrgId)) {
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("组织“%s”为禁用/封存状态。",
                        "BaseDataCreateOrgPlugin_10", SYSTEM_TYPE), orgNumber));
                return;
            }
            if (createOrgs.contains(createOrgId)) {
                new BaseDataImportValidator(e).importNewDataValidate(entity, createOrgId);
                dataMap.put(PRO_SRC_ORG,  Boolean.TRUE);
            } else {
                String message = ResManager.loadKDString("找不到有权创建的业务组织，请检查功能权限或控制规则是否配置正确。",
                        "BaseDataCreateOrgPlugin_1", SYSTEM_TYPE);
                e.setCancel(true);
                e.setCancelMessage(message);
            }
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        Map<String, Object> dataMap = e.getSourceData();
        // Rows without a createorg map were cancelled earlier, so nothing is written for them.
        Map<String, Object> orgMap = (Map<String, Object>) dataMap.get(PROP_CREATE_ORG);
        if (null == orgMap) {
            return;
        }
        String orgNumber = (String) orgMap.get("number");
        Long createOrg = numberOrgMap.get(orgNumber);
        // useOrg always stays the imported org. createOrg is replaced below by the stored org of a
        // matched existing record. Example: imported org number maps to 9, and row id 100 is
        // stored with createorg 7: useOrg is 9, while createOrg and org are 7.
        Long useOrg = createOrg;
        if (null != useOrg) {
            getModel().setValue(PRO_USEORG, useOrg);
        }
        Object dataId = dataMap.get("id");
        if (StringUtils.isNotBlank(dataId)) {
            Long org = dataCreateOrgMap.get(Long.valueOf(dataId.toString()));
            if (null != org) {
                createOrg = org;
            }
        }
        if (createOrg != null) {
            getModel().setValue(PRO_CREATEORG, createOrg);
            // Only rows accepted as new in beforeImportData carry the marker, so updated records
            // keep their srccreateorg.
            if (dataMap.containsKey(PRO_SRC_ORG)) {
                setSrcCreateOrg(createOrg);
            }
            getModel().setValue(PRO_ORG, createOrg);
            getView().setEnable(Boolean.FALSE, PRO_ORG);
            Object strategy = dataMap.get("ctrlstrategy");
            // The strategy is not defaulted for records loaded from the database or when the row
            // supplies its own ctrlstrategy.
            if (getModel().getDataEntity().getDataEntityState().getFromDatabase()
                    || StringUtils.isNotBlank(strategy)) {
                return;
            }
            // The default strategy is looked up for the use org, not for a createOrg taken from an
            // existing record.
            String useOrgCtrlStrategy = ctrlStrategyMap.get(String.valueOf(useOrg));
            if (StringUtils.isNotBlank(useOrgCtrlStrategy)) {
                setCtrlStrategy(useOrgCtrlStrategy);
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {

        Object value = getModel().getValue("createorg");
        String createOrg;

        // Org precedence on copy: the parent page cache, then the copied createorg, then the
        // request's org. The chosen id is written as a string to all four org fields.
        String parentPageId = getView().getFormShowParameter().getParentPageId();

        // 代表是新增页面
        if (StringUtils.isNotBlank(parentPageId)) {
            IPageCache pageCache = SessionManager.getCurrent().getPageCache(parentPageId);
            createOrg = pageCache.get(PRO_CREATEORG);
        } else {
            if (value instanceof DynamicObject) {
                createOrg = ((DynamicObject) value).getPkValue().toString();
            } else {
                createOrg = Long.toString(RequestContext.getOrCreate().getOrgId());
            }
        }

        String entityName = getModel().getDataEntity().getDataEntityType().toString();

        if (createOrg != null) {
            getModel().setValue(PRO_USEORG, createOrg);
            getModel().setValue(PRO_CREATEORG, createOrg);
            getModel().setValue(PRO_ORG, createOrg);
            setSrcCreateOrg(createOrg);
        }

        // 获取业务控制策略并设置
        String ctrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy(entityName, createOrg);
        if (ctrlStrgy != null && ctrlStrgy.length() > 0) {
            setCtrlStrategy(ctrlStrgy);
        }
    }

    private void setCtrlStrategy(String ctrlStrategy) {
        // A single value is written as it is. A comma-separated list writes only its first
        // non-empty element. For example, "1,2" sets "1" and ",2" sets "2".
        String[] ctrlStrategyArr = ctrlStrategy.split(",");
        if (ctrlStrategyArr.length <= 1) {
            getModel().setValue("ctrlstrategy", ctrlStrategy);
            return;
        }
        for (String ctr : ctrlStrategyArr) {
            if (StringUtils.isNotEmpty(ctr)) {
                getModel().setValue("ctrlstrategy", ctr);
                return;
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter param = (FormShowParameter) getView().getFormShowParameter();
        //获取传入的创建组织
        Object value = param.getCustomParam("createorg");
        // A "createorg" custom parameter presets the field before binding. A non-numeric value
        // throws NumberFormatException from Long.valueOf.
        Optional.ofNullable(value).ifPresent(v -> {
            getModel().setValue(PROP_CREATE_ORG, Long.valueOf(v.toString()));
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter param = (FormShowParameter) getView().getFormShowParameter();
        String parentPageId = param.getParentPageId();
        //数据所属组织字段预设值
        if(StringUtils.isBlank(parentPageId)){
            return;
        }
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(parentPageId);
        String useOrg = pageCache.get(PRO_CREATEORG);
        // When the parent page supplied an org, it becomes the use org and createorg is locked.
        // Otherwise editability depends on the form status and the copy flag.
        if(StringUtils.isNotEmpty(useOrg)){
                getModel().setValue(PRO_USEORG, Long.valueOf(useOrg));
                getView().setEnable(Boolean.FALSE, PROP_CREATE_ORG);//设置不可编辑
        }else{
            setCreateOrgEnable();
        }
        // Clears the changed flag after these presets, so the model is reported as unchanged.
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        if (beforeDoOperationEventArgs.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) beforeDoOperationEventArgs.getSource();
            // The original operation key, if given as an option variable, is used to read the
            // operation's metadata "type".
            String opKey = operate.getOption().getVariableValue("oriOperationKey", operate.getOperateKey());
            Map<String, Object> opMap = EntityMetadataCache.getDataEntityOperate(getModel().getDataEntityType().getName(), opKey);
            String opType = (String) opMap.get("type");
            // Use org precedence: the "useorgId" custom parameter, then the model's useOrg as a
            // Long or as a record's primary key, then createorg. The createorg fallback is reached
            // only when useOrg is set but is of neither type.
            String useOrgID = (String) getView().getFormShowParameter().getCustomParam("useorgId");
            if (null == useOrgID && null != getModel().getValue("useOrg")) {
                if (getModel().getValue("useOrg") instanceof Long) {
                    useOrgID = ((Long) getModel().getValue("useOrg")).toString();
                } else if (getModel().getValue("useOrg") instanceof DynamicObject) {
                    useOrgID = ((DynamicObject) getModel().getValue("useOrg")).getPkValue().toString();
                }
                if (null == useOrgID) {
                    DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
                    useOrgID = null != createorg ? createorg.getPkValue().toString() : null;
                }
            }

            // "new" clears NEW_FLAG so the next record re-initialises its creation org. "unaudit",
            // "enable", "disable", and operations whose operate type is "delete" receive the use
            // org as the "createOrg" option variable. A null use org is passed on as null.
            if (StringUtils.equalsIgnoreCase(opType, "new")) {
                getPageCache().put(NEW_FLAG, null);
            } else if (StringUtils.equalsIgnoreCase(opType, "unaudit")) {
                operate.getOption().setVariableValue("createOrg", useOrgID);
            } else if (StringUtils.equalsIgnoreCase(opType, "enable")) {
                operate.getOption().setVariableValue("createOrg", useOrgID);
            } else if (StringUtils.equalsIgnoreCase(opType, "disable")) {
                operate.getOption().setVariableValue("createOrg", useOrgID);
            } else if ("delete".equalsIgnoreCase(operate.getType())) {
                operate.getOption().setVariableValue("createOrg", useOrgID);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if (afterDoOperationEventArgs.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
            String opKey = operate.getOption().getVariableValue("oriOperationKey", operate.getOperateKey());
            Map<String, Object> opMap = EntityMetadataCache.getDataEntityOperate(getModel().getDataEntityType().getName(), opKey);
            String opType = (String) opMap.get("type");

            // Clearing NEW_FLAG after "saveandnew" makes the following new record write createOrg
            // and srccreateorg again.
            if (StringUtils.equalsIgnoreCase(opType, "saveandnew")) {
                getPageCache().put(NEW_FLAG, null);
            }
        }
    }

    /**
     * 导入数据单个创建组织信息
     *
     */
    private static class ImportCreateOrg {

        /**
         * 导入数据索引
         */
        private int index;
        /**
         * 导入标识
         */
        private String importProp;

        /**
         * 名称
         */
        private String name;

        /**
         * 编码
         */
        private String number;

        /**
         * id
         */
        private Long id;

        /**
         * 原始数据值
         */
        private Map<String, Object> orgMap;

        /**
         * 构造方法
         *
         * @param index  数据索引
         * @param orgMap 组织数据
         */
        ImportCreateOrg(int index, Map<String, Object> orgMap) {
            this.index = index;
            // The id is set before setImportProp because the identification rule checks it first.
            // name and number are also read before setImportProp.
            this.setId(orgMap);
            this.name = (String) orgMap.get("name");
            this.number = (String) orgMap.get("number");
            this.orgMap = orgMap;
            this.setImportProp(orgMap);
        }

        final void setId(Map<String, Object> orgMap) {
            // A blank id leaves the id null. A non-numeric id throws NumberFormatException.
            Object param = orgMap.get("id");
            if (StringUtils.isBlank(param)) {
                return;
            }
            this.id = Long.valueOf(param.toString());
        }

        final void setImportProp(Map<String, Object> orgMap) {
            // Identification precedence is id, then number, then name. If all are blank, the map's
            // own "importprop" value is used, and that may be null.
            if (null != this.id) {
                this.importProp = "id";
            } else if (StringUtils.isNotBlank(this.number)) {
                this.importProp = "number";
            } else if (StringUtils.isNotBlank(this.name)) {
                this.importProp = "name";
            } else {
                this.importProp = (String) orgMap.get("importprop");
            }
        }

        void setOrgProperty(String property, Object value) {
            this.orgMap.put(property, value);
        }
    }

    /**
     * 导入的数据信息
     *
     */
    private static class ImportDataInfo {

        /**
         * 统计时数据的索引
         */
        private int index;

        /**
         * 数据ID
         */
        private Long id;

        /**
         * 组织ID
         */
        private Long orgId;

        /**
         * 原始数据
         */
        private Map<String, Object> data;

        /**
         * true代表唯一索引包含了主键id
         */
        private boolean uniqueKeysContainsId;

        /**
         * true代表需要校验使用权
         */
        private boolean needValidateUseRight;

        /**
         * true代表匹配到了数据
         */
        private boolean wasValidate;

        /**
         * 唯一索引字段值
         */
        private Map<String, Object> fieldValueMap = new HashMap<>(16);

        /**
         * 唯一索引
         */
        private List<String> uniqueKeys = new ArrayList<>(10);

        /**
         * 构造方法
         *
         * @param index
         * @param orgId
         * @param data
         */
        ImportDataInfo(int index, Long orgId, Map<String, Object> data,
                       boolean needValidateUseRight) {
            this.index = index;
            this.orgId = orgId;
            this.data = data;
            this.needValidateUseRight = needValidateUseRight;
        }

        void setId(Long dataId) {
            // Writing the id into the row data makes the import treat the row as an update of that
            // record.
            this.id = dataId;
            this.data.put("id", dataId);
        }

        void removeId() {
            // Also removes the id from the row data, so an ambiguous match does not update any
            // record.
            this.id = null;
            this.data.remove("id");
        }
    }

    private void initExistDataIds(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // Only rows with a non-blank id are checked. A non-numeric id throws
        // NumberFormatException. With no ids, the set stays empty and no query runs.
        List<Long> dataIds = sourceDataList.stream()
                .filter(source -> StringUtils.isNotBlank(source.get("id")))
                .mapToLong(v -> Long.parseLong(v.get("id").toString()))
                .boxed()
                .collect(Collectors.toList());
        existDataIds = new HashSet<>(dataIds.size());
        if (dataIds.isEmpty()) {
            return;
        }
        String entity = getView().getEntityId();
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", dataIds)};
        try (DataSet ds = ORM.create().queryDataSet(getClass().getName(), entity, "id", filters)) {
            ds.forEach(r -> existDataIds.add(r.getLong("id")));
        }
    }

    /**
     * 按ID、编码、名称分组解析导入数据中的创建组织
     */
    private void initImportCreateOrgInfo(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // Rows are grouped by how their org is identified, so each way needs one query. Rows that
        // fall back to "importprop" or a null rule are grouped by name.
        Map<String, List<ImportCreateOrg>> orgNameMap = new HashMap<>(16);
        Map<String, List<ImportCreateOrg>> orgNumberMap = new HashMap<>(16);
        Map<Long, List<ImportCreateOrg>> orgIdMap = new HashMap<>(16);
        for (int i = 0; i < sourceDataList.size(); i++) {
            Map<String, Object> fieldMap = sourceDataList.get(i);
            Object createOrg = fieldMap.get(PROP_CREATE_ORG);
            if (null == createOrg) {
                e.addCancelMessage(i, 0, 0, ResManager.loadKDString("请填写创建组织信息。",
                        "BaseDataCreateOrgPlugin_0", SYSTEM_TYPE));
                continue;
            }
            ImportCreateOrg importOrg = new ImportCreateOrg(i, (Map<String, Object>) createOrg);
            if ("id".equals(importOrg.importProp)) {
                orgIdMap.computeIfAbsent(importOrg.id, k -> new ArrayList<>(16)).add(importOrg);
            } else if ("number".equals(importOrg.importProp)) {
                orgNumberMap.computeIfAbsent(importOrg.number, k -> new ArrayList<>(16)).add(importOrg);
            } else {
                orgNameMap.computeIfAbsent(importOrg.name, k -> new ArrayList<>(16)).add(importOrg);
            }
        }
        String selectFields = "id, name, number";
        // Every lookup adds to numberOrgMap, so the number lookup can also find orgs already
        // loaded by the id or name lookups.
        initImportCreateOrgById(e, orgIdMap, selectFields);
        initImportCreateOrgByName(e, orgNameMap, selectFields);
        initImportCreateOrgByNumber(e, orgNumberMap, selectFields);
    }

    private void initImportCreateOrgById(InitImportDataEventArgs e,
                                         Map<Long, List<ImportCreateOrg>> orgIdMap, String selectFields) {
        if (orgIdMap.isEmpty()) {
            return;
        }
        // All requested ids are loaded in one query. If none exist, every id's rows get a "not
        // exist" message.
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", orgIdMap.keySet())};
        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(ENTITY_BOS_ORG, selectFields, filters);
        if (CollectionUtils.isEmpty(dataMap)) {
            this.addCancelMessage(e, orgIdMap, ResManager.loadKDString(
                    "ID为“%1$s”的组织不存在。", "BaseDataCreateOrgPlugin_9", SYSTEM_TYPE));
            return;
        }
        for (Map.Entry<Object, DynamicObject> entry : dataMap.entrySet()) {
            // Loaded orgs are indexed by number so later steps can resolve the org by number
            // alone.
            numberOrgMap.put(entry.getValue().getString("number"), (Long) entry.getKey());
        }
        for (Map.Entry<Long, List<ImportCreateOrg>> entry : orgIdMap.entrySet()) {
            Long id = entry.getKey();
            List<ImportCreateOrg> value = entry.getValue();
            DynamicObject org = dataMap.get(id);
            if (null != org) {
                for (ImportCreateOrg importOrg : value) {
                    // Name and number are written back into each row's createorg map because
                    // beforeImportData and afterImportData look the org up by number.
                    importOrg.setOrgProperty("name", org.getString("name"));
                    importOrg.setOrgProperty("number", org.getString("number"));
                }
                continue;
            }
            String msg = String.format(ResManager.loadKDString("ID为“%1$s”的组织不存在。",
                    "BaseDataCreateOrgPlugin_9", SYSTEM_TYPE), id);
            for (ImportCreateOrg data : value) {
                e.addCancelMessage(data.index, 0, 0, msg);
            }
        }
    }

    private void initImportCreateOrgByName(InitImportDataEventArgs e,
                                           Map<String, List<ImportCreateOrg>> orgNameMap, String selectFields) {
        if (CollectionUtils.isEmpty(orgNameMap)) {
            return;
        }
        // One query covers all names. A name may match several orgs with different numbers.
        QFilter[] filters = new QFilter[]{new QFilter("name", "in", orgNameMap.keySet())};
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(ENTITY_BOS_ORG, selectFields, filters);
        if (dataArr == null || dataArr.length == 0) {
            addCancelMessage(e, orgNameMap, ResManager.loadKDString(
                    "名称为“%1$s”的组织不存在。", "BaseDataCreateOrgPlugin_2", SYSTEM_TYPE));
            return;
        }
        Map<String, Set<String>> nameNumMap = new HashMap<>(16);
        for (DynamicObject org : dataArr) {
            String name = org.getString("name");
            String number = org.getString("number");
            // Every loaded org is indexed by number, including orgs whose name turns out to be
            // ambiguous.
            nameNumMap.computeIfAbsent(name, k -> new HashSet<>(16)).add(number);
            numberOrgMap.put(number, org.getLong("id"));
        }
        for (Map.Entry<String, List<ImportCreateOrg>> entry : orgNameMap.entrySet()) {
            String name = entry.getKey();
            List<ImportCreateOrg> value = entry.getValue();
            Set<String> numbers = nameNumMap.get(name);
            // A name resolves only when exactly one number carries it. No match gives "not exist".
            // Two or more, for example two orgs both named X with numbers A and B, give the
            // duplicate-name message asking for the number instead.
            if (numbers != null && numbers.size() == 1) {
                String number = numbers.iterator().next();
                Long orgId = numberOrgMap.get(number);
                for (ImportCreateOrg org : value) {
                    org.setOrgProperty("id", orgId);
                    org.setOrgProperty("number", number);
                }
                continue;
            }
            String msg;
            if (CollectionUtils.isEmpty(numbers)) {
                msg = String.format(ResManager.loadKDString("名称为“%1$s”的组织不存在。",
                        "BaseDataCreateOrgPlugin_2", SYSTEM_TYPE), name);
            } else {
                msg = String.format(ResManager.loadKDString("名称为“%1$s”的组织存在重复数据，请使用组织编码执行导入操作。",
                        "BaseDataCreateOrgPlugin_3", SYSTEM_TYPE), name);
            }
            for (ImportCreateOrg data : value) {
                e.addCancelMessage(data.index, 0, 0, msg);
            }
        }
    }

    private void initImportCreateOrgByNumber(InitImportDataEventArgs e,
                                             Map<String, List<ImportCreateOrg>> orgNumberMap, String selectFields) {
        if (CollectionUtils.isEmpty(orgNumberMap)) {
            return;
        }
        // One query covers all numbers. Unmatched numbers are reported per row, and matched rows
        // get the id and name written into their createorg map.
        QFilter[] filters = new QFilter[]{new QFilter("number", "in", orgNumberMap.keySet())};
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(ENTITY_BOS_ORG, selectFields, filters);
        if (dataArr == null || dataArr.length == 0) {
            addCancelMessage(e, orgNumberMap, ResManager.loadKDString(
                    "编码为“%1$s”的组织不存在。", "BaseDataCreateOrgPlugin_4", SYSTEM_TYPE));
            return;
        }
        Map<String, String> numberNameMap = new HashMap<>(dataArr.length);
        for (DynamicObject org : dataArr) {
            String number = org.getString("number");
            numberOrgMap.put(number, org.getLong("id"));
            numberNameMap.put(number, org.getString("name"));
        }
        for (Map.Entry<String, List<ImportCreateOrg>> entry : orgNumberMap.entrySet()) {
            String number = entry.getKey();
            Long orgId = numberOrgMap.get(number);
            if (null == orgId) {
                String msg = String.format(ResManager.loadKDString("编码为“%1$s”的组织不存在。",
                        "BaseDataCreateOrgPlugin_4", SYSTEM_TYPE), number);
                for (ImportCreateOrg data : entry.getValue()) {
                    e.addCancelMessage(data.index, 0, 0, msg);
                }
                continue;
            }
            String name = numberNameMap.get(number);
            for (ImportCreateOrg org : entry.getValue()) {
                org.setOrgProperty("id", orgId);
                org.setOrgProperty("name", name);
            }
        }
    }

    private void addCancelMessage(InitImportDataEventArgs e, Map<?, List<ImportCreateOrg>> orgMap, String msgTpl) {
        // The template is formatted with each group's key, and the message is added to every row
        // in that group.
        for (Map.Entry<?, List<ImportCreateOrg>> entry : orgMap.entrySet()) {
            String msg = String.format(msgTpl, entry.getKey());
            List<ImportCreateOrg> value = entry.getValue();
            for (ImportCreateOrg data : value) {
                e.addCancelMessage(data.index, 0, 0, msg);
            }
        }
    }

    /**
     * 分类创建组织，初始化原始基础数据
     *
     * @param e
     * @param entity
     */
    private void initOriginalData(InitImportDataEventArgs e, String entity) {
        Map<String, Object> option = e.getOption();
        // 导入类型
        Object importType = option.get("importtype");
        Set<String> uniqueKeys = this.getUniqueKeys(option, importType);
        Set<String> keys;
        // Without key fields, records are matched on "masterid" for entities that use another
        // master id type, and on "number" otherwise.
        if (uniqueKeys.isEmpty()) {
            // 未指定唯一键时使用默认唯一键
            String defaultKey = BaseDataCommonService.isOtherMasterIdType(entity) ? "masterid" : "number";
            keys = new HashSet<>(Collections.singletonList(defaultKey));
        } else {
            keys = new HashSet<>(uniqueKeys);
        }
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        List<ImportDataInfo> dataInfoList = new ArrayList<>(sourceDataList.size());
        for (int i = 0; i < sourceDataList.size(); i++) {
            Map<String, Object> dataMap = sourceDataList.get(i);
            Map<String, Object> org = (Map<String, Object>) dataMap.get(PROP_CREATE_ORG);
            final ImportDataInfo importDataInfo;
            // Rows without a resolved org id never take part in use-right matching. Resolved rows
            // take part unless the import type is "new".
            if (null == org || null == org.get("id")) {
                importDataInfo = new ImportDataInfo(i, null, dataMap, false);
            } else {
                Long orgId = Long.valueOf(org.get("id").toString());
                importDataInfo = new ImportDataInfo(i, orgId, dataMap, !"new".equals(importType));
            }
            dataInfoList.add(importDataInfo);
        }
        this.initOriginalData(entity, keys, dataInfoList, e);
        // Ids are filled from unique keys only for non-blank import types other than "new".
        if (StringUtils.isNotBlank(importType) && !"new".equals(importType) && !dataInfoList.isEmpty()) {
            this.fillUpdateDataIds(dataInfoList, entity, uniqueKeys, e);
        }
    }

    private Set<String> getUniqueKeys(Map<String, Object> option, Object importType) {
        Object keyFields = option.get("KeyFields");
        // For API clients without KeyFields, "id" becomes the key.
        if (StringUtils.isBlank(keyFields) && "api".equalsIgnoreCase(RequestContext.get().getClient())) {
            keyFields = "id";
        }
        Set<String> uniqueKeys = new HashSet<>(16);
        if (null != keyFields) {
            // KeyFields is comma-separated and blank entries are dropped. A "new" import always
            // gets an empty set, which sends initOriginalData to the default key.
            String[] keyArr = StringUtils.split(keyFields.toString(), String.valueOf(','));
            Set<String> collect = Arrays.stream(keyArr).collect(Collectors.toSet());
            collect.removeIf(StringUtils::isBlank);
            // 新增导入不使用唯一键
            if (!"new".equals(importType)) {
                uniqueKeys.addAll(collect);
            }
        }
        return uniqueKeys;
    }

    private void initOriginalData(String entity, Set<String> keys, List<ImportDataInfo> dataInfoList,
                                  InitImportDataEventArgs event) {
        BillEntityType dt = (BillEntityType) getView().getModel().getDataEntityType();
        // The key-field values are collected here. The filter is an OR of "in" clauses, so any
        // record matching any single key value is loaded. For example, keys {number} with values
        // {A, B} load records whose number is A or B.
        Map<String, Set<Object>> filterValueMap = initImportField(keys, dataInfoList, dt, event);
        QFilter filter = null;
        for (Map.Entry<String, Set<Object>> entry : filterValueMap.entrySet()) {
            Set<Object> value = entry.getValue();
            if (CollectionUtils.isEmpty(value)) {
                continue;
            }
            if (null == filter) {
                filter = new QFilter(entry.getKey(), "in", value);
                continue;
            }
            filter = filter.or(new QFilter(entry.getKey(), "in", value));
        }
        // Each loaded record maps its id to its stored createorg. afterImportData uses this to
        // keep the existing org on updated records.
        dataCreateOrgMap = new HashMap<>(16);
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), entity, "id,createorg",
                new QFilter[]{filter})) {
            for (Row row : ds) {
                dataCreateOrgMap.put(row.getLong("id"), row.getLong("createorg"));
            }
        }
    }

    private void fillUpdateDataIds(List<ImportDataInfo> dataInfoList, String entity, Set<String> uniqueKeys,
                                   InitImportDataEventArgs e) {
        BillEntityType dt = (BillEntityType) getView().getModel().getDataEntityType();
        // Rows are grouped by org, so each org runs one use-right query that returns only records
        // that org may use.
        Map<Long, List<ImportDataInfo>> updateDataMap = new HashMap<>(16);
        for (ImportDataInfo dataInfo : dataInfoList) {
            if (dataInfo.needValidateUseRight) {
                updateDataMap.computeIfAbsent(dataInfo.orgId, k -> new ArrayList<>(16)).add(dataInfo);
            }
        }
        // 基于 uniqueKeys，找出时间格式的字段
        Set<String> timeTypeFields = new HashSet<>(uniqueKeys.size());
        for (String uniqueKey : uniqueKeys) {
            DynamicProperty field = dt.getProperty(uniqueKey);
            if (!(field instanceof TimeProp) && !(field instanceof DateTimeProp)) {
                continue;
            }
            timeTypeFields.add(uniqueKey);
        }
        Object importType = e.getOption().get("importtype");
        for (Map.Entry<Long, List<ImportDataInfo>> entry : updateDataMap.entrySet()) {
            Long orgId = entry.getKey();
            List<ImportDataInfo> value = entry.getValue();
            // Selects "id" plus every key field that getUseRightFilter adds, so each returned
            // record can be compared on the same keys.
            Set<String> fields = new HashSet<>(Collections.singleton("id"));
            QFilter filter = getUseRightFilter(uniqueKeys, dt, value, fields);
            String selectFields = String.join(String.valueOf(','), fields);
            DynamicObjectCollection collection = BaseDataServiceHelper.queryBaseData(entity, orgId, filter, selectFields);
            for (ImportDataInfo dataInfo : value) {
                eachFillDataId(importType, dataInfo, e, collection, timeTypeFields);
            }
        }
    }

    private void eachFillDataId(Object importType, ImportDataInfo dataInfo, InitImportDataEventArgs e,
                                DynamicObjectCollection collection, Set<String> timeTypeFields) {
        // Import values are taken in the order of dataInfo.uniqueKeys, and database values below
        // are read in the same order.
        Object[] importValueArr = new Object[dataInfo.uniqueKeys.size()];
        for (int i = 0; i < dataInfo.uniqueKeys.size(); i++) {
            importValueArr[i] = dataInfo.fieldValueMap.get(dataInfo.uniqueKeys.get(i));
        }
        for (DynamicObject data : collection) {
            Object[] dbValueArr = new Object[importValueArr.length];
            for (int i = 0; i < dataInfo.uniqueKeys.size(); i++) {
                dbValueArr[i] = data.get(dataInfo.uniqueKeys.get(i));
            }
            if (!this.equals(importValueArr, dbValueArr)) {
                continue;
            }
            // 仅当唯一键不存在 id 的时候需要做出判断警告
            Long dataId = data.getLong("id");
            dataInfo.wasValidate = true;
            // When "id" is one of the keys, the first match is enough. Otherwise the first match
            // sets the row's id, and a second match clears it again and cancels the row with the
            // multiple-records message. For example, key number "A" matching two records visible
            // to org 5 is cancelled.
            if (dataInfo.uniqueKeysContainsId) {
                dataInfo.id = dataId;
                return;
            } else {
                if (null == dataInfo.id) {
                    dataInfo.setId(dataId);
                } else {
                    dataInfo.removeId();
                    String msg = String.format(ResManager.loadKDString("组织%1$s存在多条数据%2$s的记录信息。",
                            "BaseDataCreateOrgPlugin_7", SYSTEM_TYPE), getImportOrgTips(dataInfo),
                            packErrorMsg(dataInfo, timeTypeFields));
                    e.addCancelMessage(dataInfo.index, 0, 0, msg);
                    return;
                }
            }
        }
        // Only "override" imports report rows that found no usable record, or whose id key matched
        // nothing. "overridenew" leaves such rows to be imported as new data.
        boolean invalidData = dataInfo.id == null || (dataInfo.uniqueKeysContainsId && !dataInfo.wasValidate);
        if ("override".equals(importType) && invalidData) {
            String msg = String.format(ResManager.loadKDString("组织%1$s无数据%2$s的使用权，或者数据不存在。",
                    "BaseDataCreateOrgPlugin_8", SYSTEM_TYPE), getImportOrgTips(dataInfo),
                    packErrorMsg(dataInfo, timeTypeFields));
            e.addCancelMessage(dataInfo.index, 0, 0, msg);
        }
    }

    private String getImportOrgTips(ImportDataInfo dataInfo) {
        Object createOrg = dataInfo.data.get(PROP_CREATE_ORG);
        // Returns the org value under the createorg map's "importprop" key, or an empty string
        // when the row has no createorg.
        if (null == createOrg) {
            return "";
        }
        Map<String, Object> orgMap = (Map<String, Object>) createOrg;
        String importProp = (String) orgMap.get("importprop");
        return (String) orgMap.get(importProp);
    }

    private String packErrorMsg(ImportDataInfo dataInfo, Set<String> timeTypeFields) {
        // Pairs are joined with a full-width comma, for example "number=A，name=B". Time fields
        // show the raw imported value.
        StringJoiner joiner = new StringJoiner("，");
        for (String uniqueKey : dataInfo.uniqueKeys) {
            if (timeTypeFields.contains(uniqueKey)) {
                joiner.add(uniqueKey + "=" + dataInfo.data.get(uniqueKey));
                continue;
            }
            joiner.add(uniqueKey + "=" + dataInfo.fieldValueMap.get(uniqueKey));
        }
        return joiner.toString();
    }

    private QFilter getUseRightFilter(Set<String> uniqueKeys, BillEntityType dt,
                                      Collection<ImportDataInfo> collection, Set<String> selectFields) {
        Map<String, Set<Object>> filterValueMap = new HashMap<>(16);
        for (ImportDataInfo dataInfo : collection) {
            // Besides building the filter, this fills each row's uniqueKeys, marks rows whose keys
            // include "id", and adds every key field to the shared select list.
            for (String key : uniqueKeys) {
                if ("id".equals(key)) {
                    dataInfo.uniqueKeysContainsId = true;
                }
                if ("createorg".equals(key)) {
                    selectFields.add("createorg");
                    Object orgId = dataInfo.fieldValueMap.get("createorg");
                    filterValueMap.computeIfAbsent("createorg", k -> new HashSet<>(16)).add(orgId);
                    dataInfo.uniqueKeys.add("createorg");
                } else {
                    DynamicProperty fieldProperty = dt.getProperty(key);
                    // Base data keys are compared on a sub-field: the map's "importprop",
                    // otherwise "number" if present, otherwise "name". This is the same rule
                    // initImportField uses, so the field names match the stored values. A row with
                    // no value for such a key gets no entry for it.
                    if (fieldProperty instanceof BasedataProp) {
                        Map<String, Object> data = (Map<String, Object>) dataInfo.data.get(key);
                        if (null != data) {
                            String importType = (String) data.get("importprop");
                            if (StringUtils.isBlank(importType)) {
                                importType = data.containsKey("number") ? "number" : "name";
                            }
                            String field = key + "." + importType;
                            selectFields.add(field);
                            filterValueMap.computeIfAbsent(field, k -> new HashSet<>(16));
                            dataInfo.uniqueKeys.add(field);
                            Object value = dataInfo.fieldValueMap.get(field);
                            if (null != value) {
                                filterValueMap.get(field).add(value);
                            }
                        }
                    } else {
                        // Plain fields are compared on their converted value. A null value adds
                        // nothing to the "in" set.
                        dataInfo.uniqueKeys.add(key);
                        selectFields.add(key);
                        Object value = dataInfo.fieldValueMap.get(key);
                        filterValueMap.computeIfAbsent(key, k -> new HashSet<>(16));
                        if (null != value) {
                            filterValueMap.get(key).add(value);
                        }
                    }
                }
            }
        }
        // Builds one "in" clause per key field from the values collected above.
        QFilter filter = null;
        for (Map.Entry<String, Set<Object>> entry : filterValueMap.entrySet()) {
            if (null == filter) {
                filter = new QFilter(entry.getKey(), "in", entry.getValue());
                continue;
            }
            filter.and(new QFilter(entry.getKey(), "in", entry.getValue()));
        }
        return filter;
    }

    /**
     * @param keys       组成唯一索引的字段
     * @param collection 导入数据信息
     * @param dt         当前数据实体类型
     * @param event      初始化事件
     * @return 唯一索引字段与导入值集合的映射
     */
    private Map<String, Set<Object>> initImportField(Set<String> keys, List<ImportDataInfo> collection,
                                                     BillEntityType dt, InitImportDataEventArgs event) {
        Map<String, Set<Object>> fieldValueMap = new HashMap<>(16);

        // Works on dataInfoList itself, so a row removed here is also left out of
        // fillUpdateDataIds.
        for (Iterator<ImportDataInfo> iterator = collection.iterator(); iterator.hasNext(); ) {
            ImportDataInfo dataInfo = iterator.next();
            for (String key : keys) {
                // 创建组织单独处理
                if ("createorg".equals(key)) {
                    Map<String, Object> org = (Map<String, Object>) dataInfo.data.get("createorg");
                    // 预先放入createorg的取值集合，避免后续取值空指针
                    fieldValueMap.computeIfAbsent("createorg", k -> new HashSet<>(16));
                    if (null != org && null != org.get("id")) {
                        Long orgId = Long.valueOf(org.get("id").toString());
                        fieldValueMap.get("createorg").add(orgId);
                        dataInfo.fieldValueMap.put("createorg", orgId);
                    }
                    continue;
                }
                DynamicProperty field = dt.getProperty(key);
                if (field instanceof BasedataProp) {
                    Map<String, Object> json = (Map<String, Object>) dataInfo.data.get(key);
                    if (null != json) {
                        // For a base data key, the value is stored under both "key.<importprop>"
                        // and the plain key, and the query uses the dotted name.
                        String importType = (String) json.get("importprop");
                        if (StringUtils.isBlank(importType)) {
                            importType = json.containsKey("number") ? "number" : "name";
                        }
                        String field1 = key + "." + importType;
                        Object value = json.get(importType);
                        fieldValueMap.computeIfAbsent(field1, k -> new HashSet<>(16)).add(value);
                        dataInfo.fieldValueMap.put(field1, value);
                        dataInfo.fieldValueMap.put(key, value);
                    }
                } else {
                    Object v = dataInfo.data.get(key);
                    // 字段类型转化异常校验
                    try {
                        // A conversion failure cancels the row with a parse message, stops its
                        // use-right check, removes it from the list and skips its remaining keys.
                        Object value = this.getImportFieldValue(v, key, field);
                        fieldValueMap.computeIfAbsent(key, k -> new HashSet<>(16)).add(value);
                        dataInfo.fieldValueMap.put(key, value);
                    } catch (Exception e) {
                        String msg = String.format(ResManager.loadKDString("导入数据列解析异常， 列为【%1$s】，值为【%2$s】。",
                                "BaseDataCreateOrgPlugin_6", SYSTEM_TYPE), key, v);
                        logger.error(msg, e);
                        dataInfo.needValidateUseRight = false;
                        event.addCancelMessage(dataInfo.index, 0, 0, msg);
                        iterator.remove();
                        break;
                    }
                }
            }
        }
        return fieldValueMap;
    }

    /**
     * 解析导入字段值
     *
     * @param value         导入的数据值
     * @param field         字段
     * @param fieldProperty 当前实体类型的基础字段属性
     * @return Object
     * @throws ParseException 解析异常
     */
    private Object getImportFieldValue(Object value, String field, DynamicProperty fieldProperty) throws ParseException {
        // A missing value becomes the property's default value so it can be compared with stored
        // records.
        if (value == null) {
            return fieldProperty.getDefaultValue();
        }
        Object v;

        // Values are converted to the type stored in the database. Multi-language maps become a
        // LocaleString string and time values become seconds. A decimal string is normalised, so
        // "1.500" becomes 1.5. Date-time text is parsed with the property's format, and non-Long
        // numbers are converted to Long, for example Integer 3 to 3L.
        if (fieldProperty instanceof MuliLangTextProp) {
            v = LocaleString.fromMap((Map<String, String>) value).toString();
        } else if (fieldProperty instanceof TimeProp) {
            v = TimeProp.timeToSecond(value.toString(), field);
        } else if (fieldProperty instanceof DecimalProp && value instanceof String) {
            v = new BigDecimal(new BigDecimal((String) value).stripTrailingZeros().toPlainString());
        } else if (fieldProperty instanceof DateTimeProp && !(value instanceof Date)) {
            v = ((DateTimeProp) fieldProperty).getDateFormat().parse(value.toString());
        } else if (fieldProperty instanceof LongProp && !(value instanceof Long)) {
            v = Long.valueOf(value.toString());
        } else {
            v = value;
        }
        return v;
    }

    /**
     * Arrays must have equal length. Elements compare with Objects.equals, and two Numbers that
     * differ there are compared again by their BigDecimal values. For example, BigDecimal 1.50 and
     * 1.5 fail equals because their scales differ, but compareTo gives 0, so they match. Integer 3
     * and Long 3 match the same way.
     */
    private boolean equals(Object[] inArr, Object[] dbArr) {
        if (inArr == dbArr) {
            return true;
        }
        if (inArr == null || dbArr == null) {
            return false;
        }
        int length = inArr.length;
        if (dbArr.length != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            Object inValue = inArr[i];
            Object dbValue = dbArr[i];
            if (!Objects.equals(inValue, dbValue)) {
                if (inValue instanceof Number && dbValue instanceof Number) {
                    BigDecimal va = new BigDecimal(inValue.toString());
                    if (va.compareTo(new BigDecimal(dbValue.toString())) == 0) {
                        continue;
                    }
                }
                return false;
            }
        }
        return true;
    }

    /**
     * 封存/禁用，导入时视为不可用
     *
     * @return 不可用的组织ID集合
     */
    private Set<Long> getDisableOrgIds() {
        Set<Long> result = new HashSet<>(16);
        final String entityId = getModel().getDataEntityType().getName();

        // Without a control view for the entity, or without resolved orgs, an empty set is
        // returned, so no row is blocked for org status.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        if (Objects.isNull(ctrlView) || numberOrgMap.isEmpty()) {
            return result;
        }
        long viewId = ctrlView.getLong("id");
        Set<Long> dataCreateOrgIds = new HashSet<>(numberOrgMap.values());
        QFilter orgFilter = new QFilter(PRO_ORG_ID, "in", dataCreateOrgIds);
        orgFilter.and("view.id", "=", viewId);
        // 封存、禁用
        final QFilter statusFilter = new QFilter("isfreeze", "=", Boolean.TRUE);
        statusFilter.or("org.enable", "=", Boolean.FALSE);
        // Looks up the resolved org ids in bos_org_structure for this control view. The org filter
        // and the status filter are passed as two separate filters.
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), "bos_org_structure", PRO_ORG_ID, new QFilter[]{orgFilter, statusFilter})) {
            for (Row row : ds) {
                final Long disableOrgId = row.getLong(PRO_ORG_ID);
                result.add(disableOrgId);
            }
        }
        return result;
    }

    /**
     * 设置创建组织字段的可编辑状态，仅新增且非复制时可编辑
     */
    private void setCreateOrgEnable() {
        // createorg is editable only when the form status is ADDNEW and the "iscopy" parameter is
        // not true. A missing or non-Boolean "iscopy" counts as false.
        FormShowParameter fsp = getView().getFormShowParameter();
        OperationStatus status = fsp.getStatus();
        Object param = fsp.getCustomParam("iscopy");
        boolean isCopy = false;
        if(param instanceof Boolean){
            isCopy = (Boolean)param;
        }
        getView().setEnable(Boolean.valueOf(OperationStatus.ADDNEW.equals(status)&&!isCopy),PROP_CREATE_ORG);
    }

}
