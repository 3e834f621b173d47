/*
 * Drives a base-data list page whose rows are scoped by a business organization picked in the
 * filter panel. The picked single org lives in the page cache under createOrg (mirrored in
 * verifyOrg), a multi-org pick under multi_org as a big object, and the panel's custom filters
 * under customfilter. filterContainerInit seeds these keys, filterContainerSearchClick and
 * multiOrgHandle update them, and setFilter reads them back to build the org scope and data-rule
 * filter for each query. Toolbar clicks go through beforeItemClick, which checks selection, org
 * state and permissions and may cancel; itemClick then opens the matching dialog, whose results
 * come back through confirmCallBack or closedCallBack. Permission and org lookups are kept per
 * plugin instance in permOrg, allUseOrg and newModel.
 */
package kd.bos.form.plugin.bdctrl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bd.ctsy.utils.CtsyDBUtils;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.ChangeCtrlStrategyService;
import kd.bos.bd.utils.FieldPropUtils;
import kd.bos.bd.validator.AbstractBaseDataPreValidator;
import kd.bos.bd.validator.BaseDataChangeOrgValidator;
import kd.bos.bd.validator.ChangeManageRightValidator;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.PinnedCondition;
import kd.bos.filter.PinnedConditionCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.bdctrl.helper.BaseDataCommonServiceHelper;
import kd.bos.form.plugin.bdctrl.validator.BaseDataAssignPreValidator;
import kd.bos.form.plugin.bdctrl.validator.BaseDataAssignQueryPreValidator;
import kd.bos.form.plugin.bdctrl.validator.BaseDataCancelAssignPreValidator;
import kd.bos.form.plugin.bdctrl.validator.TreeBaseDataAssignPreValidator;
import kd.bos.form.plugin.bdctrl.validator.TreeBaseDataCancelAssignPreValidator;
import kd.bos.license.api.ILicenseService;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListCache;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.MetadataServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 基础资料列表插件
 */
public class BaseDataListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener {

    /**
     * Used only by individualizeSuccess, to log at debug level when the master id or the new
     * personalized row cannot be found.
     */
    private static final Log LOGGER = LogFactory.getLog(BaseDataListPlugin.class);
    /**
     * Custom-param key that carries the control view's number to the org tree F7 and to the
     * filter-panel org picker.
     */
    private static final String ORGVIEWSCHEMENUMBER = "orgViewSchemeNumber";
    /**
     * Permission item used both for the query data rule in setFilter and for the permitted-org
     * lookup in getPermOrg.
     */
    private static final String QUERY_PERM = "47150e89000000ac";
    /**
     * 组织实体
     */
    private static final String ORG_ENTITY = "bos_org";
    /**
     * 组织结构实体
     */
    public static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";
    /**
     * 业务组织过滤值
     */
    private QFilter qfilter;
    /**
     * Field name of the use-org filter column; the customfilter entries are matched against it,
     * and it is also one of the fields hidden in single-org mode.
     */
    private static final String USEORG_FILEDNAME = "useorg.id";
    private static final String CTRLSTRATEGY_FILEDNAME = "ctrlstrategy";
    /**
     * Filter-panel values; filterContainerInit builds them once while this is null, and every
     * search click replaces them with the event's values.
     */
    private Map<String, List<Map<String, List<Object>>>> filterValues = null;
    /**
     * Entries stored under customfilter: each map has a FieldName list whose first element names
     * the column and, when set, a Value list.
     */
    private List<Map<String, List<Object>>> customFilterList = null;
    /**
     * Close-callback id for the ownership-transfer and control-strategy-change dialogs;
     * closedCallBack refreshes the list when either closes.
     */
    private static final String ORGPERM_CHANGE_CALLBACK = "permChangeCallBack";
    /**
     * Close-callback id handed to the assign query, unassign query and assign-query-by-data
     * dialogs.
     */
    private static final String ASSIGN_QUERY_CALLBACK = "assignQueryCallBack";
    private static final String LOWERDATA_PERMISSION_ITERMID = "0Q0ZY9JU=CYF";
    /**
     * Confirm-callback id of the control-strategy-change prompt; a Yes opens the change dialog
     * from confirmCallBack.
     */
    private static final String BD_CTRLCHANGE_CHANGE_CONFIRM = "bdctrlchangeConfirm";
    /**
     * Use-org column captured in filterContainerInit; multiOrgHandle sets its default value when a
     * single org is searched.
     */
    private CommonFilterColumn filterColumn;
    /**
     * Control-strategy codes as stored in the ctrlstrategy field; codes 5, 6 and 7 block
     * personalization, 1 and 2 trigger the already-personalized check, and 1 roots the assignment
     * org tree at the current org.
     */
    public static final String CTRLSTRATEGY_CU_ASSIGN = "1";
    public static final String CTRLSTRATEGY_CU_FREE_ASSIGN = "2";
    public static final String CTRLSTRATEGY_OU_ASSIGN = "3";
    public static final String CTRLSTRATEGY_OU_FREE_ASSIGN = "4";
    public static final String CTRLSTRATEGY_GLOBAL_SHARE = "5";
    public static final String CTRLSTRATEGY_CU_SHARE = "6";
    public static final String CTRLSTRATEGY_PRIVATE = "7";
    public static final String PRO_CREATEORG = "createOrg";
    public static final String CREATEORG = "createorg";
    public static final String VERIFYORG = "verifyOrg";
    public static final String BASEDATALISTPLUGIN_0 = "BaseDataListPlugin_0";
    public static final String BILLLISTAP = "billlistap";
    public static final String BDCTRLCHANGE = "bdctrlchange";
    public static final String PERSONALIZEDMODIFY = "personalizedmodify";
    public static final String TBLASSIGN = "tblassign";
    private static final String BTN_BD_UN_ASSIGN = "btn_bd_unassign";
    public static final String BAR_INDIVIDUATION = "bar_individuation";
    public static final String ORGPERMCHANGE = "orgpermchange";
    public static final String TBLASSIGN_SEARCH = "tblassign_search";
    public static final String TBLUNASSIGN_SEARCH = "tblunassign_search";
    public static final String TBLASSIGN_SEARCHORG = "tblassign_searchorg";
    public static final String USEORG = "useorg";
    public static final String USEORGID = "useOrgId";
    public static final String ENTITYNUMBER = "entityNumber";
    public static final String ASSIGN = "assign";
    public static final String ASSIGN_NEW = "assign_new";
    public static final String MASTERID = "masterid";
    public static final String VIEWID = "view.id";
    public static final String ISCTRLUNIT = "isctrlunit";
    public static final String CUSTOMFILTER = "customfilter";
    public static final String FIELDNAME = "FieldName";
    public static final String VALUE = "Value";
    public static final String OP_PERSONALIZE = "personalize";
    public static final String TBLASSIGNIMPORT = "tbl_assign_import";
    private static final String ASSIGN_SEARCH = "assign_search";
    private static final String ASSIGN_CANCEL = "assign_cancel";
    private static final String KEY_DATA_STRATEGY = "bd_ctrl_strategy";
    private static final String PARAM_CANCEL_DATA = "cancel_data";
    private static final String PARAM_ASSIGN_DATA = "assign_data";
    /**
     * Read from the license service in initialize; when true, org filter fields are hidden and
     * setFilter only applies the login org's data rule.
     */
    boolean isSingleOrgManageMode = false;
    /**
     * Strategy reported by the last validator run in checkAssignDatas; showNewAssignForm,
     * showCancelAssignForm and showAssignQueryForm pass it on, so validation has to run before
     * those dialogs open.
     */
    private String assignQueryCtrlStrategy;
    /**
     * Permitted control-unit orgs, id to name, in sort-schema order with frozen or disabled orgs
     * last; stays null until the first lookup.
     */
    private Map<Long, String> allUseOrg = null;
    /**
     * First permitted-org result fetched by getPermOrg, reused for every later call on this
     * instance.
     */
    private HasPermOrgResult permOrg = null;
    /**
     * Cached answer of isNewModel for this entity; null until first asked.
     */
    private Boolean newModel = null;
    /**
     * Field names hideFields removes from every filter group in single-org mode; filled once by
     * the static block.
     */
    private static List<String> hideFieldsList = new ArrayList<>(10);
    private final static String NUMBER = "number";
    private static final String MULTI_ORG = "multi_org";
    private static final String TBL_NEW = "tblnew";
    private static final String TBL_COPY = "tblcopy";
    private static final String TBL_DELETE = "tbldel";
    private static final String TBL_SUBMIT = "tblsubmit";
    private static final String TBL_UNSUBMIT = "tblunsubmit";
    private static final String TBL_AUDIT = "tblaudit";
    private static final String TBL_UNAUDIT = "tblunaudit";
    private static final String TBL_ENABLE = "tblenable";
    private static final String TBL_DISABLE = "tbldisable";
    private static final String TBL_NAMEHISTORY = "tblnamehistory";
    private static final String TBL_IMPORT_DATA = "importdata";
    private static final String TBL_REFRESH = "tblrefresh";
    /**
     * Permission item checked before the control-strategy change is allowed.
     */
    private static final String BD_CTRL_CHANGE_PERMITERM = "/IN0GIK354+3";
    /**
     * Permission item checked, and used for the data rule, before either personalization button
     * proceeds.
     */
    private static final String BD_INDIVIDUAL_PERMITERM = "0DYOW+U/0B9B";
    private static final String ORG_CHANGE_CONFIRM = "org_change_confirm";
    private static final String INDIVIDUAL_CONFIRM = "individualConfirm";
    private static final String OPERATE_AUTO_ASSIGN = "auto_assign";
    private static final String BAR_INDIVIDUATION_SINGLE = "bar_individuation_single";
    private static final String SERVICE_APP_ID = "ServiceAppId";
    private static final String TBL_LOWERDATA_SEARCH = "tbl_lowerdata_search";
    private static final String TBL_CLEARCACHE = "tbl_clearcache";

    /**
     * Resource project passed to every ResManager lookup in this class.
     */
    private static final String SYSTEM_TYPE = "bos-bd-formplugin";
    private static final String TREE_TYPE = "treetype";
    private static final String APP_ID = "appId";
    private static final String ORG_ID = "org.id";
    private static final String STRUCTURE_ISCTRLUNIT = "structure.isctrlunit";
    private static final String IS_PERSONALIZED_MODIFY = "isPersonalizedModify";

    /**
     * Page-cache flag written by multiOrgHandle; multiOrgCancelClick only restricts the toolbar
     * when it holds true.
     */
    private static final String IS_MULTI_USEORG = "isMultiUseOrg";

    static {
        // Covers the strategy column, the creating-org and org number/name columns, and the
        // use-org id column.
        hideFieldsList.add(CTRLSTRATEGY_FILEDNAME);
        hideFieldsList.add("createorg.number");
        hideFieldsList.add("createorg.name");
        hideFieldsList.add("org.number");
        hideFieldsList.add("org.name");
        hideFieldsList.add(USEORG_FILEDNAME);
    }

    @Override
    public void initialize() {
        // Registers this plugin as the filter container's F7 listener, so beforeF7Select can
        // restrict org pickers in the panel.
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.addBeforeF7SelectListener(this);
        ILicenseService licenseService = (ILicenseService) ServiceFactory.getService(ILicenseService.class);
        isSingleOrgManageMode = licenseService.isSingleOrgManageMode();
        // In single-org mode filterContainerInit returns before seeding createOrg, so the login
        // org is cached as createOrg and verifyOrg here instead.
        if (isSingleOrgManageMode) {
            Long orgId = RequestContext.get().getOrgId();
            this.getPageCache().put(PRO_CREATEORG, String.valueOf(orgId));
            this.getPageCache().put(VERIFYORG, String.valueOf(orgId));
        }
    }

    /**
     * 开启跨租户主数据域管控时，拦截不支持的操作。
     *
     * @param evt
     * @return true 校验终止
     */
    private boolean ctysCancelClick(BeforeItemClickEvent evt) {
        // Toolbar keys refused when the entity is use-only under cross-tenant master data control;
        // any other key passes through untouched.
        Set<String> itemKeys = new HashSet<>(Arrays.asList(new String[]{BDCTRLCHANGE, ORGPERMCHANGE, TBLASSIGN, PERSONALIZEDMODIFY, BAR_INDIVIDUATION
                , BAR_INDIVIDUATION_SINGLE, BTN_BD_UN_ASSIGN
                , "tbldel", "tblaudit", "tblunaudit", "tblsubmit"
                , "baritemap", "importdata", "importdetails", "importexport_userset", "tblnamehistory"
                , "tblunsubmit", "tblcopy", "tbl_auto_assign", TBLASSIGNIMPORT
        }));
        if (itemKeys.contains(evt.getItemKey())) {
            // The cross-tenant lookup only runs for listed keys, so ordinary clicks skip it.
            if (CtsyDBUtils.ctsyBaseDataUseOnly(getEntityNumber())) {
                // A click already cancelled by another handler gets no second tip, but true is
                // still returned so beforeItemClick stops.
                if (!evt.isCancel()) {
                    this.getView().showTipNotification(ResManager.loadKDString("开启了跨租户主数据域管控，当前操作不支持，请到集团租户执行。", "BaseDataListPlugin_65", SYSTEM_TYPE));
                    evt.setCancel(true);
                }
                return true;
            }
        }
        return false;
    }

    // 校验是否是多选组织
    private boolean multiOrgCancelClick(BeforeItemClickEvent evt) {
        // 如果切换到单组织不用校验了
        if(StringUtils.isNotEmpty(getPageCache().get("isSwitchedMultiOrg"))){
            // Any non-empty isSwitchedMultiOrg value turns the multi-org restriction off.
            return false;
        }
        // 如果不是缓存的多选组织，不用校验了
        if(!Boolean.parseBoolean(getPageCache().get(IS_MULTI_USEORG))){
            // A missing flag parses as false, so the restriction only applies after multiOrgHandle
            // stored true.
            return false;
        }
        // 多选组织下支持的操作
        Set<String> enableOpKeys = new HashSet<>(Arrays.asList(new String[]{"baritemap", TBL_REFRESH, "tblclose", "importdata", "importdetails",
                "exportdata_expt", "exportbylist", "exportdata", "exportlog", "importexport_userset"}));
        // Only refresh, close, import and export style keys stay usable while several orgs are
        // selected.
        if (enableOpKeys.contains(evt.getItemKey())) {
            return false;
        }
        if (!evt.isCancel()) {
            this.getView().showTipNotification(ResManager.loadKDString("多选组织状态下，不支持该操作。", "BaseDataListPlugin_59", SYSTEM_TYPE));
            evt.setCancel(true);
        }
        return true;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Checks run in a fixed order and stop at the first that cancels: multi-org mode,
        // cross-tenant control, new without org, empty selection, stale rows, missing org,
        // disabled org, then the per-key permission and data checks.
        if (multiOrgCancelClick(evt)) {
            return;
        }

        // 跨租户主数据域开启后不支持的操作
        if (ctysCancelClick(evt)) {
            return;
        }
        String itemKey = evt.getItemKey();


        // The new-without-org check only applies when getOrgmanageMode() is not 1; a true result
        // means the event is already cancelled.
        if (TBL_NEW.equals(itemKey) && 1 != OrgUnitServiceHelper.getOrgmanageMode()) {
            // 业务组织为空则提前返回
            boolean orgIsNull = beforeItemClickNew(evt);
            if (orgIsNull) {
                return;
            }

        }

        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Keys that act on selected rows; with nothing selected they are cancelled with a tip.
        Set<String> itemKeys = new HashSet<>(Arrays.asList(new String[]{BDCTRLCHANGE, ORGPERMCHANGE, TBLASSIGN, PERSONALIZEDMODIFY, BAR_INDIVIDUATION
                , BAR_INDIVIDUATION_SINGLE, BTN_BD_UN_ASSIGN
                , TBL_DELETE, TBL_ENABLE, TBL_DISABLE
                , TBL_AUDIT, TBL_UNAUDIT, TBL_SUBMIT, TBL_UNSUBMIT, TBL_COPY
        }));
        if (itemKeys.contains(itemKey) && rows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", BASEDATALISTPLUGIN_0, SYSTEM_TYPE));
            evt.setCancel(true);
            return;
        }
        //当前操作可操作多选行并且长度大于0，需校验数据是否存在
        if ((itemKeys.contains(itemKey) || itemKey.equals(TBLASSIGN_SEARCHORG)) && rows.size() > 0) {
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(rows.getPrimaryKeyValues(), getEntityNumber());
            if (map.size() != rows.getPrimaryKeyValues().length) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "BaseDataListPlugin_1", SYSTEM_TYPE));
                evt.setCancel(true);
                return;
            }
        }
        // Without a single cached org the method returns here for every key; row-bound keys and
        // the listed org-bound keys are cancelled, and no permission check runs.
        if (StringUtils.isEmpty(this.getPageCache().get(PRO_CREATEORG))) {
            Set<String> checkItemKeys = new HashSet<>(Arrays.asList(
                    new String[]{TBL_NEW, TBLASSIGN_SEARCH, TBLASSIGN_SEARCHORG, TBLUNASSIGN_SEARCH, TBLASSIGNIMPORT}
            ));
            checkItemKeys.addAll(itemKeys);
            if (checkItemKeys.contains(itemKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择业务组织。", "BaseDataListPlugin_2", SYSTEM_TYPE));
                evt.setCancel(true);
            }
            // When no permitted org was found at all, checkBizOrgEmpty shows the authorization
            // hint for its own key list and the click is cancelled.
            if (CollectionUtils.isEmpty(allUseOrg) && checkBizOrgEmpty(itemKey)) {
                evt.setCancel(true);
            }
            return;
        }

        Long orgId = null;
        // Past the early return createOrg is non-empty, so orgId is set from here on.
        if (StringUtils.isNotEmpty(this.getPageCache().get(PRO_CREATEORG))) {
            orgId = Long.valueOf(this.getPageCache().get(PRO_CREATEORG));
        }

        // 新增、复制时校验组织状态
        if (orgId != null && !checkAvailableOpWithOrgDisable(orgId, itemKey)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织为禁用/封存状态。", "BaseDataListPlugin_3",
                    SYSTEM_TYPE));
            evt.setCancel(true);
            return;
        }

        long userId;
        String appId = this.getView().getFormShowParameter().getAppId();
        String entityName = this.getEntityNumber();
        userId = RequestContext.get().getCurrUserId();
        int permRes = 0;
        // Lower-casing with the English locale lets the lower-case constants match regardless of
        // the user's locale.
        switch (itemKey.toLowerCase(Locale.ENGLISH)) {
            case ORGPERMCHANGE:
                evt.setCancel(!checkOrgPermChangeDatas(rows));
                break;
            case BDCTRLCHANGE:
                // 校验是否有权限：当前操作组织对应基础资料的 '变更控制策略'。
                permRes = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId, entityName, BD_CTRL_CHANGE_PERMITERM);
                if (0 == permRes) {
                    String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("您没有“%s”的“变更控制策略”操作的功能权限。",
                                    "BaseDataListPlugin_4", SYSTEM_TYPE, new Object[0]), caption));
                    evt.setCancel(true);
                    return;
                }
                // Tree entities skip the strategy validation; itemClick then asks for a
                // confirmation that mentions all lower levels.
                if (BaseDataCommonService.isTreeType(entityName)) {
                    return;
                }
                Set<Long> dataIds = new HashSet<>(rows.size());
                rows.forEach(r -> {
                    dataIds.add((Long) r.getPrimaryKeyValue());
                });
                // Validates the selected ids against target strategy code 1 for the current org; a
                // multi-line error goes to a message box, a single line to a tip.
                ChangeCtrlStrategyService service = new ChangeCtrlStrategyService(entityName);
                BaseDataResponse response = service.validate(dataIds, CTRLSTRATEGY_CU_ASSIGN, appId, orgId);
                if (!response.isSuccess()) {
                    if (response.getErrorMsg().contains("\r\n")) {
                        this.getView().showMessage(response.getErrorMsg());
                    } else {
                        this.getView().showTipNotification(response.getErrorMsg());
                    }
                    evt.setCancel(true);
                }
                break;
            case TBLASSIGN_SEARCH:
                beforeItemClickAssignSearch(evt, orgId, appId, entityName);
                break;
            case PERSONALIZEDMODIFY:
                // checkPersonalizedModifyDatas requires exactly one row, a different creating org
                // and edit permission.
                evt.setCancel(!checkPersonalizedModifyDatas(rows));
                break;
            // Batch personalization: function permission, then the data rule, then
            // beforePersonalizeData, and finally the master id check.
            case BAR_INDIVIDUATION:
                // 校验是否有权限：当前操作组织对应基础资料的'个性化'。
                permRes = PermissionServiceHelper.checkPermission(Long.valueOf(userId), orgId, appId, entityName, BD_INDIVIDUAL_PERMITERM);
                if (0 == permRes) {
                    String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("您没有“%s”的“个性化”操作的功能权限。",
                                    "BaseDataListPlugin_5", SYSTEM_TYPE, new Object[0]), caption));
                    evt.setCancel(true);
                    return;
                }
                // 校验数据规则权限
                String opMsg = ResManager.loadKDString("个性化", "BaseDataListPlugin_6", SYSTEM_TYPE, new Object[0]);
                if (!checkDataRule(orgId, appId, rows.getPrimaryKeyValues(), BD_INDIVIDUAL_PERMITERM, opMsg)) {
                    evt.setCancel(true);
                    return;
                }

                // beforePersonalizeData sets the cancel flag itself before returning false, so
                // only the return is needed.
                if (!beforePersonalizeData(evt, rows)) {
                    return;
                }
                evt.setCancel(!checkMasterIdNotEmpty(rows));
                break;
            // Same permission and data-rule checks as the batch button, but the per-row checks run
            // later in personalizeData(Object) after the click.
            case BAR_INDIVIDUATION_SINGLE:
                // 校验是否有权限：当前操作组织对应基础资料的'个性化'。
                permRes = PermissionServiceHelper.checkPermission(Long.valueOf(userId), orgId, appId, entityName, BD_INDIVIDUAL_PERMITERM);
                if (0 == permRes) {
                    String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("您没有“%s”的“个性化”操作的功能权限。",
                                    "BaseDataListPlugin_16", SYSTEM_TYPE, new Object[0]), caption));
                    evt.setCancel(true);
                    return;
                }
                // 校验数据规则权限
                if (!checkDataRule(orgId, appId, rows.getPrimaryKeyValues(), BD_INDIVIDUAL_PERMITERM,
                        ResManager.loadKDString("个性化", "BaseDataListPlugin_6", SYSTEM_TYPE, new Object[0]))) {
                    evt.setCancel(true);
                    return;
                }
                evt.setCancel(!checkMasterIdNotEmpty(rows));
                break;
            case TBLUNASSIGN_SEARCH:
                beforeItemClickUNAssignSearch(evt, orgId, appId, entityName);
                break;
            case TBLASSIGN_SEARCHORG:
                // 未勾选数据时校验“分配查询”的功能权限
                if (rows.isEmpty()) {
                    boolean hasAssignPerm = 1 == PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId, this.getEntityNumber(), "80513208000000ac");
                    if (!hasAssignPerm) {
                        String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("您没有“%s”的“分配查询”操作的功能权限。",
                                "BaseDataListPlugin_7", SYSTEM_TYPE, new Object[0]), caption));
                        evt.setCancel(true);
                    }
                    return;
                } else {
                    //勾选了数据时，校验所选数据
                    List<Long> ids = new ArrayList<>(rows.size());
                    rows.forEach(r -> {
                        ids.add((Long) r.getPrimaryKeyValue());
                    });
                    // With rows selected, the assign-query validator checks them and stores the
                    // strategy used by showAssignQueryForm.
                    evt.setCancel(!checkAssignDatas(ids, ASSIGN_SEARCH));
                }
                break;
            case TBL_LOWERDATA_SEARCH:
                // 校验是否有权限：当前操作组织对应基础资料的'查询下级数据'。
                permRes = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG", orgId, appId, entityName, LOWERDATA_PERMISSION_ITERMID);
                if (0 == permRes) {
                    String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("您没有“%s”的“查询下级数据”操作的功能权限。",
                                    "BaseDataListPlugin_8", SYSTEM_TYPE, new Object[0]), caption));
                    evt.setCancel(true);
                    return;
                }
                break;
            case TBLASSIGN:
                // Master ids are checked before the assignment validator, which also stores the
                // strategy passed to the new assignment org tree.
                List<Long> rowIds = new ArrayList<>(rows.size());
                rows.forEach(r -> {
                    rowIds.add((Long) r.getPrimaryKeyValue());
                });
                if (!checkMasterIdNotEmpty(rows)) {
                    evt.setCancel(true);
                    return;
                }
                evt.setCancel(!checkAssignDatas(rowIds, ASSIGN));
                break;
            case BTN_BD_UN_ASSIGN:
                // Cancel assignment runs the matching tree or plain cancel validator from
                // checkAssignDatas.
                List<Long> rowPks = new ArrayList<>(rows.size());
                rows.forEach(r -> {
                    rowPks.add((Long) r.getPrimaryKeyValue());
                });
                evt.setCancel(!checkAssignDatas(rowPks, ASSIGN_CANCEL));
                break;
        }

    }

    /**
     * Builds toolbar item id to caption in the request language from the ToolBar runtime metadata;
     * top-level items use their text, nested items their title, and each nested entry is put
     * before its parent.
     */
    private Map<String, String> getItemKeyNameMap() {
        String langLocale = RequestContext.get().getLang().getLocale().toString();
        Map<String, String> tblKeyNameMap = new HashMap<>(16);
        MetadataService metadataService = new MetadataServiceImpl();
        String runTimeMetaStr = metadataService.loadFormRuntimeMeta(getEntityNumber(), (short) 8, "ToolBar");
        JSONObject obj = (JSONObject) JSON.parse(runTimeMetaStr);
        JSONArray itemArr = (JSONArray) JSON.parse(obj.get("items").toString());
        String tblKey;
        String tblName;
        Object items;
        JSONArray itemArray;
        for (Object item : itemArr) {
            JSONObject itemObj = (JSONObject) JSON.parse(item.toString());
            // 一级按钮
            tblKey = itemObj.get("id").toString();
            tblName = ((JSONObject) JSONObject.parse(itemObj.get("text").toString())).get(langLocale).toString();

            // 二级按钮
            items = itemObj.get("items");
            // Items without a nested items array yield null here and add only their own entry.
            itemArray = (JSONArray) Optional.ofNullable(items)
                    .map(Object::toString)
                    .map(itemStr -> (JSONArray) JSON.parse(itemStr)).orElse(null);
            if (null != itemArray) {
                for (Object subItem : itemArray) {
                    JSONObject itemSubObj = (JSONObject) JSONObject.parse(subItem.toString());
                    String tblSubKey = itemSubObj.get("id").toString();
                    String tblSubName = ((JSONObject) JSONObject.parse(itemSubObj.get("title").toString())).get(langLocale).toString();
                    tblKeyNameMap.put(tblSubKey, tblSubName);
                }
            }
            tblKeyNameMap.put(tblKey, tblName);
        }
        return tblKeyNameMap;
    }

    /**
     * Returns the ids cached under multi_org as the raw list from the JSON deserializer, or a new
     * empty list when nothing is cached.
     */
    private List<Long> getMultiOrgFromPageCache() {
        String multiOrgStr = this.getPageCache().getBigObject(MULTI_ORG);
        return null != multiOrgStr ? (List) SerializationUtils.fromJsonString(multiOrgStr, ArrayList.class)
                : new ArrayList<>(16);
    }

    /**
     * 校验数据规则
     */
    private boolean checkDataRule(Long useOrgId, String appId, Object[] dataIds, String permItemKey, String operateName) {
        // No data rule for the org and permission item means every selected row passes.
        QFilter dataRuleFilter = getDataRuleFilter(appId, Collections.singletonList(useOrgId), permItemKey);
        if (null == dataRuleFilter) {
            return true;
        }
        // All ids of the entity matching the rule are fetched, and each selected row is checked
        // against that set in memory.
        Set<Long> idsMatchDataRule = selectMatchDataRuleIds(dataRuleFilter);
        // Selected ids that no longer exist are not returned by this query and so add no message.
        QFilter filter = new QFilter("id", "in", dataIds);
        DynamicObjectCollection doc = QueryServiceHelper.query(getEntityNumber(), "id,number", filter.toArray());
        List<String> messages = new ArrayList<>(10);
        for (DynamicObject data : doc) {
            long dataId = data.getLong("id");
            if (idsMatchDataRule.contains(dataId)) {
                continue;
            }
            String number = data.getString(NUMBER);
            String msg = ResManager.loadKDString("%1$s：很抱歉，您没有“%2$s”操作所需的数据规则权限，请联系管理员。",
                    "BaseDataListPlugin_9", SYSTEM_TYPE, new Object[0]);
            messages.add(String.format(msg, number, operateName));
        }
        if (!messages.isEmpty()) {
            StringJoiner stringJoiner = new StringJoiner("\r\n");
            messages.forEach(stringJoiner::add);
            // One failure is shown as a tip, several as a message box with one line per row
            // number.
            if (messages.size() == 1) {
                this.getView().showTipNotification(stringJoiner.toString());
            } else {
                this.getView().showMessage(stringJoiner.toString());
            }
            return false;
        }
        return true;
    }

    private QFilter getDataRuleFilter(String appId, List<Long> orgIds, String permItemKey) {
        long currUserId = RequestContext.get().getCurrUserId();
        PermissionService service = (PermissionService) ServiceFactory.getService(PermissionService.class);
        // Returns the user's data rule for this entity and permission item, scoped to the given
        // orgs; null means no rule applies.
        return service.getDataRuleWithoutDim(currUserId, appId, getEntityNumber(), permItemKey, orgIds);
    }

    private Set<Long> selectMatchDataRuleIds(QFilter dataRuleFilter) {
        // Runs the rule as a query over the whole entity and keeps only the ids.
        DynamicObjectCollection doc = QueryServiceHelper.query(getEntityNumber(), "id", new QFilter[]{dataRuleFilter});
        return doc.stream().map(obj -> {
            return obj.getLong("id");
        }).collect(Collectors.toSet());
    }

    // 校验掩码不为空
    private boolean checkMasterIdNotEmpty(ListSelectedRowCollection rows) {
        // Loads only the master id property for the selected ids; the first row whose master id
        // reads 0 stops with a repair hint.
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(getEntityNumber());
        QFilter[] filters = {new QFilter("id", "in", rows.getPrimaryKeyValues())};
        DynamicObject[] dyCol = BusinessDataServiceHelper.load(getEntityNumber(), masterIdPropName, filters);
        for (DynamicObject dynamicObject : dyCol) {
            Long masterID = AbstractBaseDataService.getLongPropertyFromDynamicObject(dynamicObject, masterIdPropName);
            if (0 == masterID) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("存在masterid为0的异常数据，请联系管理员修复数据。",
                                "BaseDataListPlugin_12", SYSTEM_TYPE, new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 必须是当前业务组织
     */
    private void checkCreateOrgIsCurrentOrg(BeforeDoOperationEventArgs args, String msg) {
        // With no single org cached there is nothing to compare, so the operation proceeds.
        if (null == this.getPageCache().get(PRO_CREATEORG)) {
            return;
        }
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        List<Long> ids = new ArrayList<>(rows.size());
        rows.forEach(row -> ids.add((Long) row.getPrimaryKeyValue()));
        QFilter[] filters = {new QFilter("id", "in", ids)};
        DynamicObject[] dyCol = BusinessDataServiceHelper.load(getEntityNumber(), CREATEORG, filters);
        long useOrgId = Long.parseLong(this.getPageCache().get(PRO_CREATEORG));
        for (DynamicObject data : dyCol) {
            Long createOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(data, CREATEORG);
            // The boxed creating-org id is unboxed and compared by value. Example: cached org 100
            // and a row created by 200 cancels the submit or audit with the caller's message.
            if (createOrgId != useOrgId) {
                this.getView().showTipNotification(msg);
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 未分配查询前置校验
     */
    private void beforeItemClickUNAssignSearch(BeforeItemClickEvent evt, Long orgId, String appId, String entityName) {
        int permRes;
        // 校验是否有“未分配查询”的功能权限
        permRes = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG", orgId, appId, entityName, "80513208000000ac");
        if (0 == permRes) {
            String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("您没有“%s”的“未分配查询”操作的功能权限。",
                    "BaseDataListPlugin_13", SYSTEM_TYPE, new Object[0]), caption));
            evt.setCancel(true);
            return;
        }
        if (!this.checkCtrlStrategy()) {
            evt.setCancel(true);
        }
    }

    /**
     * 新增前置动作
     */
    private boolean beforeItemClickNew(BeforeItemClickEvent evt) {
        // Returns true and cancels when createOrg is not cached; the tip names the useorg property
        // caption, or a default business-org caption when getOrgPropertyName gives null.
        boolean orgIsNull = false;
        String createOrg = (String) this.getPageCache().get("createOrg");
        if (StringUtils.isEmpty(createOrg)) {
            LocaleString orgPropertyName = getOrgPropertyName();
            if (orgPropertyName == null) {
                orgPropertyName = new LocaleString(ResManager.loadKDString("业务组织", "BaseDataListPlugin_14", SYSTEM_TYPE, new Object[0]));
            }

            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("%s为空不能执行新增操作。",
                            "BaseDataListPlugin_15", SYSTEM_TYPE, new Object[0]), orgPropertyName));
            evt.setCancel(true);
            orgIsNull = true;
        }
        return orgIsNull;
    }

    /**
     * 单据分配查询前置校验
     */
    private void beforeItemClickAssignSearch(BeforeItemClickEvent evt, Long orgid, String appId, String entityName) {
        int permRes;
        // Same two-step check as the unassign query: function permission, then a configured
        // control view.
        permRes = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG",
                orgid, appId, entityName, "80513208000000ac");
        if (0 == permRes) {
            String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("您没有“%s”的“分配查询”操作的功能权限。",
                            "BaseDataListPlugin_7", SYSTEM_TYPE, new Object[0]), caption));
            evt.setCancel(true);
            return;
        }
        if (!this.checkCtrlStrategy()) {
            evt.setCancel(true);
        }
    }

    /**
     * 校验是否设置控制策略管控视图。
     *
     * @return true 存在控制策略管控视图，false 不存在
     */
    private boolean checkCtrlStrategy() {
        // Without a control view in the control strategy settings, assignment queries cannot run,
        // so the user is told to configure one.
        DynamicObject view = BaseDataServiceHelper.getCtrlview(getEntityNumber());
        if (view == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("获取控制策略的管控视图失败， 请在“基础数据管控策略”中先配置新增。",
                            "BaseDataListPlugin_56", SYSTEM_TYPE, new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 获取业务组织名称
     *
     * @return
     */
    private LocaleString getOrgPropertyName() {
        // Returns null in lookup mode, when the list has no entity type, or when the entity has no
        // useorg property; callers supply a default caption.
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        LocaleString orgPropertyName = null;
        if (listShowParameter.isLookUp()) {
            return orgPropertyName;
        } else {
            String entityType = ((AbstractListView) this.getView()).getEntityTypeId();
            if (StringUtils.isEmpty(entityType)) {
                return orgPropertyName;
            } else {
                DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
                if (dt != null && dt.getProperties() != null) {
                    BasedataProp orgProp = (BasedataProp) dt.getProperties().get(USEORG);
                    if (orgProp != null) {
                        orgPropertyName = orgProp.getDisplayName();
                    }
                    return orgPropertyName;
                } else {
                    return orgPropertyName;
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Row-bound keys with no selection return silently here, since beforeItemClick already
        // showed the tip.
        String itemKey = evt.getItemKey().toLowerCase();
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        Set<String> itemKeys = new HashSet<>(Arrays.asList(new String[]{BDCTRLCHANGE, ORGPERMCHANGE, TBLASSIGN,
                PERSONALIZEDMODIFY, BAR_INDIVIDUATION, BAR_INDIVIDUATION_SINGLE, BTN_BD_UN_ASSIGN}));
        if (itemKeys.contains(itemKey) && rows.isEmpty()) {
            return;
        }
        switch (itemKey) {
            case ORGPERMCHANGE:
                String entityId = getEntityNumber();
                List<Long> ids = new ArrayList<>(rows.size());
                rows.forEach(r -> ids.add((Long) r.getPrimaryKeyValue()));
                // For tree entities, unless every selected row is globally shared (code 5), the
                // user must confirm that all levels move; ORG_CHANGE_CONFIRM then expands the
                // selection to all nodes.
                if (BaseDataCommonService.isTreeType(getEntityNumber())) {
                    if (!isAllGlobalShare(entityId, ids)) {
                        String showMsg = ResManager.loadKDString("管理权转让将转让选中资料的所有层级，确定吗？", "BaseDataListPlugin_17", SYSTEM_TYPE, new Object[0]);
                        this.getView().showConfirm(showMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ORG_CHANGE_CONFIRM, this));
                        break;
                    }
                }
                // Non-tree entities, or a fully globally shared selection, open the transfer
                // dialog with just the selected ids.
                showOrgPermChangeForm(ids);
                break;
            case BDCTRLCHANGE:
                // Both branches only ask for confirmation, tree entities with a warning about
                // lower levels; the change dialog opens from confirmCallBack.
                if (BaseDataCommonService.isTreeType(getEntityNumber())) {
                    this.getView().showConfirm(ResManager.loadKDString(
                            "变更控制策略将会影响基础资料的使用，请谨慎考虑。\r\n本次变更将变更所有的下级资料，是否继续？",
                            "BaseDataListPlugin_18", SYSTEM_TYPE, new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BD_CTRLCHANGE_CHANGE_CONFIRM, this));
                    break;
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("变更控制策略将影响基础资料的使用，请谨慎考虑。是否确认变更？",
                            "BaseDataListPlugin_19", SYSTEM_TYPE, new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BD_CTRLCHANGE_CHANGE_CONFIRM, this));
                }
                break;
            case TBLASSIGN_SEARCH:
                //点击分配查询
                showAssignForm(rows, "bd_assign_query_new");
                break;
            case PERSONALIZEDMODIFY:
                showPersonalForm(rows);
                break;
            case BAR_INDIVIDUATION:
                //单个组织内的个性化
                personalizeData(rows);
                break;
            case BAR_INDIVIDUATION_SINGLE:
                itemClickIndividuation(rows);
                break;
            case TBLUNASSIGN_SEARCH:
                showAssignForm(rows, "bd_unassign_query");
                break;
            case TBLASSIGN_SEARCHORG:
                showAssignQueryForm(rows);
                break;
            case TBL_CLEARCACHE:
                itemClickClearCache();
                break;
            case TBL_LOWERDATA_SEARCH:
                Map<String, Object> params = new HashMap<>(16);
                // The lower-data query form gets the cached org and the entity number.
                params.put(USEORGID, Long.valueOf(this.getPageCache().get(PRO_CREATEORG)));
                params.put(ENTITYNUMBER, this.getEntityNumber());
                showForm("bd_lowerdata_query", params, null, ShowType.Modal);
                break;
            case BTN_BD_UN_ASSIGN:
                showCancelAssignForm(rows);
                break;
            case TBLASSIGN:
                String operationKey = evt.getOperationKey();
                // Only the assign_new operation opens the org tree; the plain assign operation is
                // handled in beforeDoOperation.
                if (ASSIGN_NEW.equals(operationKey)) {
                    showNewAssignForm(rows);
                }
                break;
        }
    }

    private boolean isAllGlobalShare(String entityId, List<Long> ids) {
        // Counts selected rows with strategy 5; it returns true only when that count equals the
        // selection size. Example: three ids with two globally shared gives false.
        QFilter[] filters = {new QFilter("ctrlstrategy", "=", CTRLSTRATEGY_GLOBAL_SHARE), new QFilter("id", "in", ids)};
        DynamicObjectCollection col = QueryServiceHelper.query(entityId, "id,number,ctrlStrategy", filters);
        return col.size() == ids.size();
    }

    // 分配/分配查询
    private void showAssignForm(ListSelectedRowCollection rows, String formId) {
        // Opens the assign or unassign query form modally with the selected ids, app id, current
        // org and entity number, returning through assignQueryCallBack.
        Map<String, Object> params = new HashMap<>(16);
        List<Long> ids = new ArrayList<>(rows.size());
        rows.forEach(row -> ids.add((Long) row.getPrimaryKeyValue()));
        String entityNumber = this.getEntityNumber();
        params.put("ids", ids);
        params.put(APP_ID, getAppId());
        params.put(USEORGID, Long.valueOf(this.getPageCache().get(PRO_CREATEORG)));
        params.put(ENTITYNUMBER, entityNumber);
        //未分配查询过滤条件只包含有权限的业务组织
        if ("bd_unassign_query".equals(formId)) {
            List<Long> orgIds = new ArrayList<>(10);
            if (null == allUseOrg) {
                allUseOrg = getAllUseOrg();
            }
            if (null != allUseOrg) {
                orgIds.addAll(allUseOrg.keySet());
            }
            params.put("viewOrgFilter", new QFilter("id", "in", orgIds).toSerializedString());
        }
        CloseCallBack callBack = new CloseCallBack(this, ASSIGN_QUERY_CALLBACK);
        this.showForm(formId, params, callBack, ShowType.Modal);
    }

    private void showCancelAssignForm(ListSelectedRowCollection rows) {
        String entity = getEntityNumber();
        // 获取管控视图
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);

        // Without a control view the click does nothing.
        if (null == ctrlView) {
            return;
        }

        List<Long> dataIds = new ArrayList<>(rows.size());
        rows.forEach(row -> dataIds.add((Long) row.getPrimaryKeyValue()));

        Long currentOrgId = Long.valueOf(this.getPageCache().get(PRO_CREATEORG));
        // Opens the org tree F7 with the control view's number and function, the selected ids as
        // cancel_data and the strategy stored by the last validation.
        ListShowParameter parameter = ShowFormHelper.createShowListForm(ORG_ENTITY, true);
        parameter.setFormId("bos_bd_orgtreelistf7");
        parameter.setCustomParam(ORGVIEWSCHEMENUMBER, ctrlView.getString(NUMBER));
        parameter.setCustomParam("isOrgF7TitleCustomized", Boolean.TRUE);
        parameter.setCustomParam("orgFuncId", ctrlView.getString(TREE_TYPE));
        parameter.setCustomParam(USEORGID, currentOrgId);
        parameter.setCustomParam(KEY_DATA_STRATEGY, assignQueryCtrlStrategy);
        parameter.setCustomParam(PARAM_CANCEL_DATA, dataIds);
        parameter.setCustomParam(ENTITYNUMBER, entity);
        parameter.setF7ClickByFilter(true);
        parameter.setCustomParam(SERVICE_APP_ID, this.getView().getFormShowParameter().getAppId());
        // 控制策略为“1”时，以当前组织为根节点。
        if (CTRLSTRATEGY_CU_ASSIGN.equals(assignQueryCtrlStrategy)) {
            parameter.setCustomParam("rootId", currentOrgId);
        }

        ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
        if (null == listFilterParameter) {
            listFilterParameter = new ListFilterParameter();
            parameter.setListFilterParameter(listFilterParameter);
        }
        // Restricts the tree to structure rows flagged as control units.
        listFilterParameter.setFilter(new QFilter(STRUCTURE_ISCTRLUNIT, "=", Boolean.TRUE));

        this.getView().showForm(parameter);
    }

    // 分配查询
    private void showAssignQueryForm(ListSelectedRowCollection rows) {
        // Opens the per-data assignment query modally, passing the strategy stored by the
        // validator that ran in beforeItemClick.
        List<Long> ids = new ArrayList<>(rows.size());
        rows.forEach(row -> ids.add((Long) row.getPrimaryKeyValue()));
        Map<String, Object> params = new HashMap<>(16);
        params.put("ids", ids);
        params.put(APP_ID, getAppId());
        params.put(USEORGID, Long.valueOf(this.getPageCache().get(PRO_CREATEORG)));
        params.put(ENTITYNUMBER, this.getEntityNumber());
        params.put(CTRLSTRATEGY_FILEDNAME, assignQueryCtrlStrategy);
        String appId = this.getView().getFormShowParameter().getAppId();
        FormShowParameter param = new FormShowParameter();
        params.put(SERVICE_APP_ID, appId);
        param.setCustomParams(params);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("bd_assign_query_by_data");
        param.setCloseCallBack(new CloseCallBack(this, ASSIGN_QUERY_CALLBACK));
        this.getView().showForm(param);
    }

    // 个性化表单
    private void showPersonalForm(ListSelectedRowCollection rows) {
        // Opens the first selected row in edit mode with isPersonalizedModify set; beforeItemClick
        // already required exactly one row.
        BaseShowParameter para = new BaseShowParameter();
        para.setBillStatus(BillOperationStatus.ADDNEW);
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.setFormId(getEntityNumber());
        Map<String, Object> params = new HashMap<>(16);
        params.put(IS_PERSONALIZED_MODIFY, Boolean.TRUE);
        para.setCustomParams(params);
        para.setPkId(rows.get(0).getPrimaryKeyValue().toString());
        para.setStatus(OperationStatus.EDIT);
        this.getView().showForm(para);
    }

    // 新的单据分配--弹出组织树后选择组织
    private void showNewAssignForm(ListSelectedRowCollection rows) {
        // Same org tree setup as cancel assignment but with a different form id, the ids as a
        // de-duplicated set under assign_data, and no filter-click flag.
        String entity = getEntityNumber();
        // 获取管控视图
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);

        if (null == ctrlView) {
            return;
        }
        Long currentOrgId = Long.valueOf(this.getPageCache().get(PRO_CREATEORG));
        Set<Long> dataIds = new HashSet<>(rows.size());
        rows.forEach(row -> dataIds.add((Long) row.getPrimaryKeyValue()));

        ListShowParameter parameter = ShowFormHelper.createShowListForm(ORG_ENTITY, true);
        parameter.setFormId("bos_orgtreelistf7_assign");
        parameter.setCustomParam(ORGVIEWSCHEMENUMBER, ctrlView.getString(NUMBER));
        parameter.setCustomParam("orgFuncId", ctrlView.getString(TREE_TYPE));
        parameter.setCustomParam("isOrgF7TitleCustomized", Boolean.TRUE);
        parameter.setCustomParam(USEORGID, currentOrgId);
        parameter.setCustomParam(KEY_DATA_STRATEGY, assignQueryCtrlStrategy);
        parameter.setCustomParam(PARAM_ASSIGN_DATA, dataIds);
        parameter.setCustomParam(ENTITYNUMBER, entity);
        parameter.setCustomParam(SERVICE_APP_ID, this.getView().getFormShowParameter().getAppId());
        // 控制策略为“1”时，以当前组织为根节点。
        if (CTRLSTRATEGY_CU_ASSIGN.equals(assignQueryCtrlStrategy)) {
            parameter.setCustomParam("rootId", currentOrgId);
        }

        ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
        if (null == listFilterParameter) {
            listFilterParameter = new ListFilterParameter();
            parameter.setListFilterParameter(listFilterParameter);
        }
        listFilterParameter.setFilter(new QFilter(STRUCTURE_ISCTRLUNIT, "=", Boolean.TRUE));

        this.getView().showForm(parameter);
    }

    // 清理缓存
    private void itemClickClearCache() {
        // Clears the cached base-data filter for this entity and org, rebuilds the use range for
        // that single org, then reloads the list.
        long useOrgId = Long.parseLong(this.getPageCache().get(PRO_CREATEORG));
        BaseDataService baseDataService = new BaseDataService();
        baseDataService.clearBaseDataFilterCache(getEntityNumber(), useOrgId);
        List<Long> orgIDList = new ArrayList<>(1);
        orgIDList.add(useOrgId);
        BaseDataServiceHelper.refreshBaseDataUseRange(getEntityNumber(), orgIDList);
        reload();
        this.getView().showSuccessNotification(ResManager.loadKDString("清除缓存完成。", "BaseDataListPlugin_20", SYSTEM_TYPE, new Object[0]));
    }

    // 点击组织内个性化
    private void itemClickIndividuation(ListSelectedRowCollection rows) {
        // Several selected rows are accepted only when they share one primary key; the loop stops
        // at the second distinct key. Example: keys [7, 7] pass, [7, 8] show the tip.
        if (rows.size() > 1) {
            Set<Object> rowCount = new HashSet<>();
            for (ListSelectedRow row : rows) {
                rowCount.add(row.getPrimaryKeyValue());
                if (rowCount.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持同时个性化多条数据，请选择一条数据。", "BaseDataListPlugin_27", SYSTEM_TYPE, new Object[0]));
                    return;
                }
            }
        }
        personalizeData(rows.get(0).getPrimaryKeyValue());
    }

    /**
     * 个性化单条数据，传入对象参数
     *
     * @param id
     */
    private void personalizeData(Object id) {
        // Per-row checks for single personalization: strategy, own-created data, then for
        // strategies 1 and 2 an existing personalized copy; the form opens only if all pass.
        String entityName = getEntityNumber();
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityName);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entityName);
        String useOrg = this.getPageCache().get(PRO_CREATEORG);
        boolean isMaterialInfo = BaseDataCommonServiceHelper.checkIsMaterialInfo(obj);
        String ctrlStrategy = obj.getString(CTRLSTRATEGY_FILEDNAME);
        // Strategies 5, 6 and 7 cannot be personalized.
        if (CTRLSTRATEGY_GLOBAL_SHARE.equals(ctrlStrategy) || CTRLSTRATEGY_CU_SHARE.equals(ctrlStrategy)
                || CTRLSTRATEGY_PRIVATE.equals(ctrlStrategy)) {
            String number = obj.getString(NUMBER);
            // Material-info rows are reported by their master record's number.
            if (isMaterialInfo) {
                number = ((DynamicObject) obj.get(MASTERID)).getString(NUMBER);
            }
            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "%s：控制策略为“自由分配”或“逐级分配”的基础数据，才允许个性化。",
                    "BaseDataListPlugin_25", SYSTEM_TYPE, new Object[0]), number));
            return;
        }
        Long createOrgId = Long.valueOf(0);
        DynamicObject createorg = null;
        // createorg may be loaded as a referenced object or a raw id; any other shape leaves the
        // id at 0.
        if (obj.get(CREATEORG) instanceof DynamicObject) {
            createorg = obj.getDynamicObject(CREATEORG);
            createOrgId = (Long) createorg.getPkValue();
        } else if (obj.get(CREATEORG) instanceof Long) {
            createOrgId = (Long) obj.get(CREATEORG);
        }
        // An org cannot personalize data it created; the tip names the org read from cache, or an
        // empty name when the org is not found.
        if (useOrg.equals(createOrgId.toString())) {
            /* 不能给自己个性化(业务组织=创建组织) */
            DynamicObject view = BusinessDataServiceHelper.loadSingleFromCache(ORG_ENTITY,
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(useOrg))});
            String msgName = "";
            if (view != null) {
                msgName = view.getString(NAME);
            }
            String number = obj.getString(NUMBER);
            if (isMaterialInfo) {
                number = ((DynamicObject) obj.get(MASTERID)).getString(NUMBER);
            }
            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "%1$s：组织“%2$s”不允许个性化自己创建的数据。", "BaseDataListPlugin_26", SYSTEM_TYPE, new Object[0]),
                    number, msgName));
            return;
        }
        // 数据有掩码，不能做掩码。
        Long pk = (Long) obj.getPkValue();
        Long masterId = Long.valueOf(0);
        // The master id is read the same way as the creating org: referenced object or raw id,
        // else 0.
        if (obj.get(masterIdPropName) instanceof DynamicObject) {
            DynamicObject masterObj = obj.getDynamicObject(masterIdPropName);
            masterId = (Long) masterObj.getPkValue();
        } else if (obj.get(masterIdPropName) instanceof Long) {
            masterId = (Long) obj.get(masterIdPropName);
        }
        if (pk != null && !pk.equals(masterId) && useOrg.equals(createOrgId.toString())) {
            // 只可以个性化初始数据
            this.getView().showTipNotification(ResManager.loadKDString("已做过个性化的数据不允许再做个性化。", "BaseDataListPlugin_42", SYSTEM_TYPE, new Object[0]));
            return;
        }
        // 控制策略为“1”或“2”的数据已被个性化时，不允许再做个性化。
        if (CTRLSTRATEGY_CU_ASSIGN.equals(ctrlStrategy) || CTRLSTRATEGY_CU_FREE_ASSIGN.equals(ctrlStrategy)) {
            if (BaseDataCommonServiceHelper.havePersonaliedData(obj, useOrg)) {
                this.getView().showTipNotification(ResManager.loadKDString("该数据已被其他用户个性化，请刷新列表。", "BaseDataListPlugin_43",
                        SYSTEM_TYPE, new Object[0]));
                return;
            }
        }
        // Opens the data in edit mode flagged as personalization; on close, closedCallBack
        // refreshes the list for the personalizeData id.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(entityName);
        baseShowParameter.setPkId(id);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setBillStatus(BillOperationStatus.EDIT);
        baseShowParameter.setCustomParam("isPersonalizeData", Boolean.TRUE);
        baseShowParameter.setCustomParam(IS_PERSONALIZED_MODIFY, true);
        baseShowParameter.setCustomParam(CTRLSTRATEGY_FILEDNAME, ctrlStrategy);
        CloseCallBack callBack = new CloseCallBack(this, "personalizeData");
        baseShowParameter.setCloseCallBack(callBack);
        ShowType viewShowType = FormMetadataCache.getFormConfig(entityName).getViewShowType();
        baseShowParameter.getOpenStyle().setShowType(viewShowType);
        this.getView().showForm(baseShowParameter);
    }

    private void showOrgPermChangeForm(List<Long> ids) {
        Map<String, Object> params = new HashMap<>(16);
        String entityName = getEntityNumber();
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityName);
        // The org function and view number are passed only when a control view exists.
        if (null != ctrlview) {
            String orgFunc = ctrlview.getString(TREE_TYPE);
            String viewNum = ctrlview.getString(NUMBER);
            params.put("orgFunc", orgFunc);
            params.put("viewNum", viewNum);
        }

        // An empty id list on a tree entity stops with an error asking for level-1 data.
        if (CollectionUtils.isEmpty(ids) && BaseDataCommonService.isTreeType(entityName)) {
            this.getView().showErrorNotification(ResManager.loadKDString("找不到对应上级数据，请勾选级次为1的数据。", "BaseDataListPlugin_44", SYSTEM_TYPE, new Object[0]));
            return;
        }

        params.put("ids", ids);
        // The transfer dialog gets the current org as createOrg, the app id and the entity number
        // twice, under objecttype and entitynumber.
        params.put(PRO_CREATEORG, Long.valueOf(this.getPageCache().get(PRO_CREATEORG)));
        params.put(APP_ID, this.getView().getFormShowParameter().getAppId());
        params.put("objecttype", entityName);
        params.put("entitynumber", getEntityNumber());
        CloseCallBack callBack = new CloseCallBack(this, ORGPERM_CHANGE_CALLBACK);
        this.showForm("orgpermchangepage", params, callBack, ShowType.Modal);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        String entityID = ((AbstractListView) this.getView()).getEntityTypeId();
        // Only Yes proceeds; the selection is read again here, and its first row supplies the
        // strategy and creating org for the change dialog.
        if (BD_CTRLCHANGE_CHANGE_CONFIRM.equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            BillList billList = this.getView().getControl(BILLLISTAP);
            ListSelectedRowCollection rows = billList.getSelectedRows();
            List<Long> ids = new ArrayList<>(rows.size());
            rows.forEach(r -> ids.add((Long) r.getPrimaryKeyValue()));
            String entityName = getEntityNumber();
            // Loads just ctrlstrategy and createOrg of the first selected row.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ids.get(0), entityName, "ctrlstrategy ,createOrg");
            Map<String, Object> params = new HashMap<>(16);
            params.put("ids", ids);
            params.put("bdctrl", dynamicObject.getString("ctrlstrategy"));
            params.put("objecttype", entityName);
            params.put(PRO_CREATEORG, dynamicObject.getDynamicObject(PRO_CREATEORG).getPkValue());
            params.put("useorg", this.getPageCache().get(PRO_CREATEORG));
            params.put("entityID", entityID);
            String appId = this.getView().getFormShowParameter().getAppId();
            params.put(APP_ID, appId);
            boolean treeType = BaseDataCommonService.isTreeType(entityName);
            // isTreeTypeData is the string 1 for tree entities and null otherwise.
            params.put("isTreeTypeData", treeType ? "1" : null);
            CloseCallBack ccb = new CloseCallBack(this, "permChangeCallBack");
            this.showForm("bdctrlchangepage", params, ccb, ShowType.Modal);
        }
        // Expands the selected nodes to all nodes ChangeManageRightValidator returns for the
        // current org, then opens the transfer dialog with those ids.
        if (ORG_CHANGE_CONFIRM.equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            String entityId = getEntityNumber();
            BillList billList = this.getView().getControl(BILLLISTAP);
            ListSelectedRowCollection rows = billList.getSelectedRows();
            List<Long> dataIds = new ArrayList<>(rows.size());
            rows.forEach(r -> dataIds.add((Long) r.getPrimaryKeyValue()));
            Long useOrgId = Long.valueOf(this.getPageCache().get(PRO_CREATEORG));
            ChangeManageRightValidator validator = new ChangeManageRightValidator(entityId);
            List<DynamicObject> allNodes = validator.getAllNodes(new HashSet<>(dataIds), useOrgId);
            List<Long> allNodeIds = new ArrayList<>(allNodes.size());
            allNodes.forEach(node -> allNodeIds.add(node.getLong("id")));
            showOrgPermChangeForm(allNodeIds);
        } else if (INDIVIDUAL_CONFIRM.equals(callBackId)) {
            BillList billList = this.getView().getControl(BILLLISTAP);
            ListSelectedRowCollection rows = billList.getSelectedRows();
            List<Long> ids = new ArrayList<>(rows.size());
            rows.forEach(r -> ids.add((Long) r.getPrimaryKeyValue()));
            if (e.getResult() == MessageBoxResult.Yes) {
                executeIndividuation(entityID, ids);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Every operation from this list runs with a batch size of 5000.
        operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(5000));
        String useOrgID = this.getPageCache().get(PRO_CREATEORG);
        String operateType = operate.getType().toLowerCase();
        String msgName = "";
        // Org name for messages; empty when no org is cached or it is not found.
        if (useOrgID != null) {
            DynamicObject view = BusinessDataServiceHelper.loadSingleFromCache(ORG_ENTITY,
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(useOrgID))});
            if (view != null) {
                msgName = view.getString(NAME);
            }
        }
        // More than one cached multi-org id sets isMultiUseOrg on the operation; one id or none
        // leaves it unset.
        String multiOrgStr = this.getPageCache().getBigObject(MULTI_ORG);
        if (StringUtils.isNotBlank(multiOrgStr)) {
            List<Long> multiOrgs = SerializationUtils.fromJsonStringToList(multiOrgStr, Long.class);
            if (!CollectionUtils.isEmpty(multiOrgs) && multiOrgs.size() > 1) {
                operate.getOption().setVariableValue(IS_MULTI_USEORG, "true");
            }
        }
        switch (operateType) {
            case "submit":
                operate.getOption().setVariableValue(APP_ID, getAppId());
                operate.getOption().setVariableValue("createOrg", useOrgID);
                // Submit and audit receive the app id and org, then are cancelled when any
                // selected row was created by a different org.
                this.checkCreateOrgIsCurrentOrg(args,
                        ResManager.loadKDString("组织“%s”不是基础数据的创建组织，不允许提交。",
                                "BaseDataListPlugin_21", SYSTEM_TYPE, new Object[]{msgName}));
                return;
            case "audit":
                operate.getOption().setVariableValue(APP_ID, getAppId());
                operate.getOption().setVariableValue("createOrg", useOrgID);
                this.checkCreateOrgIsCurrentOrg(args,
                        ResManager.loadKDString("组织“%s”不是基础数据的创建组织，不允许审核。",
                                "BaseDataListPlugin_22", SYSTEM_TYPE, new Object[]{msgName}));
                return;
            // The assign operation reruns the assignment validation, which also refreshes
            // assignQueryCtrlStrategy.
            case "assign":
                BillList billList = this.getView().getControl(BILLLISTAP);
                ListSelectedRowCollection rows = billList.getSelectedRows();
                List<Long> ids = new ArrayList<>(rows.size());
                for (ListSelectedRow row : rows) {
                    ids.add((Long) row.getPrimaryKeyValue());
                }
                args.cancel = !checkAssignDatas(ids, ASSIGN);
                return;
            case "delete": {
                // Delete without a single org is refused when any selected row is a personalized
                // copy.
                if (hasIndividualizedData()) {
                    this.getView().showTipNotification(ResManager.loadKDString("存在个性化数据，请切换到单组织操作。",
                            "BaseDataListPlugin_63", "bos-bd-formplugin"));
                    args.setCancel(true);
                    return;
                }
                operate.getOption().setVariableValue(APP_ID, getAppId());
                operate.getOption().setVariableValue("createOrg", useOrgID);
            }
            break;
            // These operations only receive the app id and current org as option values.
            case "unaudit":
            case "unsubmit":
            case "enable":
            case "disable":
            {
                operate.getOption().setVariableValue(APP_ID, getAppId());
                operate.getOption().setVariableValue("createOrg", useOrgID);
            }
            break;
            case "refresh":
                // 刷新时清除树形列表的模糊查询缓存
                clearFastFilters();
                break;
            default:
                break;

        }
    }

    /**
     * 未选定单个业务组织时，判断选中数据中是否存在个性化数据
     */
    private boolean hasIndividualizedData() {
        // Applies only when no single org is cached. A selected row whose id differs from its own
        // master id is a personalized copy, and one such row is enough.
        if (null != this.getPageCache().get(PRO_CREATEORG)) {
            return false;
        }
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        List<Long> ids = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
            ids.add((Long) row.getPrimaryKeyValue());
        }
        String entityId = getEntityNumber();
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        QFilter[] qFilters = {new QFilter("id", "in", ids), QFilter.of("id <> " + masterIdPropName)};
        return null != QueryServiceHelper.queryOne(entityId, "id", qFilters);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        // After a delete, the fuzzy-search filter is rebuilt from the serialized filters kept in
        // the show parameter.
        if ("delete".equalsIgnoreCase(operate.getType())) {
            resetCommonSearchFilter();
        }
        // 分配导入
        if (TBLASSIGNIMPORT.equalsIgnoreCase(operate.getOperateKey())) {
            // Opens the import start form configured for assignment import of this entity.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bos_importstart");
            showParameter.setCustomParam("BillFormId", "bd_assign_import");
            showParameter.setCustomParam("ListName",
                    ResManager.loadKDString("Excel导入分配关系", "BaseDataListPlugin_23",
                            SYSTEM_TYPE, new Object[0]));
            showParameter.setCustomParam("ImportPlugin", "kd.bos.bd.opplugin.bdctrl.BdCtrlBathImportAssignPlugin");
            showParameter.setCustomParam("dataType", getEntityNumber());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);

            // Stores the entity number in the distributed basedata cache under a per-user key for
            // 30 minutes.
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                    .getDistributeSessionlessCache("basedata", new DistributeCacheHAPolicy());
            cache.put("bd_assign_import-" + RequestContext.get().getCurrUserId(), this.getEntityNumber(), 30,
                    TimeUnit.MINUTES);
        }
        if (OPERATE_AUTO_ASSIGN.equalsIgnoreCase(operate.getOperateKey())) {
            // The auto_assign operation opens the auto-assignment management tab.
            showAutoAssignMangeForm();
        }
    }

    /**
     * 根据参数中保存的公共过滤条件重新缓存模糊查询过滤条件
     **/
    private void resetCommonSearchFilter() {
        // Only when the last search was fuzzy: deserializes the saved filter strings and
        // recomputes the org-scoped filter through cacheCommonSearchFilter.
        if (!Boolean.parseBoolean(this.getPageCache().get("bd_list_common_search"))) {
            return;
        }
        ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
        String value = (String) parameter.getCustomParam("bd_list_common_search_filter");
        List<?> filters = SerializationUtils.fromJsonStringToList(value, String.class);
        List<QFilter> commonFilters = new ArrayList<>(filters.size());
        filters.forEach(filter -> {
            commonFilters.add(QFilter.fromSerializedString(filter.toString()));
        });
        this.cacheCommonSearchFilter(commonFilters);

    }

    private boolean beforePersonalizeData(BeforeItemClickEvent evt, ListSelectedRowCollection rows) {
        String entityId = this.getEntityNumber();
        List<Long> ids = new ArrayList<>(rows.size());
        rows.forEach(r -> ids.add((Long) r.getPrimaryKeyValue()));
        // Rows are loaded from cache; ids not found are absent from the map.
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(ids.toArray(), entityId);
        // Reaching this point needs createOrg, since beforeItemClick returns earlier when it is
        // empty.
        String useOrgId = this.getPageCache().get(PRO_CREATEORG);
        DynamicObject view = BusinessDataServiceHelper.loadSingleFromCache(ORG_ENTITY,
                new QFilter[]{new QFilter("id", "=", Long.valueOf(useOrgId))});
        String msgName = "";
        if (view != null) {
            msgName = view.getString(NAME);
        }
        // 个性化的数据, “控制策略”必须相同。
        String ctrlStrategy = objs.values().iterator().next().getString(CTRLSTRATEGY_FILEDNAME);
        for (DynamicObject obj : objs.values()) {
            if (!ctrlStrategy.equals(obj.getString(CTRLSTRATEGY_FILEDNAME))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("“控制策略”相同的数据才能批量个性化。", "BaseDataListPlugin_24", SYSTEM_TYPE,
                                new Object[0]));
                evt.setCancel(true);
                return false;
            }
        }
        // Material-info detection on the first row decides how every row's number is shown.
        boolean isMaterialInfo = BaseDataCommonServiceHelper.checkIsMaterialInfo(objs.values().iterator().next());
        for (Map.Entry<Object, DynamicObject> obj : objs.entrySet()) {
            DynamicObject value = obj.getValue();
            String number = value.getString(NUMBER);
            if (isMaterialInfo) {
                number = ((DynamicObject) value.get(MASTERID)).getString(NUMBER);
            }
            // The strategy is shared, so for 5, 6 or 7 the first row checked rejects the whole
            // batch under its own number.
            if (CTRLSTRATEGY_GLOBAL_SHARE.equals(ctrlStrategy) || CTRLSTRATEGY_CU_SHARE.equals(ctrlStrategy)
                    || CTRLSTRATEGY_PRIVATE.equals(ctrlStrategy)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                        "%s：控制策略为“自由分配”或“逐级分配”的基础数据，才允许个性化。",
                        "BaseDataListPlugin_25", SYSTEM_TYPE, new Object[0]), number));
                evt.setCancel(true);
                return false;
            }
            Long createOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(value, CREATEORG);
            // Any row created by the current org cancels the batch.
            if (useOrgId.equals(createOrgId.toString())) {
                this.getView().showErrorNotification(
                        String.format(
                                ResManager.loadKDString("%1$s：组织“%2$s”不允许个性化自己创建的数据。", "BaseDataListPlugin_26",
                                        SYSTEM_TYPE, new Object[0]), number, msgName));
                evt.setCancel(true);
                return false;
            }
        }
        // 选中数据已被个性化时不允许再个性化
        Set<Object> personaliedIds = BaseDataCommonServiceHelper.havePersonaliedData(objs, Long.valueOf(useOrgId), entityId);
        if (!CollectionUtils.isEmpty(personaliedIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("选中数据已被其他用户个性化，请刷新列表。", "BaseDataListPlugin_57", SYSTEM_TYPE, new Object[0]));
            evt.setCancel(true);
            return false;
        }
        return true;
    }

    // 组织内个性化
    private void personalizeData(ListSelectedRowCollection rows) {
        // Only shows a Yes/No prompt naming the current org; executeIndividuation runs from
        // confirmCallBack on Yes.
        String useOrgId = this.getPageCache().get(PRO_CREATEORG);
        DynamicObject useOrg = QueryServiceHelper.queryOne(ORG_ENTITY, "id,name,number",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(useOrgId))});
        String useOrgName = useOrg.getString(NAME);
        String msg = String.format(ResManager.loadKDString(
                "选中的数据将会生成创建组织为“%s”的个性化数据。确定是否执行？", "BaseDataListPlugin_28", SYSTEM_TYPE, new Object[0]),
                useOrgName);
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(INDIVIDUAL_CONFIRM, this));
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Applies to the use-org column only when no view number was supplied yet; without
        // permission data the picker is left unchanged.
        if (USEORG_FILEDNAME.equals(fieldName) && (!args.getCustomParams().containsKey(ORGVIEWSCHEMENUMBER))) {

            HasPermOrgResult result = getPermOrg(this.getAppId(), getEntityNumber());
            if (result == null) {
                return;
            }
            String entityType = ((AbstractListView) this.getView()).getEntityTypeId();

            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityType);
            // View id 16 is used when no control view is configured.
            String view = "16";
            if (null != ctrlView) {
                view = ctrlView.getString("id");
                args.getCustomParams().put(ORGVIEWSCHEMENUMBER, ctrlView.getString(NUMBER));
            }
            List<QFilter> filterList = this.getViewOrgF7Filters(entityType, Long.valueOf(view), result);

            // 追加到先前设置的组织F7查询条件
            List<QFilter> f7SelectFilters = args.getQfilters();

            // New filters are appended to any existing picker filters rather than replacing them.
            if (f7SelectFilters == null) {
                args.setQfilters(filterList);
            } else {
                f7SelectFilters.addAll(filterList);
            }
        }
    }

    /**
     * 获取管控视图下有权限的管控单元组织过滤条件
     *
     * @return
     */
    private List<QFilter> getViewOrgF7Filters(String entityType, Long viewId, HasPermOrgResult perm) {
        // Selects org structure rows of the view flagged as control units, limited to permitted
        // orgs unless all are permitted.
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter(VIEWID, "=", viewId));
        filters.add(new QFilter(ISCTRLUNIT, "=", Boolean.TRUE));
        if (!perm.hasAllOrgPerm()) {
            filters.add(new QFilter("org", "in", perm.getHasPermOrgs()));
        }
        Set<Long> viewOrgIds = new HashSet<>(16);
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet(BaseDataListPlugin.class.getName(), ENTITYID_ORG_STRUCTURE, ORG_ID,
                filters.toArray(new QFilter[0]))) {
            // Org ids that read null are skipped.
            for (Row row : ds) {
                Long orgId = row.getLong(ORG_ID);
                if (orgId != null) {
                    viewOrgIds.add(orgId);
                }
            }
        }
        List<QFilter> filterList = new ArrayList<>();
        // Returns an id-in filter on the found orgs plus the entity control plugin's extension
        // filter when it gives one.
        filterList.add(new QFilter("id", "in", viewOrgIds));
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityType);
        if (baseDataCtrlPlugin != null) {
            QFilter filter = baseDataCtrlPlugin.getExtendOrgQFilter();
            if (filter != null) {
                filterList.add(filter);
            }
        }
        return filterList;
    }

    /**
     * 初始化过滤面板：单组织管理模式下隐藏组织相关字段，否则设置业务组织过滤字段的下拉项和默认值。
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Single-org mode removes the org-related columns from all three filter groups and skips
        // the rest.
        if (isSingleOrgManageMode) {
            Iterator<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns()
                    .iterator();
            hideFields(commonFilterColumns);
            Iterator<FilterColumn> schemeFilterColumns = args.getFilterContainerInitEvent().getSchemeFilterColumns()
                    .iterator();
            hideFields(schemeFilterColumns);
            Iterator<FilterColumn> fastFilterColumns = args.getFilterContainerInitEvent().getFastFilterColumns()
                    .iterator();
            hideFields(fastFilterColumns);
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();

        // Lookup lists keep their filter panel unchanged.
        if (listShowParameter.isLookUp()) {
            return;
        }

        // 通过普通过滤获取业务组织
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // 业务组织字段名称取自基础资料的使用组织属性
        LocaleString orgPropertyName = getBizOrgName();

        CommonFilterColumn orgColumn = null;
        // When several columns match, the last one is used.
        for (FilterColumn orgCol : filterColumnList) {
            if (USEORG_FILEDNAME.equals(orgCol.getFieldName())) {
                orgColumn = (CommonFilterColumn) orgCol;
            }
        }
        if (null == orgColumn) {
            return;
        }
        // 业务组织取消引用编号、名称
        orgColumn.setEntityField(false);
        orgColumn.setCaption(orgPropertyName);
        // The org column is required when the entity has a control view.
        if (null != BaseDataServiceHelper.getCtrlview(getEntityNumber())) {
            orgColumn.setMustInput(true);
        }

        // 获取所有有权限的业务组织。
        if (allUseOrg == null) {
            allUseOrg = getAllUseOrg();
        }
        String defaultOrg = getDefaultUseOrg(allUseOrg);
        List<Object> selectedOrgs = new ArrayList<>(16);
        // Org ids already applied as control filters are the current selection; a non-empty
        // selection is cached under multi_org.
        if (((IListView) this.getView()).getControlFilters() != null) {
            selectedOrgs = ((IListView) this.getView()).getControlFilters().getFilter(USEORG + ".id");
            if (!CollectionUtils.isEmpty(selectedOrgs)) {
                this.getPageCache().putBigObject(MULTI_ORG, SerializationUtils.toJsonString(selectedOrgs));
            }
        }
        // With nothing selected, a cached createOrg replaces the computed default.
        if (CollectionUtils.isEmpty(selectedOrgs)) {
            String useOrg = this.getPageCache().get(PRO_CREATEORG);
            if (StringUtils.isNotBlank(useOrg)) {
                defaultOrg = useOrg;
            }
        }
        // 缓存的多选组织
        String multiOrgStr = this.getPageCache().getBigObject(MULTI_ORG);
        List<Long> multiOrgs = new ArrayList<>(16);
        if (null != multiOrgStr) {
            multiOrgs = (List) SerializationUtils.fromJsonString(multiOrgStr, ArrayList.class);
            // Cached multi-org ids become the selection only when no single org is cached and
            // nothing else was selected.
            if (null == this.getPageCache().get(PRO_CREATEORG) && CollectionUtils.isEmpty(selectedOrgs)) {
                selectedOrgs.addAll(multiOrgs);
            }
        }
        List<ComboItem> combos = new ArrayList<>(20);
        String defaultOrgName = getComboItems(defaultOrg, combos, selectedOrgs);
        orgColumn.setComboItems(combos);
        orgColumn.setType("enum");
        String createOrg = (String) this.getPageCache().get(PRO_CREATEORG);

        // With no selection the default is the cached org, or the computed default when none is
        // cached; otherwise all selected orgs are defaults.
        if (CollectionUtils.isEmpty(selectedOrgs)) {
            if (StringUtils.isBlank(createOrg)) {
                orgColumn.setDefaultValue(defaultOrg);
            } else {
                orgColumn.setDefaultValue(createOrg);
            }
        } else {
            orgColumn.setDefaultValues(selectedOrgs);
        }

        // 没有可用的业务组织时设为必录
        if (CollectionUtils.isEmpty(allUseOrg)) {
            orgColumn.setMustInput(true);
        }
        // The pinned condition shows the org caption with the names from getComboItems.
        if (StringUtils.isNotBlank(defaultOrgName)) {
            List<PinnedCondition> pinnedConditions = new ArrayList<>(1);
            pinnedConditions.add(new PinnedCondition(orgPropertyName.toString(), defaultOrgName));
            PinnedConditionCollection pinnedConditionCollection = new PinnedConditionCollection(pinnedConditions);
            ((ListView) this.getView()).setPinnedCondition(pinnedConditionCollection);
        }
        // Built once per instance: each column with a value yields a FieldName/Value entry. For
        // the use-org column the value is the cached multi-org list if any, else the default or
        // cached org, which is also written back as createOrg and verifyOrg.
        if (filterValues == null) {
            filterValues = new HashMap<>();
            filterValues.put("fastfilter", new ArrayList<>());
            filterValues.put(CUSTOMFILTER, new ArrayList<>());
            for (FilterColumn filterColumn : filterColumnList) {
                {
                    Map<String, List<Object>> customFiter = new HashMap<>();
                    List<Object> fieldName = new ArrayList<>();
                    fieldName.add(filterColumn.getFieldName());
                    customFiter.put("FieldName", fieldName);
                    if (USEORG_FILEDNAME.equals(filterColumn.getFieldName())) {
                        List<Object> value = new ArrayList<>();
                        if (null != multiOrgStr) {
                            value.addAll(multiOrgs);
                        } else if (StringUtils.isBlank(createOrg)) {
                            value.add(defaultOrg);
                            this.getPageCache().put(PRO_CREATEORG, defaultOrg);
                            this.getPageCache().put(VERIFYORG, defaultOrg);
                        } else {
                            value.add(createOrg);
                            this.getPageCache().put(PRO_CREATEORG, createOrg);
                            this.getPageCache().put(VERIFYORG, createOrg);
                        }
                        customFiter.put("Value", value);
                    } else {
                        if (filterColumn.getDefaultValues() != null && !filterColumn.getDefaultValues().isEmpty()) {
                            customFiter.put("Value", filterColumn.getDefaultValues());
                        }
                    }
                    if (customFiter.get("Value") != null) {
                        filterValues.get(CUSTOMFILTER).add(customFiter);
                    }
                }
            }
            customFilterList = filterValues.get(CUSTOMFILTER);
            this.filterColumn = orgColumn;
            // The entries are serialized to the page cache so setFilter can read them on later
            // requests.
            String customFilterStr = SerializationUtils.toJsonString(customFilterList);
            this.getPageCache().put(CUSTOMFILTER, customFilterStr);
        }

    }

    /**
     * @param defaultOrg     默认选中组织，未选中组织时使用
     * @param combos         下拉框
     * @param selectedOrgIds 选中组织ids
     * @return 选中组织名称，以逗号连接
     */
    private String getComboItems(String defaultOrg, List<ComboItem> combos, List<Object> selectedOrgIds) {
        // Adds up to 20 permitted orgs to combos in allUseOrg order, plus any default or selected
        // org beyond them, and returns names to pin: the default org with no selection, the one
        // selected org, or up to 20 selected orgs; a trailing ... is always appended.
        List<String> orgNames = new ArrayList<>(21);

        int selectOrgSize = selectedOrgIds.size();
        Set<String> comboIds = new HashSet<>(20);
        for (Map.Entry<Long, String> entry : allUseOrg.entrySet()) {

            String orgId = String.valueOf(entry.getKey());
            String name = entry.getValue();
            if (combos.size() < 20) {
                comboIds.add(orgId);
                combos.add(new ComboItem(new LocaleString(name), orgId));
            }
            if (selectOrgSize == 0) {
                if (StringUtils.isNotBlank(defaultOrg) && defaultOrg.equals(orgId)) {
                    if (orgNames.size() < 20) {
                        orgNames.add(name);
                    }
                    if (!comboIds.contains(orgId)) {
                        combos.add(new ComboItem(new LocaleString(name), orgId));
                        comboIds.add(orgId);
                    }
                }
            } else if (selectOrgSize == 1) {
                if (selectedOrgIds.contains(orgId)) {
                    orgNames.add(name);
                    if (!comboIds.contains(orgId)) {
                        combos.add(new ComboItem(new LocaleString(name), orgId));
                        comboIds.add(orgId);
                    }
                }
            } else {
                if (selectedOrgIds.contains(orgId)) {
                    if (orgNames.size() < 20) {
                        orgNames.add(name);
                    }
                    if (!comboIds.contains(orgId)) {
                        combos.add(new ComboItem(new LocaleString(name), orgId));
                        comboIds.add(orgId);
                    }
                }
            }
        }
        orgNames.add("...");
        return String.join(",", orgNames);
    }

    /**
     * 隐藏公共过滤中的字段
     *
     * @param filterColumns
     */
    private void hideFields(Iterator<FilterColumn> filterColumns) {
        // Removes through the iterator, so the event's column lists change in place.
        while (filterColumns.hasNext()) {
            FilterColumn filterColumn = filterColumns.next();
            if (hideFieldsList.contains(filterColumn.getFieldName())) {
                filterColumns.remove();
            }
        }
    }

    /**
     * Like getOrgPropertyName but never returns null; lookup mode always gets the default
     * business-org caption.
     */
    private LocaleString getBizOrgName() {
        LocaleString orgPropertyName = null;
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return new LocaleString(ResManager.loadKDString("业务组织", "BaseDataListPlugin_14", SYSTEM_TYPE,
                    new Object[0]));
        }

        String entityType = getEntityNumber();
        if (!StringUtils.isEmpty(entityType)) {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
            BasedataProp orgProp = (BasedataProp) dt.getProperties().get(USEORG);
            if (orgProp != null) {
                orgPropertyName = orgProp.getDisplayName();
            }
        }
        if (orgPropertyName == null) {
            orgPropertyName = new LocaleString(ResManager.loadKDString("业务组织", "BaseDataListPlugin_14", SYSTEM_TYPE,
                    new Object[0]));
        }
        return orgPropertyName;
    }

    @Override
    public void createTreeListView(CreateTreeListViewEvent e) {
        super.createTreeListView(e);

        // 仅首次创建树时初始化业务组织。
        String isFirstCreateTree = this.getPageCache().get("isFirstCreateTree");
        // Runs once per page, guarded by the isFirstCreateTree cache key.
        if (!StringUtils.isEmpty(isFirstCreateTree)) {
            return;
        }
        this.getPageCache().put("isFirstCreateTree", "true");
        ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();

        // 基础资料列表中的业务组织默认值
        if (parameter.isLookUp()) {
            // In lookup mode the caller's use org becomes createOrg.
            this.getPageCache().put(PRO_CREATEORG, String.valueOf(parameter.getUseOrgId()));
            return;
        }
        if (allUseOrg == null) {
            allUseOrg = getAllUseOrg();
        }
        // Otherwise the default permitted org is cached, which is null when no org is permitted.
        String defaultOrg = getDefaultUseOrg(allUseOrg);
        this.getPageCache().put(PRO_CREATEORG, defaultOrg);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Lookup lists keep the filters they were given.
        if (parameter.isLookUp()) {
            return;
        }
        List<QFilter> filters = e.getQFilters();
        // Single-org mode only adds the data rule for the login org.
        if (isSingleOrgManageMode) {
            long userId = RequestContext.get().getCurrUserId();
            String appId = getAppId();
            Long orgId = RequestContext.get().getOrgId();
            List<Long> pDimObjId = new ArrayList<>(1);
            pDimObjId.add(orgId);
            QFilter dataPermissionFilter = ((PermissionService) ServiceFactory.getService(PermissionService.class))
                    .getDataRuleWithoutDim(userId, appId, getEntityNumber(), QUERY_PERM, pDimObjId);
            if (dataPermissionFilter != null) {
                filters.add(dataPermissionFilter);
            }
            return;
        }
        // Uses only the first use-org entry of the cached custom filters; the private overload
        // sets qfilter and collects the org ids.
        String customFilterSer = this.getPageCache().get(CUSTOMFILTER);
        List<Long> orgIds = new ArrayList<>(1);
        if (null != customFilterSer) {
            customFilterList = (List) SerializationUtils.fromJsonString(customFilterSer, ArrayList.class);
            for (Map<String, List<Object>> customFilter : customFilterList) {
                List<Object> fieldNames = customFilter.get("FieldName");
                if (CollectionUtils.isEmpty(fieldNames)) {
                    continue;
                }
                if (!USEORG_FILEDNAME.equals(fieldNames.get(0))) {
                    continue;
                }
                setFilter(customFilter, orgIds);
                break;
            }
        }

        // Drops the panel's own use-org condition so the org scope comes only from qfilter.
        filters.removeIf(filter -> {
            return null != filter && USEORG_FILEDNAME.equals(filter.getProperty());
        });
        if (qfilter != null) {
            filters.add(qfilter);
            e.setQFilters(filters);
        }
        long userId = RequestContext.get().getCurrUserId();
        String appId = getAppId();
        // The query data rule is scoped to the collected org ids.
        QFilter dataPermissionFilter = ((PermissionService) ServiceFactory.getService(PermissionService.class))
                .getDataRuleWithoutDim(userId, appId, getEntityNumber(), QUERY_PERM, orgIds);
        if (dataPermissionFilter != null) {
            filters.add(dataPermissionFilter);
        }
        super.setFilter(e);
        // 处理多组织设置
        ((AbstractListView) this.getView()).setSelectedMainOrgIds(orgIds);
    }

    /**
     * Blank or empty value: all permitted orgs. One value: that org, using the cached fuzzy filter
     * after a fuzzy search, else the base-data filter for it. Several values: all of them.
     */
    private void setFilter(Map<String, List<Object>> customFiter, List<Long> orgIds) {
        List<Object> orgFilterIds = customFiter.get("Value");
        boolean isCommonSearch = Boolean.parseBoolean(this.getPageCache().get("bd_list_common_search"));
        if (CollectionUtils.isEmpty(orgFilterIds) || StringUtils.isBlank(orgFilterIds.get(0))) {
            qfilter = getOrgUnlimitedQFilter(orgIds, isCommonSearch);

        } else if (orgFilterIds.size() == 1) {
            Object orgId = orgFilterIds.get(0);
            // A single null value leaves qfilter and orgIds unchanged.
            if (null == orgId) {
                return;
            }
            Long id = Long.valueOf(orgId.toString());
            orgIds.add(id);
            if (isCommonSearch) {
                String commonSearchFilter = (String) this.getPageCache()
                        .getBigObject("bd_list_common_search_filter");
                qfilter = QFilter.fromSerializedString(commonSearchFilter);
            } else {
                qfilter = BaseDataServiceHelper.getBaseDataFilter(getEntityNumber(), id);
            }
        } else if (orgFilterIds.size() > 1) {
            String entityNumber = this.getEntityNumber();
            List<Long> multiOrgs = new ArrayList<>(orgFilterIds.size());
            orgFilterIds.forEach(org -> {
                multiOrgs.add(Long.valueOf(String.valueOf(org)));
            });
            orgIds.addAll(multiOrgs);
            if (isCommonSearch) {
                String commonSearchFilter = (String) this.getPageCache()
                        .getBigObject("bd_list_common_search_filter");
                qfilter = QFilter.fromSerializedString(commonSearchFilter);
            } else {
                //非树形资料且列表选项未加载个性化数据时去重
                boolean isRemoveDup = !BaseDataCommonService.isTreeType(entityNumber);
                long userId = RequestContext.get().getCurrUserId();
                Object loadIndividualized = ParameterHelper.getListOption(userId, this.getEntityNumber(),
                        "bdctrl_listoptiontpl", "", "loadindividualdata");
                // A missing or non-Boolean list option counts as loading personalized data, so
                // duplicates are then kept.
                isRemoveDup = Boolean.FALSE.equals(loadIndividualized) && isRemoveDup;
                qfilter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, multiOrgs, isRemoveDup);
            }
        }
    }

	private QFilter getOrgUnlimitedQFilter(List<Long> orgIds, boolean isCommonSearch) {
		if (CollectionUtils.isEmpty(allUseOrg)) {
			allUseOrg = getAllUseOrg();
			if (CollectionUtils.isEmpty(allUseOrg)) {
				// With no permitted org, returns an id filter on -1 and leaves orgIds empty.
				return new QFilter("id", "=", -1L);
			}
		}
		List<Long> allHasPermOrgs = new ArrayList<>(allUseOrg.keySet());
		orgIds.addAll(allHasPermOrgs);
		String entityNumber = this.getEntityNumber();
		if (isCommonSearch) {
			String commonSearchFilter = (String) this.getPageCache().getBigObject("bd_list_common_search_filter");
			return QFilter.fromSerializedString(commonSearchFilter);
		}
		// Duplicate removal needs a non-tree entity and more than one org. Example: two permitted
		// orgs, non-tree, option false gives removal on.
		boolean isRemoveDup = !BaseDataCommonService.isTreeType(entityNumber) && allHasPermOrgs.size() > 1;
		long userId = RequestContext.get().getCurrUserId();
		Object loadIndividualized = ParameterHelper.getListOption(userId, this.getEntityNumber(), "bdctrl_listoptiontpl", "",
				"loadindividualdata");
		isRemoveDup = Boolean.FALSE.equals(loadIndividualized) && isRemoveDup;
		return BaseDataServiceHelper.getBaseDataFilter(entityNumber, allHasPermOrgs, isRemoveDup);
	}

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // The event's custom filters replace the cached ones, serialized before the use-org entry
        // is removed below.
        filterValues = args.getSearchClickEvent().getFilterValues();
        //更新缓存的customfilter
        List<Map<String, List<Object>>> customFiterList = filterValues.get(CUSTOMFILTER);
        if (customFiterList == null) {
            return;
        }
        String customfilterSer = SerializationUtils.toJsonString(customFiterList);
        this.getPageCache().remove(CUSTOMFILTER);
        this.getPageCache().put(CUSTOMFILTER, customfilterSer);
        Iterator<Map<String, List<Object>>> iterator = customFiterList.iterator();
        while (iterator.hasNext()) {
            Map<String, List<Object>> customFiter = iterator.next();
            List<Object> fieldNames = customFiter.get("FieldName");
            if (fieldNames == null || fieldNames.isEmpty() || !USEORG_FILEDNAME.equals(fieldNames.get(0))) {
                continue;
            }
            List<Object> orgIds = customFiter.get("Value");
            if (orgIds == null || orgIds.isEmpty()) {
                continue;
            }
            // The use-org entry is removed from the event's list before the base handler runs; a
            // single blank value clears createOrg, a single value sets createOrg and verifyOrg,
            // and several values are left to multiOrgHandle.
            iterator.remove();
            if (orgIds.size() == 1 && "".equals(orgIds.get(0))) {
                this.getPageCache().remove(PRO_CREATEORG);
                break;
            } else if (orgIds.size() == 1 && StringUtils.isNotEmpty(String.valueOf(orgIds.get(0)))) {
                String orgId = String.valueOf(orgIds.get(0));
                this.getPageCache().put(PRO_CREATEORG, String.valueOf(orgId));
                this.getPageCache().put(VERIFYORG, orgId);
                break;
            }
        }
        multiOrgHandle(args);
        super.filterContainerSearchClick(args);
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        // After each search the fast filters are cached as the fuzzy-search state.
        cacheCommonSearchFilter(args.getFastQFilters());
    }

    /**
     * 根据业务组织的选中值缓存单选/多选组织状态
     **/
    private void multiOrgHandle(FilterContainerSearchClickArgs args) {
        // 没有常用过滤时不处理
        if (null == args.getCurrentCommonFilter()) {
            // Without a current common filter the org state is left alone.
            return;
        }
        List<Object> selectedOrgs = ((IListView) this.getView()).getControlFilters().getFilter(USEORG + ".id");
        // One non-empty org: the flag becomes false, the org column defaults to the cached org,
        // and multi_org is cleared; with no captured column it returns before clearing.
        if (selectedOrgs.size() == 1 && !StringUtils.isEmpty(String.valueOf(selectedOrgs.get(0)))) {
            // 标注为单选组织
            this.getPageCache().put(IS_MULTI_USEORG, Boolean.FALSE.toString());
            // 单组织,则使用单组织缓存值
            String useOrg = (String) this.getPageCache().get(PRO_CREATEORG);
            // 标注选中组织是哪个
            if (filterColumn == null) {
                return;
            }
            filterColumn.setDefaultValue(useOrg);
            // 清除多组织缓存
            this.getPageCache().remove(MULTI_ORG);
        } else {
            // With no permitted org there is no multi-org state to keep.
            if (CollectionUtils.isEmpty(allUseOrg)) {
                this.getPageCache().remove(IS_MULTI_USEORG);
                return;
            }
            // 标注多选组织
            this.getPageCache().put(IS_MULTI_USEORG, Boolean.TRUE.toString());
            // 取消单组织缓存值
            this.getPageCache().remove(PRO_CREATEORG);
            // Several orgs, or a single blank one, drop createOrg and cache the selection; a
            // single blank value stands for all permitted orgs.
            if (!CollectionUtils.isEmpty(selectedOrgs)) {
                // 当选中值为1个,且为空时,则取所有有权限的业务组织
                if (selectedOrgs.size() == 1 && "".equals(selectedOrgs.get(0))) {
                    selectedOrgs = new ArrayList<>(allUseOrg.keySet());
                }
                // 保存多组织选中值
                this.getPageCache().putBigObject(MULTI_ORG, SerializationUtils.toJsonString(selectedOrgs));
            }
            // 如果切换到单组织不用给提示了
            if(StringUtils.isNotEmpty(getPageCache().get("isSwitchedMultiOrg"))){
                return;
            }
            // The multi-org tip is shown once per page, tracked by already_prompted.
            if (StringUtils.isEmpty(this.getPageCache().get("already_prompted"))) {
                this.getView().showTipNotification(ResManager.loadKDString("多选组织状态下，进入统计查询模式，支持基础资料查询、导入导出操作。", "BaseDataListPlugin_29", SYSTEM_TYPE, new Object[0]));
                this.getPageCache().put("already_prompted", Boolean.TRUE.toString());
            }
        }
    }

    /**
     * 从缓存的常用过滤条件中获取选中的业务组织
     */
    private List<Long> getUseOrgIds() {
        // Returns the org ids of the first use-org entry in the cached custom filters; a blank
        // first value or no entry gives an empty list.
        String customFilterSer = this.getPageCache().get(CUSTOMFILTER);
        if (StringUtils.isBlank(customFilterSer)) {
            return Collections.emptyList();
        }
        List<Long> selectOrgIds = new ArrayList<>(10);
        List<Map<String, List<Object>>> customFilterList = (List) SerializationUtils.fromJsonString(customFilterSer,
                ArrayList.class);
        for (Map<String, List<Object>> customFilter : customFilterList) {
            List<Object> fieldNames = customFilter.get("FieldName");
            if (CollectionUtils.isEmpty(fieldNames)) {
                continue;
            }
            if (!USEORG_FILEDNAME.equals(fieldNames.get(0))) {
                continue;
            }
            List<Object> orgFilterIds = customFilter.get("Value");
            if (CollectionUtils.isEmpty(orgFilterIds) || StringUtils.isBlank(orgFilterIds.get(0))) {
                return selectOrgIds;
            }
            orgFilterIds.forEach(org -> {
                selectOrgIds.add(Long.valueOf(String.valueOf(org)));
            });
            break;
        }
        return selectOrgIds;
    }

    /**
     * 缓存模糊查询的过滤条件
     **/
    private void cacheCommonSearchFilter(List<QFilter> commonFilters) {
        // Only entities on the new model keep fuzzy-search state.
        if (!isNewModel()) {
            return;
        }
        ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
        Set<Long> selectedOrgIds = new HashSet<>(10);
        // 查找模式下取参数中的使用组织
        if (parameter.isLookUp()) {
            List<Long> useOrgIds = parameter.getUseOrgIds();
            if (!CollectionUtils.isEmpty(useOrgIds)) {
                selectedOrgIds.addAll(useOrgIds);
            }
            if (parameter.getUseOrgId() != 0) {
                selectedOrgIds.add(parameter.getUseOrgId());
            }

        } else {
            List<Object> useOrgIds = ((IListView) this.getView()).getControlFilters().getFilter(USEORG + ".id");
            //未选择业务组织时取所有有权限的业务组织
            if (useOrgIds.size() == 1 && "".equals(useOrgIds.get(0))) {
                if (!CollectionUtils.isEmpty(allUseOrg)) {
                    selectedOrgIds.addAll(allUseOrg.keySet());
                }
            } else if (CollectionUtils.isEmpty(useOrgIds)) {
                //取缓存的过滤条件中的业务组织
                selectedOrgIds.addAll(getUseOrgIds());
            } else {
                useOrgIds.forEach(orgId -> {
                    selectedOrgIds.add(Long.valueOf(orgId.toString()));
                });
            }
        }
        // 过滤条件为空时为非模糊查询
        boolean isFuzzyQuery = !CollectionUtils.isEmpty(commonFilters);
        if (parameter.isLookUp()) {
            // 查找模式下过滤条件存储到参数中
            cacheLookUpCommonSearchFilter(parameter, selectedOrgIds, commonFilters, isFuzzyQuery);
            return;
        }
        // Stores the flag; a fuzzy search keeps the raw filters in the show parameter and the
        // org-scoped fuzzy filter in the page cache, otherwise both are removed.
        this.getPageCache().put("bd_list_common_search", Boolean.toString(isFuzzyQuery));
        if (!isFuzzyQuery) {
            this.getPageCache().removeBigObject("bd_list_common_search_filter");
            parameter.getCustomParams().remove("bd_list_common_search_filter");
        } else {
            List<String> filters = new ArrayList<>(commonFilters.size());
            commonFilters.forEach(filter -> {
                filters.add(filter.toSerializedString());
            });
            parameter.setCustomParam("bd_list_common_search_filter", SerializationUtils.toJsonString(filters));
            QFilter fuzzQueryFilter = new BaseDataCommonService().getBaseDataFuzzQueryFilter(this.getEntityNumber(),
                    commonFilters, selectedOrgIds);
            this.getPageCache().putBigObject("bd_list_common_search_filter", fuzzQueryFilter.toSerializedString());
        }
        // Persists the changed show parameter.
        this.getView().cacheFormShowParameter();
    }

    /**
     * 树形列表下清除模糊查询缓存
     */
    private void clearFastFilters() {
        // Only tree lists on the new model have their fuzzy-search state cleared.
        ITreeListView treeListView = ((ListView) this.getView()).getTreeListView();
        if (null != treeListView) {
            if (!isNewModel()) {
                return;
            }
            this.getPageCache().put("bd_list_common_search", Boolean.FALSE.toString());
            this.getPageCache().removeBigObject("bd_list_common_search_filter");
        }
    }

    /**
     * 查找模式下缓存模糊查询过滤条件
     **/
    private void cacheLookUpCommonSearchFilter(ListShowParameter parameter, Set<Long> selectedOrgIds,
                                               List<QFilter> filters, boolean isFuzzyQuery) {
        // In lookup mode the flag and filter live in show-parameter custom params instead of the
        // page cache.
        parameter.setCustomParam("bd_list_common_search", isFuzzyQuery);
        if (isFuzzyQuery && !selectedOrgIds.isEmpty()) {
            QFilter fuzzQueryFilter = new BaseDataCommonService().getBaseDataFuzzQueryFilter(this.getEntityNumber(),
                    filters, selectedOrgIds);
            parameter.setCustomParam("bd_list_common_search_filter", fuzzQueryFilter.toSerializedString());
            ListFilterParameter filterParameter = parameter.getListFilterParameter();
            // 移除默认的bitindex过滤条件并备份到bd_use_filter_default参数中，只移除一次
            Object rmMark = parameter.getCustomParam("bd_rm_default_success");
            Iterator<QFilter> iterator = filterParameter.getQFilters().iterator();
            while (iterator.hasNext() && null == rmMark) {
                QFilter filter = iterator.next();
                if (null == filter) {
                    continue;
                }
                String property = filter.getProperty();
                if (null != property && property.contains("bitindex")) {
                    // 备份一份
                    parameter.setCustomParam("bd_use_filter_default", filter.toSerializedString());
                    parameter.setCustomParam("bd_rm_default_success", Boolean.TRUE);
                    iterator.remove();
                    break;
                }

            }
            this.getView().cacheFormShowParameter();
            return;
        }
        // A non-fuzzy search, or one with no orgs, only removes the stored filter.
        parameter.getCustomParams().remove("bd_list_common_search_filter");
        this.getView().cacheFormShowParameter();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    private String getEntityNumber() {
        // The list's bill form id is resolved to its entity type through the form config.
        String entity = ((AbstractListView) this.getView()).getBillFormId();
        entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
        return entity;
    }

    /**
     * 获取默认业务组织
     *
     * @param allUseOrg 所有有权限的业务组织
     * @return
     */
    private String getDefaultUseOrg(Map<Long, String> allUseOrg) {
        // Prefers the login org when it is permitted, else the first in allUseOrg order. Example:
        // login 5, permitted {9, 5} gives 5; permitted {9, 7} gives 9.
        if (CollectionUtils.isEmpty(allUseOrg)) {
            return null;
        }
        long loginOrg = RequestContext.get().getOrgId();
        Set<Long> allOrgIds = allUseOrg.keySet();
        if (allOrgIds.contains(loginOrg)) {
            return String.valueOf(loginOrg);
        }
        return String.valueOf(allOrgIds.iterator().next());
    }

    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        // Adds ServiceAppId to the params before the form opens.
        params.put(SERVICE_APP_ID, this.getView().getFormShowParameter().getAppId());
        if (params != null) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册搜索事件
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // After every filter search the tree root is refreshed.
        filterContainer.addAfterSearchClickListener(searchClickEvent -> {
            refreshTreeRootNode();// 切换树节点。
        });
    }

    // 切换树节点
    private void refreshTreeRootNode() {

        // 普通列表树不刷新。
        ITreeListView treeListView = ((ListView) this.getView()).getTreeListView();
        // Refreshes the root only for tree lists whose group property needs refreshing and is a
        // parent base-data property.
        if (null == treeListView) {
            return;
        }
        ITreeModel treeModel = treeListView.getTreeModel();
        if (null == treeModel) {
            return;
        }

        // 非树类型的基础资料，不用更新根节点。
        GroupProp prop = treeModel.getGroupProp();
        if (null == prop) {
            return;
        }
        if (!prop.isNeedRefreshTree()) {
            return;
        }
        if (!(prop instanceof ParentBasedataProp)) {
            return;
        }

        TreeNode root = treeModel.getRoot();
        // 刷新根节点。
        treeModel.refreshNode(root.getId());
        treeListView.refreshTreeNode(root.getId(), false);

        // 当前树节点
        Object currentId = treeModel.getCurrentNodeId();
        if (currentId == null) {
            return;
        }

        // Looks the current node up again under the refreshed root and focuses it when found.
        TreeNode afterNode = root.getTreeNode(currentId.toString(), 20);
        focusNode(treeListView, afterNode);
    }

    // 选择树节点
    private void focusNode(ITreeListView treeListView, TreeNode node) {
        if (null == node || null == treeListView) {
            return;
        }
        // Clears the cached tree-list filter conditions, then expands the node's parent and
        // focuses the node.
        ListCache listCache = new ListCache(this.getPageCache());
        FilterParameter treeListFilterParameter = listCache.getTreeListFilterParameter();
        treeListFilterParameter.getQFilters().clear();
        listCache.setTreeListFilterParameter(treeListFilterParameter);
        TreeView treeView = treeListView.getTreeView();
        if (null != treeView) {
            treeView.expand(node.getParentid());
            treeView.focusNode(node);
        }
    }

    /**
     * 基础资料弹出表单时指定业务组织
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter param = (BillShowParameter) e.getParameter();
        String useOrgID = this.getPageCache().get(PRO_CREATEORG);
        // The opened form gets the cached org as useorgId, which may be null.
        param.setCustomParam("useorgId", useOrgID);
        // 传递列表参数中的创建组织
        Object createOrgId = this.getView().getFormShowParameter().getCustomParam(CREATEORG);
        // A createorg custom param on the list is passed to the form as a Long.
        Optional.ofNullable(createOrgId).ifPresent(orgId -> {
            param.setCustomParam(CREATEORG, Long.valueOf(orgId.toString()));
        });
    }

    /**
     * 单据分配校验。
     *
     * @param ids  要执行单据分配的Id集合
     * @param type 执行的单据分配类型
     * @return 【true】分配规则验证通过、【false】分配规则验证不通过
     */
    private boolean checkAssignDatas(List<Long> ids, String type) {
        // Without a single org every assignment check fails with a tip.
        String createOrg = this.getPageCache().get(PRO_CREATEORG);
        if (createOrg == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择数据。", "BaseDataListPlugin_30", SYSTEM_TYPE, new Object[0]));
            return false;
        }
        String entity = getEntityNumber();
        Long orgId = Long.valueOf(createOrg);
        AbstractBaseDataPreValidator validator;
        // Picks the tree or plain validator for assign and cancel; assign search has one
        // validator; any other type passes without validation.
        if (ASSIGN.equals(type)) {
            // 树形基础资料使用树形校验器
            if (BaseDataCommonService.isTreeType(entity)) {
                validator = new TreeBaseDataAssignPreValidator(this.getView(), entity, ASSIGN, orgId);
            } else {
                validator = new BaseDataAssignPreValidator(this.getView(), entity, ASSIGN);
            }
        } else if (ASSIGN_CANCEL.equals(type)) {
            if (BaseDataCommonService.isTreeType(entity)) {
                validator = new TreeBaseDataCancelAssignPreValidator(this.getView(), entity, orgId, ASSIGN_CANCEL);
            } else {
                validator = new BaseDataCancelAssignPreValidator(this.getView(), entity, ASSIGN_CANCEL);
            }
        } else if (ASSIGN_SEARCH.equals(type)) {
            validator = new BaseDataAssignQueryPreValidator(this.getView(), entity, ASSIGN_SEARCH);
        } else {
            return true;
        }
        boolean success = validator.validateDataWithSpecificOpType(this.getAppId(), orgId, ids);
        // Keeps the strategy the validator found, for the dialogs opened next.
        this.assignQueryCtrlStrategy = validator.getAssignQueryCtrlStrategy();
        return success;
    }

    /**
     * 管理权转让校验
     *
     * @return
     */
    private boolean checkOrgPermChangeDatas(ListSelectedRowCollection selectRows) {
        long useOrgId = Long.parseLong(this.getPageCache().get(PRO_CREATEORG));
        List<Long> ids = new ArrayList<>(selectRows.size());
        selectRows.forEach(r -> ids.add((Long) r.getPrimaryKeyValue()));
        // The ownership validator runs first, then the data rule for the transfer permission item.
        if (!new BaseDataChangeOrgValidator(getView()).validate(ids, useOrgId)) {
            return false;
        }
        // 校验数据规则权限
        String opMsg = ResManager.loadKDString("管理权转让", "BaseDataListPlugin_31", SYSTEM_TYPE, new Object[0]);
        return checkDataRule(useOrgId, this.getAppId(), ids.toArray(), "4730fc9f000000ac", opMsg);
    }


    /**
     * 校验个性化修改数据的正确性。
     *
     * @return
     */
    private boolean checkPersonalizedModifyDatas(ListSelectedRowCollection rows) {
        List<Long> ids = new ArrayList<Long>(rows.size());
        rows.forEach(r -> ids.add((Long) r.getPrimaryKeyValue()));

        // Order: an org is required, exactly one row, the row must exist and not be created by the
        // current org, then modify permission.
        String orgId = this.getPageCache().get(PRO_CREATEORG);
        LocaleString orgPropertyName = getBizOrgName();

        // 操作前至少选择一个业务组织。
        if (orgId == null) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("请先选择%s", "BaseDataListPlugin_32", SYSTEM_TYPE, new Object[0]),
                            orgPropertyName));
            return false;
        }

        // 只能选择一条数据进行修改
        if (ids.size() != 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只能选择一条数据进行操作。", "BaseDataListPlugin_33", SYSTEM_TYPE, new Object[0]));
            return false;
        }

        String selectFields = "id, ctrlstrategy, createorg";
        DynamicObjectCollection dyCol = QueryServiceHelper.query(this.getEntityNumber(), selectFields
                , new QFilter[]{new QFilter("id", "=", ids.get(0))});
        if (dyCol.isEmpty()) {
            return false;
        }

        // 个性化数据的创建组织与业务组织冲突。
        String createOrgId = dyCol.get(0).getString(CREATEORG);
        if (orgId != null && orgId.equals(createOrgId)) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("当前业务组织是该数据的%s", "BaseDataListPlugin_34", SYSTEM_TYPE, new Object[0])
                            , this.getCreateOrgName()));
            return false;
        }

        // 判断用户修改权限。
        if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                "DIM_ORG", Long.parseLong(orgId), this.getAppId(),
                this.getEntityNumber(), "4715a0df000000ac") == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该用户没有修改权限。", "BaseDataListPlugin_35", SYSTEM_TYPE, new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String callBackId = closedCallBackEvent.getActionId();
        // Both callbacks rebuild the fuzzy filter, clear the selection and refresh the view;
        // old-model entities also refresh the list control.
        if (ORGPERM_CHANGE_CALLBACK.equals(callBackId) || "personalizeData".equals(callBackId)) {
            resetCommonSearchFilter();
            BillList billList = getControl(BILLLISTAP);
            billList.clearSelection();
            ((IListView) this.getView()).refresh();
            if (!isNewModel()) {
                billList.refresh();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        // Only pickers on the org entity are handled.
        if (!ORG_ENTITY.equals(event.getRefEntityId())) {
            return;
        }
        // 是过滤栏中的业务组织。
        boolean isUseOrgIdPro = (USEORG + ".id").equals(event.getFieldName());

        event.setRefEntityId(ORG_ENTITY);
        String entityType = ((AbstractListView) this.getView()).getEntityTypeId();
        Map<String, IDataEntityProperty> map = EntityMetadataCache.getDataEntityType(entityType).getAllFields();
        // Entities without a useorg property keep the default picker.
        OrgProp pro = (OrgProp) map.get(USEORG);
        if (pro == null) {
            return;
        }
        HasPermOrgResult perm = getPermOrg(this.getAppId(), this.getEntityNumber());
        if (perm == null) {
            return;
        }

        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityType);
        // View id 16 is used when no control view is configured.
        String view = "16";

        if (ctrlView != null) {
            view = ctrlView.getString("id");
            pro.setOrgFunc(ctrlView.getString("treetype"));
            // The view number is only passed for the filter bar's use-org field.
            if (isUseOrgIdPro) {
                event.getCustomParams().put(ORGVIEWSCHEMENUMBER, ctrlView.getString("number"));
            }
        }

        List<QFilter> filterList = getViewOrgF7Filters(entityType, Long.valueOf(view), perm);

        // 追加到先前设置的组织F7查询条件
        List<QFilter> eventFilters = event.getQfilters();
        if (null == eventFilters) {
            event.setQfilters(filterList);
        } else {
            eventFilters.addAll(filterList);
        }
    }

    /**
     * 获取所有有权限的业务组织
     *
     * @return
     */
    private Map<Long, String> getAllUseOrg() {
        // An empty map, not null, when permission data is missing.
        String appId = getAppId();
        String entityNumber = getEntityNumber();
        HasPermOrgResult result = getPermOrg(appId, entityNumber);
        if (result == null) {
            return Collections.emptyMap();
        }
        return getAllUseOrg(entityNumber, result);
    }

    private HasPermOrgResult getPermOrg(String appId, String entity) {
        // Fetched once per instance; later calls return the first result whatever appId or entity
        // they pass.
        if (null == permOrg) {
            long userId = RequestContext.get().getCurrUserId();
            permOrg = PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, QUERY_PERM);
        }
        return permOrg;
    }

    /**
     * 获取管控视图下有权限的业务组织，按组织排序方案排序，禁用/封存的组织排在最后
     */
    private Map<Long, String> getAllUseOrg(String entityType, HasPermOrgResult result) {
        // 获取管控视图
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityType);
        // View id 16 is used when no control view is configured.
        Long viewId = null == ctrlView ? Long.valueOf(16) : ctrlView.getLong("id");
        QFilter structureFilter = new QFilter("structure.view.id", "=", viewId);
        structureFilter.and(new QFilter(STRUCTURE_ISCTRLUNIT, "=", true));
        structureFilter.and("structure.viewenable", "=", true);

        List<QFilter> filters = new ArrayList<>(4);
        // Joins each org to its structure rows in the view, keeping enabled control-unit rows
        // only.
        filters.add(QFilter.join("id", "structure.vieworg"));
        filters.add(structureFilter);

        if (!result.hasAllOrgPerm()) {
            filters.add(new QFilter("id", "in", result.getHasPermOrgs()));

        }
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityType);
        if (baseDataCtrlPlugin != null) {
            QFilter extendOrgFilter = baseDataCtrlPlugin.getExtendOrgQFilter();
            if (null != extendOrgFilter) {
                filters.add(extendOrgFilter);
            }
        }
        Map<Long, String> orgNameMap = new LinkedHashMap<>(16);
        Map<Long, String> orgNameDisableMap = new LinkedHashMap<>(16);

        // 组织排序
        String orgSort = OrgUnitServiceHelper.getOrgSortSchema();
        // Sorted by the org sort schema mapped onto an org or structure column.
        String formatSort = formatSort(orgSort);
        String selectFields = FieldPropUtils.getSelectField(new String[]{"id", "name", "structure.isfreeze isfreeze",
                "enable", formatSort});
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), ORG_ENTITY,
                selectFields, filters.toArray(new QFilter[0]), formatSort)) {
            Boolean isFreeze;
            Boolean enable;
            for (Row row : ds) {
                Long orgId = row.getLong("id");
                isFreeze = row.getBoolean("isfreeze");
                enable = row.getBoolean("enable");
                if (null != orgId) {
                    // Frozen or disabled orgs go to a second map appended at the end. Example: A
                    // enabled, B disabled, C enabled gives order A, C, B.
                    if (Boolean.TRUE.equals(isFreeze) || Boolean.FALSE.equals(enable)) {
                        orgNameDisableMap.put(orgId, row.getString(NAME));
                    } else {
                        orgNameMap.put(orgId, row.getString(NAME));
                    }
                }
            }
        }
        if (!orgNameDisableMap.isEmpty()) {
            orgNameMap.putAll(orgNameDisableMap);
        }
        return orgNameMap;
    }

    /**
     * 获取管控视图下的所有管控单元组织
     */
    private List<Long> getViewOrgList(String entityId) {
        // Same view query as getAllUseOrg, but with no permission or extension filter and no
        // frozen/disabled split.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        Long viewId = null == ctrlView ? Long.valueOf(16) : ctrlView.getLong("id");
        QFilter structureFilter = new QFilter("structure.view.id", "=", viewId);
        structureFilter.and(new QFilter(STRUCTURE_ISCTRLUNIT, "=", true));
        structureFilter.and("structure.viewenable", "=", true);

        List<QFilter> filters = new ArrayList<>(4);
        filters.add(QFilter.join("id", "structure.vieworg"));
        filters.add(structureFilter);

        String selectFields = FieldPropUtils.getSelectField(new String[]{"id", "name", "structure.isfreeze isfreeze",
                "enable"});
        List<Long> viewOrgList = new ArrayList<>(10);
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), ORG_ENTITY,
                selectFields, filters.toArray(new QFilter[0]))) {
            for (Row row : ds) {
                Long orgId = row.getLong("id");
                viewOrgList.add(orgId);
            }
        }
        return viewOrgList;
    }

    private static final String NAME = "name";

    private String formatSort(String orgSort) {
        String sort;
        // A property of the org entity is used as is, one of the structure entity gets the
        // structure prefix, anything else sorts by id. Example: a structure column named seq
        // becomes structure.seq.
        boolean isOrgProperty = BaseDataCommonService.isPropertyExists(BusinessDataServiceHelper.newDynamicObject(ORG_ENTITY), orgSort);
        if (isOrgProperty) {
            sort = orgSort;
        } else {
            boolean isStructureProperty = BaseDataCommonService.isPropertyExists(BusinessDataServiceHelper.newDynamicObject(ENTITYID_ORG_STRUCTURE), orgSort);
            if (isStructureProperty) {
                sort = "structure." + orgSort;
            } else {
                sort = "id";
            }
        }
        return sort;
    }

    /**
     * 获取业务实体所属AppId
     */
    private String getAppId() {
        MainEntityType met = EntityMetadataCache.getDataEntityType(getEntityNumber());
        String appNumber = this.getView().getFormShowParameter().getAppId();
        String appId = null;
        // Resolves the show parameter's app number to an app id; lookup failure falls back to the
        // entity's app id, and a blank number gives null.
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appId = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appId = met.getAppId();
            }

        }
        return appId;
    }

    private String getCreateOrgName() {
        String entityID = this.getEntityNumber();
        IDataEntityProperty createorgPro = (IDataEntityProperty) EntityMetadataCache.getDataEntityType(entityID)
                .getProperties().get(CREATEORG);
        // Uses the entity's createorg caption, or a default caption when the property is absent.
        if (null != createorgPro) {
            return createorgPro.getDisplayName().getLocaleValue();
        }
        return ResManager.loadKDString("创建组织", "BaseDataListPlugin_36", SYSTEM_TYPE, new Object[0]);
    }

    /**
     * 根据实体编码获取当前用户有权限的业务组织。
     *
     * @param entity
     * @return
     */
    private Map<Long, String> getHasPermOrgCollection(String entity) {
        // Same app id resolution as getAppId, then the permitted orgs for the given entity using
        // the shared permOrg result.
        MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
        String appId = null;
        String appNumber = this.getView().getFormShowParameter().getAppId();
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appId = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appId = met.getAppId();
            }

        }
        HasPermOrgResult result = getPermOrg(appId, entity);
        if (result == null) {
            return Collections.emptyMap();
        }
        return getAllUseOrg(entity, result);
    }

    private boolean isNewModel() {
        // Computed once from the entity number and kept for later calls.
        if (null == newModel) {
            String entityNumber = getEntityNumber();
            newModel = BaseDataCommonService.isNewModel(entityNumber);
        }
        return newModel;
    }

    /**
     * 基础资料个性化
     *
     * @param entityId
     * @param ids
     */
    private void executeIndividuation(String entityId, List<Long> ids) {
        // Needs at least one loaded row and a cached org; otherwise it does nothing.
        Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache(entityId, new QFilter[]{new QFilter("id", "in", ids)});
        if (CollectionUtils.isEmpty(objMap)) {
            return;
        }
        String createOrg = this.getView().getPageCache().get(PRO_CREATEORG);
        if (StringUtils.isEmpty(createOrg)) {
            return;
        }
        Long createOrgId = Long.valueOf(createOrg);

        Set<Long> idSet = new HashSet<>(ids);

        // Marks the control log source as an interface operation before personalizing.
        BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
        BaseDataResponse response = BaseDataServiceHelper.individualize(entityId, createOrgId, getAppId(), idSet);
        if (response.isSuccess()) {
            individualizeSuccess(entityId, objMap, createOrg);
        } else {
            individualizeFail(objMap, response);
        }
    }

    /**
     * 个性化失败反馈
     *
     * @param objMap
     * @param response
     */
    private void individualizeFail(Map<Object, DynamicObject> objMap, BaseDataResponse response) {
        String errorMsg = response.getErrorMsg();
        if (StringUtils.isEmpty(errorMsg)) {
            return;
        }
        // Newlines are removed and the text is split on the full stop 。. Example: A。B。 gives A and
        // B; one row shows only A, several show A and B on separate lines.
        String[] errMsgArr = StringUtils.remove(errorMsg, "\n").split("。");
        if (objMap.size() == 1) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("执行个性化失败：%s",
                    "BaseDataListPlugin_37", SYSTEM_TYPE, new Object[0]), errMsgArr[0]));
        } else {
            this.getView().showMessage(ResManager.loadKDString("执行个性化失败。", "BaseDataListPlugin_38",
                    SYSTEM_TYPE, new Object[0]), String.join(System.lineSeparator(), errMsgArr), MessageTypes.Default);
        }
    }

    /**
     * 个性化成功反馈
     *
     * @param entityId
     * @param objMap
     * @param createOrg
     */
    private void individualizeSuccess(String entityId, Map<Object, DynamicObject> objMap, String createOrg) {
        // Several rows: refresh and report success. One row: find the new copy by creating org and
        // master id, refresh with focus on it, and open it for editing.
        if (objMap.size() > 1) {
            individualizeRefresh(entityId, null, null);
            this.getView().showSuccessNotification(ResManager.loadKDString("生成个性化数据成功。", "BaseDataListPlugin_39", SYSTEM_TYPE, new Object[0]));
        } else {
            DynamicObject oldObj = objMap.values().iterator().next();
            String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
            Long masterId = AbstractBaseDataService.getLongPropertyFromDynamicObject(oldObj, masterIdPropName);
            // A master id of 0 means the copy cannot be located, so it only logs.
            if (masterId == 0) {
                LOGGER.debug("查询原创数据masterid失败");
                return;
            }
            QFilter createOrgFilter = new QFilter(CREATEORG, "=", Long.valueOf(createOrg));
            QFilter masterIdFilter = new QFilter(masterIdPropName, "=", masterId);
            DynamicObject obj = QueryServiceHelper.queryOne(entityId, "id, ctrlstrategy", new QFilter[]{createOrgFilter, masterIdFilter});
            if (obj == null) {
                LOGGER.debug("查询个性化数据失败");
                return;
            }
            individualizeRefresh(entityId, obj.getString("id"), oldObj.getString("id"));
            // 个性化单条数据，在详情页显示
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setFormId(entityId);
            baseShowParameter.setPkId(obj.get("id"));
            baseShowParameter.setStatus(OperationStatus.EDIT);
            baseShowParameter.setCustomParam("isPersonalizeData", Boolean.TRUE);
            baseShowParameter.setCustomParam(IS_PERSONALIZED_MODIFY, true);
            baseShowParameter.setCustomParam(CTRLSTRATEGY_FILEDNAME, obj.getString(CTRLSTRATEGY_FILEDNAME));
            ShowType viewShowType = FormMetadataCache.getFormConfig(entityId).getViewShowType();
            baseShowParameter.getOpenStyle().setShowType(viewShowType);
            this.getView().showForm(baseShowParameter);
        }
    }

    /**
     * 列表刷新
     * <p>
     * individualizeId 个性化id originalId 原数据id
     */
    private void individualizeRefresh(String entityId, String individualizeId, String originalId) {
        // Non-tree lists clear the selection and refresh; tree lists refresh from the root and
        // focus a node.
        if (!BaseDataCommonService.isTreeType(entityId)) {
            BillList billList = this.getView().getControl(BILLLISTAP);
            billList.clearSelection();
            billList.refresh();
            return;
        }
        ITreeListView treeListView = ((ListView) this.getView()).getTreeListView();
        if (null == treeListView) {
            return;
        }
        TreeView treeView = treeListView.getTreeView();
        ITreeModel treeModel = treeListView.getTreeModel();
        if (null == treeModel || null == treeView) {
            return;
        }

        TreeNode root = treeModel.getRoot();
        if (null == root) {
            return;
        }
        Object currentId = treeModel.getCurrentNodeId();
        treeModel.refreshNode(root.getId());
        treeView.updateNode(root);

        TreeNode focusNode = root;
        // With a new copy id, focus moves to the copy when the original was the current node, else
        // stays on the current node; the root is the fallback.
        if (StringUtils.isNotBlank(individualizeId)) {
            TreeNode node = null;
            if (null != originalId && originalId.equals(currentId)) {
                node = root.getTreeNode(individualizeId);
            } else if (null != currentId) {
                node = root.getTreeNode(currentId.toString());
            }
            if (null != node) {
                focusNode = node;
            }
        } else if (null != currentId) {
            TreeNode node = root.getTreeNode(currentId.toString());
            if (null != node) {
                focusNode = node;
            }
        }
        focusNode(treeListView, focusNode);
        // Clicking the focused node reloads the list for it.
        treeView.treeNodeClick(focusNode.getParentid(), focusNode.getId());
    }

    /**
     * 禁用/封存的组织无“新增/复制”操作权限
     *
     * @param orgId
     * @param itemKey
     * @return
     */
    private boolean checkAvailableOpWithOrgDisable(Long orgId, String itemKey) {
        // Only tblnew and tblcopy are checked; an org or structure row that cannot be found
        // passes.
        List<String> unavailableOpKeys = Arrays.asList("tblnew", "tblcopy");
        if (!unavailableOpKeys.contains(itemKey)) {
            return true;
        }
        DynamicObject org = QueryServiceHelper.queryOne(ORG_ENTITY, "enable", new QFilter[]{new QFilter("id", "=", orgId)});
        if (Objects.isNull(org)) {
            return true;
        }
        // A disabled org refuses new and copy; an org frozen in the control view does too.
        if (!org.getBoolean("enable")) {
            return false;
        }
        String entityId = ((AbstractListView) this.getView()).getEntityTypeId();
        long viewId = 16;
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        if (Objects.nonNull(ctrlView)) {
            viewId = ctrlView.getLong("id");
        }
        String selectFields = "isfreeze";
        QFilter filter = new QFilter(ORG_ID, "=", orgId);
        filter.and(VIEWID, "=", Long.valueOf(viewId));
        DynamicObject orgStructure = QueryServiceHelper.queryOne(ENTITYID_ORG_STRUCTURE, selectFields, new QFilter[]{filter});
        if (Objects.isNull(orgStructure)) {
            return true;
        }
        boolean isFreeze = orgStructure.getBoolean("isfreeze");
        return !isFreeze;
    }

    /**
     * 打开自动分配表单
     */
    private void showAutoAssignMangeForm() {
        String entityID = this.getEntityNumber();
        MainEntityType met = EntityMetadataCache.getDataEntityType(getEntityNumber());
        String title = met.getDisplayName().getLocaleValue();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bd_autoassign");
        parameter.setCustomParam(ENTITYNUMBER, entityID);
        parameter.setCustomParam(APP_ID, getAppId());

        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam(SERVICE_APP_ID, this.getView().getFormShowParameter().getAppId());
        parameter.setCaption(String.format(ResManager.loadKDString("自动分配管理(%s)",
                "BaseDataListPlugin_40", SYSTEM_TYPE, new Object[0]), title));
        String pageId;
        if (null != this.getView().getMainView()) {
            // The page id combines the entity with the main view's page id when there is one.
            pageId = "bd_autoassign" + entityID + this.getView().getMainView().getPageId();
        } else {
            pageId = "bd_autoassign" + entityID;
        }
        parameter.setPageId(pageId);
        this.getView().showForm(parameter);
    }

    private boolean checkBizOrgEmpty(String itemKey) {
        Set<String> itemKeys = new HashSet<>(Arrays.asList(TBLASSIGN_SEARCH,
                TBLUNASSIGN_SEARCH,
                BTN_BD_UN_ASSIGN,
                TBLASSIGN_SEARCHORG,
                TBLASSIGN,
                ORGPERMCHANGE,
                BAR_INDIVIDUATION,
                BAR_INDIVIDUATION_SINGLE,
                OPERATE_AUTO_ASSIGN,
                TBL_CLEARCACHE,
                TBL_LOWERDATA_SEARCH));
        // Keys outside this list never trigger the empty-org hint.
        if (!itemKeys.contains(itemKey)) {
            return false;
        }

        String useOrg = (String) this.getPageCache().get(PRO_CREATEORG);
        // With no cached org the hint asks for authorization or a control-unit check and returns
        // true, so the caller cancels.
        if (StringUtils.isEmpty(useOrg)) {
            String bizOrgName = getBizOrgName().getLocaleValue();
            String msg = ResManager.loadKDString("%s为空，请联系管理员授权或检查有权组织是否为管控单元。", "BaseDataListPlugin_41", SYSTEM_TYPE, new Object[0]);
            this.getView().showTipNotification(String.format(msg, bizOrgName));
            return true;
        } else {
            return false;
        }
    }
}
