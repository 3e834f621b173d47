/*
 * Limits a base-data list to one chosen use organization and checks selected rows before the
 * assign and management-permission dialogs open. filterContainerInit adds a required enum column
 * listing the organizations the user may query and picks a default. filterContainerSearchClick
 * records the user's choice, and setFilter turns that choice into a base-data filter plus a
 * data-permission filter. The page cache holds the state between these events: "customfilter"
 * keeps the JSON of the custom filter list and "createOrg" keeps the chosen organization id. The
 * assign checks and the assign-query dialog also read "createOrg". Toolbar clicks and the assign
 * operation check that the selected rows share a managing org and control strategy before any
 * dialog opens or the operation runs.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Implements BeforeFilterF7SelectListener so that F7 lookups on the filter panel, registered in
 * initialize, go through beforeF7Select.
 */
public class BaseDataListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener {

    /**
     * 查询权限项标识
     */
    private final static String QUERY_PERM = "47150e89000000ac";

    /**
     * 查询组织基础资料标识
     */
    private final static String ORG_ENTITY = "bos_org";

    /**
     * Org filter set by setFilter and kept in the field across calls, so a later setFilter that
     * finds no use-org entry with a Long or String value adds the previous filter again.
     */
    private QFilter qfilter;
    /**
     * 使用组织属性标识
     */
    private final static String USEORG_FILEDNAME = "useorg.id";
    /**
     * 使用组织id
     */
    private String useOrgId = null;
    /**
     * 过滤
     */
    private Map<String, List<Map<String, List<Object>>>> filterValues = null;
    /**
     * List of maps, each with a "FieldName" list and an optional "Value" list, either seeded in
     * filterContainerInit or read back from the page cache in setFilter.
     */
    private List<Map<String, List<Object>>> customfilter = null;

    /**
     * 转让管理权权限标识
     */
    private final static String ORGPERM_CHANGE = "4730fc9f000000ac";


    /**
     * 管理权转让回调标识
     */
    private static final String ORGPERM_CHANGE_CALLBACK = "permChangeCallBack";


    /**
     * 分配策略-C/U-管控单元自由分配
     */
    public static final String ctrlstrategy_cu_free_assign = "2";

    /**
     * 分配策略-C/U-管控单元逐级分配
     */
    public static final String ctrlstrategy_cu_assign = "1";
    /**
     * 分配策略-OU-非管控单元逐级分配
     */
    public static final String ctrlstrategy_ou_assign = "3";
    /**
     * 分配策略-OU-非管控单元自由分配
     */
    public static final String ctrlstrategy_ou_free_assign = "4";

    /**
     * 分配策略-Global-全局共享
     */
    public static final String ctrlstrategy_global_share = "5";
    /**
     * 分配策略-C/U-管控单元共享
     */
    public static final String ctrlstrategy_cu_share = "6";


    /**
     * 分配策略-OU-私有
     */
    public static final String ctrlstrategy_private = "7";


    @Override
    public void initialize() {
        // Without this registration itemClick never fires for the "toolbarap" buttons.
        this.addItemClickListeners("toolbarap");
        // 获取过滤面板
        FilterContainer fc = this.getControl("filtercontainerap");
        // Sends F7 selection in the filter panel to beforeF7Select, which points it at the org
        // entity.
        fc.addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        // Only these three keys go on to read rows; "tblassign" passes this gate but matches no
        // case in the switch below.
        if (!"orgpermchange".equals(itemkey) && !"tblassign".equals(itemkey) && !"tblassign_search".equals(itemkey)) {
            return;
        }
        String entityName = getEntityNumber();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        Map<String, Object> params = new HashMap<>();

        // An empty selection shows a tip and stops before any query.
        if (rows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "BaseDataListPlugin_58", "bos-bd-formplugin", new Object[0]));
            return;
        }
        List<Long> ids = new ArrayList<Long>(rows.size());
        for (ListSelectedRow row : rows) {
            // Primary keys are cast to Long, so the entity's ids must be long values.
            ids.add((Long) row.getPrimaryKeyValue());
        }
        switch (itemkey.toLowerCase(Locale.ENGLISH)) {
            case "orgpermchange":
                if (!checkOrgPermChangeDatas(ids)) {
                    return;
                }
                // Only the first row's managing org is sent, which is enough because
                // checkOrgPermChangeDatas has already required every selected row to share that
                // org.
                DynamicObject data = BusinessDataServiceHelper.loadSingle(ids.get(0), entityName, "org");
                DynamicObject org = data.getDynamicObject("org");
                params.put("ids", ids);
                params.put("org", org.getPkValue());
                params.put("objecttype", entityName);
                // The action id is matched in closedCallBack to refresh the list when the dialog
                // closes.
                CloseCallBack callBack = new CloseCallBack(this, ORGPERM_CHANGE_CALLBACK);
                this.showForm("orgpermchangepage", params, callBack, ShowType.Modal);
                break;
            case "tblassign_search":
                // A blank "createOrg" means no use org has been chosen, so nothing opens.
                // checkAssignDatas shows its own tip when a row fails.
                if (!checkAssignDatas(ids) || StringUtils.isBlank(this.getPageCache().get("createOrg"))) {
                    return;
                }
                params.put("ids", ids);
                // The cached org id is parsed as a long, so a value that is not numeric throws
                // here.
                params.put("useOrgId", Long.parseLong(this.getPageCache().get("createOrg")));
                params.put("entityNumber", this.getEntityNumber());
                this.showForm("bd_assign_query", params, null, ShowType.Modal);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Runs the same row checks as the toolbar assign-query button. Cancelling here stops the
        // operation, and checkAssignDatas has already shown the reason when it gives one.
        if ("assign".equalsIgnoreCase(operate.getOperateKey())) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            List<Long> ids = new ArrayList<Long>(rows.size());
            for (ListSelectedRow row : rows) {
                ids.add((Long) row.getPrimaryKeyValue());
            }
            args.cancel = !checkAssignDatas(ids);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Lookup lists get no org column and no cache entries, so setFilter later returns at once
        // because "customfilter" is absent.
        if (listShowParameter.isLookUp()) {
            return;
        }

        CommonFilterColumn orgColumn = new CommonFilterColumn();
        orgColumn.setCaption(new LocaleString(ResManager.loadKDString("业务单元", "BaseDataListPlugin_45", "bos-bd-formplugin", new Object[0])));
        orgColumn.setFieldName(USEORG_FILEDNAME);
        orgColumn.setMustInput(true);
        // If an equal column is already present, both the column and the default-filter seeding
        // below are skipped.
        if (filterColumnList.contains(orgColumn)) {
            return;
        }

        List<ComboItem> combos = new ArrayList<>();
        DynamicObjectCollection col = getAllUseOrg();
        // The default is the id of the first permitted org; getAllUseOrg runs again inside
        // getDefaultUseOrg.
        String defaultOrg = getDefaultUseOrg();
        ComboItem item;
        for (DynamicObject org : col) {
            // Null entries from the org query are skipped rather than becoming empty combo items.
            if (org == null) {
                continue;
            }
            item = new ComboItem();
            item.setCaption(new LocaleString(org.getString("name")));
            item.setValue(String.valueOf(org.getPkValue()));
            combos.add(item);
        }
        orgColumn.setComboItems(combos);
        orgColumn.setType("enum");
        // An org chosen in an earlier search (useOrgId) wins over the default, so re-initializing
        // the panel keeps the user's choice.
        orgColumn.setDefaultValue(useOrgId == null ? defaultOrg : useOrgId);
        filterColumnList.add(orgColumn);

        // 默认过滤
        if (filterValues == null) {
            // Seeding runs only while filterValues is null; once a search click has set it, later
            // panel inits keep the user's filters.
            filterValues = new HashMap<>();
            filterValues.put("fastfilter", new ArrayList<>());
            filterValues.put("customfilter", new ArrayList<>());
            for (FilterColumn filterColumn : filterColumnList) {
                Map<String, List<Object>> customFiter = new HashMap();
                List<Object> fieldName = new ArrayList<>();
                fieldName.add(filterColumn.getFieldName());
                customFiter.put("FieldName", fieldName);
                // The use-org column always starts at the default org. Example: permitted orgs 101
                // and 205 give the entry {FieldName:["useorg.id"], Value:["101"]}.
                if ("useorg.id".equals(filterColumn.getFieldName())) {
                    List<Object> value = new ArrayList<>();
                    value.add(defaultOrg);
                    customFiter.put("Value", value);
                } else if (filterColumn.getDefaultValues() != null && filterColumn.getDefaultValues().size() > 0) {
                    customFiter.put("Value", filterColumn.getDefaultValues());
                }
                // Columns with neither a default org nor default values add no entry.
                if (customFiter.get("Value") != null) {
                    filterValues.get("customfilter").add(customFiter);
                }
            }

            customfilter = filterValues.get("customfilter");
            String customfilterSer = SerializationUtils.toJsonString(customfilter);
            // setFilter reads the list back from the page cache, not from the field, so it must be
            // stored here.
            this.getPageCache().put("customfilter", customfilterSer);
            // This becomes the org that the assign checks and the assign-query dialog use until a
            // search changes it.
            this.getPageCache().put("createOrg", defaultOrg);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Holds at most one org id, because only the first use-org entry is read, and it is passed
        // to the data-permission query.
        List<Long> orgIds = new ArrayList<>(1);

        String customfilterSer = this.getPageCache().get("customfilter");
        // No cache entry means the org column was never seeded or searched; the method then
        // returns without calling super.setFilter.
        if (customfilterSer == null) {
            return;
        }
        customfilter = SerializationUtils.fromJsonString(customfilterSer, ArrayList.class);

        // Only the first entry whose field is "useorg.id" counts; every branch below ends the
        // loop.
        for (Map<String, List<Object>> customFiter : customfilter) {
            List<Object> fieldNames = customFiter.get("FieldName");
            if (fieldNames == null || fieldNames.size() == 0 || !USEORG_FILEDNAME.equals(fieldNames.get(0))) {
                continue;
            }
            List<Object> orgFilterIds = customFiter.get("Value");
            if (orgFilterIds == null || orgFilterIds.size() == 0 || orgFilterIds.get(0) == null || StringUtils.isBlank(orgFilterIds.get(0))) {
                // 未选择使用组织时，设置永不满足的过滤条件
                qfilter = new QFilter("id", "=", -1L);
                // orgIds stays empty here, so the data-permission query below gets an empty org
                // list.
                break;
            } else if (orgFilterIds.get(0) != null && orgFilterIds.get(0) instanceof Long) {
                // The entity's base-data filter for the chosen org replaces any earlier qfilter.
                // Example: Value [205L] yields the filter for org 205, and orgIds becomes [205].
                qfilter = BaseDataServiceHelper.getBaseDataFilter(
                        this.getEntityNumber(),
                        (Long) orgFilterIds.get(0));
                orgIds.add((Long) orgFilterIds.get(0));
            } else if (orgFilterIds.get(0) != null && orgFilterIds.get(0) instanceof String) {
                // The same filter for a value stored as text, as the seeded default is. Example:
                // "205" is parsed to 205. A first value of any other type leaves qfilter as it
                // was.
                qfilter = BaseDataServiceHelper.getBaseDataFilter(
                        this.getEntityNumber(),
                        Long.valueOf((String) orgFilterIds.get(0)));
                orgIds.add(Long.valueOf((String) orgFilterIds.get(0)));
            }
            break;
        }

        List<QFilter> filters = e.getQFilters();

        // 统一将操作界面组织信息参数过滤掉
        Iterator<QFilter> it = filters.iterator();
        while (it.hasNext()) {
            QFilter filter = it.next();
            // The panel's raw "useorg.id" condition is dropped because the org is already applied
            // through qfilter.
            if (filter.getProperty().equals(USEORG_FILEDNAME)) {
                it.remove();
            }
        }

        // qfilter stays null only if no setFilter call has ever set it.
        if (qfilter != null) {
            filters.add(qfilter);
            e.setQFilters(filters);
        }

        // 增加数据权限过滤
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String appId = this.getView().getFormShowParameter().getAppId();
        // A null result means no data-permission condition is added.
        QFilter dataPermissionFilter = PermissionServiceHelper.getDataPermission(userId, appId, this.getEntityNumber(), orgIds);
        if (dataPermissionFilter != null) {
            filters.add(dataPermissionFilter);
        }
        // super runs after the filter list is changed, so it sees the final conditions.
        super.setFilter(e);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        String orgId = null;

        // Replacing filterValues with the searched values stops filterContainerInit from seeding
        // defaults again.
        filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
        if (customFiterList == null) {
            return;
        }

        String customfilterSer = SerializationUtils.toJsonString(customFiterList);
        // The cache is written before the use-org entry is removed below, so setFilter still finds
        // the org in the cached JSON.
        this.getPageCache().remove("customfilter");
        this.getPageCache().put("customfilter", customfilterSer);
        // If the search has no use-org value, "createOrg" stays absent, and the assign-query
        // button and the assign checks stop.
        this.getPageCache().remove("createOrg");

        for (Iterator<Map<String, List<Object>>> iterator = customFiterList.iterator(); iterator.hasNext(); ) {
            Map<String, List<Object>> customFiter = iterator.next();
            List<Object> fieldNames = customFiter.get("FieldName");
            if (fieldNames == null || fieldNames.size() == 0 || !USEORG_FILEDNAME.equals(fieldNames.get(0))) {
                continue;
            }

            List<Object> orgIds = customFiter.get("Value");
            if (orgIds == null || orgIds.size() == 0) {
                continue;
            }

            // 从过滤条件中移除使用组织条件
            orgId = String.valueOf(orgIds.get(0));
            // Only the first value is taken; useOrgId makes later panel inits show it as the
            // column default.
            useOrgId = orgId;
            // Removes the entry from the list inside the event args before
            // super.filterContainerSearchClick receives it; the cached JSON still holds it.
            iterator.remove();
            this.getPageCache().put("createOrg", String.valueOf(orgId));
            break;
        }
        super.filterContainerSearchClick(args);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 获取当前单据标识
     */
    private String getEntityNumber() {
        // The list's bill form id serves as the entity number for every query and permission call
        // in this class.
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String entity = listShowParameter.getBillFormId();
        return entity;
    }

    // 获取默认使用组织
    private String getDefaultUseOrg() {
        String defaultUseOrg = null;
        DynamicObjectCollection col = getAllUseOrg();
        if (!col.isEmpty()) {
            // Takes the first row of the permitted-org query, or null when the user has no
            // permitted org.
            defaultUseOrg = String.valueOf(col.get(0).getPkValue());
        }
        return defaultUseOrg;
    }

    /**
     * Opens a form of the given show type; null params or a null callback leave the matching
     * setter uncalled.
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        if (params != null) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
    }

    /**
     * Returns true only when every queried row has status "C" and the same managing org and
     * control strategy as the first row, and that strategy is one of "1" to "4". For "1" and "2"
     * the cached "createOrg" must also be a control unit.
     */
    private boolean checkAssignDatas(List<Long> ids) {
        String selectFields = "id, ctrlstrategy, status, org";
        DynamicObjectCollection dyCol = QueryServiceHelper.query(this.getEntityNumber(), selectFields, new QFilter[]{new QFilter("id", "in", ids)});
        // If no rows are found, it returns false without a tip.
        if (dyCol.size() == 0) {
            return false;
        }
        // The first row's org and strategy are the reference every row must match.
        long orgId = dyCol.get(0).getLong("org");
        String ctrlstrategy = dyCol.get(0).getString("ctrlstrategy");
        for (int i = 0; i < dyCol.size(); i++) {
            if (!"C".equalsIgnoreCase(dyCol.get(i).getString("status"))) {
                this.getView().showTipNotification(ResManager.loadKDString("未审核的数据不能被分配", "BaseDataListPlugin_46", "bos-bd-formplugin", new Object[0]));
                return false;
            }
            if (orgId != dyCol.get(i).getLong("org")) {
                this.getView().showTipNotification(ResManager.loadKDString("管理组织相同的数据才能被批量分配", "BaseDataListPlugin_47", "bos-bd-formplugin", new Object[0]));
                return false;
            }
            if (!ctrlstrategy.equals(dyCol.get(i).getString("ctrlstrategy"))) {
                this.getView().showTipNotification(ResManager.loadKDString("控制策略相同的数据才能被批量分配", "BaseDataListPlugin_48", "bos-bd-formplugin", new Object[0]));
                return false;
            }
        }

        if (!ctrlstrategy_cu_assign.equals(ctrlstrategy) && !ctrlstrategy_cu_free_assign.equals(ctrlstrategy) && !ctrlstrategy_ou_assign.equals(ctrlstrategy) && !ctrlstrategy_ou_free_assign.equals(ctrlstrategy)) {
            this.getView().showTipNotification(ResManager.loadKDString("控制策略为分配类型的数据才能被分配", "BaseDataListPlugin_49", "bos-bd-formplugin", new Object[0]));
            return false;
        }

        // OU strategies "3" and "4" are accepted without checking the cached org.
        if (!ctrlstrategy_cu_free_assign.equals(ctrlstrategy) && !ctrlstrategy_cu_assign.equals(ctrlstrategy)) {
            return true;
        }
        String createOrg = this.getPageCache().get("createOrg");
        if (StringUtils.isBlank(createOrg)) {
            // Fails with no tip when no use org is cached.
            return false;
        }
        ORM orm = ORM.create();
        DynamicObject useOrg = orm.getById(ORG_ENTITY, Long.parseLong(createOrg));
        if (useOrg == null) {
            return false;
        }
        // Example: strategy "1" with a cached org whose fiscontrolunit is false shows a tip naming
        // that org and the step-by-step strategy, and returns false.
        if (!useOrg.getBoolean("fiscontrolunit")) {
            String ctrlstrategyName = null;
            if (ctrlstrategy_cu_free_assign.equals(ctrlstrategy)) {
                ctrlstrategyName = ResManager.loadKDString("按管控单元自由分配", "BaseDataListPlugin_50", "bos-bd-formplugin", new Object[0]);
            } else {
                ctrlstrategyName = ResManager.loadKDString("按管控单元逐级分配", "BaseDataListPlugin_51", "bos-bd-formplugin", new Object[0]);
            }
            this.getView().showTipNotification(String.format(ResManager.loadKDString("使用组织%1$s不是管控单元，不能分配控制策略为%2$s的基础数据。", "BaseDataListPlugin_52", "bos-bd-formplugin", new Object[0]), useOrg.getString("name"), ctrlstrategyName));
            return false;
        }
        return true;
    }


    /**
     * Same uniformity checks as checkAssignDatas but without the status check. It then asks
     * whether the user holds the management-transfer permission on the rows' shared managing org.
     */
    private boolean checkOrgPermChangeDatas(List<Long> ids) {
        String selectFields = "id, ctrlstrategy, org";
        DynamicObjectCollection dyCol = QueryServiceHelper.query(this.getEntityNumber(), selectFields, new QFilter[]{new QFilter("id", "in", ids)});
        // No matching rows fail without a tip.
        if (dyCol.size() == 0) {
            return false;
        }
        long orgId = dyCol.get(0).getLong("org");
        String ctrlstrategy = dyCol.get(0).getString("ctrlstrategy");
        for (int i = 0; i < dyCol.size(); i++) {
            if (orgId != dyCol.get(i).getLong("org")) {
                this.getView().showTipNotification(ResManager.loadKDString("管理组织相同的数据才能转让管理权", "BaseDataListPlugin_53", "bos-bd-formplugin", new Object[0]));
                return false;
            }
            if (!ctrlstrategy.equals(dyCol.get(i).getString("ctrlstrategy"))) {
                this.getView().showTipNotification(ResManager.loadKDString("控制策略相同的数据才能转让管理权", "BaseDataListPlugin_54", "bos-bd-formplugin", new Object[0]));
                return false;
            }
        }

        // A result of 0 is treated as lacking the permission.
        if (PermissionServiceHelper.checkFunctionPermission(Long.parseLong(RequestContext.get().getUserId()), orgId, this.getEntityNumber(), ORGPERM_CHANGE) == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该用户没有管理权转让权限。", "BaseDataListPlugin_55", "bos-bd-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String callBackId = closedCallBackEvent.getActionId();
        // Only the permission-change dialog triggers a refresh; the assign-query dialog is opened
        // with no callback.
        if (callBackId.equals(ORGPERM_CHANGE_CALLBACK)) {
            BillList billList = (BillList) this.getControl("billlistap");
            billList.refresh();
        }
    }

    /**
     * Points the filter panel's F7 at the org entity and limits it to orgs where the user holds
     * the query permission for this entity. Unlike getAllUseOrg, it adds no org-function filter.
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        List<Long> hasPermOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId,
                this.getEntityNumber(), QUERY_PERM);

        event.setRefEntityId(ORG_ENTITY);
        event.setRefPropKey(ORG_ENTITY + "." + "id");
        List<QFilter> qfList = new ArrayList<>();
        QFilter qf = new QFilter("id", "in", hasPermOrgs);
        qfList.add(qf);
        event.setQfilters(qfList);
    }

    // 获取所有权限组织
    private DynamicObjectCollection getAllUseOrg() {
        QFilter orgFuncFilter;
        long userId = Long.parseLong(RequestContext.get().getUserId());
        List<Long> hasPermOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId,
                this.getEntityNumber(), QUERY_PERM);
        // A null function means the entity has no use-org function, so only the permission filter
        // applies.
        String useOrgFunc = BaseDataServiceHelper.getUseOrgFunc(this.getEntityNumber());
        QFilter[] filters = null;
        QFilter idsFilter = new QFilter("id", "in", hasPermOrgs);
        if (useOrgFunc == null) {
            filters = new QFilter[]{idsFilter};
        } else {
            // Adds a filter requiring the org's business property for that function to be true.
            String orgFuncPro = OrgServiceHelper.getOrgBizPro(useOrgFunc);
            orgFuncFilter = new QFilter(orgFuncPro, "=", Boolean.TRUE);
            filters = new QFilter[]{idsFilter, orgFuncFilter};
        }
        ORM orm = ORM.create();
        // Only id and name are loaded, which is all the combo items and the default org need.
        DynamicObjectCollection col = orm.query(ORG_ENTITY, "id,name", filters);
        return col;
    }
}
