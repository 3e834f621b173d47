/*
 * Drives a dialog that transfers management rights for a batch of base data records from their
 * creating organization to a chosen target organization. The record ids, entity type, app and
 * creating org arrive as custom form parameters, and each step reads them again from there instead
 * of keeping them in fields. When the form is created the records are locked for modification, and
 * a page cache flag tells pageRelease whether it must free those locks. A save goes through
 * permission checks in beforeClick, an optional confirmation in click and confirmCallBack, and
 * then orgPermChange, which validates, transfers, reports to the parent page and closes the
 * dialog.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.basedata.service.BDCtrlLogServiceHelper;
import kd.bos.basedata.service.BaseDataServiceImpl;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.ChangeManageRightService;
import kd.bos.bd.utils.BaseDataMutexUtils;
import kd.bos.bd.validator.ChangeManageRightValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.bdctrl.helper.PermissionValidatorHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.validate.DataMutexResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.jetbrains.annotations.NotNull;

public class OrgPermChangePlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final Log logger = LogFactory.getLog(OrgPermChangePlugin.class);
    private static final String SYSTEM_TYPE = "bos-bd-formplugin";
    private static final String CTRL_TARGET_ORG = "targetorg";
    private static final String CTRL_SAVE = "save";
    /**
     * 数据操作-修改
     */
    private static final String OP_MODIFY = "modify";
    /**
     * Page cache key that holds "true" only when afterCreateNewData locked every record, so
     * pageRelease knows that this page owns the locks.
     */
    private static final String KEY_MUTEX_LOCK_RET = "mutex_lock_Key";
    /* 基础资料使用范围后缀 */
    public static final String BASEDATAUSEREGSUFFIX = "UseReg";
    /* 基础资料使用范围标识后缀 */
    public static final String BASEDATAUSERANGESUFFIX = "_U";
    /**
     * Control strategy codes compared with the record's ctrlstrategy value: only "1" narrows the
     * target org list, and only "6" asks for confirmation before the transfer.
     */
    public static final String CTRLSTRATEGY_CU_ASSIGN = "1";
    public static final String CTRLSTRATEGY_CU_FREE_ASSIGN = "2";
    public static final String CTRLSTRATEGY_OU_ASSIGN = "3";
    public static final String CTRLSTRATEGY_OU_FREE_ASSIGN = "4";
    /* 数据控制策略-全局共享 */
    public static final String CTRLSTRATEGY_GLOBAL_SHARE = "5";
    /* 数据控制策略-集团共享 */
    public static final String CTRLSTRATEGY_CU_SHARE = "6";
    /* 数据控制策略-私有 */
    public static final String CTRLSTRATEGY_PRIVATE = "7";
    /*创建组织*/
    public static final String CREATEORG = "createorg";

    private static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";
    private static final String ORG_ID = "org.id";
    private static final String OBJECTTYPE = "objecttype";
    private static final String ORG_CHANGE_CONFIRM = "org_change_confirm";
    private static final String FIELD_APPID = "appId";
    private static final String PROGRESS_BAR = "progressbar";
    private static final String PROGRESS_FLEX = "progressflex";
    private static final String UPPER_CREATE_ORG = "createOrg";
    private static final String CHANGE_NOTICE = "changenotice";

    @Override
    public void initialize() {
        // Clicks on save and on the target org field reach beforeClick and click; the progress
        // panel stays hidden until orgPermChange shows it.
        this.addClickListeners(CTRL_SAVE, CTRL_TARGET_ORG);
        getView().setVisible(false, PROGRESS_FLEX);
        setTargetOrgFilter();
    }

    private void setTargetOrgFilter() {
        OrgEdit bde = this.getControl(CTRL_TARGET_ORG);
        // viewNum is passed to the org picker as its view scheme when the picker opens.
        String viewNum = (String) getView().getFormShowParameter().getCustomParam("viewNum");
        List<QFilter> filters = new ArrayList<>();
        // The creating org itself can never be picked, and only control units are offered.
        filters.add(new QFilter("id", "<>", getView().getFormShowParameter().getCustomParam(UPPER_CREATE_ORG)));
        filters.add(new QFilter("structure.isCtrlUnit", "=", "1"));
        // If the extra filter cannot be built, the error is shown but the two base filters are
        // still applied, so the picker stays usable without the narrowing.
        try {
            QFilter orgFilter = getTargetOrgQFilter();
            if (null != orgFilter) {
                filters.add(orgFilter);
            }
        } catch (KDBizException e) {
            logger.error("业务自定义异常", e);
            getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            logger.error("OrgPermChangePlugin error :", e);
            getView().showErrorNotification(ResManager.loadKDString("加载组织异常，请联系管理员。", "OrgPermChangePlugin_6", SYSTEM_TYPE));
        }

        bde.setQFilters(filters);
        bde.addBeforeF7SelectListener(beforeF7SelectEvent -> beforeF7SelectEvent.getFormShowParameter().setCustomParam("orgViewSchemeNumber", viewNum));
    }

    /**
     * Builds an extra filter only for records under strategy "1" that already have assignments,
     * and then the target must be a superior of the creating org or one of its direct children.
     * Returns null, meaning no extra limit, when there are no ids, the first record is not found,
     * the strategy differs or no assignment exists.
     */
    private QFilter getTargetOrgQFilter() throws KDException {
        // The change notice is hidden by default and shown only when the narrowing applies.
        getView().setVisible(false, CHANGE_NOTICE);
        List<Long> dataIds = this.getChangePermDataIds();
        if (CollectionUtils.isEmpty(dataIds)) {
            return null;
        }
        String entityId = (String) getView().getFormShowParameter().getCustomParam("objecttype");
        Long orgId = getUseOrgId();
        // Only the first record is read, and its control strategy stands for the whole batch.
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", dataIds.get(0))};
        DynamicObject obj =
            QueryServiceHelper.queryOne(entityId, "id,ctrlStrategy", qFilters);
        if (null == obj) {
            return null;
        }
        String ctrlStrategy = obj.getString("ctrlstrategy");
        if (CTRLSTRATEGY_CU_ASSIGN.equals(ctrlStrategy)) {
            BaseDataServiceImpl service = new BaseDataServiceImpl();
            Map<String, Object> paramsMap = getView().getFormShowParameter().getCustomParams();
            // An appId passed by the caller takes precedence; otherwise it comes from the entity
            // metadata.
            String appId = null != paramsMap.get(FIELD_APPID) ? (String) paramsMap.get(FIELD_APPID) : getAppId(entityId);
            AssignQueryResponse response = service.assignQueryByData(dataIds, entityId, orgId, appId);
            // A failed assignment query is raised as KDBizException, so setTargetOrgFilter shows
            // its message to the user.
            if (!response.isSuccess()) {
                throw new KDBizException(response.getErrorMsg());
            }
            Map<Long, List<Long>> assignData = response.getData();
            if (CollectionUtils.isEmpty(assignData)) {
                return null;
            }
            getView().setVisible(true, CHANGE_NOTICE);
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
            String viewNumber = ctrlView.getString("number");
            // Example: creating org 100 with superiors 1 and 10 and direct children 101 and 102 in
            // the control view gives the filter id in (1, 10, 101, 102).
            List<Long> targetOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(viewNumber, orgId);
            List<Long> directSubOrgIds = getDirectSubOrg(ctrlView.getLong("id"), orgId);
            if(!CollectionUtils.isEmpty(directSubOrgIds)) {
                targetOrgIds.addAll(directSubOrgIds);
            }
            if (!CollectionUtils.isEmpty(targetOrgIds)) {
                return new QFilter("id", "in", targetOrgIds);
            }
        }
        return null;
    }

    /**
     * Resolves the app from entity metadata; a null entity id or an entity without metadata gives
     * null.
     */
    private String getAppId(String entityId) {
        if (null != entityId) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
            return null != mainEntityType ? mainEntityType.getAppId() : null;
        }
        return null;
    }

    /**
     * Reads the creating org from the createOrg parameter, which may arrive as a DynamicObject, an
     * Integer or a Long; a null parameter gives null, and any other type fails the cast with
     * ClassCastException.
     */
    private Long getUseOrgId() {
        // 使用组织
        Object orgIdObj = getView().getFormShowParameter().getCustomParam("createOrg");
        Long orgId;
        if (orgIdObj instanceof DynamicObject) {
            orgId = ((DynamicObject) orgIdObj).getLong("id");
        } else if (orgIdObj instanceof Integer) {
            orgId = Long.valueOf(orgIdObj.toString());
        } else {
            orgId = (Long) orgIdObj;
        }
        return orgId;
    }

    /**
     * 获取直接下级组织。
     */
    private List<Long> getDirectSubOrg(Long viewId, Long orgId) {
        List<Long> directSubOrgIds = new ArrayList<>(10);
        ORM ormOV = ORM.create();
        // Selects org structure rows of the given view whose parent is orgId, which gives exactly
        // one level below it; try-with-resources closes the DataSet even if the iteration fails.
        QFilter[] qFilters = new QFilter[]{new QFilter("view.id", "=", viewId), new QFilter("parent.id", "=", orgId)};
        try (DataSet ds =
            ormOV.queryDataSet(OrgPermChangePlugin.class.getName(), ENTITYID_ORG_STRUCTURE, ORG_ID, qFilters)) {
            for (Row row : ds) {
                Long directSubOrg = row.getLong(ORG_ID);
                directSubOrgIds.add(directSubOrg);
            }
        }
        return directSubOrgIds;
    }

    /**
     * Fills the original org field, then tries to lock every record for modification. The cache
     * flag is set only when all locks succeed. Otherwise the blocked records are reported, save
     * and target picking are disabled, and the locks that did succeed are released at once.
     * Example: for ids {1, 2, 3} with 2 locked elsewhere, one tip is shown for 2, and 1 and 3 are
     * released.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getModel().setValue("oriorg", this.getView().getFormShowParameter().getCustomParam(UPPER_CREATE_ORG));
        super.afterCreateNewData(e);
        // A set is used so that, once the failed ids are removed below, only the ids that were not
        // reported as failed remain to be released.
        Set<Long> ids = new HashSet<>(this.getChangePermDataIds());
        if (ids.isEmpty()) {
            return;
        }
        String entityId = (String) getView().getFormShowParameter().getCustomParam(OBJECTTYPE);
        List<DataMutexResult> dataMutexResults =
            BaseDataMutexUtils.batchRequireAndReturnFailMutex(entityId, ids, OP_MODIFY);
        if (CollectionUtils.isEmpty(dataMutexResults)) {
            // 成功加锁了，需要在界面关闭的事件中进行释放
            this.getView().getPageCache().put(KEY_MUTEX_LOCK_RET, Boolean.TRUE.toString());
            return;
        }
        Map<String, String> numberMap = this.selectDataNumber(dataMutexResults, entityId);
        // Each failure line combines the record number and the lock message, and the number is
        // looked up by the id string.
        String msg = ResManager.loadKDString("%1$s：%2$s", "OrgPermChangePlugin_5", SYSTEM_TYPE);
        if (dataMutexResults.size() == 1) {
            DataMutexResult dataMutexResult = dataMutexResults.get(0);
            String dataId = dataMutexResult.getId();
            // Long.valueOf matches the Long elements of ids, so the remove call actually drops the
            // blocked record.
            ids.remove(Long.valueOf(dataId));
            this.getView().showTipNotification(String.format(msg, numberMap.get(dataId), dataMutexResult.getMessage()));
        } else {
            String title = ResManager.loadKDString("部分数据被锁定", "OrgPermChangePlugin_4", SYSTEM_TYPE);
            StringJoiner joiner = new StringJoiner("\r\n");
            for (DataMutexResult result : dataMutexResults) {
                String dataId = result.getId();
                joiner.add(String.format(msg, numberMap.get(dataId), result.getMessage()));
                ids.remove(Long.valueOf(dataId));
            }
            this.getView().showMessage(title, joiner.toString(), MessageTypes.Default);
        }
        // Nothing can be saved once any record is locked elsewhere; the cache flag stays unset, so
        // pageRelease releases nothing later.
        this.getView().setEnable(false, CTRL_SAVE, CTRL_TARGET_ORG);
        // 释放非锁定的数据
        if (!ids.isEmpty()) {
            BaseDataMutexUtils.batchRelease(entityId, OP_MODIFY, ids);
        }
    }

    /**
     * Reads record numbers by id directly from the entity's table through its DB route. The map is
     * keyed by fid as a string so it matches DataMutexResult ids.
     */
    private Map<String, String> selectDataNumber(List<DataMutexResult> dataMutexResults, String entity) {
        List<Long> dataIds = new ArrayList<>(dataMutexResults.size());
        dataMutexResults.forEach(mutexResult -> dataIds.add(Long.valueOf(mutexResult.getId())));
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fid, fnumber from ").append(dt.getAlias())
            .append(" where ").appendIn("fid", dataIds.toArray());
        // DB.query passes the result set to the lambda, which collects each fid and fnumber pair
        // into the returned map.
        return DB.query(DBRoute.of(dt.getDBRouteKey()), builder, r -> {
            Map<String, String> result = new HashMap<>(dataIds.size());
            while (r.next()) {
                result.put(r.getString("fid"), r.getString("fnumber"));
            }
            return result;
        });
    }

    /**
     * Parses the ids parameter, a JSON list, into a new list on every call. A missing parameter
     * gives an empty list, and the lock, filter and save steps then do nothing. Each element goes
     * through toString, so whatever numeric type the parser returns ends up as a Long.
     */
    private List<Long> getChangePermDataIds() {
        Object param = getView().getFormShowParameter().getCustomParam("ids");
        if (null == param) {
            return new ArrayList<>(0);
        }
        List<?> ids = SerializationUtils.fromJsonStringToList(param.toString(), Long.class);
        List<Long> dataIds = new ArrayList<>(ids.size());
        ids.forEach(id -> dataIds.add(Long.valueOf(id.toString())));
        return dataIds;
    }

    /**
     * Runs when the page is released and frees the modify locks only when the cache flag shows
     * that this page took all of them.
     */
    public void pageRelease(EventObject e) {
        String lockCache = this.getView().getPageCache().get(KEY_MUTEX_LOCK_RET);
        if (Boolean.parseBoolean(lockCache)) {
            List<Long> ids = this.getChangePermDataIds();
            if (ids.isEmpty()) {
                return;
            }
            String entityId = (String) this.getView().getFormShowParameter().getCustomParam(OBJECTTYPE);
            BaseDataMutexUtils.batchRelease(entityId, OP_MODIFY, ids);
        }
    }

    /**
     * Before a save click, checks the function permission on the creating org and then the data
     * rules over all record ids; either failure cancels the click, so click never runs. Any
     * control whose lowercased key starts with save is treated as the save button.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        if (control.getKey().toLowerCase().startsWith(CTRL_SAVE)) {
            Map<String, Object> paramsMap = getView().getFormShowParameter().getCustomParams();
            String appId = (String) paramsMap.get(FIELD_APPID);
            String entityNumber = (String) paramsMap.get("entitynumber");
            List<Long> ids = this.getChangePermDataIds();
            // createOrg must be present and parse as a long; otherwise the click throws before any
            // check runs.
            long createOrg = Long.parseLong(paramsMap.get(UPPER_CREATE_ORG).toString());
            String opName = ResManager.loadKDString("管理权转让", "OrgPermChangePlugin_7", SYSTEM_TYPE);

            // 权限校验
            boolean hasFuncPerm = PermissionValidatorHelper.checkFuncPerm("DIM_ORG", createOrg, appId,
                    entityNumber, "4730fc9f000000ac", opName, getView());
            if (!hasFuncPerm) {
                evt.setCancel(true);
                return;
            }
            // 数据权限
            Map<String, Object> map = PermissionValidatorHelper.checkDataRule(appId, entityNumber, "4730fc9f000000ac",
                    createOrg, opName, ids);
            // Data rule messages are shown together in a separate form instead of a notification.
            List<String> messages = (List<String>) map.get("messages");
            if (!messages.isEmpty()) {
                FormShowParameter parameter = PermissionValidatorHelper.buildFormShowParameter(messages);
                this.getView().showForm(parameter);
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * For records under strategy "6", asks for confirmation with a text that depends on where the
     * target sits relative to the creating org: superiors are checked first, then subordinates,
     * and otherwise the orgs are unrelated. Other strategies transfer at once. Nothing happens
     * without a target org or ids.
     */
    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        if (c.getKey().toLowerCase().startsWith(CTRL_SAVE)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(CTRL_TARGET_ORG);
            if (org == null) {
                return;
            }
            List<Long> dataIds = getChangePermDataIds();
            if (dataIds.isEmpty()) {
                return;
            }
            String msgBox;
            String entityId = (String) getView().getFormShowParameter().getCustomParam("objecttype");
            DynamicObject obj =
                BusinessDataServiceHelper.loadSingle(dataIds.get(0), entityId, "id,number,ctrlStrategy");
            String ctrlStrategy = obj.getString("ctrlstrategy");
            long targetOrgId = org.getLong("id");
            long useOrgId = getUseOrgId();
            if (CTRLSTRATEGY_CU_SHARE.equals(ctrlStrategy)) {
                DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
                String viewNumber = ctrlView.getString("number");
                List<Long> allSuperiorOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(viewNumber, useOrgId);
                List<Long> directSubOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewNumber, Collections.singletonList(useOrgId), false);
                if (allSuperiorOrgIds.contains(targetOrgId)) {
                    msgBox = ResManager.loadKDString("转让目标组织是原创建组织的上级组织，转让后，数据可见范围变大，原创建组织的平级组织将会可见。\r\n是否继续？", "OrgPermChangePlugin_8", SYSTEM_TYPE);
                } else if (directSubOrgIds.contains(targetOrgId)) {
                    msgBox = ResManager.loadKDString("转让目标组织为原创建组织的下级组织，转让后，数据可见范围缩小，原始创建组织及部分下级组织将不可见数据，不影响历史数据。",
                            "OrgPermChangePlugin_9", SYSTEM_TYPE);
                } else {
                    msgBox = ResManager.loadKDString("转让目标组织非原创建组织的上级组织，转让后，原始创建组织及其所有下级组织将不可见数据，不影响历史数据。",
                            "OrgPermChangePlugin_10", SYSTEM_TYPE);
                }
                // The transfer continues in confirmCallBack under the ORG_CHANGE_CONFIRM id.
                this.getView().showConfirm(msgBox, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ORG_CHANGE_CONFIRM, this));
                return;
            }
            orgPermChange();
        }

    }

    /**
     * Performs the transfer: shows progress, validates, calls the change service, returns true to
     * the parent, reports the outcome and closes the dialog. The target org and the ids are read
     * again because this method can run from confirmCallBack in a later request.
     */
    private void orgPermChange() {
        DynamicObject org = (DynamicObject) this.getModel().getValue(CTRL_TARGET_ORG);
        if (org == null) {
            return;
        }
        List<Long> dataIds = getChangePermDataIds();
        if (dataIds.isEmpty()) {
            return;
        }
        // begin to change the manager right
        // 显示进度条
        ProgressBar progressBar = showProgressBar();
        progressBar.setPercent(20, "20%");

        DynamicObject targetOrg = (DynamicObject) this.getModel().getValue(CTRL_TARGET_ORG);
        String entityId = (String) getView().getFormShowParameter().getCustomParam(OBJECTTYPE);
        Long targetOrgId = targetOrg.getLong("id");
        ChangeManageRightValidator validator = new ChangeManageRightValidator(entityId);
        Map<String, Object> paramsMap = getView().getFormShowParameter().getCustomParams();
        String appId = null != paramsMap.get(FIELD_APPID) ? (String) paramsMap.get(FIELD_APPID) : getAppId(entityId);

        // The size is taken before validation because the size of dataIds afterwards is passed on
        // as the success count; an empty list after validation is handled as all records rejected.
        int dataIdSize = dataIds.size();
        BaseDataResponse response = validator.validateBeforeChangeManage(getUseOrgId(), appId, dataIds, targetOrgId);
        progressBar.setPercent(60, "60%");
        if (CollectionUtils.isEmpty(dataIds)) {
            showFailNotice(response, dataIdSize, dataIds.size());
            hireProgressBar(progressBar);
            return;
        }
        ChangeManageRightService service = new ChangeManageRightService();
        // Marks the control log source as an interface operation before the change service runs.
        BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
        BaseDataResponse changeResponse = service.changeManageRight(entityId, getUseOrgId(),
                appId, new HashSet<>(dataIds), targetOrg.getLong("id"), false);
        // On failure, when the parent page is found, the error is shown there and the method stops
        // with the dialog still open.
        if (!changeResponse.isSuccess()) {
            String pageId = getView().getFormShowParameter().getParentPageId();
            if (null != getView().getViewNoPlugin(pageId)) {
                getView().getViewNoPlugin(pageId).showErrorNotification(changeResponse.getErrorMsg());
                getView().sendFormAction(getView().getViewNoPlugin(pageId));
                return;
            }
        }
        progressBar.setPercent(99, "99%");
        // Returns true to the parent before the notice is shown, and the dialog closes last.
        getView().returnDataToParent(true);
        hireProgressBar(progressBar);
        showChangeManageNotice(dataIds, entityId, response, dataIdSize);
        getView().close();
    }

    /**
     * Uses the validator's result map. Any entry means some records were rejected, so a fail
     * notice is shown. An empty map means all records passed, so a success message goes to the
     * parent and one control log per record is saved under the creating org.
     */
    private void showChangeManageNotice(List<Long> dataIds, String entityId, BaseDataResponse response, int dataIdSize) {
        Map<Long, Map<Long, String>> result = response.getResult();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (!CollectionUtils.isEmpty(result)) {
            String pageId = formShowParameter.getParentPageId();
            if (null != getView().getViewNoPlugin(pageId)) {
                showFailNotice(response, dataIdSize, dataIds.size());
            }
        } else {
            String pageId = formShowParameter.getParentPageId();
            if (null != getView().getViewNoPlugin(pageId)) {
                getView().getViewNoPlugin(pageId).showSuccessNotification(ResManager.loadKDString("操作成功。", "OrgPermChangePlugin_1", SYSTEM_TYPE));
                getView().sendFormAction(getView().getViewNoPlugin(pageId));
                MainEntityType entity = EntityMetadataCache.getDataEntityType(entityId);
                List<BaseDataCtrlLog> bdCtrlLogs = new ArrayList<>(dataIds.size());
                String opName = ResManager.loadKDString("管理权转让", "OrgPermChangePlugin_7", SYSTEM_TYPE);
                Long orgId = Long.parseLong(getView().getFormShowParameter().getCustomParam(UPPER_CREATE_ORG).toString());
                QFilter[] filters = new QFilter[]{new QFilter("id", "in", dataIds)};
                // Records are loaded from the cache only for their number, which goes into each
                // log description.
                Collection<DynamicObject> values =
                    BusinessDataServiceHelper.loadFromCache(entityId, "number", filters).values();
                for (DynamicObject value : values) {
                    String number = value.getString("number");
                    String opDescription = String.format(ResManager.loadKDString("%s：管理权转让成功。", "OrgPermChangePlugin_3", SYSTEM_TYPE), number);
                    String appNumber = formShowParameter.getAppId();
                    BaseDataCtrlLog log = new BaseDataCtrlLog(appNumber, entity.getName(), opName, orgId, opDescription);
                    bdCtrlLogs.add(log);
                }
                BDCtrlLogServiceHelper.saveLogBatch(bdCtrlLogs);
            }
        }
    }

    /**
     * Reverses showProgressBar: stops the bar, restores the form panel and enables save and close
     * again.
     */
    private void hireProgressBar(ProgressBar progressBar) {
        progressBar.stop();
        getView().setVisible(false, PROGRESS_FLEX);
        getView().setVisible(true, "flexpanelap");
        getView().setEnable(true,CTRL_SAVE,"btnclose");
    }

    /**
     * Swaps the form panel for the progress panel and disables save and close, so the transfer
     * cannot be started again while it runs.
     */
    @NotNull
    private ProgressBar showProgressBar() {
        getView().setVisible(true, PROGRESS_FLEX);
        getView().setVisible(false, "flexpanelap");
        getView().setEnable(false,CTRL_SAVE,"btnclose");
        ProgressBar progressBar = getView().getControl(PROGRESS_BAR);
        progressBar.start();
        return progressBar;
    }

    /**
     * Collects every message from the nested result map. Exactly one message becomes a tip.
     * Otherwise a message box lists the messages line by line, titled with successSize successes
     * and dataIdSize minus successSize failures; for example, 5 submitted and 3 left gives 3 and
     * 2. Zero messages also take the message box path, with an empty detail.
     */
    private void showFailNotice(BaseDataResponse response, int dataIdSize, int successSize) {
        String pageId = getView().getFormShowParameter().getParentPageId();
        if (null != getView().getViewNoPlugin(pageId)) {
            List<String> errorMsgList = new ArrayList<>(10);
            Map<Long, Map<Long, String>> resultMap = response.getResult();
            Collection<Map<Long, String>> errorMsgMap = resultMap.values();
            for (Map<Long, String> errorMap : errorMsgMap) {
                if (!CollectionUtils.isEmpty(errorMap)) {
                    Collection<String> errorList = errorMap.values();
                    errorMsgList.addAll(errorList);
                }
            }
            if (errorMsgList.size() == 1) {
                getView().getViewNoPlugin(pageId).showTipNotification(errorMsgList.get(0));
            } else {
                StringJoiner stringJoiner = new StringJoiner("\r\n");
                String title = String.format(ResManager.loadKDString("管理权转让成功%1$s失败%2$s条", "OrgPermChangePlugin_11", SYSTEM_TYPE), successSize, dataIdSize - successSize);
                errorMsgList.forEach(stringJoiner::add);
                String detail = stringJoiner.toString();
                getView().getViewNoPlugin(pageId).showMessage(title, detail, MessageTypes.Default);
            }
            getView().sendFormAction(getView().getViewNoPlugin(pageId));
        }
    }

    /**
     * Only the confirmation raised in click, answered with Yes, goes on to orgPermChange.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if (ORG_CHANGE_CONFIRM.equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            orgPermChange();
        }
    }

    /**
     * Registers this plugin as a listener on the progress bar; its onProgress callback is empty
     * because orgPermChange sets the percentages directly.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = getView().getControl(PROGRESS_BAR);
        progressBar.addProgressListener(this);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
    }
}
