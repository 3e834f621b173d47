/*
 * Edit-form plugin for base data records that ties the create organization, use organization and
 * control strategy fields together and guards operations on them. When a new form opens for an
 * entity that inherits one of the control templates and has no control view, it refuses to open if
 * the entity table is empty, and shows a tip if the table already has rows. After binding, the
 * create-org picker is limited to organizations allowed to create the entity. Changes to the
 * create org or parent re-derive the control strategy, and tree parent changes run checks that may
 * throw. Before operations the create org is compared with the use org, taken from the custom
 * parameter or else the useOrg field, to cancel disallowed actions, and flags are written into
 * operation options; after a save the stored record is reloaded into the model.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

//基础资料编辑界面插件：创建组织过滤、控制策略设置及创建组织校验
public class BaseDataFormPlugin extends AbstractFormPlugin {

    /**
     * Used only to log a failure to read the dataId option after a save.
     */
    private static final Log log = LogFactory.getLog(BaseDataFormPlugin.class);
    //单据上的控制策略字段
    private static final String CTRLSTRATEGY = "ctrlstrategy";
    //创建组织字段
    private static final String CREATEORG = "createorg";

    /**
     * 多语言资源所在项目
     */
    public static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";

    /**
     * 使用组织id
     */
    public static final String USEORGID = "useorgId";

    /**
     * Custom form parameter marking the record as personalized data; when true, a use org that
     * differs from the create org may still save, and the flag is passed to the operation as "1"
     * or "0".
     */
    public static final String ISPERSONALIZEDATA = "isPersonalizeData";

    /**
     * 父级字段
     */
    private static final String PARENT = "parent";

    /**
     * 编码
     */
    private static final String NUMBER = "number";

    /**
     * Model field holding the use organization; read as a fallback whenever the useorgId custom
     * parameter is absent.
     */
    private static final String USE_ORG = "useOrg";

    /**
     * 参数里的保存参数
     */
    private static final String BASE_DATA_SAVE = "base_date_save";

    /**
     * Key in the parent page's cache holding a JSON list of organization ids; more than one entry
     * switches delete into multi-use-org mode.
     */
    private static final String MULTI_ORG = "multi_org";

    /**
     * Option variable set to "true" on delete when the parent page spans several organizations, in
     * which case the create-org check here is skipped.
     */
    private static final String IS_MULTI_USEORG = "isMultiUseOrg";

    /**
     * Filled from the license service during initialize.
     */
    boolean isSingleOrgManageMode = false;

    /**
     * 树类型参数
     */
    private static final String TREE_TYPE = "treetype";
    /**
     * 提交
     */
    private static final String SUBMIT = "submit";

    /**
     * 控制视图模板的实体id
     */
    private static final Set<String> CTRL_TPL_IDS = new HashSet<>(Arrays.asList(
            "ab7efc31000015ac",
            "b0d31cea000006ac",
            "6138b0d200000eac"));

    /**
     * Runs before the form is built, so cancelling here stops the page from opening at all; only
     * the add-new status with a form config is checked.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter parameter = e.getFormShowParameter();
        FormConfig formConfig = parameter.getFormConfig();
        if (null == formConfig || OperationStatus.ADDNEW != parameter.getStatus()) {
            return;
        }
        String entity = formConfig.getEntityTypeId();
        if (!isInheritFromCtrlTpl(entity)) {
            return;
        }
        // An existing control view means the entity is configured and nothing needs to be checked.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null != ctrlView) {
            return;
        }
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        if (null == dt || StringUtils.isBlank(dt.getAlias())) {
            return;
        }
        // The query fetches at most one fid row, and ResultSet::next yields true when the table
        // has any row, so the open is cancelled only when the entity's table is still empty.
        if (!((Boolean) DB.query(DBRoute.of(dt.getDBRouteKey()), String.format("select top 1 fid from %s;", dt.getAlias()), new Object[0],
                ResultSet::next))) {
            String msg = ResManager.loadKDString("当前基础资料没有配置控制视图和默认控制策略，请联系管理员在【基础服务云】->【企业建模】->【管控策略】->【基础数据管控策略】中新增加入该资料，并设置控制视图和默认控制策略。",
                    "BaseDataFormPlugin_5", BOS_BD_FORMPLUGIN, new Object[0]);
            e.setCancelMessage(msg);
            e.setCancel(true);
        }
    }

    /**
     * The inherit path is a comma-separated list of ancestor entity ids; it is intersected with
     * CTRL_TPL_IDS, so a path "p1,b0d31cea000006ac" keeps one id and returns true, while a blank
     * entity or blank path returns false.
     */
    private boolean isInheritFromCtrlTpl(String entity) {
        if (StringUtils.isBlank(entity)) {
            return false;
        }
        String inheritPath = EntityMetadataCache.getDataEntityType(entity).getInheritPath();
        if (StringUtils.isBlank(inheritPath)) {
            return false;
        }
        Set<String> inheritPaths = Arrays.stream(inheritPath.split(",")).collect(Collectors.toSet());
        inheritPaths.retainAll(CTRL_TPL_IDS);
        return !inheritPaths.isEmpty();
    }

    /**
     * Registering the listener on the tbmain toolbar is what makes beforeItemClick fire for its
     * buttons.
     */
    @Override
    public void initialize() {
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        isSingleOrgManageMode = licenseService.isSingleOrgManageMode();
        this.addItemClickListeners("tbmain");
    }

    /**
     * A new record first takes its parent's control strategy, then may show the
     * missing-configuration tip.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.setCtrlStrategyAsParent();
        ctrlConfigTips();
    }

    /**
     * Only tree entities have a parent; the parent record is loaded by id and its non-empty
     * control strategy is copied to this record.
     */
    private void setCtrlStrategyAsParent() {
        String entity = getModel().getDataEntityType().getName();

        if (BaseDataCommonService.isTreeType(getModel().getDataEntityType().getName())) {
            Long parentId = 0L;
            // Reading parent.id can fail or return null when no parent is set; both cases end as 0
            // and the method returns without changes.
            try {
                parentId = (Long) getModel().getDataEntity().get("parent.id");
            } catch (Exception ex) {
                parentId = 0L;
            }
            if (parentId == null || parentId == 0L)
                return;
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(parentId, entity);
            String ctrlStrategy = obj.getString(CTRLSTRATEGY);
            if (StringUtils.isNotEmpty(ctrlStrategy))
                getModel().setValue(CTRLSTRATEGY, ctrlStrategy);
        }
    }

    /**
     * A copied record goes through the same parent-strategy and tip steps as a newly created one.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.setCtrlStrategyAsParent();
        ctrlConfigTips();
    }

    /**
     * Counterpart of preOpenForm: for an add-new form of a control-template entity without a
     * control view, it shows a tip only when the table already has rows, since the empty-table
     * case never opens.
     */
    private void ctrlConfigTips() {
        String entity = getModel().getDataEntityType().getName();
        FormShowParameter parameter = getView().getFormShowParameter();
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (!isInheritFromCtrlTpl(entity)) {
            return;
        }
        if (null != ctrlView || OperationStatus.ADDNEW != parameter.getStatus()) {
            return;
        }
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        if (null == dt || StringUtils.isBlank(dt.getAlias())) {
            return;
        }
        String sql = String.format("select top 1 fid from %s;", dt.getAlias());
        // Any row in the table means a tip rather than a block; an empty table returns silently
        // here.
        if (!((Boolean) DB.query(DBRoute.of(dt.getDBRouteKey()), sql, new Object[0], ResultSet::next))) {
            return;
        }
        getView().showTipNotification(ResManager.loadKDString("当前基础资料没有配置控制视图和默认控制策略，" +
                        "如有组织隔离需求，请联系管理员在【基础服务云】->【企业建模】->【管控策略】" +
                        "->【基础数据管控策略】中新增配置。",
                "BaseDataFormPlugin_7", BOS_BD_FORMPLUGIN, new Object[0]));
    }

    /**
     * Clearing the changed flag after the create-org filter is set keeps values written during
     * create or copy, such as the inherited control strategy, from counting as unsaved user edits.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setCreateOrgFilter();
        this.getModel().setDataChanged(false);
    }

    /**
     * Dispatches by operation type: new and copy check the use org may create, delete checks the
     * create org, save and submit compare create org with use org and pass flags to the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        if ("new".equalsIgnoreCase(operate.getType()) || operate.getType().equals("copy")) {
            //新增的时候
            beforeDoOperationNew(args);
        } else if (operate.getType().equals("delete")) {
            //检验多组织删除
            beforeDoOperationDelete(args);
        } else if ("save".equalsIgnoreCase(operate.getType()) || SUBMIT.equalsIgnoreCase(operate.getType())) {
            //复制新增的数据首次保存时清空位索引及来源数据
            restoreBitIndexOnCopyOperation();
            // These option variables let downstream operation handlers tell a submit or a plain
            // save apart.
            if (SUBMIT.equalsIgnoreCase(operate.getType())) {
                operate.getOption().setVariableValue("new_submit", Boolean.TRUE.toString());
            }
            if ("save".equalsIgnoreCase(operate.getType())) {
                operate.getOption().setVariableValue(BASE_DATA_SAVE, Boolean.TRUE.toString());
            }
            Object isPersonalizeData = this.getView().getFormShowParameter().getCustomParam(ISPERSONALIZEDATA);
            String useOrgID = (String) this.getView().getFormShowParameter().getCustomParam(USEORGID);
            DynamicObject createOrg = (DynamicObject) this.getModel().getValue(CREATEORG);
            // The custom parameter wins; the useOrg field's primary key is used only when that
            // parameter is null.
            if (null == useOrgID && null != this.getModel().getValue(USE_ORG)) {
                useOrgID = ((DynamicObject) this.getModel().getValue(USE_ORG)).getPkValue().toString();
            }

            // The ownership check runs only when both a create org and a non-empty use org are
            // known; otherwise the save proceeds and the options are still written.
            if (null != createOrg && StringUtils.isNotEmpty(useOrgID)) {
                String createOrgId = String.valueOf(createOrg.getPkValue());

                if (!createOrgId.equals(useOrgID)) {
                    // Personalized data may be saved by an organization other than the creator;
                    // any other mismatch, for example create org 100 and use org 200, cancels the
                    // operation.
                    if (null == isPersonalizeData || !(Boolean) isPersonalizeData) {
                        this.getView().showTipNotification(ResManager.loadKDString("不能修改非本组织创建的数据。", "BaseDataFormPlugin_2",
                                BOS_BD_FORMPLUGIN, new Object[0]));
                        // Returning here also skips the call to the superclass handler.
                        args.cancel = true;
                        args.setCancelMessage(ResManager.loadKDString("不能修改非本组织创建的数据。", "BaseDataFormPlugin_2",
                                BOS_BD_FORMPLUGIN, new Object[0]));
                        return;
                    }
                }
            }
            //这里存放使用组织
            operate.getOption().setVariableValue("useOrgID", useOrgID);
            // The flag is always written, as "1" only when the parameter is Boolean true and "0"
            // otherwise, including when it is missing.
            if (null != isPersonalizeData && (Boolean) isPersonalizeData) {
                operate.getOption().setVariableValue(ISPERSONALIZEDATA, "1");
            } else {
                operate.getOption().setVariableValue(ISPERSONALIZEDATA, "0");
            }

        }
        // Reached for every operation type except the cancelled save or submit above.
        super.beforeDoOperation(args);
    }

    /**
     * Toolbar guard for audit, unaudit, enable and disable: each is cancelled with its own message
     * unless the use org equals the create org; with no create org or no use org nothing is
     * checked.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String operationKey = evt.getOperationKey().toLowerCase();
        String useOrgID = (String) this.getView().getFormShowParameter().getCustomParam(USEORGID);
        DynamicObject createorg = (DynamicObject) this.getModel().getValue(CREATEORG);

        // A record without a create org is not checked.
        if (null == createorg) {
            return;
        }
        if (null == useOrgID && null != this.getModel().getValue(USE_ORG)) {
            useOrgID = ((DynamicObject) this.getModel().getValue(USE_ORG)).getPkValue().toString();
        }
        // Neither the custom parameter nor the useOrg field supplied a use org, so there is
        // nothing to compare.
        if (null == useOrgID) {
            return;
        }
        String createorgId = String.valueOf(createorg.getPkValue());

        // The key was lowercased above, so "Audit" and "audit" match the same case.
        switch (operationKey) {
            case "audit":
                if (!createorgId.equals(useOrgID)) {
                    this.getView().showTipNotification(ResManager.loadKDString("使用组织与创建组织相同才能审核。", "BaseDataFormPlugin_11",
                            BOS_BD_FORMPLUGIN, new Object[0]));
                    evt.setCancel(true);
                }
                break;
            case "unaudit":
                if (!createorgId.equals(useOrgID)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织不是基础数据的创建组织，反审核失败。",
                            "BaseDataUnAuditValidator_2",
                            BOS_BD_FORMPLUGIN, new Object[0]));
                    evt.setCancel(true);
                }
                break;
            case "enable":
                if (!createorgId.equals(useOrgID)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织不是基础数据的创建组织，启用失败。",
                            "BaseDataEnableValidator_1",
                            BOS_BD_FORMPLUGIN, new Object[0]));
                    evt.setCancel(true);
                }
                break;
            case "disable":
                if (!createorgId.equals(useOrgID)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织不是基础数据的创建组织，禁用失败。",
                            "BaseDataDisableValidator_1",
                            BOS_BD_FORMPLUGIN, new Object[0]));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only for a form opened with iscopy true, the first save or submit clears bitindex,
     * sourcedata and srcindex; the bd_was_save page-cache entry then reads "true", so a second
     * save of the same copy leaves those fields alone.
     */
    private void restoreBitIndexOnCopyOperation() {
        Object param = this.getView().getFormShowParameter().getCustomParam("iscopy");
        boolean isCopy = false;
        if (param instanceof Boolean) {
            isCopy = (Boolean) param;
        }
        IPageCache pageCache = this.getPageCache();
        String wasSave = pageCache.get("bd_was_save");
        if (isCopy && !Boolean.parseBoolean(wasSave)) {
            pageCache.put("bd_was_save", Boolean.TRUE.toString());
            this.getModel().setValue("bitindex", null);
            this.getModel().setValue("sourcedata", null);
            this.getModel().setValue("srcindex", null);
        }
    }

    /**
     * Cancels new or copy when no organization may create the entity, when no use org was passed,
     * or when the use org is not among the allowed create orgs.
     */
    private void beforeDoOperationNew(BeforeDoOperationEventArgs args) {
        String entity = getModel().getDataEntityType().getName();
        //获取当前实体的元数据
        MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
        String appNumber = getView().getFormShowParameter().getAppId();
        String appid = null;
        if (!StringUtils.isBlank(appNumber)) {
            // An app number that cannot be resolved falls back to the entity's own app id; with a
            // blank app number the id stays null.
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appid = met.getAppId();
            }
        }

        // The useorgId parameter must be a numeric string; a missing parameter becomes 0.
        Long useOrgId = getView().getFormShowParameter().getCustomParam(USEORGID) == null ? 0 : Long.parseLong((String) getView().getFormShowParameter().getCustomParam(USEORGID));
        List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList(entity, appid);
        // An empty list cancels before the use org is looked at, with a message naming the
        // entity's display name.
        if (createOrgs.isEmpty()) {
            args.cancel = true;
            getView().showTipNotification(String.format(ResManager.loadKDString("找不到有权创建%s的组织单元，请检查功能权限或者控制规则是否配置正确。", "BaseDataFormPlugin_10", BOS_BD_FORMPLUGIN, new Object[0]), met.getDisplayName()));
            return;
        }
        // A use org of 0 means none was selected.
        if (useOrgId == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择使用组织。", "BaseDataFormPlugin_3", BOS_BD_FORMPLUGIN, new Object[0]));
            args.cancel = true;
            return;
        }

        //判断创建组织是否可以用
        if (!createOrgs.contains(useOrgId) && createOrgs.size() > 0) {
            // For example, allowed create orgs [100, 200] and use org 300 cancel the operation.
            getView().showTipNotification(ResManager.loadKDString("当前组织不允许创建基础数据，请联系管理员在“基础数据管控策略”控制规则处添加为创建组织。",
                    "BaseDataFormPlugin_4", BOS_BD_FORMPLUGIN, new Object[0]));
            args.cancel = true;
        }

    }


    /**
     * 获取当前页面所属应用的id，应用信息取不到时使用实体的应用id
     */
    private String getAppIdByEntity(String entityId) {
        String appId = null;
        String appNumber = getView().getFormShowParameter().getAppId();
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityId);
        // With a blank app number the method returns null without consulting the entity metadata.
        if (!StringUtils.isBlank(appNumber)) {
            //如果应用编码不为空

            try {
                appId = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appId = met.getAppId();
            }
        }
        return appId;
    }


    /**
     * Only applies when the form was opened from a parent page and the record has a create org.
     */
    private void beforeDoOperationDelete(BeforeDoOperationEventArgs args) {
        DynamicObject createOrgObj = (DynamicObject) this.getModel().getValue(CREATEORG);
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        if (createOrgObj == null || StringUtils.isBlank(parentPageId)) {
            return;
        }
        String createOrg = createOrgObj.getPkValue().toString();
        // The parent page's cache, not this form's, holds the organization context of the list the
        // delete came from.
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(parentPageId);
        if (null != pageCache) {
            String multiOrgStr = pageCache.getBigObject(MULTI_ORG);
            if (StringUtils.isNotBlank(multiOrgStr)) {
                List<Long> multiOrgs = SerializationUtils.fromJsonStringToList(multiOrgStr, Long.class);
                // With two or more organizations in the parent page, the delete is flagged as
                // multi-use-org and the single create-org comparison below is skipped.
                if (!CollectionUtils.isEmpty(multiOrgs) && multiOrgs.size() > 1) {
                    FormOperate operate = (FormOperate) args.getSource();
                    operate.getOption().setVariableValue(IS_MULTI_USEORG, "true");
                    return;
                }
            }
            String createOrgCache = pageCache.get("createOrg");
            // A cached create org that is missing or "0" disables the check; otherwise a cached
            // "100" against a record created by 200 cancels the delete, showing the record number.
            if (null != createOrgCache && !("0").equals(createOrgCache) && !createOrg.equals(createOrgCache)) {
                args.cancel = true;
                this.getView().showTipNotification(String.format(ResManager.loadKDString("当前业务组织不是编码%s基础数据的创建组织，不允许删除。", "BaseDataFormPlugin_6",
                        BOS_BD_FORMPLUGIN, new Object[0]), this.getModel().getValue(NUMBER)));
            }
        }
    }

    /**
     * After a successful add-new or save the form is marked unchanged; after a save the persisted
     * record is reloaded and shown.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        // 修改数据为初始态
        if (null != afterDoOperationEventArgs.getOperationResult() && afterDoOperationEventArgs.getOperationResult().isSuccess() && (operate.getType().equals("addnew") || operate.getType().equals("save"))) {
            // Resetting the flag keeps the form from prompting about unsaved changes right after
            // they were stored.
            getModel().setDataChanged(false);
        }

        if (operate.getType().equals("save")) {
            String dataId = "0";
            try {
                // The dataId option may not be present; any failure is logged and dataId stays
                // "0", which skips the reload.
                dataId = operate.getOption().getVariableValue("dataId");

            } catch (Exception ignored) {
                log.error(ignored.getMessage(), ignored);
            }

            //如果保存后，数据变更，重新加载数据
            if (!"0".equals(dataId)) {
                // The entity name is taken from the model's data entity type so the reload targets
                // the same entity.
                String entity = getModel().getDataEntity().getDataEntityType().toString();
                // The freshly loaded record replaces the model's data so server-side changes made
                // during save become visible after updateView.
                DynamicObject savedObject = BusinessDataServiceHelper.loadSingle(dataId, entity);
                ((BillModel) this.getModel()).push(savedObject);

                this.getView().updateView();
            }
        }
    }

    /**
     * 设置创建组织过滤条件
     */
    private void setCreateOrgFilter() {
        // Restricts the create-org field to the organizations returned as allowed creators for
        // this entity and app; the filter is applied only when the control exists.
        BasedataEdit bde = this.getControl(CREATEORG);
        String entity = this.getModel().getDataEntity().getDataEntityType().toString();
        MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
        // The app id is resolved the same way as in beforeDoOperationNew, falling back to the
        // entity's app id on failure.
        String appNumber = getView().getFormShowParameter().getAppId();
        String appid = null;
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appid = met.getAppId();
            }
        }
        //获取有权创建组织的列表
        List<Long> orgList = BaseDataServiceHelper.getCreateOrgList(entity, appid);

        if (bde != null) {
            bde.setQFilter(new QFilter("id", "in", orgList));
        }

    }

    /**
     * Reacts to create-org and parent edits by deriving the control strategy again; a parent
     * change on a tree entity is checked first.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty pro = e.getProperty();

        if (CREATEORG.equalsIgnoreCase(pro.getName())) {
            DynamicObject createOrg = (DynamicObject) getModel().getValue(CREATEORG);
            if (createOrg == null) {
                // Clearing the create org also clears the control strategy, so no strategy is left
                // from a previous organization.
                getModel().setValue(CTRLSTRATEGY, null);
                return;
            }
            String entityName = getModel().getDataEntity().getDataEntityType().toString();
            // The strategy string may hold several comma-separated values; setCtrlStrgy decides
            // which one is set.
            String ctrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy(entityName, String.valueOf(createOrg.getPkValue()));
            if (ctrlStrgy != null && ctrlStrgy.length() > 0) {
                setCtrlStrgy(ctrlStrgy);
            }

        }
        //树类型的父级被修改的事件
        if (PARENT.equalsIgnoreCase(pro.getName())) {
            // Only the first changed row is examined.
            ChangeData changeData = e.getChangeSet()[0];
            Long parentId = (Long) changeData.getDataEntity().get("parent.id");
            // checkAddData throws on a rejected parent, which stops the strategy copy from the
            // parent.
            if (parentId != null) {
                checkAddData(parentId);
                setCtrlStrategyAsParent();
            } else {
                // Without a parent, the strategy comes from the create org instead; nothing
                // happens when no create org is chosen.
                DynamicObject createOrg = (DynamicObject) getModel().getValue(CREATEORG);
                if (null == createOrg || null == createOrg.getPkValue()) {
                    return;
                }
                String entityName = getModel().getDataEntity().getDataEntityType().toString();
                String ctrlStrategy = BaseDataServiceHelper.getBdCtrlStrgy(entityName, String.valueOf(createOrg.getPkValue()));
                // Each non-empty entry is written in turn, so "1,2" ends with "2" in the field,
                // while ",3" ends with "3".
                if (StringUtils.isNotBlank(ctrlStrategy)) {
                    String[] ctrlStrategyArr = ctrlStrategy.split(",");
                    for (String ctr : ctrlStrategyArr) {
                        if (StringUtils.isNotEmpty(ctr)) {
                            getModel().setValue(CTRLSTRATEGY, ctr);
                        }
                    }
                }
            }
        }
    }

    /**
     * A list takes its first non-empty entry, so "1,2" sets "1" and ",3" sets "3"; a string
     * without a comma, such as "2", is set as it is.
     */
    private void setCtrlStrgy(String ctrlStrgy) {
        String[] ctrlStrgys = ctrlStrgy.split(",");

        if (ctrlStrgys.length > 1) {
            for (String ctr : ctrlStrgys) {
                if (StringUtils.isNotEmpty(ctr)) {
                    getModel().setValue(CTRLSTRATEGY, ctr);
                    return;
                }
            }
        } else {
            getModel().setValue(CTRLSTRATEGY, ctrlStrgy);
        }
    }

    /**
     * Rejects a new tree parent by throwing KDBizException when the parent has child or
     * personalized records in another organization, or when its strategy is "5" or "6" and its
     * create org differs from the use org.
     */
    private void checkAddData(Long parentId) {
        String entity = getModel().getDataEntityType().getName();
        if (!BaseDataCommonService.isTreeType(entity))
            return;
        // A parent id of 0 means no parent, so nothing is checked.
        if (parentId != 0) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(parentId, entity);
            String number = obj.getString(NUMBER);
            long useOrgId = 0;
            // A blank useorgId parameter leaves the use org at 0.
            if (StringUtils.isNotBlank((String) this.getView().getFormShowParameter().getCustomParam(USEORGID))) {
                useOrgId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam(USEORGID));
            }

            // The custom-org check is skipped for entities where isAssignUnDetail is true.
            if (!TreeBaseDataCommonService.isAssignUnDetail(entity)) {
                BaseDataCustomService service = new BaseDataCustomService(entity);
                Map<Long, String> customOrgInfo = service.getCustomOrgInfo(obj, useOrgId);
                // Rejection needs both custom-org entries and versioning turned off; the message
                // names only the first organization found.
                if (!CollectionUtils.isEmpty(customOrgInfo) && !BaseDataBusinessServiceUtils.isEnableVersion(entity)) {
                    String orgName = new ArrayList<>(customOrgInfo.values()).get(0);
                    String errorMsg = String.format(ResManager.loadKDString("%1$s在组织：“%2$s”存在下级资料或个性化记录，不允许添加下级资料。",
                            "BaseDataFormPlugin_1", BOS_BD_FORMPLUGIN, new Object[0]), number, orgName);
                    throw new KDBizException(errorMsg);
                }
            }


            // Only strategies "5" and "6" demand that the parent's create org matches the current
            // use org.
            String strategy = obj.getString(CTRLSTRATEGY);
            if (StringUtils.isNotBlank(strategy) && ("5".equals(strategy)
                    || "6".equals(strategy))) {
                boolean isCurrentOrg = this.checkCreateOrgIsCurrentOrg(parentId);
                if (!isCurrentOrg) {
                    throw new KDBizException(ResManager.loadKDString("“共享” 型策略下，所有层级的创建组织必须相同。", "BaseDataTreeListPlugin_1",
                            BOS_BD_FORMPLUGIN, new Object[0]));
                }
            }
        }
    }

    /**
     * Loads the parent by id with only id, createOrg, the master id field and number, then returns
     * false when its create org differs from the use org.
     */
    private boolean checkCreateOrgIsCurrentOrg(Long parentId) {
        String entity = getModel().getDataEntityType().getName();
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        String selectFields = "id, createOrg," + masterIdPropName + "," + NUMBER;
        DynamicObject[] dyCol = BusinessDataServiceHelper.load(entity, selectFields, new QFilter[]{new QFilter("id", "in", parentId)});
        String useOrgID = (String) this.getView().getFormShowParameter().getCustomParam(USEORGID);
        if (null == useOrgID && null != this.getModel().getValue(USE_ORG)) {
            useOrgID = ((DynamicObject) this.getModel().getValue(USE_ORG)).getPkValue().toString();
        }
        for (DynamicObject dynamicObject : dyCol) {
            Long createOrgId = 0L;
            // The create org may come back as a loaded object or as a raw Long id, so both forms
            // are read; any other type leaves 0L.
            if (dyCol[0].get(CREATEORG) instanceof DynamicObject) {
                createOrgId = (Long) dynamicObject.getDynamicObject(CREATEORG).getPkValue();
            } else if (dyCol[0].get(CREATEORG) instanceof Long) {
                createOrgId = (Long) dynamicObject.get(CREATEORG);
            }
            if (!createOrgId.equals(Long.parseLong(useOrgID))) {
                return false;
            }
        }
        return true;
    }


}
