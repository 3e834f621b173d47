/*
 * Lets the user pick the organizations that a set of base data records is assigned to, on a list
 * form opened with the entity number, the data ids and the assigning organization as custom
 * parameters, which initialize reads into fields. beforeClick runs a data permission check before
 * the OK button's click handler. For non-tree entities, click assigns at once; tree entities first
 * get a Yes/No confirmation that leads to executeAssign. For bottom-up tree assignment,
 * executeAssign validates, adds superior organizations and checks for customised data, possibly
 * raising a second confirmation that reads the expanded organization set back from the page cache.
 * notification and errorNotification report every outcome.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.AssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.validator.BaseDataAssignValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.bdctrl.helper.BaseDataAssignServiceHelper;
import kd.bos.form.plugin.bdctrl.helper.PermissionValidatorHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListCache;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 基础资料分配时选择组织界面. 列表插件
 */
public class AssignWithOrgListPlugin extends AbstractListPlugin {

    /**
     * Key of the OK button; registerListener hooks it, and click ignores every other control.
     */
    private static final String BD_ASSIGN = "btnok";
    private static final String ENTITY_NUMBER = "entityNumber";
    private static final String USEORGID = "useOrgId";
    /**
     * Callback id of the first confirmation, shown in click for tree entities; its Yes answer runs
     * executeAssign.
     */
    private static final String CONFIRM_ASSIGN = "confirmAssign";
    /**
     * Callback id of the second confirmation, raised by autoIndividualConfirm; its Yes answer
     * assigns using the cached organization set.
     */
    private static final String CALL_BACK_ACTION = "TREE_DATA_ASSIGN_ACTION";
    /**
     * Page cache key for the JSON list of organization ids written in executeAssign, so the second
     * confirmation assigns the same expanded set, superiors included.
     */
    private static final String CACHE_ASSIGN_ORG_IDS = "assignOrgIds";

    /**
     * Custom parameter holding the ids of the records to assign as a JSON set.
     */
    private static final String PARAM_ASSIGN_DATA = "assign_data";
    private static final String SYSTEM_TYPE = "bos-bd-formplugin";
    /**
     * 分配使用的组织
     */
    private Long useOrg;
    /**
     * 分配的数据ID.
     */
    private Set<Long> dataIds;
    private String appId;

    private String entityId;

    /**
     * Maps data id to number for messages; filled in autoIndividualConfirm, or on demand in
     * errorNotification when still null.
     */
    private Map<Long, String> idNumMap;

    @Override
    public void initialize() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        this.entityId = (String) fsp.getCustomParam(ENTITY_NUMBER);
        // 构造单据数据ids集合
        Object tempData = fsp.getCustomParam(PARAM_ASSIGN_DATA);
        tempData = Optional.ofNullable(tempData).orElseGet(Collections::emptyMap);
        // Each parsed element goes through toString and Long.valueOf, so numbers and numeric
        // strings both end up as Long; for example, JSON [101,"202"] yields {101, 202}.
        Set<Object> tempSet = (Set)SerializationUtils.fromJsonString(tempData.toString(), Set.class);
        dataIds = tempSet.stream().map(Object::toString).map(Long::valueOf).collect(Collectors.toSet());

        this.appId = fsp.getAppId();
        // The useOrgId parameter must be present and numeric, otherwise toString or Long.valueOf
        // throws.
        this.useOrg = Long.valueOf(fsp.getCustomParam(USEORGID).toString());

    }


    @Override
    public void registerListener(EventObject e) {
        // 添加按钮点击事件.
        addClickListeners(BD_ASSIGN);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The title is written both to the list cache and to the control, and the control is
        // refreshed so the new title shows.
        FilterContainer filterContainer = getControl("filtercontainerap");
        if (null != filterContainer) {
            String title = ResManager.loadKDString("基础数据分配", "AssignWithOrgListPlugin_9", SYSTEM_TYPE, new Object[0]);
            ListCache listCache = new ListCache(this.getPageCache(), "filtercontainerap");
            // fill filter container title
            listCache.setFilterContainerTitle(new LocaleString(title));
            // also set filter container title to this
            filterContainer.setTitle(new LocaleString(title));
            this.getView().updateView("filtercontainerap");
        }

        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // Clears the tips property of the filter container on the client.
        proxy.setFieldProperty("filtercontainerap", "tips", null);
    }

    /**
     * 分配组织不需要超链接，将其设定为不可用.
     * @param args
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();
        if (! CollectionUtils.isEmpty(columns)) {
            columns.forEach(e -> e.setHyperlink(false));
        }
    }

    /**
     * 分配前校验数据权限, 不通过则拦截
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // 当前操作的名称, 分配
        String opName = ResManager.loadKDString("分配", "AssignWithOrgListPlugin_3", SYSTEM_TYPE, new Object[0]);
        // Checks the data rule for the fixed permission item, the assigning organization and every
        // data id; the result carries a "messages" list, which must be present because the next
        // line reads it without a check.
        Map<String, Object> map = PermissionValidatorHelper.checkDataRule(appId,
            entityId,
            "80513208000000ac",
            useOrg,
            opName,
            new ArrayList<>(dataIds));
        List<String> messages = (List<String>)map.get("messages");
        // Any message shows the helper-built form, and cancelling the event keeps click from
        // running, so no assignment happens.
        if (! messages.isEmpty()) {
            FormShowParameter parameter = PermissionValidatorHelper.buildFormShowParameter(messages);
            this.getView().showForm(parameter);
            evt.setCancel(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        if (! BD_ASSIGN.equals(control.getKey())) {
            return;
        }
        // Selected rows of the organization list; their primary keys are organization ids.
        BillList billListAp = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        // 判断是否选中组织.
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的组织。", "AssignWithOrgListPlugin_4", SYSTEM_TYPE, new Object[0]));
            return;
        }
        // 树形基础资料需确认后再分配.
        if (BaseDataCommonService.isTreeType(this.entityId)) {
            String msg;
            if (TreeBaseDataCommonService.isAssignUnDetail(this.entityId)) {
                msg = ResManager.loadKDString("树形基础资料分配时会将上级资料一同分配，请确认是否继续？", "AssignWithOrgListPlugin_5", SYSTEM_TYPE, new Object[0]);
            } else {
                msg = ResManager.loadKDString("树形基础资料分配叶子节点时会将上级资料一同分配，请确认是否继续？", "AssignWithOrgListPlugin_0", SYSTEM_TYPE, new Object[0]);
            }
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRM_ASSIGN, this));
            return;
        }
        // 其余资料, 不需要确认, 直接向下执行.
        Set<Long> orgIds = new HashSet<>(selectedRows.size());
        selectedRows.forEach(r -> orgIds.add(Long.valueOf(r.getPrimaryKeyValue().toString())));

        // Direct paths pass true as the last argument; paths after superior expansion or the
        // custom-data confirmation pass false.
        BaseDataResponse response = new AssignService(this.entityId).assign(this.useOrg, this.appId, this.dataIds, orgIds, true);
        this.notification(response);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // 树形基础资料分配确认
        if (CONFIRM_ASSIGN.equals(callBackId) && MessageBoxResult.Yes == result) {
            // Marks the log source as an interface operation before each assignment started from a
            // confirmation.
            BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
            this.executeAssign();
        } else if (CALL_BACK_ACTION.equals(callBackId) && MessageBoxResult.Yes == result) {
            BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
            // orgIds is read from the page cache, including superiors added in executeAssign;
            // the list selection is used only when nothing was cached.
            BillList billListAp = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
            Set<Long> orgIds = new HashSet<>(selectedRows.size());
            String cachedOrgIds = this.getPageCache().get(CACHE_ASSIGN_ORG_IDS);
            if (!StringUtils.isEmpty(cachedOrgIds)) {
                Set<Object> cachedSet = (Set) SerializationUtils.fromJsonString(cachedOrgIds, Set.class);
                cachedSet.forEach(o -> orgIds.add(Long.valueOf(o.toString())));
            } else {
                selectedRows.forEach(r -> orgIds.add(Long.valueOf(r.getPrimaryKeyValue().toString())));
            }

            BaseDataResponse response = new AssignService(this.entityId).assign(this.useOrg, this.appId, this.dataIds, orgIds, false);
            this.notification(response);
        }
    }

    /**
     * Reached only after the tree confirmation; it either assigns, reports a validation error, or
     * stores the expanded organization set and asks a second confirmation.
     */
    private void executeAssign() {
        BillList billListAp = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        Set<Long> orgIds = new HashSet<>(selectedRows.size());
        Map<Long, String> orgNameMap = new HashMap<>(selectedRows.size());
        // Names from the selected rows are kept for the messages about customised data.
        for (ListSelectedRow row : selectedRows) {
            Long orgId = Long.valueOf(row.getPrimaryKeyValue().toString());
            orgIds.add(orgId);
            orgNameMap.put(orgId, row.getName());
        }
        // 若非自下而上分配.直接进行分配
        if (!TreeBaseDataCommonService.isAssignUnDetail(this.entityId)) {
            BaseDataResponse response = new AssignService(this.entityId).assign(this.useOrg, this.appId, this.dataIds, orgIds, true);
            this.notification(response);
            return;
        }
        // 若是自下而上分配. 进行分配前的校验
        BaseDataAssignValidator validator = new BaseDataAssignValidator(this.entityId, this.useOrg, this.appId, this.dataIds, orgIds);
        // A failed validation stops here, before any superior lookup or assignment.
        BaseDataResponse response = validator.assignValidate();
        // 校验不通过，直接返回错误
        if (! response.isSuccess()) {
            this.errorNotification(response);
            return;
        }
        // 校验后.补齐上级组织的信息.保证所有分配的组织的数据一致性.
        // 补齐上级组织前的组织数量
        int originalSize = orgIds.size();
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(this.entityId);
        // Superior organizations are looked up in the entity's control view, keyed by each
        // selected organization id.
        Map<Long, List<Long>> superiors = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView.getString("number"),
            new ArrayList<>(orgIds));
        for (Map.Entry<Long, List<Long>> entry : superiors.entrySet()) {
            List<Long> suppers = entry.getValue();
            // Walks each superior list from its last element back and stops at the assigning
            // organization; for example, list [1, 2, 3] with useOrg 2 adds 3, then meets 2 and
            // stops, so 1 is never added.
            for (int i = suppers.size() - 1; i >= 0; i--) {
                Long supper = suppers.get(i);
                if (useOrg.equals(supper)) {
                    break;
                }
                orgIds.add(supper);
            }
        }
        // 获取当前数据的完整节点ID.
        List<Long> nodeIds = new TreeBaseDataCommonService(this.entityId).getIntegrityNodeIds(new HashSet<>(this.dataIds), this.useOrg);
        // 查询已存在的个性化数据.
        Map<Long, List<Long>> customOrgDataInfo = BaseDataCustomService.getCustomOrgDataInfo(this.entityId, orgIds, nodeIds, this.useOrg);
        // 无个性化数据, 直接进行分配
        if (CollectionUtils.isEmpty(customOrgDataInfo)) {
            // With no customised data, the expanded set is assigned at once and nothing is cached.
            response = new AssignService(this.entityId).assign(this.useOrg, this.appId, this.dataIds, orgIds, false);
            this.notification(response);
            return;
        }
        // 存在个性化数据.
        // 命中的个性化数据大于1条或者大于1个命中的组织: 组合消息提供提示.
        // 补充上级组织的名字.
        if (orgIds.size() > originalSize) {
            // The query covers every id in orgIds, so names of added superiors are filled in and
            // selected names are overwritten with the bos_org names.
            try(DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), "bos_org", "id, name", new QFilter[] {new QFilter("id", "in", orgIds)})){
                ds.forEach(dsRow -> orgNameMap.put(dsRow.getLong("id"), dsRow.getString("name")));
            }
        }
        // Must run before the confirmation, because confirmCallBack reads this key to rebuild
        // orgIds.
        this.getPageCache().put(CACHE_ASSIGN_ORG_IDS, SerializationUtils.toJsonString(orgIds));
        this.autoIndividualConfirm(customOrgDataInfo, orgNameMap, nodeIds);
    }

    /**
     * Builds the second confirmation from the customised-data map, which the caller guarantees is
     * non-empty.
     */
    private void autoIndividualConfirm(Map<Long, List<Long>> customOrgDataInfo, Map<Long, String> orgNameMap, List<Long> nodeIds) {
        boolean isMultiCustomData = customOrgDataInfo.size() > 1;
        // One entry with one organization gives a single-sentence message; for example, {10: [5]}
        // is single, while {10: [5, 6]} or two keys build a detail list.
        if (! isMultiCustomData) {
            isMultiCustomData = customOrgDataInfo.values().iterator().next().size() > 1;
        }
        // Numbers are loaded for all node ids, which also fills the map errorNotification reuses
        // later.
        this.idNumMap = new HashMap<>(nodeIds.size());
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), this.entityId, "id, number",
            new QFilter[] {new QFilter("id", "in", nodeIds)})) {
            ds.forEach(dsRow -> idNumMap.put(dsRow.getLong("id"), dsRow.getString("number")));
        }
        if (isMultiCustomData) {
            List<String> details = new ArrayList<>(10);
            // 编码“%1$s”在组织“%2$s”中存在个性化数据。
            String msg = ResManager.loadKDString("编码“%1$s”在组织“%2$s”中存在个性化数据。", "AssignWithOrgListPlugin_6",
                SYSTEM_TYPE, new Object[0]);
            for (Map.Entry<Long, List<Long>> entry : customOrgDataInfo.entrySet()) {
                String dataNum = this.idNumMap.get(entry.getKey());
                // One line per data and organization pair; a missing number or name is formatted
                // as null.
                entry.getValue().forEach(orgId -> details.add(String.format(msg, dataNum, orgNameMap.get(orgId))));
            }
            // 检测到被分配数据的父级资料在组织中存在个性化数据，分配后为了确保可见范围内数据层级的正确性，被分配数据会做自动个性化处理。
            String title = ResManager.loadKDString( "检测到被分配数据的父级资料在组织中存在个性化数据，分配后为了确保可见范围内数据层级的正确性，被分配数据会做自动个性化处理。",
                "AssignWithOrgListPlugin_7", SYSTEM_TYPE, new Object[0]);
            // The lines are joined with CRLF into the detail text under the title.
            String detail = String.join("\r\n", details);
            this.getView().showConfirm( title, detail, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CALL_BACK_ACTION, this));
        } else {
            // Exactly one entry with one organization here, so the first key and first
            // organization describe the whole case.
            Map.Entry<Long, List<Long>> entry = customOrgDataInfo.entrySet().iterator().next();
            Long dataId = entry.getKey();
            Long orgId = entry.getValue().get(0);
            // 编码“%1$s”在组织“%2$s”中存在个性化数据，分配后将会自动修复资料层级，点击确定继续分配，取消不分配。
            String msg = String.format( ResManager.loadKDString( "编码“%1$s”在组织“%2$s”中存在个性化数据，分配后将会自动修复资料层级，点击确定继续分配，取消不分配。",
                "AssignWithOrgListPlugin_8", SYSTEM_TYPE, new Object[0]), this.idNumMap.get(dataId), orgNameMap.get(orgId));
            this.getView().showConfirm( msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALL_BACK_ACTION, this));
        }
    }

    /**
     * Reports success, or hands the failure to errorNotification.
     */
    private void notification(BaseDataResponse response) {
        if (response.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "AssignWithOrgListPlugin_1", SYSTEM_TYPE, new Object[0]));
            return;
        }
        // 分配失败.
        this.errorNotification(response);
    }

    private void errorNotification(BaseDataResponse response) {
        String errorMsg = response.getErrorMsg();
        // An empty error message means the failure details are per record in the response result,
        // which the helper displays using data numbers.
        if (StringUtils.isEmpty(errorMsg)) {
            // Numbers are queried only for the assigned data ids, and only when no earlier step
            // filled the map.
            if (null == this.idNumMap) {
                QFilter[] filters = new QFilter[] {new QFilter("id", "in", this.dataIds)};
                this.idNumMap = new HashMap<>(this.dataIds.size());
                try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), this.entityId, "id, number", filters)) {
                    ds.forEach(dsRow -> idNumMap.put(dsRow.getLong("id"), dsRow.getString("number")));
                }
            }
            Map<Long, Map<Long, String>> result = response.getResult();
            BaseDataAssignServiceHelper.noticeAfterAssignError(result, this.idNumMap, this.getView());
            return;
        }
        // 分配失败。%s
        this.getView().showErrorNotification(String.format(ResManager.loadKDString("分配失败。%s", "AssignWithOrgListPlugin_2", SYSTEM_TYPE,new Object[0]), errorMsg));
    }

}
