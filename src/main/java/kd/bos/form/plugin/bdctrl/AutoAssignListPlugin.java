/*
 * Manages the list of auto-assign plans for one base-data entity. The entity number arrives as the
 * entityNumber custom parameter and limits the list to that entity's plans. Org choices from the
 * common or advanced filter become a plan id filter, found by querying which plans assign to those
 * orgs; the advanced filter is kept in the page cache between the search click and setFilter. The
 * org column becomes a drop-down of enabled control-unit orgs, loaded once and also used to limit
 * the org F7. Assigning runs a realtime job, and viewing results opens the result list.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.pojo.AutoAssignPlanDetail;
import kd.bos.bd.service.AutoAssignService;
import kd.bos.bd.validator.AutoAssignValidator;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class AutoAssignListPlugin extends AbstractListPlugin {

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String SYSTEM_TYPE = "bos-bd-formplugin";

    /** 立即分配*/
    private static final String BAR_ASSIGN = "bar_assign";

    private static final String USE_ORG_ID = "useOrgId";
    private static final String ENTITY_NUMBER = "entityNumber";
    private static final String ENTITY_ID = "entityId";
    private static final String APP_ID = "appId";
    private static final String CUSTOM_FILTER = "customfilter";
    private static final String FIELD_NAME = "FieldName";
    /** 单据列表控件 */
    private static final String BILL_LIST = "billListAp";
    private static final String ORG_ID = "org.id";
    private static final String TBL_ASSIGN = "tbl_assign";
    private static final String ENABLE = "enable";
    private static final String STRUCTURE_ENABLE = "structure.viewenable";
    // 立即分配任务关闭后，执行回调函数
    private static final String TASK_CLOSE_CALL_BACK = "taskCloseCallBack";
    /**
     * Key in the job params under which the selected plan primary keys are handed to the job task.
     */
    private static final String AUTO_ASSIGN_PLAN_ID = "autoAssignPlanId";
    /**
     * Custom-parameter key shared with the result list, which reads it back to filter rows by plan
     * detail id.
     */
    private static final String PLAN_DETAIL = "plandetail";
    /**
     * The org.id common filter column captured in filterContainerInit; it stays null until then,
     * and while null the search click returns before reaching super.
     */
    private CommonFilterColumn filterColumn;
    private static final String VALUE = "Value";
    private static final String STRUCTURE_VIEW_ID = "structure.view.id";
    private static final String STRUCTURE_IS_CTRL_UNIT = "structure.isctrlunit";
    private static final String ORG_ENTITY = "bos_org";
    /**
     * Id/name string maps of the orgs offered in the org filter; it starts empty and is reloaded
     * whenever it is still empty.
     */
    private List<Map<String, String>> allOrgList = new ArrayList<>(10);
    /** 组织视图方案编号字段: orgViewSchemeNumber*/
    private static final String ORG_VIEW_NUMBER = "orgViewSchemeNumber";

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Filter values are grouped by kind; only the advanced group under customfilter is handled
        // here.
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();

        List<Map<String, List<Object>>> customFilterList = filterValues.get(CUSTOM_FILTER);
        if (customFilterList == null) {
            return;
        }
        // Serialised before the org entries are removed below, so the cached copy still holds the
        // org condition that setFilter later rebuilds.
        String customFilterSer = SerializationUtils.toJsonString(customFilterList);
        // 保存到缓存
        getPageCache().putBigObject(CUSTOM_FILTER, customFilterSer);
        Iterator<Map<String, List<Object>>> iterator = customFilterList.iterator();
        while (iterator.hasNext()) {
            Map<String, List<Object>> customFilter = iterator.next();
            List<Object> fieldNames = customFilter.get(FIELD_NAME);
            if (fieldNames == null || fieldNames.isEmpty()) {
                continue;
            }
            if (ORG_ID.equals(fieldNames.get(0))) {
                // 移除列表中的组织过滤条件
                iterator.remove();
                if (filterColumn == null) {
                    return;
                }
                List<Object> value = customFilter.get(VALUE);
                // Echoes the chosen orgs into the common org column, e.g. ["100"] sets the single
                // default "100", while ["100","200"] sets both values.
                if (value.size() == 1) {
                    filterColumn.setDefaultValue(value.get(0).toString());
                } else {
                    filterColumn.setDefaultValues(value);
                }
            }
        }
        super.filterContainerSearchClick(args);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 重新设置高级过滤器过滤条件
        String customFilterSer = (String)getPageCache().getBigObject(CUSTOM_FILTER);
        if (null != customFilterSer) {
            List<Map<String, List<Object>>> customFilterList = (List<Map<String, List<Object>>>)SerializationUtils.fromJsonString(customFilterSer, ArrayList.class);
            addCustomerFilter(e, customFilterList);
        }
        // 获取列表组织过滤条件字段值
        List<Object> orgIdList = e.getQFilters().stream().filter(qFilter -> ORG_ID.equals(qFilter.getProperty()))
            .map(QFilter::getValue).collect(Collectors.toList());
        // Only a list value is turned into a plan filter; any other org.id value is simply dropped
        // below.
        if (!CollectionUtils.isEmpty(orgIdList) && orgIdList.get(0) instanceof List) {
            List<Object> orgFilterIds = (List<Object>)orgIdList.get(0);
            // 方案ID组装
            QFilter autoAssignFilter = getAutoAssignFilter(orgFilterIds);
            e.getQFilters().add(autoAssignFilter);
            // The same org ids also become the view's selected main orgs.
            List<Long> orgIds = orgFilterIds.stream().map(Object::toString).map(Long::valueOf)
                .collect(Collectors.toList());
            ((AbstractListView)this.getView()).setSelectedMainOrgIds(orgIds);
        }
        // Every org.id condition is removed, so orgs restrict the list only through the plan id
        // filter added above.
        e.getQFilters().removeIf(filter -> filter.getProperty().equals(ORG_ID));
        String entityId = (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        // Limits the list to plans of the entity this form was opened for.
        e.addCustomQFilter(new QFilter(ENTITY_ID, "=", entityId));
    }

    /** 重新添加用户自定义的组织过滤条件，进行过滤*/
    private void addCustomerFilter(SetFilterEvent e, List<Map<String, List<Object>>> customFilterList) {
        for (Map<String, List<Object>> customFilter : customFilterList) {
            List<Object> fieldNames = customFilter.get(FIELD_NAME);
            // Entries without a field name, or for any field other than org.id, are ignored.
            if (CollectionUtils.isEmpty(fieldNames) || !ORG_ID.equals(fieldNames.get(0))) {
                continue;
            }
            List<Object> orgFilterIds = customFilter.get(VALUE);
            // A single blank value such as [""] or an empty list ends the loop without adding an
            // org restriction.
            if(orgFilterIds.size() == 1 && StringUtils.isEmpty(orgFilterIds.get(0).toString()) || CollectionUtils.isEmpty(orgFilterIds)) {
                break;
            }
            // 方案ID组装
            QFilter autoAssignFilter = getAutoAssignFilter(orgFilterIds);
            e.getQFilters().add(autoAssignFilter);
            List<Long> orgIds = orgFilterIds.stream().map(Object::toString).map(Long::valueOf)
                .collect(Collectors.toList());
            ((AbstractListView)this.getView()).setSelectedMainOrgIds(orgIds);
        }
    }

    /**
     * Maps org ids to the plans assigned to them. For example, ids ["100","200"] select the fid of
     * each t_bd_autoAssign_assignOrg row whose fAssignOrgId is 100 or 200. If those rows hold 7
     * and 9, the result is the filter id in [7, 9].
     */
    private QFilter getAutoAssignFilter(List<Object> orgFilterIds){
        List<Long> orgIds = new ArrayList<>(orgFilterIds.size());
        // Ids may arrive as strings or numbers; the toString then Long.valueOf step handles both,
        // and a non-numeric value throws NumberFormatException.
        orgFilterIds.forEach(orgId -> orgIds.add(Long.valueOf(orgId.toString())));
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid from t_bd_autoAssign_assignOrg where ");
        sqlBuilder.appendIn("fAssignOrgId", new ArrayList<>(orgIds));
        // 符合条件的方案ID
        @SuppressWarnings("unchecked")
        List<Long> autoAssignIds = (List<Long>)DB.query(DBRoute.base, sqlBuilder, resultSet -> {
            List<Long> ids = new ArrayList<>(10);
            while (resultSet.next()){
                // A plan assigned to several of the chosen orgs is added once per matching org.
                ids.add(resultSet.getLong(1));
            }
            return ids;
        });
        return new QFilter("id", "in", autoAssignIds);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Loaded lazily and shared with filterContainerBeforeF7Select.
        if (CollectionUtils.isEmpty(allOrgList)) {
            allOrgList = getAllOrgList();
        }
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterCol : filterColumnList) {
            if (ORG_ID.equals(filterCol.getFieldName())) {
                CommonFilterColumn orgColumn = (CommonFilterColumn)filterCol;
                // 改为非实体字段
                orgColumn.setEntityField(false);
                // 设置下拉选项
                List<ComboItem> combos = getComboItems();
                orgColumn.setComboItems(combos);
                // Kept so filterContainerSearchClick can write the chosen orgs back as its default
                // values.
                filterColumn = orgColumn;
            }
        }
    }

    /**
     * Each item shows the org name and carries the org id string as its value; null maps are
     * skipped.
     */
    private List<ComboItem> getComboItems() {
        if (null == allOrgList) {
            return new ArrayList<>(1);
        }
        List<ComboItem> combos = new ArrayList<>(allOrgList.size());
        for (Map<String, String> orgMap : allOrgList) {
            if (orgMap == null) {
                continue;
            }
            String orgId = orgMap.get("id");
            String name = orgMap.get("name");
            combos.add(new ComboItem(new LocaleString(name), orgId));
        }
        return combos;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Keys are lower-cased before being compared with tbl_assign.
        String itemKey = evt.getItemKey().toLowerCase();
        BillList billList = this.getView().getControl(BILL_LIST);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        Set<String> itemKeys = new HashSet<>(Collections.singletonList(TBL_ASSIGN));
        // Assigning needs at least one selected plan; without one the click is cancelled with a
        // tip.
        if (itemKeys.contains(itemKey) && rows.isEmpty()) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AutoAssignListPlugin_0", SYSTEM_TYPE));
            evt.setCancel(true);
            return;
        }
        // 立即分配操作前置检验
        if (TBL_ASSIGN.equals(itemKey)) {
            Object[] autoAssignPlanPks = rows.getPrimaryKeyValues();
            String entityId = (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);

            List<Long> autoAssignPlanIds = new ArrayList<>(autoAssignPlanPks.length);
            // Primary keys are converted through their string form to Long.
            Arrays.stream(autoAssignPlanPks)
                .forEach(autoAssignPlanPk -> autoAssignPlanIds.add(Long.valueOf(autoAssignPlanPk.toString())));
            DynamicObjectCollection autoAssignPlans =
                new AutoAssignService().getAutoAssignPlanById(autoAssignPlanIds);

            for (DynamicObject autoAssignPlan : autoAssignPlans) {
                if (null != autoAssignPlan) {
                    // A single disabled plan among the selection cancels the whole click.
                    if (Boolean.FALSE.equals(autoAssignPlan.getBoolean(ENABLE))) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("请先启用再执行立即分配。", "AutoAssignListPlugin_1", SYSTEM_TYPE));
                        evt.setCancel(true);
                        return;
                    }
                }
            }
            // 检验分配数据量
            boolean isAssignDataBeyondMaxNum =
                new AutoAssignValidator().isAssignDataBeyondMaxNum(entityId, autoAssignPlanIds);
            if (isAssignDataBeyondMaxNum) {
                this.getView().showErrorNotification(AutoAssignValidator.getErrorMsgOfBeyondMaxAssignNum());
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey().toLowerCase();
        // Reached only when beforeItemClick did not cancel, so the selection here is non-empty and
        // every selected plan is enabled.
        if (TBL_ASSIGN.equals(itemKey)) {
            BillList billList = this.getView().getControl(BILL_LIST);
            ListSelectedRowCollection rows = billList.getSelectedRows();
            String entityId = (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
            sendAutoAssignTask(entityId, rows.getPrimaryKeyValues());
        } else if ("tbl_viewresult".equals(itemKey)) {
            viewAssignResult();
        }
    }

    /**
     * Opens bd_autoassign_result as a modal lookup list, passing the entity id and, when plans are
     * selected, all their detail ids. With nothing selected, the plandetail parameter is absent.
     * If the selected plans have no details, it is empty. In both cases the result list filters
     * only by entity.
     */
    private void viewAssignResult() {
        AutoAssignService autoAssignService = new AutoAssignService();
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bd_autoassign_result", false);
        String entityId = (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        BillList billList = this.getView().getControl(BILL_LIST);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        List<Long> autoAssignPlanIdList = new ArrayList<>(rows.size());
        if (!rows.isEmpty()) {
            Arrays.stream(rows.getPrimaryKeyValues())
                .forEach(planId -> autoAssignPlanIdList.add(Long.valueOf(planId.toString())));
            Map<Long, List<AutoAssignPlanDetail>> planDetailMap = autoAssignService.getPlanDetailMap(autoAssignPlanIdList);
            // The ids of the plans' details are passed. The result list filters its planDetailId
            // field by them.
            parameter.setCustomParam(PLAN_DETAIL, planDetailMap.values().stream().flatMap(List::stream).map(AutoAssignPlanDetail::getId).collect(Collectors.toList()));
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setLookUp(true);
        parameter.setCustomParam(ENTITY_ID, entityId);
        parameter.setCaption(
            ResManager.loadKDString("查看分配结果", "AutoAssignFormPlugin_19", SYSTEM_TYPE, new Object[0]));

        // Extra plugin attached to the result list form.
        parameter.addCustPlugin("kd.bos.form.plugin.bdctrl.FilterConditionListPlugin");
        this.getView().showForm(parameter);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // An opened plan gets the use org, entity number and app id, and a caption built from the
        // entity's display name, e.g. display name X gives 自动分配管理(X).
        BillShowParameter param = e.getParameter();
        Long useOrgID = getUseOrgId();
        String entityId = (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        String appId = (String)this.getView().getFormShowParameter().getCustomParam(APP_ID);

        param.setCustomParam(USE_ORG_ID, useOrgID);
        param.setCustomParam(ENTITY_NUMBER, entityId);
        param.setCustomParam(APP_ID, appId);
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityId);
        String title = met.getDisplayName().getLocaleValue();
        param.setCaption(
            String.format(ResManager.loadKDString("自动分配管理(%s)", "AutoAssignListPlugin_2", SYSTEM_TYPE), title));
    }

    /**
     * Accepts the useOrgId parameter only as Integer or Long and widens it to Long; any other
     * type, or no value, gives null.
     */
    private Long getUseOrgId() {
        Long useOrgId = null;
        Object orgId = this.getView().getFormShowParameter().getCustomParam(USE_ORG_ID);
        if (orgId instanceof Integer) {
            useOrgId = Long.valueOf(orgId.toString());
        } else if (orgId instanceof Long) {
            useOrgId = Long.valueOf(orgId.toString());
        }
        return useOrgId;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册控件的点击事件
        this.addClickListeners(BAR_ASSIGN);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the job progress form opened by sendAutoAssignTask carries this action id.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), TASK_CLOSE_CALL_BACK)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // With return data present, a success tip is shown and the closed form's view, when
            // given, is closed.
            if (null != returnData) {
                this.getView()
                    .showSuccessNotification(ResManager.loadKDString("执行完成。", "AutoAssignListPlugin_3", SYSTEM_TYPE));
                IFormView iFormView = closedCallBackEvent.getView();
                if (null != iFormView) {
                    iFormView.close();
                }
            }
        }
    }

    /**
     * Builds a realtime job that runs as the current user in the current language, with a fresh
     * random UUID as its id. Its params carry the entity number and the raw selected plan keys.
     * JobForm.dispatch shows a progress form that can be stopped or sent to the background.
     * Closing it calls closedCallBack with TASK_CLOSE_CALL_BACK.
     */
    private void sendAutoAssignTask(String entityId, Object[] autoAssignPlanIds) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("bos");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setName("autoAssign job");
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.bos.bd.task.AutoAssignJobTask");
        // 设置多语言环境
        jobInfo.setRunByLang(Lang.get());
        Map<String, Object> params = new HashMap<>();
        params.put(ENTITY_ID, entityId);
        params.put(AUTO_ASSIGN_PLAN_ID, autoAssignPlanIds);

        jobInfo.setParams(params);

        CloseCallBack closeCallBack = new CloseCallBack(this, TASK_CLOSE_CALL_BACK);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo
            .setCaption(ResManager.loadKDString("任务执行进度", "AutoAssignListPlugin_4", SYSTEM_TYPE, new Object[0]));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName("kd.bos.bd.task.AutoAssignTaskClick");
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * 获取所有启用的组织
     * 当前主控组织实体
     *
     * @return 主控组织的id和名称
     */
    private List<Map<String, String>> getAllOrgList() {
        String entityId = (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        long view;
        // Without a control view for the entity, the fixed view id 16 is used.
        if (null == ctrlView) {
            view = 16;
        } else {
            view = ctrlView.getLong("id");
        }
        ORM ormOV = ORM.create();
        List<Map<String, String>> orgListMap = new ArrayList<>(5000);
        // Together the three filters keep orgs in that view that are enabled there and are control
        // units.
        QFilter viewFilter = new QFilter(STRUCTURE_VIEW_ID, "=", view);
        QFilter enableFilter = new QFilter(STRUCTURE_ENABLE, "=", true);
        QFilter ctrlUnitFilter = new QFilter(STRUCTURE_IS_CTRL_UNIT, "=", true);
        QFilter[] qFilters = new QFilter[] {viewFilter, enableFilter, ctrlUnitFilter};
        DataSet ds = ormOV.queryDataSet(BaseDataListPlugin.class.getName(), ORG_ENTITY, "id,name", qFilters);
        // The data set is closed in finally even if reading a row fails.
        try {
            for (Row row : ds) {
                // Ids are stored as strings, so the F7 filter parses them back with Long.valueOf.
                String orgId = row.getString("id");
                String orgName = row.getString("name");
                Map<String, String> orgMap = new HashMap<>(3);
                orgMap.put("id", orgId);
                orgMap.put("name", orgName);
                orgListMap.add(orgMap);
            }

        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return orgListMap;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Only the F7 of the org.id filter column is adjusted.
        if (!ORG_ID.equals(fieldName)) {
            return;
        }
        String entityId = (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        if (null != ctrlView) {
            // 设置组织视图方案编号
            args.getCustomParams().put(ORG_VIEW_NUMBER, ctrlView.getString("number"));
        }
        List<QFilter> filterList = new ArrayList<>(1);
        if (CollectionUtils.isEmpty(allOrgList)) {
            allOrgList = getAllOrgList();
        }
        List<Long> orgIds = new ArrayList<>(allOrgList.size());
        allOrgList.forEach(map -> orgIds.add(Long.valueOf(map.get("id"))));
        // The F7 offers only the orgs also listed in the filter drop-down.
        filterList.add(new QFilter("id", "in", orgIds));

        List<QFilter> f7SelectFilters = args.getQfilters();
        // Added to existing F7 filters when there are any, instead of replacing them.
        if (f7SelectFilters == null) {
            args.setQfilters(filterList);
        } else {
            f7SelectFilters.addAll(filterList);
        }
    }
}
