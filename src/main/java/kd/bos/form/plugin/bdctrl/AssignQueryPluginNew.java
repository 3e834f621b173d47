/*
 * Shows, for the base-data entity named in the form's custom parameters, which records the current
 * business unit has assigned to other organizations, and cancels selected assignments. On creation
 * it builds a flat list of the control view's organizations, kept only where they are control
 * units, and stores it in the page cache; the left tree expands lazily from that cached list, and
 * checking a node can also check its children. The query button and the search box rebuild the
 * entry grid in one of two ways: a SQL query over the entity's UseReg table for the old model, or
 * AssignQueryService for the new model. Page-cache entries written during a query (results, org
 * names, search terms) are read back later by the query and cancel paths.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.bd.ctsy.utils.CtsyDBUtils;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.BaseDataThreadPoolUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.bdctrl.helper.BaseDataAssignServiceHelper;
import kd.bos.form.plugin.bdctrl.helper.BaseDataCommonServiceHelper;
import kd.bos.form.plugin.bdctrl.validator.BaseDataCancelAssignPreValidator;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/*基础资料 资料分配 分配查询插件 */
public class AssignQueryPluginNew extends AbstractListPlugin
		implements TreeNodeQueryListener, SearchEnterListener,EntryGridBindDataListener, TreeNodeCheckListener{
	/**
	 * Key of the left organization tree; getAllOrg's cached list feeds its lazy expansion and
	 * check handling.
	 */
	public static final String TREEVIEW = "treeviewap";
	public static final String BASEDATAUSEREGSUFFIX = "UseReg";
	public static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";
	public static final String BASEDATAEXCSUFFIX = "Exc";
	public static final String BASEDATAUSERANGESUFFIX = "_U";
	/**
	 * Custom-parameter key whose value is a JSON list of data ids; if this list and the org list
	 * are both present on open, the grid is filled at once.
	 */
	private static final String ASIGNEDDATAS = "asignedDatas";
	/**
	 * Custom-parameter key whose value is a JSON list of use-org ids, read together with the
	 * data-id list above.
	 */
	private static final String ASIGNEDORGS = "asignedOrgs";
	/**
	 * Page-cache key for the JSON of the last old-model query result, keyed by data id followed by
	 * use-org id; the old-model cancel path reads it back to rebuild the grid.
	 */
	private static final String CURRENTQUERYRES = "currentQueryResult";
	/**
	 * Page-cache key for the JSON map from org id (as text) to org name, written by
	 * getOrgNameByOrgId.
	 */
	private static final String ORGNAME = "orgname";
	private static final String NAME = "name";
	private static final String KEY_FULL_NAME = "fullname";
	/**
	 * Appended to the page id to form a cache key that is set to "1" when the entity has a
	 * fullname property.
	 */
	private static final String ISTREETYPEBASEDATA = "isTreeTypeBaseData";
	/**
	 * 基础资料资料分配权限标识
	 */
	public static final String UNASSIGN_PERM = "80513209000000ac";

	/**
	 * Custom-parameter key that carries the entity number used by every query and cancel path.
	 */
	public static final String ENTITY_NUMBER = "entityNumber";

	/**
	 * Page-cache key for the JSON list of search field names saved by search and reused by the
	 * query button.
	 */
	public static final String FILEDLIST = "filedList";

	/**
	 * Page-cache key for the JSON list of search values saved by search and reused by the query
	 * button.
	 */
	public static final String SEARCHFILED = "searchfiled";

	public static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";

	public static final String ENTRYENTITY = "entryentity";

	public static final String NUMBER = "number";
	/**
	 * Entry field holding the row's data id; together with USEORGID it identifies one assignment.
	 */
	public static final String DATAID = "dataid";
	/**
	 * Entry field holding the id of the organization the data is assigned to.
	 */
	public static final String USEORGID = "useorgid";

	public static final String MASTERID = "masterid";
	public static final String ORGID = "org.id";
	public static final String INNER_JOIN = " INNER JOIN ";

	private static final Log log = LogFactory.getLog(AssignQueryPluginNew.class);

	/**
	 * Big-object page-cache key for the JSON of the flattened, control-unit-only organization node
	 * list.
	 */
	private static final String ALLORGLIST_KEY = "allOrgListKey";

	/**
	 * Hooks lazy tree expansion, both button clicks and the search box to this plugin.
	 */
	@Override
	public void initialize() {
		super.initialize();
		TreeView tvLeft = (TreeView) this.getControl(TREEVIEW);
		tvLeft.addTreeNodeQueryListener(this);
		this.addClickListeners(new String[] { "btn_query", "btn_assign_cancel" });
		Search search = (Search) this.getControl("searchap");
		search.addEnterListener(this);
	}

	/**
	 * Adds the grid bind listener and the tree check listener; both are registered again each time
	 * this method runs.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView tvLeft = (TreeView) getControl(TREEVIEW);
		EntryGrid billList = (EntryGrid)getControl(ENTRYENTITY);
		billList.addDataBindListener(this);
		tvLeft.addTreeNodeCheckListener(this);
	}

	/**
	 * Returns the root plus every control-unit node of the view, with each node's children pruned
	 * to control units, or an empty list when the view has no root. Control units come from
	 * t_org_structure rows of this view with fisctrlunit = '1'. Nodes whose parent is the root are
	 * collected into rootNodeChildList, which is the same list already set as the root's children,
	 * so the root sees them without a second set call. Deeper levels are filtered by getChildNode.
	 */
	private List<TreeNode> getAllOrg(DynamicObject ctrlView) {
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewNumber(String.valueOf(ctrlView.get(NUMBER)));
		param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
		// 包含禁用.包含冻结
		param.setIncludeDisable(true);
		param.setIncludeFreeze(true);
		TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
		//全部组织
		List<TreeNode> allChildOrgNodeList = OrgUnitServiceHelper.getTreeChildren(param);
		// The child list has already been fetched; only the missing root ends the method early.
		if (null == rootNode) {
			return Collections.emptyList();
		}
		// The view's primary key is bound as a parameter; ids are read as strings to match
		// TreeNode.getId().
		SqlBuilder builder = new SqlBuilder();
		builder.append("select forgid from t_org_structure where fisctrlunit = '1' and fviewid = ?;",
				new Object[] { ctrlView.getPkValue() });
		Set<String> allCtrlUintOrgIds =  DB.query(DBRoute.basedata, builder, rs -> {
			Set<String> result = new HashSet<>(16);
			while (rs.next()) {
				result.add(rs.getString("forgid"));
			}
			return result;
		});
		//管控单元下的组织
		List<TreeNode> nodeList = new ArrayList<>(allChildOrgNodeList.size());
		List<TreeNode> rootNodeChildList = new ArrayList<>(allChildOrgNodeList.size());
		// A root that is not a control unit is left out of the list, so expanding it in the tree
		// later finds no cached entry and adds no children.
		if (allCtrlUintOrgIds.contains(rootNode.getId())) {
			rootNode.setChildren(rootNodeChildList);
			nodeList.add(rootNode);
		}
		// With no children, the result is just the root (if it is a control unit) or empty.
		if (CollectionUtils.isEmpty(allChildOrgNodeList)) {
			return nodeList;
		}
		//符合条件的子组训
		List<TreeNode> cuOrgChildNodeList = new ArrayList<>(allChildOrgNodeList.size());
		// Only control-unit nodes go on; non-control-unit nodes are dropped together with their
		// own children lists.
		for (TreeNode node : allChildOrgNodeList) {
			if (!allCtrlUintOrgIds.contains(node.getId())) {
				continue;
			}
			// Children that are not control units are removed; an empty result becomes null rather
			// than an empty list.
			List<TreeNode> children = node.getChildren();
			if (!CollectionUtils.isEmpty(children)) {
				List<TreeNode> tempChildOrgList = new ArrayList<>(children.size());
				for (TreeNode childrenNode : children) {
					if (allCtrlUintOrgIds.contains(childrenNode.getId())) {
						tempChildOrgList.add(childrenNode);
					}
				}
				if (tempChildOrgList.size() > 0) {
					node.setChildren(tempChildOrgList);
				} else {
					node.setChildren(null);
				}
			}
			//当前组织的父组织为根组织，添加根组织的子组织
			if (node.getParentid().equals(rootNode.getId())) {
				// Adds to the list the root already holds as its children.
				rootNodeChildList.add(node);
			}
			// Each kept node is both returned and queued for getChildNode to walk its descendants.
			nodeList.add(node);
			//符合条件的子组训
			cuOrgChildNodeList.add(node);
		}
		//循环查询当前组织的子组织赋值到nodeList中
		getChildNode(cuOrgChildNodeList, nodeList, allCtrlUintOrgIds);
		// The list is flat: lookups later match on node id, and each node carries its own pruned
		// children for expansion.
		return nodeList;
	}

	/**
	 * Recursively filters each node's children to control units and appends the kept children to
	 * allOrgs. The recursion walks childNodes, the list captured before pruning, so control-unit
	 * descendants under a dropped non-control unit still reach allOrgs. Example: A (unit) has
	 * child B (not a unit), and B has child C (unit). A's children become null, B is walked
	 * anyway, and C is appended to allOrgs with B's children set to [C].
	 */
	private void getChildNode(List<TreeNode> orgChildrenTreeData, List<TreeNode> allOrgs, Set<String> allCtrlUintOrgIds) {
		for (TreeNode node : orgChildrenTreeData) {
			List<TreeNode> childNodes = node.getChildren();
			if (CollectionUtils.isEmpty(childNodes)) {
				continue;
			}
			List<TreeNode> tempChildOrgs = new ArrayList<>(childNodes.size());
			for (TreeNode childrenNode : childNodes) {
				if (allCtrlUintOrgIds.contains(childrenNode.getId())) {
					allOrgs.add(childrenNode);
					tempChildOrgs.add(childrenNode);
				}
			}
			if (tempChildOrgs.size() > 0) {
				node.setChildren(tempChildOrgs);
			} else {
				node.setChildren(null);
			}
			getChildNode(childNodes, allOrgs, allCtrlUintOrgIds);
		}
	}

	/**
	 * The query button reruns the last search from the page cache; the cancel button checks
	 * cross-tenant use, sets the log source, then picks the new- or old-model cancel path.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		if (control.getKey().equals("btn_query")) {
			String filedlistStr = getPageCache().get(FILEDLIST);
			String filedValueStr = getPageCache().get(SEARCHFILED);

			List<String> filedList = null;
			List<String> filedValueList = null;

			// With no cached search, empty lists make makeBillList skip the search filter and show
			// every result.
			if (StringUtils.isNotBlank(filedlistStr)) {
				filedList = SerializationUtils.fromJsonString(filedlistStr, List.class);
			} else {
				filedList = new ArrayList<>(1);
			}
			if (StringUtils.isNotBlank(filedValueStr)) {
				filedValueList = SerializationUtils.fromJsonString(filedValueStr, List.class);
			} else {
				filedValueList = new ArrayList<>(1);
			}
			refresh(filedList, filedValueList);
		} else if (control.getKey().equals("btn_assign_cancel")) {
			String entity = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
			//跨租户数据不支持在租户端执行操作
			if (CtsyDBUtils.ctsyBaseDataUseOnly(entity)) {
				getView().showTipNotification(ResManager.loadKDString("开启了跨租户主数据域管控，当前操作不支持，请到集团租户执行。", "AssignQueryPluginNew_19", BOS_BD_FORMPLUGIN, new Object[0]));
				return;
			}
			//设置操作日志的来源
			BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
			// New-model entities keep assignments through AssignQueryService, so both their query
			// and cancel go through separate methods.
			if (BaseDataCommonService.isNewModel(entity)) {
				this.cancelAssignOnNewModel(entity);
			} else {
				this.cancelAssign();
			}
		}

	}

	/**
	 * Old-model cancel: reads the selected rows, runs the pre-validator, calls the cancel service,
	 * shows the outcome, and when anything succeeded removes the canceled keys from the cached
	 * query result and redraws the grid from it. Keys have the form data id followed by use-org
	 * id, e.g. data 1001 and org 2002 give "10012002", matching the keys queryDB writes, so
	 * failures can be kept and successes dropped.
	 */
	private void cancelAssign() {
		Set<Long> dataIds = new HashSet<>(16);
		Set<Long> orgIds = new HashSet<>(16);
		List<String> selectedKey = new ArrayList<>(10);
		this.fillData(dataIds, orgIds, selectedKey);
		Object customParam = this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		String entity = (String) customParam;

		BaseDataCancelAssignPreValidator validate = new BaseDataCancelAssignPreValidator(this.getView(), entity, null);
		// The useOrgId custom parameter must be present; it is the business unit doing the
		// assigning.
		String useOrgId = this.getView().getFormShowParameter().getCustomParam("useOrgId").toString();
		// A false result stops the cancel before any service call.
		if (!validate.preValidate(entity, Long.parseLong(useOrgId), dataIds, orgIds)) {
			return;
		}
		List<CancelAssignResult> results = BaseDataServiceHelper.cancelAssign(entity, dataIds, orgIds);
		// Stays true when no result succeeds, including when the service returns no results.
		boolean allFail = true;
		List<String> failedKey = new ArrayList<>();
		for (CancelAssignResult result : results) {
			boolean isSuccess = result.isSuccess();
			if (isSuccess) {
				allFail = false;
				continue;
			}
			List<Long> failOrgIds = result.getOrgIds();
			Long failDataId = result.getDataId();
			for (Long failOrgId : failOrgIds) {
				// Built in the same data-then-org format as selectedKey, so removeAll below can
				// subtract failures.
				failedKey.add(String.valueOf(failDataId) + String.valueOf(failOrgId));
			}

		}
		// Only failures remain after this, for the notice.
		results.removeIf(CancelAssignResult::isSuccess);
		if (results.isEmpty()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "AssignQueryPluginNew_17", BOS_BD_FORMPLUGIN, new Object[0]));
		} else {
			this.showCancelErrorNotice(results);
		}
		// Nothing changed on the server, so the grid and cache are left as they are.
		if (allFail) {
			return;
		}
		this.getModel().deleteEntryData(ENTRYENTITY);
		String currentQueryStr = this.getPageCache().get(CURRENTQUERYRES);
		// Reuses the cached result and org names instead of querying the database again.
		Map<String, Map<String, String>> currentQueryRes = (Map) SerializationUtils.fromJsonString(currentQueryStr, Map.class);
		String orgNameStr = this.getPageCache().get(ORGNAME);
		Map<String, String> orgNameMap = (Map) SerializationUtils.fromJsonString(orgNameStr, Map.class);
		// Leaves only successfully canceled keys, which are then removed from the cached result.
		selectedKey.removeAll(failedKey);
		selectedKey.forEach(currentQueryRes::remove);
		String jsonString = SerializationUtils.toJsonString(currentQueryRes);

		// The cache is updated so a later cancel starts from the reduced result.
		this.getPageCache().put(CURRENTQUERYRES, jsonString);
		Map<String, String[]> nameNumberMap = this.getBdNameNumberMap(entity, currentQueryRes);

		// Null search lists show every remaining row without filtering.
		this.makeBillList(currentQueryRes, orgNameMap, nameNumberMap, (List<String>)null, (List<String>)null);
	}

	/**
	 * One failure becomes a single error notification; several are joined with CRLF into one
	 * message dialog.
	 */
	private void showCancelErrorNotice(List<CancelAssignResult> results) {
		if (results.size() == 1) {
			this.getView().showErrorNotification(results.get(0).getErrorMsg());
		} else {
			StringBuilder errorMsgSbd = new StringBuilder();
			results.forEach((result) -> {
				errorMsgSbd.append(result.getErrorMsg()).append("\r\n");
			});
			this.getView().showMessage(ResManager.loadKDString("取消分配失败。", "AssignQueryPluginNew_16", BOS_BD_FORMPLUGIN, new Object[0]), errorMsgSbd.toString(), MessageTypes.Default);
		}
	}

	/**
	 * For each selected row index, reads the data id and use-org id. The key is always added, but
	 * each id set gets a value only when it is non-null.
	 */
	private void fillData(Set<Long> dataIds, Set<Long> orgIds, List<String> selectedKey) {
		EntryGrid billList = (EntryGrid)this.getControl(ENTRYENTITY);
		DynamicObject[] objs = (DynamicObject[]) billList.getEntryData().getDataEntitys();
		int[] col = billList.getSelectRows();

		for (int i : col) {
			Object dataid = objs[i].get(DATAID);
			Object orgId = objs[i].get(USEORGID);
			// A null id shows up as the text "null" in the key.
			selectedKey.add(dataid + String.valueOf(orgId));
			if (dataid != null) {
				dataIds.add(Long.valueOf(dataid.toString()));
			}

			if (orgId != null) {
				orgIds.add(Long.valueOf(orgId.toString()));
			}
		}

	}

	/**
	 * Sets up the page: single-select tree, cached organization list, name column header, tree
	 * root, and, if ids were passed in, an immediate query for them.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> treeParams = new HashMap<>();
		// 树不支持多选
		treeParams.put("cpn", Boolean.FALSE);
		this.getView().updateControlMetadata("treeviewap", treeParams);

		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		// 查询业务服务视角，如果没有则不初始化组织树
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityNumber);
		// Without a control view, no tree, header or initial query is set up.
		if (null == ctrlView) {
			return;
		}
		//获取业务服务视角下的全量组织
		List<TreeNode> orgList = getAllOrg(ctrlView);
		// The lazy-expansion and check handlers read this cache; when it is absent they do
		// nothing.
		if (!CollectionUtils.isEmpty(orgList)) {
			this.getView().getPageCache().putBigObject(ALLORGLIST_KEY, SerializationUtils.toJsonString(orgList));
		}
		//是否是层级基础资料
		IDataEntityType dataEntityType = ORM.create().getDataEntityType(entityNumber);
		// The cast requires the entity to be base data.
		BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
		DynamicProperty property = basedataEntityType.getProperty(KEY_FULL_NAME);
		EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRYENTITY);
		String fieldName;
		// A fullname property marks a hierarchical entity, so the column shows the long name.
		if (null != property) {
			this.getPageCache().put(this.getView().getPageId() + ISTREETYPEBASEDATA, "1");
			fieldName = ResManager.loadKDString("长名称","AssignQueryPluginNew_10",BOS_BD_FORMPLUGIN,new Object[0]);
		} else {
			fieldName = ResManager.loadKDString("名称","AssignQueryPluginNew_11",BOS_BD_FORMPLUGIN,new Object[0]);
		}
		entryGrid.setColumnProperty(NAME, "header", new LocaleString(fieldName));

		// Runs after the org list is cached, because expanding the root looks its children up in
		// that cache.
		this.initCUAssignTree((Long) ctrlView.getPkValue());

		String asignDatasStr = (String)this.getView().getFormShowParameter().getCustomParam(ASIGNEDDATAS);
		String useOrgIdsStrs = (String) this.getView().getFormShowParameter().getCustomParam(ASIGNEDORGS);
		// Both lists must be non-empty; otherwise the grid stays empty until the user queries.
		if (StringUtils.isNotEmpty(asignDatasStr) && StringUtils.isNotEmpty(useOrgIdsStrs)) {
			List<Long> asignDataIds = (List) SerializationUtils.fromJsonString(asignDatasStr, List.class);
			Set<Long> useOrgIds = new HashSet(SerializationUtils.fromJsonStringToList(useOrgIdsStrs, Long.class));
			this.queryBillListByMerialIds(asignDataIds, useOrgIds);
		}

	}

	/**
	 * Finds the expanded node by id in the cached flat list and adds its already-pruned children;
	 * the cached JSON is parsed on each expansion.
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
		String allOrgStr = this.getView().getPageCache().getBigObject(ALLORGLIST_KEY);
		if (null == allOrgStr) {
			return;
		}
		String currentNodeId = treeNodeEvent.getNodeId().toString();
		TreeView tvLeft = (TreeView) this.getControl(TREEVIEW);
		List<TreeNode> allNodeList = SerializationUtils.fromJsonStringToList(allOrgStr, TreeNode.class);
		for (TreeNode node : allNodeList) {
			String nodeId = node.getId();
			if (currentNodeId.equals(nodeId)) {
				tvLeft.addNodes(node.getChildren());
				break;
			}
		}

	}

	/**
	 * Clears the tree, adds the view's root found by view id, and asks for the root's children. A
	 * missing root raises a business exception, which stops page setup.
	 */
	private void initCUAssignTree(Long orgViewId) {
		TreeView tvLeft = (TreeView) this.getControl(TREEVIEW);
		tvLeft.deleteAllNodes();
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewId(orgViewId);
		TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
		if (rootNode == null) {
			throw new KDBizException(ResManager.loadKDString("查询业务单元根组织失败", "AssignQueryPluginNew_12",
					"bos-org-formplugin", new Object[0]));
		}
		tvLeft.addNode(rootNode);
		tvLeft.queryTreeNodeChildren("", rootNode.getId());
	}

	/**
	 * Picks the query path by model. The new model uses only the first search value, and its
	 * exceptions are logged and not shown to the user. The old model queries the UseReg table,
	 * then resolves data names and org names, then builds the grid.
	 */
	private void refresh(List<String> filedList, List<String> filedValueList) {

		String entity = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		if (BaseDataCommonService.isNewModel(entity)) {
			try {
				// An empty value list gives null, which makes getSearchFilter return no filter.
				String filedValue = CollectionUtils.isEmpty(filedValueList) ? null : filedValueList.get(0);
				this.refreshOnNewModel(filedList, filedValue);
			} catch (Exception e) {
				log.error("按组织位图查询异常", e);
			}
			return;
		}
		SqlBuilder sqlBuilder = this.makeSQLBySearchText(entity);
		Set<Long> oidSet = new HashSet<>();
		// Fills oidSet with the org ids met in the rows, which getOrgNameByOrgId needs afterwards.
		Map<String, Map<String, String>> result = this.queryDB(sqlBuilder, entity, oidSet);
		Map<String, String[]> nameNumberMap = this.getBdNameNumberMap(entity, result);

		Map<String, String> orgNameMap = this.getOrgNameByOrgId(oidSet);

		this.makeBillList(result, orgNameMap, nameNumberMap, filedList, filedValueList);
	}

	/**
	 * Maps each data id in the result to {name, number}, with "" for anything missing. One record
	 * (the first id) is loaded to read the entity type, table alias and master-id type. The select
	 * list depends on the entity: fullname for tree types, masterid plus the master-id property
	 * for material-info entities, and name otherwise. Material-info names come from
	 * BaseDataCommonServiceHelper using the master ids; their numbers come from the master object,
	 * or from bd_material when only an id is held.
	 */
	private Map<String, String[]> getBdNameNumberMap(String entity, Map<String, Map<String, String>> result) {
		String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
		Map<String, String[]> nameNumberMap = new HashMap<>(16);
		Set<String> dataIdUseOrgs = result.keySet();
		// An empty result returns here, so loadSingle below always has a first id.
		if (CollectionUtils.isEmpty(dataIdUseOrgs)) {
			return nameNumberMap;
		}
		// The list can hold the same data id more than once (one per use org); the later map puts
		// just repeat.
		List<Long> dataIds = new ArrayList<>(10000);
		for (Map.Entry<String, Map<String, String>> entry : result.entrySet()) {
			Map<String, String> map = entry.getValue();
			dataIds.add(Long.valueOf(map.get(DATAID)));
		}

		boolean isMaterialInfo = false;
		DynamicObject data = BusinessDataServiceHelper.loadSingle(dataIds.get(0), entity, "id, org, createorg,masterid");
		IDataEntityType dataEntityType = data.getDataEntityType();
		String dataTableName = dataEntityType.getAlias();
		// 判断是否是单据物料信息
		if (dataEntityType instanceof BasedataEntityType) {
			BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
			// A master-id type of 2 takes the material-info path, which the inline comment above
			// marks.
			if (2 == basedataEntityType.getMasteridType()) {
				isMaterialInfo = true;
			}
		}


		// Tree type is checked first, so a tree-type entity selects fullname even when it is
		// material info.
		boolean isTreeType = BaseDataCommonService.isTreeType(entity);
		String selectProperties = null;
		if (isTreeType) {
			selectProperties = "id,number,fullname";
		} else if (isMaterialInfo) {
			selectProperties = "id,number,masterid," + masteridPropName;// 单据物料信息劫持物料信息名称
		} else {
			selectProperties = "id,number,name";
		}
		QFilter filter = new QFilter("id", "in", dataIds);
		QFilter[] filters = new QFilter[] { filter };
		DynamicObject[] datas = BusinessDataServiceHelper.load(entity, selectProperties, filters, "number asc");
		Map<String, DynamicObject> dataMap = new HashMap<>(10000);
		Set<Object> materialInfoIdSet = new HashSet<>(datas.length);
		Map<String, String> idMapper = new HashMap<String, String>();
		Map<String, String> numberMap = new HashMap<>(16);
		for (DynamicObject obj : datas) {
			String dataid = obj.get("id").toString();
			dataMap.put(dataid, obj);
			if (isMaterialInfo) {
				// The master may come back as a loaded object or as a raw id; both cases are
				// handled below.
				Object material = obj.get(MASTERID);
				if (null != material) {
					String number = "";
					if (material instanceof DynamicObject) {
						number = ((DynamicObject) material).getString("number");
					} else if (material instanceof Long) {
						// A raw id is resolved through the cache of bd_material to get the number.
						DynamicObject materialInfo = BusinessDataServiceHelper.loadSingleFromCache(material, "bd_material");
						if (materialInfo != null) {
							number = materialInfo.getString("number");
						}
					}
					numberMap.put(dataid, number);
					// The master id is stored as text so it can key the name map returned below.
					String materialId = material instanceof DynamicObject
							? String.valueOf(((DynamicObject) material).getPkValue())
							: String.valueOf(material);
					idMapper.put(dataid, materialId);
					materialInfoIdSet.add(materialId);
				}

			}
		}

		Map<String, String> nameMap = null;
		if (isMaterialInfo) {
			// Returns names keyed by master id; idMapper bridges each data id to its master id.
			nameMap = BaseDataCommonServiceHelper.getMaterialInfoNameNumber(dataTableName, materialInfoIdSet,data);
		}

		// Iterates the result's ids, not the loaded records, so ids whose record did not load
		// still get an entry of empty strings.
		for (Long id : dataIds) {
			String dataId = id.toString();
			Object name = "";
			Object number = "";
			if (isMaterialInfo) {
				name = nameMap.get(idMapper.get(dataId));// 获取物料的名称
				number = numberMap.get(dataId);
			} else {
				DynamicObject obj = dataMap.get(dataId);
				if (null != obj) {
					if (isTreeType) {
						name = obj.get(KEY_FULL_NAME);
					} else {
						name = obj.get(NAME);
					}
					number = obj.get(NUMBER);
				}
			}
			if (number == null) {
				number = "";
			}
			if (null == name) {
				name = "";
			}
			// Every data id in result ends up with an entry, which makeBillList relies on when it
			// looks up names.
			nameNumberMap.put(dataId, new String[]{name.toString(), (String) number});
		}

		return nameNumberMap;
	}

	/**
	 * A null field list clears the saved search and shows everything; otherwise the first search
	 * entry's field names and values are cached for the query button and used at once.
	 */
	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
		if (searchFields == null) {
			this.getPageCache().put(FILEDLIST, null);
			this.getPageCache().put(SEARCHFILED, null);
			List<String> filedList = new ArrayList<>(1);
			List<String> filedValueList = new ArrayList<>(1);

			this.refresh(filedList, filedValueList);

		} else {
			// Only the first search entry is used; its value list may hold several terms.
			List<String> filedList = (List) ((Map) searchFields.get(0)).get("fieldName");
			List<String> text = (List) ((Map) searchFields.get(0)).get("value");

			String filelistStr = SerializationUtils.toJsonString(filedList);
			String textStr = SerializationUtils.toJsonString(text);
			this.getPageCache().put(FILEDLIST, filelistStr);
			this.getPageCache().put(SEARCHFILED, textStr);

			this.refresh(filedList, text);
		}

	}

	/**
	 * Builds the old-model query over the entity table's UseReg companion: rows whose use org is
	 * one of the checked tree nodes and whose assigning org is the current business unit.
	 */
	private SqlBuilder makeSQLBySearchText(String entity) {
		IDataEntityType dataEntityType = ORM.create().getDataEntityType(entity);
		String dataTableName = dataEntityType.getAlias();// 基础资料原表名

		String useOrgId = this.getView().getFormShowParameter().getCustomParam("useOrgId").toString();
		String dataTableUseName = dataTableName + "UseReg";// 获取基础资料的UseReg表名

		TreeView treeView = (TreeView) getView().getControl(TREEVIEW);
		List<String> orgIDs = treeView.getTreeState().getCheckedNodeIds();
		List<Object> params = new ArrayList<>(orgIDs.size());
		for (String id : orgIDs) {
			params.add(Long.valueOf(id));
		}
		// With nothing checked, 0 is added so the IN list is never empty.
		if (orgIDs.isEmpty()) {
			params.add(0L);
		}
		SqlBuilder sbd = new SqlBuilder();
		// The aliases fdataid, coid, uoid and aoid are what queryDB's handler reads; makeSQL uses
		// the same ones.
		sbd.append("select  mu.fdataid fdataid, mu.fcreateorgid coid, mu.fuseorgid uoid, mu.fadminorgid aoid  ",new Object[0]);
		sbd.append("   from ",new Object[0]).append(dataTableUseName,new Object[0]).append(" mu where ",new Object[0]);
		// 分配到的组织
		sbd.appendIn("mu.fuseorgid", params);
		// useorgId为当前业务单元
		sbd.append(" and mu.fassignorgid = ",new Object[0]).append(useOrgId,new Object[0]);

		return sbd;
	}

	/**
	 * Runs the SQL on the entity's own database route and turns the rows into a map keyed by data
	 * id followed by use-org id. Rows whose use org equals the create org are skipped. The create,
	 * admin and use org ids of the kept rows go into oidSet. On success the map is also cached as
	 * JSON under CURRENTQUERYRES.
	 */
	private Map<String, Map<String, String>> queryDB(
			SqlBuilder sql, String entity, Set<Long> oidSet) {
		// 根据实体设置DB路由
		String dbRouteKey = (ORM.create().getDataEntityType(entity)).getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);
		Map<String, Map<String, String>> result = null;
		try {
			result = (Map<String, Map<String, String>>) DB.query(dbRoute, sql, new ResultSetHandler<Map<String, Map<String, String>>>() {
				public Map<String, Map<String, String>> handle(ResultSet rs) throws SQLException {
					Map<String, Map<String, String>> dataMap = new HashMap(16);

					while (rs.next()) {
						// Checked before each add, so the query aborts once the map already holds
						// more than 100000 entries.
						if (dataMap.size() > 100000) {
							AssignQueryPluginNew.log.warn("分配查询失败，查询返回结果过大，请减少查询组织的数量，或者使用分配查询按数据");
							throw new KDBizException(new ErrorCode("", ResManager.loadKDString("分配查询失败，查询返回结果过大，请减少查询组织的数量，或者使用分配查询按数据。", "AssignQueryPluginNew_18", "bos-bd-formplugin", new Object[0])), new Object[0]);
						}

						Map<String, String> map = new HashMap(16);
						Long useOrgId = Long.valueOf(rs.getLong("uoid"));
						Long createOrgId = Long.valueOf(rs.getLong("coid"));
						Long adminOrgId = Long.valueOf(rs.getLong("aoid"));
						String dataId = rs.getString("fdataid");
						// A row where the use org is the create org is the owner's own record, not
						// an assignment, so it is not listed.
						if (!useOrgId.equals(createOrgId)) {
							oidSet.add(createOrgId);
							oidSet.add(adminOrgId);
							oidSet.add(useOrgId);
							map.put("createorgid", String.valueOf(createOrgId));
							map.put("adminorgid", String.valueOf(adminOrgId));
							map.put("useorgid", String.valueOf(useOrgId));
							map.put("dataid", dataId);
							// Example: data "1001" and use org 2002 give the key "10012002".
							dataMap.put(dataId + useOrgId, map);
						}
					}
					return dataMap;
				}
			});
		} catch (Exception e) {
			// Any exception, not only the size limit, shows the size message and returns an empty
			// map; the cached result keeps its earlier value.
			this.getView().showErrorNotification(ResManager.loadKDString("分配查询失败，查询返回结果过大，请减少查询组织的数量，或者使用分配查询按数据。", "AssignQueryPluginNew_18", "bos-bd-formplugin", new Object[0]));
			return new HashMap<>();
		}
		String jsonString = SerializationUtils.toJsonString(result);
		this.getPageCache().put(CURRENTQUERYRES, jsonString);
		return result;
	}

	/**
	 * Loads names of the given orgs from the bos_org cache, keys them by id text, caches the map
	 * as JSON under ORGNAME (even when empty) and returns it. The new-model paths call it on a
	 * pool thread.
	 */
	private Map<String, String> getOrgNameByOrgId(Set<Long> oidSet) {
		Map<String, String> orgNameMap = new HashMap<String, String>(oidSet.size());
		if (!CollectionUtils.isEmpty(oidSet)) {
			QFilter[] filters = new QFilter[] { new QFilter("id", "in", oidSet) };

			Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache("bos_org", "name", filters);
			for (Map.Entry<Object, DynamicObject> entry : dynamicObjects.entrySet()) {
				orgNameMap.put(Objects.toString(entry.getKey(), ""), entry.getValue().getString(NAME));
			}
		}

		String jsonString = SerializationUtils.toJsonString(orgNameMap);
		this.getPageCache().put(ORGNAME, jsonString);
		return orgNameMap;
	}

	/**
	 * Clears the grid, then keeps every result, or only rows whose data id matches the search, and
	 * writes one row per kept entry. Rows follow the map's iteration order. An org id missing from
	 * orgNameMap leaves that column null.
	 */
	private void makeBillList(Map<String, Map<String, String>> result, Map<String, String> orgNameMap, Map<String, String[]> nameNumberMap, List<String> filedList, List<String> filedValueList) {

		IDataModel model = (IDataModel) this.getModel();
		model.deleteEntryData(ENTRYENTITY);

		int index = 0;
		Map<String, Map<String, String>> newResult = new HashMap<>(result.size());
		if (result.size() > 0) {
			Iterator<Map.Entry<String, Map<String, String>>> iterator = result.entrySet().iterator();
			// No search fields means the whole result is shown, which the cancel and initial-open
			// paths rely on by passing null.
			if (CollectionUtils.isEmpty(filedList)) {
				newResult = result;
			} else {
				List<Long> dataIds = new ArrayList<>(result.size());
				result.values().forEach(map -> {
					dataIds.add(Long.valueOf(map.get(DATAID)));
				});
				// One database query matches all candidate ids against the search terms at once.
				List<Long> matchDataIds = getDataIdsBySearchKey(dataIds, filedList, filedValueList);

				while (iterator.hasNext()) {
					Map.Entry<String, Map<String, String>> entry = iterator.next();
					Map<String, String> map = entry.getValue();
					String dataId = map.get("dataid");
					if (matchDataIds.contains(Long.valueOf(dataId))) {
						newResult.put(entry.getKey(), map);
					}
				}
			}
		}

		if (newResult.size() > 0) {
			// All rows are created first; index then walks them in step with the map iteration.
			model.batchCreateNewEntryRow(ENTRYENTITY, newResult.size());
			DynamicObjectCollection doc = model.getEntryEntity(ENTRYENTITY);
			Iterator<Map.Entry<String, Map<String, String>>> iter = newResult.entrySet().iterator();

			while (iter.hasNext()) {
				Map.Entry<String, Map<String, String>> entry = iter.next();
				Map<String, String> map = entry.getValue();
				String dataId = map.get(DATAID);
				// Each dataId must have an entry in nameNumberMap, which getBdNameNumberMap fills
				// for every result id.
				String[] nameNumber = nameNumberMap.get(dataId);
				String bdName = nameNumber[0];
				String bdNumber = nameNumber[1];
				doc.get(index).set(NAME, bdName);
				doc.get(index).set(NUMBER, bdNumber);
				doc.get(index).set("createorg", orgNameMap.get(map.get("createorgid")));
				doc.get(index).set("adminorg", orgNameMap.get(map.get("adminorgid")));
				doc.get(index).set("useorg", orgNameMap.get(map.get("useorgid")));
				doc.get(index).set(USEORGID, map.get("useorgid"));
				doc.get(index).set(DATAID, dataId);
				index++;
			}

			// Pushes the filled rows to the entry cache, then redraws the grid.
			this.getModel().updateEntryCache(doc);
			this.getView().updateView(ENTRYENTITY);
		}

	}

	/**
	 * Returns those of ids whose records match any search field against any value as a "%value%"
	 * LIKE. Each field and value pair becomes one OR term; fields are prefixed with "masterid."
	 * when the entity's master id is of the other type. Example: fields [number, name] with values
	 * [ab] give number like %ab% OR name like %ab%, ANDed with id in ids.
	 */
	private List<Long> getDataIdsBySearchKey(List<Long> ids, List<String> filedList, List<String> filedValueList) {

		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		boolean isOtherMasterIdType = BaseDataCommonService.isOtherMasterIdType(entityNumber);
		List<QFilter> qFilterList = new ArrayList<QFilter>(10);
		QFilter idFilter = new QFilter("id", "in", ids);
		QFilter qfilter = null;
		for (int i = 0; i < filedList.size(); i++) {
			for (String filedValue : filedValueList) {
				String key = isOtherMasterIdType ? MASTERID + "." + filedList.get(i) : filedList.get(i);
				if (null == qfilter) {
					qfilter = new QFilter(key, "like", "%" + filedValue + "%");
				} else {
					qfilter.or(new QFilter(key, "like", "%" + filedValue + "%"));
				}
			}
		}
		idFilter.and(qfilter);
		qFilterList.add(idFilter);
		// Only id and number are loaded, since only the ids are returned.
		DynamicObject[] objects = BusinessDataServiceHelper.load(entityNumber, "id,number", qFilterList.toArray(new QFilter[0]));
		if (objects.length > 0) {
			List<Long> dataIds = new ArrayList<>(objects.length);
			Arrays.stream(objects).forEach(object -> {
				dataIds.add(Long.valueOf(object.getLong("id")));
			});
			return dataIds;
		} else {
			return new ArrayList<>(1);
		}

	}

	/**
	 * Fills the grid for given data ids and orgs; afterCreateNewData calls it with ids passed in
	 * by the opener. Unlike a tree query, the old-model SQL here has no assigning-org condition.
	 */
	public void queryBillListByMerialIds(List<Long> asignDataIds, Set<Long> orgIds) {
		String entity = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		if (BaseDataCommonService.isNewModel(entity)) {
			this.queryBillListByMaterialIdsOnNewModel(asignDataIds, orgIds, entity);
			return;
		}
		Locale locale = RequestContext.get().getLang().getLocale();
		String lang = locale.getLanguage() + "_" + locale.getCountry();
		SqlBuilder sqlBuilder = this.makeSQL(entity, lang, asignDataIds, orgIds);
		Set<Long> oidSet = new HashSet<>();
		Map<String, Map<String, String>> result = this.queryDB(sqlBuilder, entity, oidSet);
		// Runs after queryDB because oidSet is filled while the rows are read.
		Map<String, String> orgNameMap = this.getOrgNameByOrgId(oidSet);
		Map<String, String[]> nameNumberMap = this.getBdNameNumberMap(entity, result);
		this.makeBillList(result, orgNameMap, nameNumberMap, (List<String>)null, (List<String>)null);
	}

	/**
	 * Builds the SELECT over the UseReg table, limited by use-org and data-id IN lists, with the
	 * same column aliases queryDB reads.
	 */
	private SqlBuilder makeSQL(String entity, String lang, List<Long> asignDataIds, Set<Long> useOrgIds) {
		String dataTableName = ORM.create().getDataEntityType(entity).getAlias();
		String dataTableUseName = dataTableName + "UseReg";// 获取基础资料的UseReg表名
		SqlBuilder sbd = new SqlBuilder();

		sbd.append(" SELECT mu.fdataid fdataid,mu.fcreateorgid coid, mu.fuseorgid uoid, mu.fadminorgid aoid",new Object[0]);
		sbd.append(" from ",new Object[0]).append(dataTableUseName,new Object[0]).append(" mu ",new Object[0]);
		sbd.append(" where ",new Object[0]);
		List<Object> useOrgIdParm = new ArrayList<>(useOrgIds.size());
		useOrgIdParm.addAll(useOrgIds);
		List<Object> dataIdParm = new ArrayList<>(useOrgIds.size());
		dataIdParm.addAll(asignDataIds);
		sbd.appendIn("mu.fuseorgid", useOrgIdParm);
		sbd.append(" and ",new Object[0]);
		sbd.appendIn("mu.fdataid", dataIdParm);
		return sbd;
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		e.getStartIndex();
	}

	/**
	 * Finds the clicked node in the cached list; when chkincludechild is set it adds the node's
	 * descendants, and then checks or unchecks them all together.
	 */
	@Override
	public void treeNodeCheck(TreeNodeCheckEvent event) {
		String allOrgStr = getView().getPageCache().getBigObject(ALLORGLIST_KEY);
		if (StringUtils.isEmpty(allOrgStr)) {
			return;
		}
		//全部组织
		List<TreeNode> nodeList = SerializationUtils.fromJsonStringToList(allOrgStr, TreeNode.class);
		String checkedNodeId = event.getNodeId().toString();
		TreeNode node = BaseDataAssignServiceHelper.getTreeNode(checkedNodeId, nodeList);
		if (null == node) {
			return;
		}
		List<TreeNode> nodes = new ArrayList<TreeNode>(16);
		nodes.add(node);
		// The cast expects the checkbox value to be non-null.
		if ((Boolean) getModel().getValue("chkincludechild")) {
			BaseDataAssignServiceHelper.getChildrenNodeList(node, nodes);
		}
		TreeView tvLeft = (TreeView) getControl(TREEVIEW);
		// 处理选中和取消选中
		if (event.getChecked()) {
			tvLeft.checkNodes(nodes);
		} else {
			List<String> uncheckNodeIds = new ArrayList<>(nodes.size());
			nodes.forEach(unCheckNode -> uncheckNodeIds.add(unCheckNode.getId()));
			tvLeft.uncheckNodes(uncheckNodeIds);
		}
	}

	/**
	 * New-model query for the checked orgs. Org names load on the shared pool with the current
	 * request context while AssignQueryService returns assignments as use org to data ids, capped
	 * at 15000. Its callback gathers the loaded records into dataMap. With no assignments the grid
	 * is cleared and the name future is not awaited.
	 */
	private void refreshOnNewModel(List<String> filedList, String filedValue) throws Exception {
		String entity = (String) getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		Long useOrgId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("useOrgId").toString());
		TreeView treeView = (TreeView) getView().getControl(TREEVIEW);
		List<String> orgIds = treeView.getTreeState().getCheckedNodeIds();
		Set<Long> selectOrgIds = new HashSet<>(orgIds.size());
		orgIds.forEach(orgId -> selectOrgIds.add(Long.valueOf(orgId)));
		Future<Map<String, String>> future = BaseDataThreadPoolUtils.getBdCommonThreadPool().submit(() -> getOrgNameByOrgId(selectOrgIds), RequestContext.get());
		AssignQueryService service = new AssignQueryService(entity);
		QFilter searchFilter = getSearchFilter(filedList, filedValue, entity);
		Map<Long, DynamicObject> dataMap = new HashMap<>(16);
		// The same 15000 cap bounds getEntryRowSize, so the grid never holds more rows than this
		// call asked for.
		Map<Long, Set<Long>> assignDataMap = service.assignQueryByOrg(useOrgId, selectOrgIds, searchFilter, 15000, dataMap::putAll);
		if (assignDataMap.isEmpty()) {
			this.getModel().deleteEntryData("entryentity");
			return;
		}
		// Blocks until the names are loaded; a failure here reaches refresh's catch and is only
		// logged.
		Map<String, String> orgNameMap = future.get();
		refreshOnNewModel(assignDataMap, dataMap,orgNameMap);
	}

	/**
	 * Clears the grid, creates exactly as many rows as packData will fill, fills them and redraws.
	 */
	private void refreshOnNewModel(Map<Long, Set<Long>> assignDataMap, Map<Long, DynamicObject> dataMap, Map<String, String> orgNameMap) {
		this.getModel().deleteEntryData("entryentity");
		int rowSize = this.getEntryRowSize(assignDataMap, dataMap);
		this.getModel().batchCreateNewEntryRow("entryentity", rowSize);
		DynamicObjectCollection doc = this.getModel().getEntryEntity("entryentity");
		packData(assignDataMap, dataMap, orgNameMap, doc, rowSize);
		this.getModel().updateEntryCache(doc);
		this.getView().updateView("entryentity");
	}


	/**
	 * Writes one row for each (use org, data id) pair whose record is in dataMap, in map iteration
	 * order, and stops after rowSize rows. Material-info rows take name and number from the
	 * masterid object, using the English name only when the language is en_US and that name is not
	 * blank. Tree types use fullname. Each create org's name is added to orgNameMap, so admin orgs
	 * resolve when they are a selected org or a create org written on an earlier row.
	 */
	private void packData(Map<Long, Set<Long>> assignDataMap, Map<Long, DynamicObject> dataMap, Map<String, String> orgNameMap, DynamicObjectCollection doc, int rowSize) {
		String entity = (String) getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		Locale locale = RequestContext.get().getLang().getLocale();
		// Example: a Chinese locale gives "zh_CN", so the material name falls back to the zh_CN
		// value.
		String lang = locale.getLanguage() + "_" + locale.getCountry();
		boolean isMaterialInfo = BaseDataCommonServiceHelper.isMaterialInfo(entity);
		boolean isTreeType = BaseDataCommonService.isTreeType(entity);
		int index = 0;
		for (Map.Entry<Long, Set<Long>> entry : assignDataMap.entrySet()) {
			for (Long dataId : entry.getValue()) {
				DynamicObject baseData = dataMap.get(dataId);
				// Skipping unloaded ids here matches getEntryRowSize, which also counts only
				// loaded ids, so index stays within the created rows.
				if (null == baseData) {
					continue;
				}
				String createOrgName = baseData.getString("createorg.name");
				orgNameMap.put(baseData.getString("createorg.id"), createOrgName);
				DynamicObject dynamicObject = doc.get(index);
				if (isMaterialInfo) {
					DynamicObject mainData = baseData.getDynamicObject("masterid");
					ILocaleString name = mainData.getLocaleString(NAME);
					String enName = name.getLocaleValue_en();
					if ("en_US".equals(lang) && StringUtils.isNotBlank(enName)) {
						dynamicObject.set(NAME, enName);
					} else {
						dynamicObject.set(NAME, name.getLocaleValue_zh_CN());
					}
					dynamicObject.set(NUMBER, mainData.getString(NUMBER));
				} else {
					if (isTreeType) {
						dynamicObject.set(NAME, baseData.getString(KEY_FULL_NAME));
					} else {
						dynamicObject.set(NAME, baseData.getString(NAME));
					}
					dynamicObject.set(NUMBER, baseData.getString(NUMBER));
				}

				dynamicObject.set("createorg", createOrgName);
				// Admin org comes from the record's org property; a missing value gives 0, which
				// has no name.
				long adminOrgId = getOrgIdFromDynamicObject("org", baseData);
				dynamicObject.set("adminorg", orgNameMap.get(Long.toString(adminOrgId)));

				Long useOrg = entry.getKey();
				dynamicObject.set("useorg", orgNameMap.get(useOrg.toString()));

				dynamicObject.set(USEORGID, useOrg);
				dynamicObject.set(DATAID, dataId);

				index++;
				// Stops at the row count from getEntryRowSize so no write goes past the last
				// created row.
				if (index >= rowSize) {
					return;
				}
			}
		}
	}

	/**
	 * Counts assignment pairs whose data record loaded, stopping at 15000. Example: two orgs with
	 * three ids each, one id not loaded, gives 5. The count must follow the same skip rule as
	 * packData so rows and writes line up.
	 */
	private int getEntryRowSize(Map<Long, Set<Long>> assignDataMap, Map<Long, DynamicObject> dataMap) {
		int size = 0;
		for (Set<Long> value : assignDataMap.values()) {
			for (Long dataId : value) {
				if (dataMap.containsKey(dataId)) {
					size++;
				}
				if (size >= 15000) {
					return size;
				}
			}
		}
		return size;
	}

	/**
	 * Reads an org id from a property that may hold a loaded object, a raw value or null; null
	 * gives 0 and a raw value is parsed from its text.
	 */
	private Long getOrgIdFromDynamicObject(String property, DynamicObject data) {
		Object object = data.get(property);
		if (null == object) {
			return 0L;
		}
		if (object instanceof DynamicObject) {
			return (Long) ((DynamicObject) object).getPkValue();
		} else {
			return Long.valueOf(object.toString());
		}
	}

	/**
	 * Returns null when there are no fields or no value; otherwise ORs "%value%" LIKE terms over
	 * the fields. For tree-type entities name is swapped for fullname. Example: fields [number,
	 * name] with value "ab" on a tree type give number like %ab% OR fullname like %ab%.
	 */
	private QFilter getSearchFilter(List<String> filedList, String filedValue, String entity) {
		boolean isTreeType = BaseDataCommonService.isTreeType(entity);
		if (!CollectionUtils.isEmpty(filedList) && null != filedValue) {
			QFilter searchFilter = null;
			String value = "%" + filedValue + "%";
			for (String field : filedList) {
				if (isTreeType && NAME.equals(field)) {
					if (null == searchFilter) {
						searchFilter = new QFilter(KEY_FULL_NAME, "like", value);
					} else {
						searchFilter.or(new QFilter(KEY_FULL_NAME, "like", value));
					}
				} else {
					if (null == searchFilter) {
						searchFilter = new QFilter(field, "like", value);
					} else {
						searchFilter.or(new QFilter(field, "like", value));
					}
				}

			}
			return searchFilter;
		} else {
			return null;
		}
	}

	/**
	 * New-model query for ids passed in on open. Names for the given orgs load in parallel,
	 * assignQuery returns use org to data ids, the records are loaded sorted by number, and the
	 * grid is filled. Exceptions are logged and leave the grid unchanged.
	 */
	private void queryBillListByMaterialIdsOnNewModel(List<Long> assignDataIds, Set<Long> orgIds, String entity) {
		Set<Long> dataId = new HashSet<>(assignDataIds);
		Long useOrgId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("useOrgId").toString());
		// Removes the current business unit from the caller's set, so its own records are not
		// listed; if no other org is left, nothing is queried.
		orgIds.remove(useOrgId);
		if (CollectionUtils.isEmpty(assignDataIds) || CollectionUtils.isEmpty(orgIds)) {
			return;
		}
		try {
			Future<Map<String, String>> future = BaseDataThreadPoolUtils.getBdCommonThreadPool().submit(() -> getOrgNameByOrgId(orgIds), RequestContext.get());
			AssignQueryService service = new AssignQueryService(entity);
			Map<Long, Set<Long>> assignData = service.assignQuery(entity, dataId, orgIds);
			Set<Long> dataIds = new HashSet<>(16);
			assignData.values().forEach(dataIds::addAll);
			boolean isTreeType = BaseDataCommonService.isTreeType(entity);
			// Both lists include createorg and org because packData reads create and admin orgs
			// from each record.
			String selectProperties = isTreeType ? "id,number,fullname,createorg.id, createorg.name,org" : "id,number,name,createorg.id, createorg.name,org";
			if (BaseDataCommonServiceHelper.isMaterialInfo(entity)) {
				// Material-info entities also need masterid, since packData takes name and number
				// from it.
				selectProperties += ",masterid";
			}
			QFilter[] filters = new QFilter[] { new QFilter("id", "in", dataIds) };
			DynamicObject[] dataArr = BusinessDataServiceHelper.load(entity, selectProperties, filters, "number asc");
			Map<Long, DynamicObject> dataMap = new HashMap<>(16);
			for (DynamicObject data : dataArr) {
				dataMap.put(data.getLong("id"), data);
			}
			refreshOnNewModel(assignData, dataMap, future.get());
		} catch (Exception e) {
			log.error("从位图信息中获取已分配数据异常", e);
		}
	}

	/**
	 * New-model cancel: reads the selected rows, validates, cancels, removes canceled rows from
	 * the grid and then reports. The grid refresh runs before removeIf because it needs the
	 * successful results. Any exception is logged and shown as a general cancel failure.
	 */
	private void cancelAssignOnNewModel(String entity) {
		try {
			EntryGrid billList = (EntryGrid)this.getView().getControl(ENTRYENTITY);
			DynamicObject[] objs = (DynamicObject[]) billList.getEntryData().getDataEntitys();
			int[] selectRows = billList.getSelectRows();
			Set<Long> dataIds = new HashSet<>(selectRows.length);
			Set<Long> orgIds = new HashSet<>(selectRows.length);
			for (int i : selectRows) {
				Long dataId = objs[i].getLong(DATAID);
				Long useOrgId = objs[i].getLong(USEORGID);
				dataIds.add(dataId);
				orgIds.add(useOrgId);
			}
			BaseDataCancelAssignPreValidator validate = new BaseDataCancelAssignPreValidator(this.getView(), entity, null);
			String useOrgId = this.getView().getFormShowParameter().getCustomParam("useOrgId").toString();
			if (!validate.preValidate(entity, Long.parseLong(useOrgId), dataIds, orgIds)) {
				return;
			}
			List<CancelAssignResult> results = BaseDataServiceHelper.cancelAssign(entity, dataIds, orgIds);
			// getCancelData inside empties the org-id lists of successful results; the later
			// removeIf drops those results anyway.
			this.refreshBillListAfterCancelAssign(results);
			results.removeIf(CancelAssignResult::isSuccess);
			if (results.isEmpty()) {
				this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "AssignQueryPluginNew_17", BOS_BD_FORMPLUGIN, new Object[0]));
			} else {
				this.showCancelErrorNotice(results);
			}
		} catch (Exception e) {
			AssignQueryPluginNew.log.error("取消分配是失败", e);
			this.getView().showErrorNotification(ResManager.loadKDString("取消分配失败。", "AssignQueryPluginNew_16", BOS_BD_FORMPLUGIN, new Object[0]));
		}
	}

	/**
	 * Rebuilds the grid from a snapshot of its rows and selected indices taken before clearing.
	 * Unselected rows are kept, and selected rows are kept unless their (use org, data id) pair
	 * was canceled. Example: a selected row for org 2002 and data 1001 with cancelData {2002:
	 * {1001}} is dropped.
	 */
	private void refreshBillListAfterCancelAssign(List<CancelAssignResult> results) {
		Map<Long, Set<Long>> cancelData = this.getCancelData(results);
		EntryGrid billList = (EntryGrid)this.getView().getControl(ENTRYENTITY);
		// Captured before deleteEntryData, so the kept row objects can be added back.
		DynamicObject[] objs = (DynamicObject[])billList.getEntryData().getDataEntitys();
		Set<Integer> selectRows = Arrays.stream(billList.getSelectRows()).boxed().collect(Collectors.toSet());
		IDataModel model = this.getModel();
		model.deleteEntryData(ENTRYENTITY);
		DynamicObjectCollection doc = model.getEntryEntity(ENTRYENTITY);
		for (int i=0;i<objs.length;i++) {
			DynamicObject obj=objs[i];
			if (!selectRows.contains(i)) {
				doc.add(obj);
			} else {
				Long orgId = obj.getLong(USEORGID);
				Long dataId = obj.getLong(DATAID);
				Set<Long> dataIds = cancelData.get(orgId);
				if (CollectionUtils.isEmpty(dataIds) || !dataIds.contains(dataId)) {
					doc.add(obj);
				}
			}
		}
		model.updateEntryCache(doc);
		this.getView().updateView(ENTRYENTITY);
	}

	/**
	 * Turns successful results into a map from use org to canceled data ids. Example: data 1001
	 * with orgs [2002, 2003] gives {2002: {1001}, 2003: {1001}}. The iterator removes each org id
	 * as it goes, so each successful result's org list is empty afterward.
	 */
	public Map<Long, Set<Long>> getCancelData(List<CancelAssignResult> results) {
		Map<Long, Set<Long>> cancelData = new HashMap<>(16);
		for (CancelAssignResult result : results) {
			if (result.isSuccess()) {
				List<Long> orgIds = result.getOrgIds();
				Long dataId = result.getDataId();
				Iterator<Long> it = orgIds.iterator();
				while (it.hasNext()) {
					cancelData.computeIfAbsent(it.next(), k -> new HashSet<>(16)).add(dataId);
					it.remove();
				}
			}
		}
		return cancelData;
	}
}
