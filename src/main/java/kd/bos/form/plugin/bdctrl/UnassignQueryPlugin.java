/*
 * Lists base data records that an assigning organization could still hand on to an organization
 * picked in a tree of control units, and assigns the rows the user selects. initialize picks one
 * of three bill lists from the entity's type and shows only that one. afterCreateNewData then
 * fills the assigning-org field, builds the org tree and loads the list. Every reload goes through
 * queryData, which builds an id filter and keeps it serialized in the page cache; setFilter puts
 * that filter on the list each time it loads. The page cache also holds the quick-search fields,
 * the tree-search position and the org tree as JSON. executeAssign validates the rows, adds
 * ancestor nodes for tree data, works out the receiving orgs, calls AssignService and reloads.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.ctsy.utils.CtsyDBUtils;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.AssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.plugin.bdctrl.helper.BaseDataAssignServiceHelper;
import kd.bos.form.plugin.bdctrl.helper.BaseDataCommonServiceHelper;
import kd.bos.form.plugin.bdctrl.validator.BaseDataAssignPreValidator;
import kd.bos.form.plugin.bdctrl.validator.TreeBaseDataAssignPreValidator;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.list.query.impl.CountQuery;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class UnassignQueryPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener, SetFilterListener {

    /**
     * Control keys and custom-parameter names. ENTITYNUMBER is the custom parameter that every
     * handler reads to learn which base data entity the page works on.
     */
    public static final String TREEVIEW = "treeviewap";
    public static final String BASEDATAUSEREGSUFFIX = "UseReg";
    public static final String BASEDATAEXCSUFFIX = "Exc";
    public static final String ENTITYNUMBER = "entityNumber";
    public static final String BILLLISTAP = "billlistap";
    public static final String FILEDLIST = "filedList";
    public static final String SEARCHFILED = "searchfiled";
    public static final String BOS_FORM_BUSINESS = "bos-bd-formplugin";
    public static final String STATUS = "status";
    
    /**
     * Together these two page-cache keys remember the last tree search: the text and the node it
     * landed on, so pressing enter again with the same text moves to the next match.
     */
    private static final String SEARCH_TEXT_KEY = "searchTextKey";
    private static final String SELECTED_NODE_KEY = "selectedNodeKey";
	private static final String BTN_ASSIGN = "btn_assign";
	private static final String TREE_BILL_LIST = "billlistap2";
	private static final String BDMATERIALINFO_BILL_LIST = "billlistap3";

	private static final String KEY_BILL_LIST_SEARCH = "searchap";
    private static final String KEY_TREE_SEARCH = "searchap_tree";
    /**
     * Page-cache key for the whole pruned org tree as JSON; tree search reads it instead of
     * querying orgs again.
     */
    private static final String CACHE_ALL_ORG = "cache_all_org";
    private static final String KEY_ASSIGN_ORG = "assignorg";
    /**
     * Page-cache key for the serialized QFilter built by queryData; setFilter reads it on every
     * list load.
     */
    private static final String CACHE_BILL_LIST_FILTER = "idFilter";

    @Override
    public void initialize() {
        super.initialize();
        // 获取实体标识
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
        // 判断是否树表类型
        boolean isTreeType = BaseDataCommonService.isTreeType(entityNumber);
        // 是否使用其他主数据id类型
        boolean isMaterialInfo  = BaseDataCommonService.isOtherMasterIdType(entityNumber);
        // Sets the entity form id on all three lists, but returns only the one that matches the
        // entity type. A tree type wins over the other-master-id type.
        BillList billList = getBillList(entityNumber, isTreeType, isMaterialInfo);

        //添加创建数据源事件
        billList.addCreateListDataProviderListener(args -> {
            IListDataProvider provider = args.getListDataProvider();
            if (null == provider){
                args.setListDataProvider(new ListDataProviderImpl(!isTreeType));
            }
        });

        // Exactly one of the three lists is left visible; the other two stay hidden but still
        // carry the form id.
        if (isTreeType) {
            getView().setVisible(true, TREE_BILL_LIST);
            getView().setVisible(false, BILLLISTAP);
            getView().setVisible(false, BDMATERIALINFO_BILL_LIST);
        } else {
            if(isMaterialInfo){
                getView().setVisible(true, BDMATERIALINFO_BILL_LIST);
                getView().setVisible(false, TREE_BILL_LIST);
                getView().setVisible(false, BILLLISTAP);
            }else{
                getView().setVisible(true, BILLLISTAP);
                getView().setVisible(false, BDMATERIALINFO_BILL_LIST);
                getView().setVisible(false, TREE_BILL_LIST);
            }
        }
    }

    /**
     * The treeBillList listener is added whatever the entity type, but it only affects the tree
     * list, which is shown for tree entities alone.
     */
    private BillList getBillList(String entityNumber, boolean isTreeType, boolean isMaterialInfo) {
        BillList billList = this.getControl(BILLLISTAP);
        //设置列表的实体标识
        billList.setBillFormId(entityNumber);
        BillList treeBillList = this.getControl(TREE_BILL_LIST);
        treeBillList.setBillFormId(entityNumber);
        //添加创建数据源事件
        treeBillList.addCreateListDataProviderListener(args -> {
            IListDataProvider provider = args.getListDataProvider();
            if (null == provider){
                args.setListDataProvider(new ListDataProviderImpl(isTreeType));
            }
        });
        BillList bdBillList = this.getControl(BDMATERIALINFO_BILL_LIST);
        bdBillList.setBillFormId(entityNumber);

        if(isTreeType){
            return treeBillList;
        }else{
            return isMaterialInfo ? bdBillList : billList;
        }
    }

    /**
     * Works out the active list again from the custom parameter on each call rather than caching
     * it, so it returns the same control that initialize made visible.
     */
    private BillList getBillList() {
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
        boolean isTreeType = BaseDataCommonService.isTreeType(entityNumber);
        boolean isMaterialInfo  = BaseDataCommonService.isOtherMasterIdType(entityNumber);
        if(isTreeType){
            return this.getControl(TREE_BILL_LIST);
        }else{
            return isMaterialInfo ? this.getControl(BDMATERIALINFO_BILL_LIST) : this.getControl(BILLLISTAP);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Besides the assign button and tree listeners, the set-filter listener goes only on the
        // active list, so only that list gets the cached id filter.
        super.registerListener(e);
        addClickListeners(BTN_ASSIGN);
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
        BillList billList = getBillList();
        billList.addSetFilterListener(this);
        TreeView tvLeft = this.getControl(TREEVIEW);
        tvLeft.addTreeNodeClickListener(this);
        Search treeSearch = this.getControl(KEY_TREE_SEARCH);
        treeSearch.addEnterListener(this);
        OrgEdit orgEdit = this.getControl(KEY_ASSIGN_ORG);
        // Limits the assigning-org F7 to control units of the entity's control view that the user
        // has permission for.
        orgEdit.addBeforeF7SelectListener(event -> {
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityNumber);
            // With no control view, an id-in-empty-list filter leaves nothing to pick.
            if (null == ctrlView){
                event.addCustomQFilter(new QFilter("id", "in", Collections.emptyList()));
            }else {
                parameter.setCustomParam("orgViewSchemeNumber", ctrlView.getString("number"));
                parameter.setCustomParam("orgFuncId", ctrlView.getString("treetype"));
                // 增加是否是业务管控单元的过滤
                ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
                if (null == listFilterParameter){
                    listFilterParameter = new ListFilterParameter();
                    parameter.setListFilterParameter(listFilterParameter);
                }
	            // An optional serialized filter that the opener passes in the viewOrgFilter custom
	            // parameter.
	            Object param = this.getView().getFormShowParameter().getCustomParam("viewOrgFilter");
	            if (null != param) {
		            listFilterParameter.setFilter(QFilter.fromSerializedString(param.toString()));
	            }

                // 获取当前用户id
                long userId = RequestContext.get().getCurrUserId();
                // 根据实体编码获取实体信息
                MainEntityType met = (MainEntityType)EntityMetadataCache.getDataEntityType(entityNumber);
                // 获取appid
                String appNumber = this.getView().getFormShowParameter().getAppId();
                // appId stays null when the form has no app number. It falls back to the entity's
                // own app only when the app lookup throws.
                String appId = null;
                if (!StringUtils.isBlank(appNumber)) {
                    try {
                        appId = AppMetadataCache.getAppInfo(appNumber).getId();
                    }catch (Exception ex){
                        appId = met.getAppId();
                    }
                }
                HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNumber, "80513208000000ac");
                // With no permission result, setFilter replaces any viewOrgFilter set above with
                // an org = -1 condition.
                if (result == null) {
                    listFilterParameter.setFilter(new QFilter("org", "=", -1));
                } else {
                    List<QFilter> filters = new ArrayList<>();
                    // Users with all-org permission get no id restriction. Either way, the choice
                    // is narrowed to orgs marked as control units.
                    if (!result.hasAllOrgPerm()) {
                        filters.add(new QFilter("id", "in", result.getHasPermOrgs()));
                    }
                    filters.add(new QFilter("structure.isctrlunit", "=", Boolean.TRUE));
                    listFilterParameter.setQFilters(filters);
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String entityNumber = (String) parameter.getCustomParam(ENTITYNUMBER);
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityNumber);
        if (null == ctrlView){
            return;
        }
        Long useOrgId = Long.valueOf(Objects.toString(parameter.getCustomParam("useOrgId"), "0"));
        getModel().setValue(KEY_ASSIGN_ORG, useOrgId);
        initOrgTree((Long)ctrlView.getPkValue());
        // false here means queryData puts the filter straight into the list's filter parameter
        // instead of reloading the list.
        refresh(false);
    }

    public void search(SearchEnterEvent searchEnterEvent) {
        // Serves two search boxes: the list quick search and the org tree search.
        Search search = (Search) searchEnterEvent.getSource();
        if (KEY_BILL_LIST_SEARCH.equals(search.getKey())) {
            List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
            if (searchFields != null) {
                // Only the first search-field entry is read; its field names and values are kept
                // as JSON in the page cache for packSearchFilter.
                List<String> filedList = (List<String>) searchFields.get(0).get("fieldName");
                List<String> text = (List<String>) searchFields.get(0).get("value");
                String fileStr = SerializationUtils.toJsonString(filedList);
                String value = SerializationUtils.toJsonString(text);
                this.getPageCache().put(FILEDLIST, fileStr);
                this.getPageCache().put(SEARCHFILED, value);
            } else {
                // A null field list clears the stored search, so the next queryData adds no text
                // condition.
                this.getPageCache().put(FILEDLIST, null);
                this.getPageCache().put(SEARCHFILED, null);
            }
            refresh(true);
        }else if(KEY_TREE_SEARCH.equals(search.getKey())){
            String searchText = searchEnterEvent.getText();
            // Blank text also forgets the last search position, so the next search starts again
            // from the first match.
            if (StringUtils.isBlank(searchText)){
                this.getPageCache().remove(SEARCH_TEXT_KEY);
                this.getPageCache().remove(SELECTED_NODE_KEY);
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u8f93\u5165\u67e5\u8be2\u5173\u952e\u5b57\u3002",
                        "UnassignTreeQueryPlugin_0", BOS_FORM_BUSINESS));//搜索
            }else {
                refreshBySearchOrg(searchText);
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        queryData(String.valueOf(nodeId), true);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        String idFilterStr = this.getPageCache().get(CACHE_BILL_LIST_FILTER);
        QFilter idFilter = QFilter.fromSerializedString(idFilterStr);
        e.getCustomQFilters().clear();
        e.getCustomQFilters().add(idFilter);
        super.setFilter(e);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // Changing the assigning org reloads the list for the org currently selected in the tree.
        IDataEntityProperty property = e.getProperty();
        if (KEY_ASSIGN_ORG.equals(property.getName())) {
            refresh(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (BTN_ASSIGN.equals(control.getKey())) {
            executeAssign();
        }
    }

    /**
     * Order matters: validation runs on the ids the user selected, and only after that are tree
     * data widened to include ancestor nodes.
     */
    private void executeAssign(){
        FormShowParameter parameter = getView().getFormShowParameter();
        String entity = (String)parameter.getCustomParam(ENTITYNUMBER);
        //是否开启了跨租户主数据管控
        if(CtsyDBUtils.ctsyBaseDataUseOnly(entity)){
            this.getView().showTipNotification(ResManager.loadKDString("\u5f00\u542f\u4e86\u8de8\u79df\u6237\u4e3b\u6570\u636e\u57df\u7ba1\u63a7\uff0c\u5f53\u524d\u64cd\u4f5c\u4e0d\u652f\u6301\uff0c\u8bf7\u5230\u96c6\u56e2\u79df\u6237\u6267\u884c\u3002",
                    "UnassignQueryPlugin_3", BOS_FORM_BUSINESS));
            return;
        }
        boolean isTreeType = BaseDataCommonService.isTreeType(entity);
        BillList billList = getBillList();
        ListSelectedRowCollection selectRows = billList.getSelectedRows();
        if (selectRows.isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u5206\u914d\u7684\u6570\u636e\u3002",
                    "UnassignQueryPlugin_1", BOS_FORM_BUSINESS));
            return;
        }
        // Maps each selected id to its number so that failures can be reported by number. Rows
        // with the same id collapse into one entry.
        Map<Long, String> idNumMap = new HashMap<>(selectRows.size());
        for (ListSelectedRow row : selectRows) {
            idNumMap.put(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())), row.getNumber());
        }
        List<Long> dataIds = new ArrayList<>(idNumMap.keySet());
        Object value = getModel().getValue(KEY_ASSIGN_ORG);
        // With no assigning org the method returns quietly, without any notice.
        if (Objects.isNull(value)){
            return;
        }
        // The org field value may be a DynamicObject (its pk is used) or a plain id value that is
        // parsed as a Long.
        Long useOrgId = value instanceof DynamicObject ? (Long) ((DynamicObject)value).getPkValue() :
                Long.valueOf(value.toString());
        BaseDataAssignPreValidator validator;
        // Tree entities get the tree validator, which is also given the assigning org.
        if (isTreeType){
            validator = new TreeBaseDataAssignPreValidator(getView(), entity, "assign", useOrgId);
        }else {
            validator = new BaseDataAssignPreValidator(getView(), entity, "assign");
        }
        String appId = (String)parameter.getCustomParam("appId");
        if (!validator.validateDataWithSpecificOpType(appId, useOrgId, dataIds)){
            return;
        }
        if (isTreeType){
            dataIds = fillAllSupDataNode(entity, dataIds, useOrgId);
        }
        // The strategy returned by the validator decides whether the data go only to the selected
        // org or also to its superiors below the assigning org.
        String strategy = validator.getAssignQueryCtrlStrategy();
        List<Long> orgIds = getReceiveDataOrgIds(entity, strategy, useOrgId);
        // Marks the log entries written by the assign call as coming from an interface operation.
        BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
        AssignService assignService = new AssignService(entity, false);
        BaseDataResponse response = assignService.assign(useOrgId, appId, new HashSet<>(dataIds), new HashSet<>(orgIds)
                , false);
        // Counts as success only when the response succeeds and carries no result entries. Any
        // result map goes to the helper with idNumMap so it can show errors per record number.
        if (response.isSuccess() && CollectionUtils.isEmpty(response.getResult())){
            getView().showSuccessNotification(ResManager.loadKDString("\u5206\u914d\u6210\u529f\u3002",
                    "UnassignQueryPlugin_2", BOS_FORM_BUSINESS));
        }else {
			Map<Long, Map<Long, String>> checkAssignRes = (Map<Long, Map<Long,
					String>>) response.getResult();
        	BaseDataAssignServiceHelper.noticeAfterAssignError(checkAssignRes, idNumMap, getView());
        }
        // Reloads in both cases so that assigned rows drop out of the unassigned list.
        refresh(true);
    }

    /**
     * 返回列表显示数据，和所有上级节点id
     */
    private List<Long> fillAllSupDataNode(String entity, List<Long> dataIds, Long useOrgId) {
        // In the first branch the service returns the integrity node ids for the selected ids and
        // the assigning org. An empty answer falls back to the ids as selected.
        TreeBaseDataCommonService service = new TreeBaseDataCommonService(entity);
        if (TreeBaseDataCommonService.isAssignUnDetail(entity)){
            List<Long> integrityNodeIds = service.getIntegrityNodeIds(new HashSet<>(dataIds), useOrgId);
            return integrityNodeIds.isEmpty() ? dataIds : integrityNodeIds;
        }else {
            // In the other branch only leaf rows are passed to getAllTreeNode, and its map keys
            // become the ids. A selection with no leaves, or an empty map, falls back to the ids
            // as selected.
            QFilter[] filters = {new QFilter("id", "in", dataIds)};
            DynamicObjectCollection collection = QueryServiceHelper.query(entity, "id, number, longnumber, isleaf", filters);
            List<DynamicObject> leafNodes = new ArrayList<>(collection.size());
            for (DynamicObject data : collection) {
                if (data.getBoolean("isleaf")){
                    leafNodes.add(data);
                }
            }
            Map<Long, String> treeIdsMap = service.getAllTreeNode(leafNodes, useOrgId);
            return treeIdsMap.isEmpty() ? dataIds : new ArrayList<>(treeIdsMap.keySet());
        }
    }

    private List<Long> getReceiveDataOrgIds(String entity, String strategy, Long assignOrgId){
        // Precondition: an org is selected in the tree; otherwise get(0) fails on an empty list.
        TreeView treeView = this.getView().getControl(TREEVIEW);
        List<String> selectOrgIds = treeView.getTreeState().getSelectedNodeId();
        Long selectOrgId = Long.valueOf(selectOrgIds.get(0));
        // Strategy "2" sends the data only to the selected org.
        if ("2".equals(strategy)){
            return new ArrayList<>(Collections.singletonList(selectOrgId));
        }
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        // Superiors of the selected org are looked up in the entity's control view; if there are
        // none, only the selected org receives the data.
        List<Long> supperOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView.getString("number"), selectOrgId);
        if (CollectionUtils.isEmpty(supperOrgIds)){
            return new ArrayList<>(Collections.singletonList(selectOrgId));
        }
        // Keeps the superiors that come after the assigning org in the returned list, then adds
        // the selected org. Example: superiors [A, B, C] with assigning org A gives index 1 and
        // the result [B, C, selected]. If the assigning org is not in the list, indexOf gives -1,
        // index becomes 0, and every superior is kept.
        int index = supperOrgIds.indexOf(assignOrgId) + 1;
        List<Long> orgIds = new ArrayList<>(supperOrgIds.subList(index, supperOrgIds.size()));
        orgIds.add(selectOrgId);
        return orgIds;
    }

    private void initOrgNode(OrgTreeParam param, TreeNode rootNode, Long viewId) {
        // Collects the control-unit org ids of this view as strings, so they can be compared
        // directly with TreeNode ids.
        SqlBuilder builder = new SqlBuilder();
        builder.append("select forgid from t_org_structure where " +
                "fisctrlunit = '1' and fviewid = ?;", new Object[]{viewId});
        Set<String> cuOrgIds = DB.query(DBRoute.basedata, builder, rs -> {
            Set<String> result = new HashSet<>(16);
            while (rs.next()){
                result.add(rs.getString("forgid"));
            }
            return result;
        });
        // Loads the root's children through the same param object, now pointed at the root id,
        // then prunes them before attaching. The root itself is never checked against the
        // control-unit set.
        param.setId(Long.parseLong(rootNode.getId()));
        List<TreeNode> children = OrgUnitServiceHelper.getTreeChildren(param);
        removeUnCuOrgNode(children, cuOrgIds);
        if (CollectionUtils.isEmpty(children)){
            // An empty child list is stored as null rather than as an empty list.
            rootNode.setChildren(null);
        }else {
            rootNode.addChildren(children);
        }
        // Caches the pruned tree as JSON; refreshBySearchOrg searches this copy.
        this.getView().getPageCache().putBigObject(CACHE_ALL_ORG, SerializationUtils.toJsonString(rootNode));
    }

    /**
     * Prunes in place and recursively. Removing a node drops its whole subtree, so a control unit
     * below a non-control-unit parent is lost too. Example: A (control unit) → B (not) → C
     * (control unit) leaves A alone, and A's children become null.
     */
    private void removeUnCuOrgNode(List<TreeNode> nodes, Set<String> cuOrgIds) {
        if (CollectionUtils.isEmpty(nodes)){
            return;
        }
        Iterator<TreeNode> iterator = nodes.iterator();
        while (iterator.hasNext()){
            TreeNode node = iterator.next();
            if (!cuOrgIds.contains(node.getId())){
                iterator.remove();
            }else {
                removeUnCuOrgNode(node.getChildren(), cuOrgIds);
                if (CollectionUtils.isEmpty(node.getChildren())){
                    node.setChildren(null);
                }
            }
        }
    }

    private void refreshBySearchOrg(String searchText) {
        // Searches only the cached tree, so the search works after initOrgNode has cached the tree
        // for this page.
        String orgString = getPageCache().getBigObject(CACHE_ALL_ORG);
        if (StringUtils.isBlank(orgString)){
            this.getView().showTipNotification(ResManager.loadKDString("\u7ec4\u7ec7\u4e0d\u5b58\u5728\u3002",
                    "UnassignTreeQueryPlugin_1", BOS_FORM_BUSINESS));//搜索无结果
            return;
        }
        TreeNode rootNode = SerializationUtils.fromJsonString(orgString, TreeNode.class);

        // Collects the nodes whose text matches, in tree order, into a fresh list.
        List<TreeNode> treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText,
                BaseDataCommon.BATCH_MAX);
        if (CollectionUtils.isEmpty(treeNodes)){
            this.getView().showTipNotification(ResManager.loadKDString("\u7ec4\u7ec7\u4e0d\u5b58\u5728\u3002",
                    "UnassignTreeQueryPlugin_1", BOS_FORM_BUSINESS));//搜索无结果
            return;
        }
        TreeView treeView = this.getView().getControl(TREEVIEW);
        String oldSearchText = getPageCache().get(SEARCH_TEXT_KEY);
        // New text: focus the first match, expand its parent so the node is visible, remember the
        // text and node, then load its data.
        if (!searchText.equals(oldSearchText)){
            TreeNode focusNode = treeNodes.get(0);
            treeView.expand(focusNode.getParentid()); //展开上一级
            String nodeId = focusNode.getId();
            treeView.showNode(nodeId);
            treeView.focusNode(focusNode);
            getPageCache().put(SEARCH_TEXT_KEY, searchText);
            getPageCache().put(SELECTED_NODE_KEY, nodeId);
            queryData(nodeId, true);
        }else {
            // 同一关键字再次搜索时定位到下一个匹配节点
            String lastSelectedNodeId = getPageCache().get(SELECTED_NODE_KEY);
            // Same text again: move to the match after the one chosen last, wrapping to the first.
            // Example: with 3 matches and the last at index 2, index becomes 0. If the last node
            // is no longer among the matches, nothing changes.
            for (int i = 0; i < treeNodes.size(); i++) {
                TreeNode node = treeNodes.get(i);
                String nodeId = node.getId();
                if (nodeId.equals(lastSelectedNodeId)){
                    int index = i + 1 >= treeNodes.size() ? 0 : i + 1;
                    TreeNode focusNode = treeNodes.get(index);
                    String focusNodeId = focusNode.getId();
                    // Unlike the new-text branch, this branch expands the matched node itself, not
                    // its parent.
                    treeView.expand(focusNodeId);
                    treeView.showNode(focusNodeId);
                    treeView.focusNode(focusNode);
                    getPageCache().put(SELECTED_NODE_KEY, focusNodeId);
                    queryData(focusNodeId, true);
                    return;
                }
            }
        }
    }

    private void refresh(boolean needRefresh){
        TreeView treeView = this.getView().getControl(TREEVIEW);
        // Uses the first selected tree node. With none selected, the list is only cleared and the
        // cached filter is left as it was.
        List<String> orgIds = treeView.getTreeState().getSelectedNodeId();
        if (!orgIds.isEmpty()){
            queryData(orgIds.get(0), needRefresh);
        }else {
            BillList billList = getBillList();
            billList.clearSelection();
            billList.clearEntryState();
            billList.clearData();
        }
    }

    private void queryData(String selectedOrg, boolean needRefresh) {
        BillList billList = getBillList();
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
        Object value = getModel().getValue(KEY_ASSIGN_ORG);
        // With no assigning org, the list is cleared and an empty id filter is cached, so any
        // later load through setFilter shows no rows.
        if (Objects.isNull(value)){
            billList.clearSelection();
            billList.clearEntryState();
            billList.clearData();
            getPageCache().put(CACHE_BILL_LIST_FILTER, new QFilter("id", "in", Collections.emptyList()).toSerializedString());
            if (needRefresh){
                billList.refresh();
            }
            return;
        }
        String useOrgId = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue().toString() : value.toString();
        // Hides the assign button when the selected org is the assigning org itself, since nothing
        // can be assigned to oneself.
        getView().setVisible(!selectedOrg.equals(useOrgId), BTN_ASSIGN);
        QFilter filter;
        // The new data model gets its filter from AssignQueryService; older models build it here
        // from SQL over the entity's tables.
        if (BaseDataCommonService.isNewModel(entityNumber)){
            AssignQueryService service =new AssignQueryService(entityNumber);
            filter = service.queryUnAssignDataFilter(Long.valueOf(selectedOrg), Long.valueOf(useOrgId));
        }else {
            filter = getBillListFilterOnOldModel(selectedOrg, entityNumber, useOrgId);
        }
        // The quick-search condition is ANDed in before caching, so the search survives tree
        // clicks and org changes.
        filter = packSearchFilter(filter, entityNumber);
        getPageCache().put(CACHE_BILL_LIST_FILTER, filter.toSerializedString());
        billList.clearSelection();
        // A refresh reloads the list, which calls setFilter to read the cached filter. Without a
        // refresh the filter is written directly into the list's filter parameter.
        if (needRefresh){
            billList.refresh();
        }else {
            billList.getFilterParameter().getQFilters().clear();
            billList.getFilterParameter().getQFilters().add(filter);
        }
    }

    private QFilter getBillListFilterOnOldModel(String selectedOrg, String entityNumber, String useOrgId){
        // Same org on both sides yields an id-in-empty filter, which matches nothing.
        if (selectedOrg.equals(useOrgId)){
            return new QFilter("id", "in", Collections.emptyList());
        }
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        Long assignOrgId = Long.valueOf(useOrgId);
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityNumber);
        List<Long> superOrgList = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView.getString("number"),
                Long.parseLong(selectedOrg));
        List<QFilter> filters = new ArrayList<>(5);
        String billStatusKey = dt.getBillStatus();
        // The audited-status condition is added only when the entity has a bill status field that
        // is stored in the database.
        boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
        if (!isIgnoreStatus){
            filters.add(new QFilter(billStatusKey, "=", BillStatus.C.name()));
        }
        // If the assigning org is a superior of the selected org, the set of ids is worked out
        // step by step in getGraduallyFilter.
        if (superOrgList.contains(assignOrgId)){
            filters.add(getGraduallyFilter(entityNumber, dt, superOrgList, assignOrgId, Long.valueOf(selectedOrg)));
        }else {
            String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entityNumber);
            // Otherwise only records that have ctrlstrategy "2", were created by the assigning
            // org, are their own master record, and have no row in the usereg table for the
            // selected org are kept.
            filters.add(new QFilter("ctrlstrategy", "=", "2"));
            filters.add(new QFilter("createorg", "=", assignOrgId));
            filters.add(QFilter.sqlExpress("id", "=", masterIdFieldName));
            filters.add(QFilter.sqlExpress("id", "not in", "(select fdataid from "+
                    dt.getAlias() +"usereg where fuseorgid = "+ selectedOrg +")"));
        }
        // ANDs every condition together. Each branch above adds at least one filter, so get(0)
        // always exists.
        QFilter filter = filters.get(0);
        for (int i = 1; i < filters.size(); i++) {
            filter = filter.and(filters.get(i));
        }
        return filter;
    }

    private QFilter getGraduallyFilter(String entity, BillEntityType dt, List<Long> supperOrgIds, Long assignOrgId,
                                       Long selectOrgId) {
        // Result is an id-in filter over records the assigning org uses and the selected org does
        // not, minus records excluded by the master-id checks below.
        Set<Long> assignOrgDataIs = new HashSet<>(16);
        Set<Long> selectOrgDataIds = new HashSet<>(16);
        String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entity);
        DBRoute route = DBRoute.of(dt.getDBRouteKey());
        String tableName = dt.getAlias() + "_U";
        SqlBuilder builder = new SqlBuilder();
        // Reads use rows of the _U table for the assigning and selected orgs, restricted to
        // records with ctrlstrategy 1 or 2. Records whose id differs from their master id, with
        // strategy 2 and created by the assigning org, are left out.
        builder.append("select u.fdataid id, u.fuseorgid orgId from").append(tableName)
                .append(" u join ").append(dt.getAlias()).append(
                "t on t.fid = u.fdataid where t.fctrlstrategy in ('1', '2') and")
                .appendIn("u.fuseorgid", Arrays.asList(new Object[]{assignOrgId, selectOrgId}))
                .append("and not exists (select tx.fid from").append(dt.getAlias())
                .append(" tx where tx.fid != tx.").append(masterIdFieldName)
                .append(" and tx.fctrlstrategy = '2' and t.fid = tx.fid")
                .append("and tx.fcreateorgid = ?)", assignOrgId);
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), route, builder)) {
            while (ds.hasNext()){
                Row row = ds.next();
                // Splits the ids by which of the two orgs uses them.
                if (assignOrgId.equals(row.getLong("orgId"))){
                    assignOrgDataIs.add(row.getLong("id"));
                }else {
                    selectOrgDataIds.add(row.getLong("id"));
                }
            }
        }
        // Ids the selected org already uses are not offered again. An empty remainder returns at
        // once as an empty id filter.
        assignOrgDataIs.removeIf(selectOrgDataIds::contains);
        if (assignOrgDataIs.isEmpty()){
            return new QFilter("id", "in", assignOrgDataIs);
        }
        builder = new SqlBuilder();
        // Finds strategy-2 records that are their own master but were created by another org;
        // these are taken out of the candidates.
        builder.append("select fid from", new Object[0]).append(dt.getAlias(), new Object[0]).append(
                "where fctrlstrategy = '2' and fid = ", new Object[0])
                .append(masterIdFieldName, new Object[0]).append("and fcreateorgid != ?;", assignOrgId);
        List<Long> freeList = DB.query(route, builder, rs -> {
            List<Long> dataIs = new ArrayList<>(10);
            while (rs.next()){
                dataIs.add(rs.getLong("fid"));
            }
            return dataIs;
        });
        assignOrgDataIs.removeAll(freeList);
        // With no candidates left, or no data at the selected org to check against, the current
        // candidates are final.
        if (assignOrgDataIs.isEmpty() || selectOrgDataIds.isEmpty()){
            return new QFilter("id", "in", assignOrgDataIs);
        }
        Set<Long> orgIds = new HashSet<>(supperOrgIds);
        orgIds.add(selectOrgId);
        builder = new SqlBuilder();
        // Groups records created by the selected org or any superior (strategy 1 or 2, not their
        // own master) under their master id.
        builder.append("select fid, ", new Object[0]).append(masterIdFieldName, new Object[0]).append("from", new Object[0]).append(
                dt.getAlias(), new Object[0]).append("where ", new Object[0]);
        builder.appendIn("fcreateorgid", orgIds.toArray()).append("and", new Object[0]);
        builder.appendIn("fctrlstrategy", new Object[]{"1", "2"});
        builder.append("and fid !=", new Object[0]).append(masterIdFieldName, new Object[0]);
        Map<Long, Set<Long>> mid2IdMap = DB.query(route, builder, rs -> {
            Map<Long, Set<Long>> result = new HashMap<>(16);
            while (rs.next()){
                result.computeIfAbsent(rs.getLong(masterIdFieldName), k -> new HashSet<>(16))
                        .add(rs.getLong("fid"));
            }
            return result;
        });
        // If any record of a master group is already used by the selected org, the whole group and
        // its master id are removed. Example: master 10 with records {11, 12}, selected org uses
        // 12, candidates {10, 11, 13} → {13}.
        for (Map.Entry<Long, Set<Long>> entry : mid2IdMap.entrySet()) {
            Set<Long> dataIds = entry.getValue();
            for (Long dataId : dataIds) {
                if (selectOrgDataIds.contains(dataId)){
                    assignOrgDataIs.removeAll(dataIds);
                    assignOrgDataIs.remove(entry.getKey());
                    break;
                }
            }
        }
        return new QFilter("id", "in", assignOrgDataIs);
    }

    private QFilter packSearchFilter(QFilter idFilter, String entity) {
        // Reads the field names and values stored by search(); both must be present for a text
        // condition to be added.
        String filedListStr = this.getPageCache().get(FILEDLIST);
        String filedValue = this.getPageCache().get(SEARCHFILED);
        if (StringUtils.isNotBlank(filedListStr) && StringUtils.isNotBlank(filedValue)) {
            List<String> filedList = (List<String>) SerializationUtils.fromJsonString(filedListStr, List.class);
            List<String> values = (List<String>) SerializationUtils.fromJsonString(filedValue, List.class);
            if (!CollectionUtils.isEmpty(filedList) && !CollectionUtils.isEmpty(values)) {
                boolean isMaterialInfo  = BaseDataCommonServiceHelper.isMaterialInfo(entity);
                String field;
                // For the material-info type, field names are read through the masterid reference.
                if (isMaterialInfo) {
                    field = String.format("masterid.%s", filedList.get(0));
                } else {
                    field = filedList.get(0);
                }

                // Builds one OR over every field and value pair using like %value%. Example:
                // fields [number, name] with values [a] gives number like %a% OR name like %a%.
                QFilter orFilter = null;
                for (String value : values) {
                    if (orFilter == null) {
                        orFilter = new QFilter(field, "like", "%" + value + "%");
                    } else {
                        orFilter = orFilter.or(new QFilter(field, "like", "%" + value + "%"));
                    }

                }
                // The loop starts at 1 because the first field was handled above; later fields
                // extend the same OR chain.
                for (int i = 1; i < filedList.size(); i++) {
                    if (isMaterialInfo) {
                        field = String.format("masterid.%s", filedList.get(i));
                    } else {
                        field = filedList.get(i);
                    }
                    for (String value : values) {
                        if (orFilter == null) {
                            orFilter = new QFilter(field, "like", "%" + value + "%");
                        } else {
                            orFilter = orFilter.or(new QFilter(field, "like", "%" + value + "%"));
                        }
                    }
                }
                // The OR group is ANDed with the id filter, so search can only narrow the
                // unassigned rows.
                idFilter = idFilter.and(orFilter);
            }


        }

        return idFilter;
    }

    /**
     * Builds the root of the control view with hidden parents filled in, attaches the pruned
     * children and the cached copy through initOrgNode, then shows and focuses the root.
     */
    private void initOrgTree(Long orgViewId) {
        TreeView treeView = this.getControl(TREEVIEW);
        OrgTreeParam param = new OrgTreeParam();
        param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
        param.setOrgViewId(orgViewId);
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        // A missing root stops page setup with a business exception.
        if (rootNode == null) {
            throw new KDBizException(
                    ResManager.loadKDString("\u67e5\u8be2\u4e1a\u52a1\u5355\u5143\u6839\u7ec4\u7ec7\u5931\u8d25\u3002", "UnassignQueryPlugin_0",
                            BOS_FORM_BUSINESS));
        }
        initOrgNode(param, rootNode, orgViewId);
        treeView.addNode(rootNode);
        treeView.focusNode(rootNode);
    }
    
    /**
     * A list data provider that can be turned off: when needLoad is false it returns no rows and a
     * count of 0, so the list control never queries the entity.
     */
    private static final class ListDataProviderImpl extends ListDataProvider {

        private boolean needLoad;

        private ListDataProviderImpl(boolean needLoad){
            this.needLoad = needLoad;
        }

        @Override
        public DynamicObjectCollection getData(final int start, final int limit) {
            if (!needLoad){
                return new DynamicObjectCollection(getQueryBuilder().getReturnEntityType(), null);
            }
            DynamicObjectCollection collection = super.getData(start, limit);
            QueryResult queryResult = getQueryResult();
            queryResult.setDataCount(collection.size());
            queryResult.setCollection(collection);
            return collection;
        }

        /**
         * When loading, the total count comes from a separate count query built from the same
         * query builder.
         */
        public int getRealCount() {
            return needLoad ? CountQuery.getCount(getQueryBuilder()) : 0;
        }
    }
}
