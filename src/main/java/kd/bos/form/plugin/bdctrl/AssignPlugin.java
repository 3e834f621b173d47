/*
 * Lets a user assign selected base data records to organizations chosen in an organization tree.
 * initialize limits both record lists to the incoming ids and wires the tree, search and
 * selected-list listeners. afterCreateNewData builds a flat list of control-unit tree nodes and
 * stores it in the page cache. It also reads the first record's ctrlstrategy into the page cache
 * and seeds the tree from either the view root or the use org. The tree query and check handlers
 * answer from that cached node list and mirror the selection into the selected-list control.
 * Pressing the assign button runs permission checks in beforeClick, then validation and
 * executeAssign in click; when personalized data is found, confirmCallBack resumes the assignment
 * using ids held in the page cache.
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
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.AssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.bdctrl.helper.BaseDataAssignServiceHelper;
import kd.bos.form.plugin.bdctrl.helper.PermissionValidatorHelper;
import kd.bos.form.plugin.bdctrl.validator.TreeBaseDataAssignPreValidator;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 分配插件
 */
public class AssignPlugin extends AbstractListPlugin implements TreeNodeQueryListener, SearchEnterListener, TreeNodeCheckListener, F7SelectedListRemoveListener {
    /**
     * 日志
     */
    private static Log logger = LogFactory.getLog(AssignPlugin.class);
    /**
     * 左侧树
     */
    public static final String TREEVIEW = "treeviewap";
    /**
     * 查询回调
     */
    private static final String ASSIGN_QUERY_CALLBACK = "assignQueryCallBack";
    /**
     * 使用组织id
     */
    private Long useOrgId = null;
    /**
     * 已经分配的id
     */
    private static final String ASIGNEDDATAS = "asignedDatas";
    public static final String BILLLIST_AP = "billlistap";
    public static final String ENTITY_NUMBER = "entityNumber";
    public static final String USEORGID = "useOrgId";
    /**
     * Suffix appended to the page id to form the page cache key that holds the control strategy of
     * the data being assigned.
     */
    public static final String _CTRLSTRATEGY = "_ctrlstrategy";
    public static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";
    public static final String ORGID = "org.id";
    public static final String FVIEWID = ":fviewid";
    public static final String FISCTRLUNIT = ":fisctrlunit";
    /**
     * List shown for tree-type entities; the other list is shown for all remaining entities.
     */
    private static final String BILLLISTAP2 = "billlistap2";
    private static final String BILLLISTAP = "billlistap";
    private static final String CTRLSTRATEGY = "ctrlstrategy";
    /**
     * 组织树全量数据
     */
    private static final String ALLORGLIST_KEY = "allOrgListKey";
    /**
     * 缓存当前分配的id
     */
    private static final String CACHE_ASSIGN_ID = "tree_assign_id";
    /**
     * 初始化需要分配的数据id
     */
    private List<Long> initDataIds = null;
    /**
     * 组织树全量数据
     */
    private List<TreeNode> treeNodes = null;
    /**
     * 已选组织列表控件
     */
    private static final String F7_SELECT_LIST = "f7selectedlistap";
    /**
     * 分配按钮
     */
    private static final String BTN_ASSIGN = "btn_assign";
    /**
     * 分配存在个性化数据确认框回调事件
     */
    private static final String CALL_BACK_ACTION = "TREE_DATA_ASSIGN_ACTION";

    /**
     * Registers listeners and sets up both lists before data binding; both lists get the same
     * entity and id filter, and only one of them is made visible.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[]{BTN_ASSIGN, "btn_assign_query"});
        TreeView tvLeft = this.getControl(TREEVIEW);
        tvLeft.addTreeNodeQueryListener(this);
        tvLeft.addTreeNodeCheckListener(this);
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
        F7SelectedList f7SelectedList = this.getControl(F7_SELECT_LIST);
        f7SelectedList.addF7SelectedListRemoveListener(this);
        f7SelectedList.addF7SelectedListRemoveAllListener(this);
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        // getAssignDataIds memoizes its result, so for tree-type entities the expanded id list
        // computed here is reused by afterCreateNewData and search.
        List<Long> assignDataIds = getAssignDataIds();
        QFilter filter = new QFilter("id", "in", assignDataIds);
        BillList billList = this.getControl(BILLLIST_AP);
        billList.setBillFormId(entityNumber);
        // Adding the filter to both lists keeps whichever list is made visible limited to the
        // records passed in, whatever entity kind is opened.
        billList.getFilterParameter().getQFilters().add(filter);
        BillList billList2 = this.getControl(BILLLISTAP2);
        billList2.setBillFormId(entityNumber);
        billList2.getFilterParameter().getQFilters().add(filter);
        // 树型基础资料和普通基础资料各用一个列表，只展示其中一个
        if (BaseDataCommonService.isTreeType(entityNumber)) {
            this.getView().setVisible(true, BILLLISTAP2);
            this.getView().setVisible(false, BILLLISTAP);
        } else {
            this.getView().setVisible(false, BILLLISTAP2);
            this.getView().setVisible(true, BILLLISTAP);
            // Hides one pair of name and number columns: entities of the other master-id type hide
            // the plain name and number, all others hide the masterid.name and masterid.number
            // columns.
            billList.addCreateListColumnsListener(beforeCreateListColumnsArgs -> {
                if (BaseDataCommonService.isOtherMasterIdType(entityNumber)) {
                    beforeCreateListColumnsArgs.getListColumn("name").setVisible(false);
                    beforeCreateListColumnsArgs.getListColumn("number").setVisible(false);
                } else {
                    beforeCreateListColumnsArgs.getListColumn("masterid.name").setVisible(false);
                    beforeCreateListColumnsArgs.getListColumn("masterid.number").setVisible(false);
                }
            });
        }
    }

    /**
     * 绑定数据
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Picks the same list that initialize made visible, so the selection made here is the one
        // click later reads.
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        BillList billList = BaseDataCommonService.isTreeType(entityNumber) ?  this.getControl(BILLLISTAP2) :  this.getControl(BILLLISTAP);
        Map<String, Object> treeParams = new HashMap<>(1);
        // 树控件元数据参数 cpn 设为 false
        treeParams.put("cpn", Boolean.FALSE);
        this.getView().updateControlMetadata(TREEVIEW, treeParams);

        // Preselects every row so all passed records are assignment candidates unless the user
        // deselects some; the refresh and form action push this state to the client.
        billList.selectAllRows();
        billList.refreshData();
        billList.getView().sendFormAction(billList.getView());
    }

    /**
     * 初始化组织数据
     *
     * @param evt
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        // Without a control view for the entity nothing is built, the cached node list stays
        // absent, and the tree handlers below return early.
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityNumber);
        if (null == ctrlView) {
            return;
        }
        List<TreeNode> orgList = getAllOrg(ctrlView);
        // 保存所有组织
        if (!CollectionUtils.isEmpty(orgList)) {
            this.treeNodes = orgList;
            this.getView().getPageCache().putBigObject(ALLORGLIST_KEY, SerializationUtils.toJsonString(orgList));
        }
        // The useOrgId parameter may arrive as Integer or Long; any other type leaves useOrgId
        // null.
        if (null == this.useOrgId) {
            if (this.getView().getFormShowParameter().getCustomParam(USEORGID) instanceof Integer) {
                this.useOrgId = ((Integer) this.getView().getFormShowParameter().getCustomParam(USEORGID)).longValue();
            } else if (this.getView().getFormShowParameter().getCustomParam(USEORGID) instanceof Long) {
                this.useOrgId = (Long) this.getView().getFormShowParameter().getCustomParam(USEORGID);
            }
        }
        // 查询分配数据的控制策略
        List<Long> assignDataIds = getAssignDataIds();
        if (CollectionUtils.isEmpty(assignDataIds)) {
            logger.warn("AssignPlugin: assignDataIds is empty");
            return;
        }
        // Only the first id is queried, so the strategy of that record decides the tree and the
        // assign path for the whole batch; a missing record counts as strategy "1".
        DynamicObject data = QueryServiceHelper.queryOne(entityNumber, "id, createorg, org, ctrlstrategy", new QFilter[]{new QFilter("id", "=", assignDataIds.get(0))});
        String ctrlType = null != data ? data.getString(CTRLSTRATEGY) : "1";
        // Stored under pageId + "_ctrlstrategy" and read again by treeNodeCheck and the
        // three-argument executeAssign.
        this.getPageCache().put(this.getView().getPageId() + _CTRLSTRATEGY, ctrlType);
        Long viewId = (Long) ctrlView.getPkValue();
        // Strategy "2" builds the tree from the view root; every other value builds it from the
        // use org and uses the step-by-step assign path when the value is "1".
        if ("2".equals(ctrlType)) {
            initCUFreeAssignTree(viewId);
            return;
        }
        // A failure here is only logged, so the form still opens, with an empty tree.
        try {
            // init控制单元组织树
            initCUAssignTree(this.useOrgId, viewId);
        } catch (Exception e) {
            logger.error("逐级分配初始化组织树异常", e);
        }
    }


    /**
     * 获取需要分配的数据id
     * @return
     */
    private List<Long> getAssignDataIds() {
        // The ids are resolved once per plugin instance and then served from the field.
        if (null != initDataIds) {
            return initDataIds;
        }
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        initDataIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");
        // 基础资料树需要做完整性处理
        if (BaseDataCommonService.isTreeType(entityNumber)) {
            // For tree-type entities the passed ids are widened by assignAutoDatas, which may add
            // related records and falls back to the original ids when it returns nothing.
            initDataIds = assignAutoDatas(initDataIds);
        }
        return initDataIds;
    }

    /**
     * 查询控制单元组织树节点
     */
    private List<TreeNode> getAllOrg(DynamicObject ctrlView) {
        // Builds a flat list of control-unit nodes from the view root downward; each kept node's
        // children list is also pruned to control units so tree expansion shows only those.
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(ctrlView.getLong("id"));
        // 构建隐藏上级的树
        param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
        // 查询顶层的id
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        if (null == rootNode) {
            return Collections.emptyList();
        }
        // The root id is used to fetch the nodes below the root.
        param.setId(Long.parseLong(rootNode.getId()));
        // 查询所有的一级组织
        List<TreeNode> allChildOrgNodeList = OrgUnitServiceHelper.getTreeChildren(param);
        // 查询所有的控制单元组织
        SqlBuilder builder = new SqlBuilder();
        // Collects the ids of every control-unit org in this view as strings so they can be
        // compared with TreeNode.getId.
        builder.append("select forgid from t_org_structure where fisctrlunit = '1' and fviewid = ?;",
                        new Object[]{ctrlView.getPkValue()});
        Set<String> allCtrlUnitOrgIds = DB.query(DBRoute.basedata, builder, rs -> {
            Set<String> result = new HashSet<>(16);
            while (rs.next()) {
                result.add(rs.getString("forgid"));
            }
            return result;
        });
        List<TreeNode> nodeList = new ArrayList<>(allChildOrgNodeList.size());
        // 根组织下的直属组织
        List<TreeNode> rootNodeChildList = new ArrayList<>(allChildOrgNodeList.size());
        // 当前根组织是否为控制单元
        if (allCtrlUnitOrgIds.contains(rootNode.getId())) {
            rootNode.setChildren(rootNodeChildList);
            nodeList.add(rootNode);
        }
        if (CollectionUtils.isEmpty(allChildOrgNodeList)) {
            return nodeList;
        }
        // 所有的一级控制单元组织
        List<TreeNode> cuOrgChildNodeList = new ArrayList<>(allChildOrgNodeList.size());
        // 剔除非控制单元
        for (TreeNode node : allChildOrgNodeList) {
            if (!allCtrlUnitOrgIds.contains(node.getId())){
                continue;
            }
            List<TreeNode> children = node.getChildren();
            if(!CollectionUtils.isEmpty(children)){
                List<TreeNode> tempChildOrgList = new ArrayList<>(children.size());
                for (TreeNode childrenNode : children) {
                    if (allCtrlUnitOrgIds.contains(childrenNode.getId())) {
                        tempChildOrgList.add(childrenNode);
                    }
                }
                // A node left with no control-unit children gets null instead of an empty list.
                if(!tempChildOrgList.isEmpty()){
                    node.setChildren(tempChildOrgList);
                }else{
                    node.setChildren(null);
                }
            }
            // 记录直属根节点的一级组织
            if (node.getParentid().equals(rootNode.getId())) {
                rootNodeChildList.add(node);
            }
            // 记录所有的一级组织
            nodeList.add(node);
            cuOrgChildNodeList.add(node);
        }
        // 子节点
        getChildNode(cuOrgChildNodeList, nodeList, allCtrlUnitOrgIds);
        return nodeList;
    }

    /**
     * 递归获取控制单元节点
     *
     * @param orgChildrenTreeData 组织树数据
     * @param allOrgs 所有控制单元
     * @param allCtrlUintOrgIds
     */
    private void getChildNode(List<TreeNode> orgChildrenTreeData, List<TreeNode> allOrgs, Set<String> allCtrlUintOrgIds) {
        // Appends control-unit children of each node to allOrgs and replaces each node's children
        // with only those, setting null when none remain.
        for (TreeNode node : orgChildrenTreeData) {
            List<TreeNode> childNode = node.getChildren();
            if (null == childNode || childNode.isEmpty()) {
                continue;
            }
            List<TreeNode> tempChildOrgs = new ArrayList<>(node.getChildren().size());
            for (TreeNode childrenNode : node.getChildren()) {
                if (!allCtrlUintOrgIds.contains(childrenNode.getId())) {
                    continue;
                }
                allOrgs.add(childrenNode);
                tempChildOrgs.add(childrenNode);
            }
            if(!tempChildOrgs.isEmpty()){
                node.setChildren(tempChildOrgs);
            }else{
                node.setChildren(null);
            }
            // Recursion walks childNode, the list captured before pruning, so descendants of a
            // non-control-unit child are still visited, and any control units among them are added
            // to the flat list.
            getChildNode(childNode, allOrgs, allCtrlUintOrgIds);
        }
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        // Permission checks run only for the assign button; cancelling the event stops click from
        // running the assignment.
        if (control.getKey().equalsIgnoreCase(BTN_ASSIGN)) {
            // 权限校验
            Map<String, Object> paramsMap = this.getView().getFormShowParameter().getCustomParams();
            String appId = this.getView().getFormShowParameter().getAppId();
            String entityNumber = (String) paramsMap.get(ENTITY_NUMBER);
            List<Long> ids = (List<Long>) paramsMap.get("ids");
            // The use org doubles as the org for the permission checks; a missing useOrgId
            // parameter fails here.
            long createOrg = Long.parseLong(paramsMap.get(USEORGID).toString());
            String opName = ResManager.loadKDString("分配", "AssignPlugin_12", BOS_BD_FORMPLUGIN);
            // 功能权限校验
            boolean hasFuncPerm = PermissionValidatorHelper.checkFuncPerm("DIM_ORG", createOrg, appId, entityNumber, "80513208000000ac", opName, getView());
            if (!hasFuncPerm) {
                evt.setCancel(true);
                return;
            }
            // 业务数据权限校验
            Map<String, Object> map = PermissionValidatorHelper.checkDataRule(appId, entityNumber, "80513208000000ac", createOrg, opName, ids);
            List<String> messages = (List<String>) map.get("messages");
            if (!messages.isEmpty()) {
                FormShowParameter parameter = PermissionValidatorHelper.buildFormShowParameter(messages);
                getView().showForm(parameter);
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String entity = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        // Requires at least one selected row and one checked org before assigning.
        if (control.getKey().equals(BTN_ASSIGN)) {
            boolean isTreeType = BaseDataCommonService.isTreeType(entity);
            BillList billList = isTreeType ? this.getControl(BILLLISTAP2) : this.getControl(BILLLISTAP);
            ListSelectedRowCollection col = billList.getSelectedRows();
            if (col.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的数据。", "AssignPlugin_0",
                        BOS_BD_FORMPLUGIN));
                return;
            }
            // 获取所有选择的分配组织
            TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
            List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
            if (checkedNodes.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的组织。", "AssignPlugin_1",
                        BOS_BD_FORMPLUGIN));
                return;
            }
            executeAssign(entity, col, checkedNodes, isTreeType);
        } else if (control.getKey().equals("btn_assign_query")) {
            int MAP_INIT_CAPACITY = 4;
            Map<String, Object> params = new HashMap<>(MAP_INIT_CAPACITY);
            params.put(ASIGNEDDATAS, this.getPageCache().get(this.getView().getPageId() + ASIGNEDDATAS));
            params.put(USEORGID, this.getView().getFormShowParameter().getCustomParam(USEORGID));
            params.put(ENTITY_NUMBER, entity);
            CloseCallBack assignQueryCallBack = new CloseCallBack(this, ASSIGN_QUERY_CALLBACK);
            params.put("assign_query", Boolean.TRUE.toString());
            showForm("bd_assign_query_by_data", params, assignQueryCallBack, ShowType.Modal);
        }
    }

    /**
     * 执行分配操作
     *
     * @param entity           实体标识
     * @param selectRows       选中的行
     * @param checkedOrgNodes  被分配组织
     * @param isTreeType       是否为树状实体
     */
    private void executeAssign(String entity, ListSelectedRowCollection selectRows, List<Map<String, Object>> checkedOrgNodes, boolean isTreeType) {
        // 被分配资料id和编码映射
        Map<Long, String> idNumMap = new HashMap<>(selectRows.size());
        // Keys are primary keys converted through their string form, so numeric or string keys
        // both become Long; numbers are used in error and confirm messages.
        for (ListSelectedRow row : selectRows) {
            //主键转为long
            Long dataId = Long.valueOf(String.valueOf(row.getPrimaryKeyValue()));
            idNumMap.put(dataId, row.getNumber());
        }
        List<Long> dataIds = new ArrayList<>(idNumMap.keySet());
        // Non-tree entities skip integrity checks and personalized-data detection.
        if (!isTreeType) {
            executeAssign(entity, idNumMap, dataIds);
            return;
        }
        TreeBaseDataAssignPreValidator validator = new TreeBaseDataAssignPreValidator(getView(), entity, "assign",
                Long.valueOf(this.getView().getFormShowParameter().getCustomParam(USEORGID).toString()));
        // If the integrity check on the selected ids fails, nothing is assigned.
        if (!validator.integrityValidate(dataIds, Collections.emptyList())) {
            return;
        }
        // 完整性校验 + 自动选中父级已分配资料
        dataIds = assignAutoDatas(dataIds);

        // Personalized-data detection applies only to tree entities for which isAssignUnDetail is
        // true.
        if (!TreeBaseDataCommonService.isAssignUnDetail(entity)) {
            executeAssign(entity, idNumMap, dataIds);
            return;
        }

        // Nodes without an id contribute 0.
        List<Long> orgIds = new ArrayList<>(checkedOrgNodes.size());
        for (Map<String, Object> orgNode : checkedOrgNodes) {
            Object id = orgNode.getOrDefault("id", 0L);
            orgIds.add(Long.valueOf(id.toString()));
        }
        Long useOrgId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam(USEORGID).toString());
        // <数据ID, 存在个性化的组织列表信息>
        Map<Long, List<Long>> customOrgDataInfo = BaseDataCustomService.getCustomOrgDataInfo(entity, orgIds, dataIds, useOrgId);
        // 分配数据是否需要确认是否进行个性化处理
        if (CollectionUtils.isEmpty(customOrgDataInfo)) {
            executeAssign(entity, idNumMap, dataIds);
            return;
        }
        // The widened ids are cached because the confirm is answered in a later callback, which
        // reads them back from the page cache.
        this.getPageCache().putBigObject(CACHE_ASSIGN_ID, SerializationUtils.toJsonString(dataIds));

        // 操作确定后进行个性化处理
        boolean isMultiCustomData = customOrgDataInfo.size() > 1;
        if (!isMultiCustomData) {
            isMultiCustomData = customOrgDataInfo.values().iterator().next().size() > 1;
        }
        // <组织ID, 组织Name>
        Map<Long, String> orgNameMap = selectOrgName(orgIds);
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(CALL_BACK_ACTION, this);
        if (isMultiCustomData) {
            // One detail line per record and org pair; records outside idNumMap or orgs missing
            // from orgNameMap print as "null".
            List<String> details = new ArrayList<>(10);
            String msg = ResManager.loadKDString("编码“%1$s”在组织“%2$s”中存在个性化数据。", "AssignPlugin_19", BOS_BD_FORMPLUGIN);
            for (Map.Entry<Long, List<Long>> entry : customOrgDataInfo.entrySet()) {
                String dataNum = idNumMap.get(entry.getKey());
                entry.getValue().forEach(e -> details.add(String.format(msg, dataNum, orgNameMap.get(e))));
            }
            String title = ResManager.loadKDString("检测到被分配数据的父级资料在组织中存在个性化数据，分配后为了确保可见范围内数据层级的正确性，被分配数据会做自动个性化处理。",
                    "AssignPlugin_20", BOS_BD_FORMPLUGIN);
            String detail = String.join("\r\n", details);
            getView().showConfirm(title, detail, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener);
        } else {
            // Exactly one record and one org, so the first entry and its first org are used in a
            // single confirm text.
            Map.Entry<Long,List<Long>> entry = customOrgDataInfo.entrySet().iterator().next();
            Long dataId = entry.getKey();
            Long orgId = entry.getValue().get(0);
            String msg = String.format(ResManager.loadKDString("编码“%1$s”在组织“%2$s”中存在个性化数据，分配后将会自动修复资料层级，点击确定继续分配，取消不分配。", "AssignPlugin_18",
                            BOS_BD_FORMPLUGIN),
                    idNumMap.get(dataId), orgNameMap.get(orgId));
            getView().showConfirm(msg, MessageBoxOptions.OKCancel, callBackListener);
        }
    }

    /**
     * Maps org ids to names from bos_org; ids not found are absent from the map. The try block
     * closes the DataSet after reading.
     */
    private Map<Long, String> selectOrgName(Collection<Long> orgIds) {
        QFilter[] filters = {new QFilter("id", "in", orgIds)};
        Map<Long, String> orgName = new HashMap<>(orgIds.size());
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), "bos_org", "id, name", filters)) {
            ds.forEach(row -> orgName.put(row.getLong("id"), row.getString("name")));
        }
        return orgName;
    }

    /**
     * Reads the checked orgs again from the tree state and branches on the cached strategy: "1"
     * goes to CUAssign, any other value, including null, goes to assign.
     */
    private void executeAssign(String entity, Map<Long, String> idNumMap, List<Long> dataIds) {
        TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
        List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
        String ctrlStrategy = this.getPageCache().get(this.getView().getPageId() + _CTRLSTRATEGY);
        if ("1".equals(ctrlStrategy)) {
            // 逐级分配
            CUAssign(entity, dataIds, idNumMap, checkedNodes);
            return;
        }
        assign(entity, dataIds, idNumMap, checkedNodes);
    }

    /**
     * 逐级分配
     *
     * @param entity          基础资料
     * @param dataIds         被分配的数据id
     * @param idNumMap        被分配资料id和编码映射
     * @param checkedNodes    选择的分配组织
     */
    private void CUAssign(String entity, List<Long> dataIds, Map<Long, String> idNumMap, List<Map<String, Object>> checkedNodes) {
        Long useOrgId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam(USEORGID).toString());
        // Rejects only the case where the use org is the sole checked node; if other orgs are
        // checked too, the use org stays in the set sent to the service.
        if (1 == checkedNodes.size()) {
            Map<String, Object> node = checkedNodes.get(0);
            if (useOrgId.equals(Long.valueOf(node.get("id").toString()))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择下级组织进行分配。", "AssignPlugin_15", BOS_BD_FORMPLUGIN));
                return;
            }
        }
        // Tree node ids are cast to String here, unlike assign, which converts any id type through
        // toString.
        Set<Long> orgIds = new HashSet(checkedNodes.size());
        for(Map<String, Object> node : checkedNodes){
            orgIds.add(Long.valueOf((String) node.get("id")));
        }
        if(BaseDataCommonService.isTreeType(entity)){
            // Reorders dataIds in place by ascending level for tree entities.
            sortTreeIds(dataIds, entity);
        }
        String appId =  getView().getFormShowParameter().getAppId();
        // 添加本次操作类型
        BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
        AssignService assignService = new AssignService(entity, false);
        // 执行分配
        BaseDataResponse response = assignService.assign(useOrgId, appId, new HashSet(dataIds), orgIds, false);
        // Treats either a failed response or a non-empty result map (record id to org id to
        // message) as an error and shows the result through the helper.
        if (!response.isSuccess() || !CollectionUtils.isEmpty(response.getResult())) {
            Map<Long, Map<Long, String>> checkAssignRes = response.getResult();
            BaseDataAssignServiceHelper.noticeAfterAssignError(checkAssignRes, idNumMap, getView());
            return;
        }
        // Stores the assigned ids so the query button can pass them to the query form.
        this.getPageCache().put(this.getView().getPageId() + ASIGNEDDATAS, SerializationUtils.toJsonString(dataIds));
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "AssignPlugin_2", BOS_BD_FORMPLUGIN));
    }


    /**
     * 按照层级升序排序，低层级在前
     * @param dataIDs
     * @param entity
     */
    private void sortTreeIds(List<Long> dataIDs, String entity) {
        // Groups loaded records by their level and rewrites dataIDs level by level, lowest level
        // first.
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(dataIDs.toArray(), entity);
        List<Integer> levels = new ArrayList<>();
        Integer level = 0;
        Map<Integer, List<Long>> levelIdMap = new HashMap<>(8);
        for (DynamicObject obj : objectDynamicObjectMap.values()) {
            // Example: ids 7 (level 2), 8 (level 1), 9 (level 2) become [8, 7, 9] or [8, 9, 7];
            // order inside a level follows map iteration.
            level = obj.getInt("level");
            if (!levels.contains(level)){
                levels.add(level);
            }
            List<Long> dataIds;
            if(levelIdMap.containsKey(level)){
                dataIds = levelIdMap.get(level);
            }else{
                dataIds = new ArrayList<>();
            }
            dataIds.add((Long) obj.getPkValue());
            levelIdMap.put(level, dataIds);
        }
        Collections.sort(levels);
        // Ids with no loaded record are dropped, because the list is rebuilt only from loaded
        // records.
        dataIDs.clear();
        for (Integer i : levels) {
            dataIDs.addAll(levelIdMap.get(i));
        }
    }

    /**
     * 根据选择的组织和数据进行分配
     *
     * @param entity          基础资料
     * @param dataIds         被分配的数据id
     * @param idNumMap        被分配资料id和编码映射
     * @param checkedOrgNodes 选择的分配组织树节点
     */
    private void assign(String entity, List<Long> dataIds, Map<Long, String> idNumMap, List<Map<String, Object>> checkedOrgNodes) {
        // Collects target org ids as a set, so duplicate checked nodes count once; nodes without
        // an id contribute 0.
        Set<Long> orgIds = new HashSet<>(checkedOrgNodes.size());
        for (Map<String, Object> orgNode : checkedOrgNodes) {
            Object id = orgNode.getOrDefault("id", 0L);
            orgIds.add(Long.valueOf(id.toString()));
        }
        Long useOrgId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam(USEORGID).toString());
        // 去除当前使用组织
        orgIds.remove(useOrgId);
        if (orgIds.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("不能将自己创建的数据分配给自己。", "AssignPlugin_3", BOS_BD_FORMPLUGIN));
            return;
        }

        // 备份原有单据数据id
        List<Long> dataIdsTemp = new ArrayList<>(dataIds.size());
        dataIdsTemp.addAll(dataIds);
        
        String appId =  getView().getFormShowParameter().getAppId();
        AssignService assignService = new AssignService(entity, false);
        // 添加本次操作类型
        BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
        // 执行分配
        BaseDataResponse response = assignService.assign(useOrgId, appId, new HashSet(dataIdsTemp), orgIds, false);
        if (!response.isSuccess() || !CollectionUtils.isEmpty(response.getResult())) {
            Map<Long, Map<Long, String>> checkAssignRes = response.getResult();
            BaseDataAssignServiceHelper.noticeAfterAssignError(checkAssignRes, idNumMap, getView());
            return;
        }
        this.getPageCache().put(this.getView().getPageId() + ASIGNEDDATAS, SerializationUtils.toJsonString(dataIds));
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "AssignPlugin_2", BOS_BD_FORMPLUGIN));
    }


    /**
     * 显示表单
     *
     * @param formId
     * @param params
     * @param closeCallBack
     * @param showType
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        // Builds a form parameter with the given show type; custom params and close callback are
        // set only when given.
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

    /**
     * 初始化控制单元组织树
     *
     * @param srcOrgId
     * @param orgViewId
     */
    private void initCUAssignTree(Long srcOrgId, Long orgViewId) {
        // Clears the tree and shows the use org as its single top node, then expands it.
        TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
        treeView.deleteAllNodes();
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(orgViewId);
        param.setId(srcOrgId);
        TreeNode node = OrgUnitServiceHelper.getTreeRootNodeById(param);
        // The node is made a top-level node by giving it an empty parent id before it is added.
        node.setData(1);
        node.setParentid("");
        treeView.addNode(node);
        // The children shown under the use org come from the cached control-unit list through
        // queryTreeNodeChildren.
        treeView.queryTreeNodeChildren("", String.valueOf(srcOrgId));
        treeView.expand(String.valueOf(srcOrgId));
    }

    private void initCUFreeAssignTree(Long orgViewId) {
        TreeView tvLeft = this.getControl(TREEVIEW);
        tvLeft.deleteAllNodes();
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(orgViewId);
        // Shows the view root as the top node; a view without a root raises a business exception.
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        if (rootNode == null) {
            throw new KDBizException(ResManager.loadKDString("查询业务单元根组织失败。", "AssignPlugin_10",
                    "bos-org-formplugin"));
        }
        tvLeft.addNode(rootNode);
        tvLeft.queryTreeNodeChildren("", rootNode.getId());
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // Answers expansion from the cached flat list: the first node with the expanded id
        // supplies its pruned children, so only control units ever appear.
        List<TreeNode> nodeList = getAllNodeList();
        if (CollectionUtils.isEmpty(nodeList)) {
            return;
        }
        TreeView tvLeft = this.getControl(TREEVIEW);
        String currentNodeId = treeNodeEvent.getNodeId().toString();
        for (TreeNode node : nodeList) {
            String nodeId = node.getId();
            if (currentNodeId.equals(nodeId)) {
                tvLeft.addNodes(node.getChildren());
                break;
            }
        }
    }

    /**
     * 缓存获取全量树节点数据
     * @return
     */
    private List<TreeNode> getAllNodeList() {
        // Uses the field first, then the page cache; if neither has data an empty list is cached
        // in the field, so the tree handlers do nothing.
        if (this.treeNodes != null) {
            return this.treeNodes;
        }
        String allOrgStr = (String) this.getView().getPageCache().getBigObject(ALLORGLIST_KEY);
        if (null == allOrgStr) {
            this.treeNodes = Collections.emptyList();
        } else {
            this.treeNodes = SerializationUtils.fromJsonStringToList(allOrgStr, TreeNode.class);
        }
        return this.treeNodes;
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // Null search fields reset the list to the assign ids only; otherwise each field gets a
        // contains match on the first entered value.
        List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
        QFilter idFilter = new QFilter("id", "in", getAssignDataIds());
        String entity = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        boolean isTreeType = BaseDataCommonService.isTreeType(entity);
        BillList billList = isTreeType ? this.getControl(BILLLISTAP2) : this.getControl(BILLLISTAP);
        if (searchFields == null) {
            billList.setFilter(idFilter);
        } else {
            List<String> filedList = (List<String>) ((Map) searchFields.get(0)).get("fieldName");
            List<String> text = (List<String>) ((Map) searchFields.get(0)).get("value");
            String filelistStr = SerializationUtils.toJsonString(filedList);
            this.getPageCache().put("filedList", filelistStr);
            this.getPageCache().put("searchfiled", text.get(0));
            // Example: fields [number, name] with text "01" give (number like %01% or name like
            // %01%) and id in assign ids.
            QFilter orFilter = new QFilter(filedList.get(0), "like", "%" + text.get(0) + "%");
            for (int i = 1; i < filedList.size(); i++) {
                QFilter filter = new QFilter(filedList.get(i), "like", "%" + text.get(0) + "%");
                orFilter = QFilter.or(orFilter, filter);
            }
            billList.setFilter(idFilter.and(orFilter));
        }
        billList.refresh();
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        List<TreeNode> nodeList = getAllNodeList();
        if (CollectionUtils.isEmpty(nodeList)) {
            return;
        }
        String ctrlStrategy = this.getPageCache().get(this.getView().getPageId() + _CTRLSTRATEGY);
        // The include-children checkbox controls whether descendants follow a checked node.
        boolean isIncludeChild = (boolean) this.getModel().getValue("chkincludechild");
        String checkedNodeId = event.getNodeId().toString();
        if (event.getChecked()) {
            // 选中
            nodeCheck(ctrlStrategy, isIncludeChild, checkedNodeId, nodeList);
        } else {
            // 取消选中
            TreeNode checkedNode = BaseDataAssignServiceHelper.getTreeNode(checkedNodeId, nodeList);
            if (null == checkedNode) {
                return;
            }
            List<TreeNode> unCheckNodes = new ArrayList<>();
            unCheckNodes.add(checkedNode);
            // Unchecking also unchecks all descendants unless the strategy is "2" and
            // include-children is off.
            if (!"2".equals(ctrlStrategy) || isIncludeChild) {
                BaseDataAssignServiceHelper.getChildrenNodeList(checkedNode, unCheckNodes);
            }
            List<String> uncheckNodeIds = new ArrayList<>(unCheckNodes.size());
            unCheckNodes.forEach(node -> uncheckNodeIds.add(node.getId()));
            TreeView tvLeft = this.getControl(TREEVIEW);
            tvLeft.uncheckNodes(uncheckNodeIds);
            // The first entry of the flat list serves as the root when rebuilding the selected
            // list.
            updateF7SelectedList(tvLeft.getTreeState().getSelectedNodes(), nodeList.get(0), ctrlStrategy);
        }
    }

    /**
     * 树节点选中
     *
     * @param ctrlStrategy
     * @param isIncludeChild
     * @param checkedNodeId
     * @param nodeList
     */
    private void nodeCheck(String ctrlStrategy, boolean isIncludeChild, String checkedNodeId, List<TreeNode> nodeList) {
        // Checks the node, optionally its descendants, and for strategy "1" its whole ancestor
        // chain, then refreshes the selected list.
        if (CollectionUtils.isEmpty(nodeList)) {
            return;
        }
        TreeNode checkedNode = BaseDataAssignServiceHelper.getTreeNode(checkedNodeId, nodeList);
        if (null == checkedNode) {
            return;
        }
        List<TreeNode> needCheckNodes = new ArrayList<>(10);
        needCheckNodes.add(checkedNode);
        if (isIncludeChild) {
           BaseDataAssignServiceHelper.getChildrenNodeList(checkedNode, needCheckNodes);
        }
        // 逐级选中自动选中父级列表
        if ("1".equals(ctrlStrategy)) {
            queryParentNodesByOrgIds(needCheckNodes, nodeList, checkedNode.getParentid());
        }
        TreeView tvLeft = this.getControl(TREEVIEW);
        tvLeft.checkNodes(needCheckNodes);
        List<Map<String, Object>> selectedNodes = tvLeft.getTreeState().getSelectedNodes();
        updateF7SelectedList(selectedNodes, nodeList.get(0), ctrlStrategy);
    }

    /**
     * 递归查找选中节点的父节点
     * @param allNodes
     * @param nodeList
     * @param parentId
     */
    private void queryParentNodesByOrgIds(List<TreeNode> allNodes, List<TreeNode> nodeList, String parentId){
        // Walks up by parent id, adding each found ancestor; stops at a blank parent id or when
        // the parent is not in the list.
        if (StringUtils.isBlank(parentId) || CollectionUtils.isEmpty(nodeList)) {
            return;
        }
        for (TreeNode node : nodeList) {
            if (parentId.equals(node.getId())){
                // Example: checking C whose parent is B and grandparent A adds B, then A, then
                // stops at A's parent.
                allNodes.add(node);
                String currentNodePid = node.getParentid();
                queryParentNodesByOrgIds(allNodes, nodeList, currentNodePid);
                break;
            }
        }
    }

    /**
     * 完整性校验 + 自动选中父级已分配资料
     * @param ids
     * @return
     */
    private List<Long> assignAutoDatas(List<Long> ids) {
        // Widens ids for tree entities, choosing the integrity routine by isAssignUnDetail; both
        // routines take the use org.
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        Long orgId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam(USEORGID).toString());
        TreeBaseDataCommonService service = new TreeBaseDataCommonService(entityNumber);
        List<Long> dataIds;
        if (TreeBaseDataCommonService.isAssignUnDetail(entityNumber)) {
            dataIds = service.getIntegrityNodeIds(new HashSet<>(ids), orgId);
        } else {
            dataIds = service.getIntegrityTreeNodeIds(ids, orgId);
        }
        // An empty result falls back to the original ids.
        return CollectionUtils.isEmpty(dataIds) ? ids: dataIds;
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
        // A null param means remove all, so every checked node is unchecked; otherwise only the
        // node with that id is unchecked.
        Object id = f7SelectedListRemoveEvent.getParam();
        TreeView tvLeft = this.getControl(TREEVIEW);
        if (Objects.isNull(id)) {
            List<String> checkedNodeIds = tvLeft.getTreeState().getCheckedNodeIds();
            tvLeft.uncheckNodes(checkedNodeIds);
        } else {
            tvLeft.treeNodeCheck("", (String) id, Boolean.FALSE);
        }
    }

    /**
     * 更新多选框数据
     * @param selectedNodes
     * @param rootNode
     * @param ctrlStrategy
     */
    private void updateF7SelectedList(List<Map<String, Object>> selectedNodes, TreeNode rootNode, String ctrlStrategy) {
        F7SelectedList f7SelectedList = this.getControl(F7_SELECT_LIST);
        List<ValueTextItem> items = new ArrayList<>(selectedNodes.size());
        // For strategy "2" every selected node except the use org is listed; for other strategies
        // only descendants of the use org in the cached tree are listed.
        String userOrgId = this.getView().getFormShowParameter().getCustomParam(USEORGID).toString();
        if ("2".equals(ctrlStrategy)) {
            for (Map<String, Object> selectedNode : selectedNodes) {
                String id = String.valueOf(selectedNode.get("id"));
                if (userOrgId.equals(id)) {
                    continue;
                }
                ValueTextItem valueTextItem = new ValueTextItem(id, String.valueOf(selectedNode.get("text")));
                items.add(valueTextItem);
            }
        } else {
            // 只保留使用组织下级的节点
            TreeNode userOrgNode = rootNode.getTreeNode(userOrgId);
            List<TreeNode> childNodes = new ArrayList<>();
            BaseDataAssignServiceHelper.getChildrenNodeList(userOrgNode, childNodes);
            Set<String> childIdList = childNodes.stream().map(TreeNode::getId).collect(Collectors.toSet());
            for (Map<String, Object> selectedNode : selectedNodes) {
                String id = String.valueOf(selectedNode.get("id"));
                if (!childIdList.contains(id)) {
                    continue;
                }
                ValueTextItem valueTextItem = new ValueTextItem(id, String.valueOf(selectedNode.get("text")));
                items.add(valueTextItem);
            }
        }
        // The list is fully replaced on each call rather than merged.
        f7SelectedList.removeAllItems();
        f7SelectedList.addItems(items);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Acts only on this plugin's personalized-data confirm and only when the user confirms.
        if (CALL_BACK_ACTION.equals(callBackId) && event.getResult() == MessageBoxResult.Yes) {
            String entity = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
            // Ids cached by executeAssign; a blank value means there is nothing to assign.
            String value = this.getPageCache().getBigObject(CACHE_ASSIGN_ID);
            if (StringUtils.isBlank(value)) {
                return;
            }
            List<?> values = SerializationUtils.fromJsonStringToList(value, Long.class);
            // Each value is converted through its string form so the ids end up as Long whatever
            // numeric type the JSON parser returned.
            List<Long> assignDataIds = values.stream().map(v -> Long.valueOf(v.toString())).collect(Collectors.toList());

            boolean isTreeType = BaseDataCommonService.isTreeType(entity);
            BillList billList = isTreeType ? this.getControl(BILLLISTAP2) : this.getControl(BILLLISTAP);
            // The id to number map is rebuilt from the rows selected now, since only the ids
            // survived in the cache.
            ListSelectedRowCollection selectRows = billList.getSelectedRows();
            // 被分配资料id和编码映射
            Map<Long, String> idNumMap = new HashMap<>(selectRows.size());
            for (ListSelectedRow row : selectRows) {
                //主键转为long
                Long dataId = Long.valueOf(String.valueOf(row.getPrimaryKeyValue()));
                idNumMap.put(dataId, row.getNumber());
            }
            // Resumes at the strategy dispatch; integrity checks and personalized-data detection
            // are not repeated.
            executeAssign(entity, idNumMap, assignDataIds);
        }
    }
}
