/*
 * Shows accounting-system base-currency records beside an organization tree for org view "10".
 * initializeTree loads only the root. queryTreeNodeChildren and getParentNode work from a
 * flattened org list that afterBindData caches per page, so both depend on afterBindData having
 * run first. A tree click sets the tree model's current node, which is then read by the list
 * filter, by opening a new record and by the add-permission check. The search box queries the org
 * tables directly, caches the matches and steps through them on repeated Enter presses.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSONArray;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AccountingSysBaseListPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener, TreeNodeQueryListener {


	private static final String TREEVIEW = "treeview";
	/**
	 * Page-cache key suffix, after the page id, for the last search text that gave several
	 * matches. search clears it for new text and hanleMultiSearchResult sets it.
	 */
	private static final String SEARCHTEXTKEY = "searchTextKey";
	/**
	 * Prefix, before the page id, of the key that holds the id of the match focused last.
	 */
	private static final String SELECTED_NODEKEY_PRE = "selectedNodeKey_";
	/**
	 * Key suffix for the JSON of every org node collected by getAllAccountingOrg.
	 */
	private static final String ALL_ACCOUNTINGORG_KEY = "all_AccountingOrg_key";
	/**
	 * Key suffix for the JSON of the last search's matches, reused when the same text is searched
	 * again.
	 */
	private static final String SEARCHNODEKEY = "searchNodeKey";

	/** 按当前树节点构建过滤条件，只显示本级+下级。 */
	@Override
	public void buildTreeListFilter(BuildTreeListFilterEvent e){
		super.buildTreeListFilter(e);
		Object currentNodeId = this.getTreeModel().getCurrentNodeId();
		List<Long> idList = new ArrayList<Long>();
		
		// The current node id is set by initializeTree or treeNodeClick and is parsed as a Long
		// org id.
		Long id = Long.valueOf(currentNodeId.toString());
		idList.add(id);
		boolean isIncludechild = (boolean) this.getModel().getValue("chkincludechild");
		if (isIncludechild) {
			// With the include-children box ticked, the filter takes every subordinate org of the
			// node in view "10", not just one level.
			List<Long> allSubOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("10"), idList, true);
			e.addQFilter(new QFilter("baseacctorg", "in", allSubOrgs));
		} else {
			// Otherwise only the direct children are read from bos_org_structure and added after
			// the node itself. For node 100 with children 101 and 102, the filter is baseacctorg
			// in [100, 101, 102].
			DynamicObject[] secLevOrg=BusinessDataServiceHelper.load("bos_org_structure", "org.id", 
					new QFilter[]{
					new QFilter("view.id", "=",Long.valueOf("10")),
					new QFilter("parent", "=",id)});
			for(DynamicObject dynamicObject : secLevOrg) {
				idList.add(Long.valueOf(dynamicObject.getLong("org.id")));
			}
			e.addQFilter(new QFilter("baseacctorg", "in", idList));
		}
		e.setCancel(true);
	}

	@Override
	public void initialize() {
		super.initialize();
		TreeView tv = this.getControl(TREEVIEW);
		tv.addTreeNodeClickListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		// 获取所有的核算组织
		List<TreeNode> adminOrgMap = getAllAccountingOrg();
		// Serialized under a page-specific key so later requests of the same page can answer child
		// and parent lookups without the org service.
		getView().getPageCache().put(getView().getPageId() + ALL_ACCOUNTINGORG_KEY,
				SerializationUtils.toJsonString(adminOrgMap));
	}

	@Override
	public void registerListener(EventObject e) {
		Search search_tree = this.getControl("searchap_tree");
		search_tree.addEnterListener(this);
	}

	public void search(SearchEnterEvent searchEnterEvent) {
		String searchText = searchEnterEvent.getText();
		if (!StringUtils.isBlank(searchText)) {
			List<TreeNode> treeNodes = new ArrayList<>();
			String oldSearchText = getPageCache().get(getView().getPageId() + SEARCHTEXTKEY);
			// The same text as the last multi-match search reuses the cached matches so the next
			// one can be focused. A new text runs the query, caches the result and clears the
			// stored text, so hanleMultiSearchResult restarts at the first match.
			if (searchText.equals(oldSearchText)) {
				treeNodes = getTreeNodeFromCache();
			} else {
				treeNodes = searchTreeNode(searchText, treeNodes);
				putTreeNodeToCache(treeNodes);
				getPageCache().remove(getView().getPageId() + SEARCHTEXTKEY);
			}
			// One match is focused directly, several go to the stepping logic, and none shows a
			// tip.
			if (null != treeNodes && treeNodes.size() == 1) {
				TreeNode node = treeNodes.get(0);
				focusAndExpandParentNode(node);
			} else if (null != treeNodes && treeNodes.size() > 1) {
				hanleMultiSearchResult(treeNodes, searchText);
			} else {
				getView().showTipNotification(BaseMessage.getMessage("M00030"));
			}

		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请输入查询关键字。", "AccountingSysBaseListPlugin_1", "bos-bd-formplugin"));
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void initializeTree(EventObject e) {
		super.initializeTree(e);
		String rootId = "";
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewType("10");
		TreeNode treeRootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
		if (treeRootNode != null) {
			rootId = treeRootNode.getId();
			// The root's children are cleared so they are loaded on expand. Making the root
			// current gives buildTreeListFilter an id before any click. A null root leaves the
			// tree model unchanged.
			treeRootNode.setChildren(new ArrayList<>());
			getTreeModel().setRoot(treeRootNode);
			getTreeModel().setCurrentNodeId(rootId);
		}
	}

	private List<TreeNode> refreshNodeChildren(String nodeId, OrgTreeParam param) {
		if (param == null) {
			return Collections.<TreeNode>emptyList();
		}
		param.setId(Long.parseLong(nodeId));
		List<TreeNode> childs = OrgUnitServiceHelper.getTreeChildren(param);
		return childs;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Any form closing from this list refreshes it, so a record saved there appears.
		BillList billList = this.getControl("billlistap");
		billList.refresh();
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		super.treeNodeClick(e);
		// The filter, beforeShowBill and beforeItemClick all read this current node id.
		this.getTreeModel().setCurrentNodeId(e.getNodeId());
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		BillShowParameter parameter = (BillShowParameter) e.getParameter();
		// A non-empty pkId means an existing record is being opened, which is left as is.
		if (!ObjectUtils.isEmpty(parameter.getPkId())) {
			return;
		}

		Object nodeId = this.getTreeModel().getCurrentNodeId();
		if(nodeId==null) {
			return;
		}
		long orgId = Long.parseLong(nodeId.toString());

		// 查询对应组织是否存在核算体系本位币
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_accountingsys_base", "id",
				new QFilter[] { new QFilter("baseacctorg", "=", orgId) });
		// If the org already has a record, the first one found is opened instead of a blank form.
		// Otherwise the node id goes into the orgId custom param, which AccountingSysBasePlugin
		// copies into baseacctorg.
		if (null != dynamicObjects && dynamicObjects.length > 0) {
			// 存在，更新弹窗参数值为存在对应的PK值
			DynamicObject existAcctSysBase = dynamicObjects[0];
			parameter.setPkId(existAcctSysBase.getPkValue());

		} else {
			// 不存在,新建或编辑对应的核算体系本位币
			// 设置当前组织
			parameter.setCustomParam("orgId", nodeId);
		}
	}

	public void refreshNode(RefreshNodeEvent e) {
		String nodeId = e.getNodeId().toString();
		// Only a node found under the current root gets its children refreshed.
		TreeNode curNode = getTreeModel().getRoot().getTreeNode(nodeId, 20);
		if (curNode == null) {
			return;
		}
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewType("10");
		e.setChildNodes(refreshNodeChildren(nodeId, param));
	}

	/**
	 * 新增核算体系本位币指定某一个组织的权限
	 */
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// Only the "new" item is checked, against the current tree node's org. Any result other
		// than 1 cancels the click with an error.
		if ("new".equals(evt.getOperationKey())) {
			Long orgId = Long.valueOf(getTreeModel().getCurrentNodeId().toString());
			Long userId = Long.valueOf(RequestContext.get().getUserId());
			String appId = getView().getFormShowParameter().getAppId();
			int hasAddPerm = PermissionServiceHelper.checkPermission(userId, orgId, appId,
					"bd_accountingsys_base", "47156aff000000ac");
			if (hasAddPerm != 1) {
				this.getView().showErrorNotification(ResManager.loadKDString("您没有当前组织的“核算组织本位币设置”的“新增”权限。",
						"AccountingSysBaseListPlugin_0", "bos-bd-formplugin"));
				evt.setCancel(true);
				return;
			}
		}
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent nodeEvent) {
		// 查询指定节点的子节点
		long nodeId = Long.parseLong(nodeEvent.getNodeId().toString());
		TreeView tvLeft = this.getControl(TREEVIEW);
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewNumber("10");
		param.setId(nodeId);
		List<TreeNode> childList = new ArrayList<TreeNode>(16);
		// Children come from the cached flat list rather than the org service: each entry whose
		// parentid equals the expanded node's id becomes a child.
		String checkedNodesStr = getPageCache().get(getView().getPageId() + ALL_ACCOUNTINGORG_KEY);
		List<LinkedHashMap<String, String>> AccountingOrgList = (List<LinkedHashMap<String, String>>) SerializationUtils
				.fromJsonString(checkedNodesStr, List.class);
		TreeNode childNode = null;
		for (int i = 0; i < AccountingOrgList.size(); i++) {
			LinkedHashMap<String, String> map = AccountingOrgList.get(i);
			String parentId = map.get("parentid");
			if (nodeId == Long.parseLong(parentId)) {
				String name = map.get("text");
				String id = map.get("id");
				childNode = new TreeNode(parentId, id, name);
				// The entry's nested children from the cached JSON are converted through fastjson
				// and kept on the new node.
				List<TreeNode> cChildList = (List<TreeNode>) JSONArray.toJSON(map.get("children"));
				childNode.setChildren(cChildList);
				childList.add(childNode);
			}
		}
		if (!childList.isEmpty()) {
			tvLeft.addNodes(childList);
		}
	}

	/**
	 * 从缓存获取树节点
	 */
	private List<TreeNode> getTreeNodeFromCache() {
		// Rebuilds only parent id, id and text of each cached match.
		String searchNodesStr = getView().getPageCache().get(getView().getPageId() + SEARCHNODEKEY);
		List<Map<String, String>> searchNodes = (List<Map<String, String>>) SerializationUtils
				.fromJsonString(searchNodesStr, List.class);
		List<TreeNode> tempList = new ArrayList<TreeNode>(searchNodes.size());
		TreeNode tempNode = null;
		for (int i = 0; i < searchNodes.size(); i++) {

			Map<String, String> tempMap = searchNodes.get(i);
			tempNode = new TreeNode(tempMap.get("parentid"), tempMap.get("id"), tempMap.get("text"));
			tempList.add(tempNode);
		}
		return tempList;
	}

	/**
	 * 将树节点对象放入缓存中
	 */
	private void putTreeNodeToCache(List<TreeNode> treeNodes) {
		getView().getPageCache().put(getView().getPageId() + SEARCHNODEKEY,
				SerializationUtils.toJsonString(treeNodes));
	}

	/**
	 * 定位并展开树节点
	 */
	private void focusAndExpandParentNode(TreeNode node) {

		TreeView treeView = (TreeView) this.getView().getControl("treeview");

		List<TreeNode> parentNodes = new ArrayList<>(16);
		// parentNodes is filled nearest parent first and root last, so the loop runs backwards and
		// loads and expands each level before the one below. For a node under B under root A, the
		// list is [B, A], so A opens first.
		getParentNode(node, parentNodes);

		// 从头一次遍历查询,按树形显示便利显示出节点下子节点
		for (int i = parentNodes.size() - 1; i > -1; i--) {
			TreeNode parentNode = parentNodes.get(i);
			treeView.queryTreeNodeChildren(parentNode.getParentid(), parentNode.getId());// 树加载子节点
			treeView.expand(parentNode.getId());// 树展开节点
		}
		treeView.focusNode(node);// 树定位节点

		// The programmatic click also makes the node the tree model's current node through
		// treeNodeClick.
		TreeView tv = (TreeView) this.getControl(TREEVIEW);
		tv.treeNodeClick(node.getParentid(), node.getId());// 树节点点击事件
	}

	private void getParentNode(TreeNode treeNode, List<TreeNode> parentNodes) {

		// Each call re-reads the cached flat list. The entry whose id equals this node's parent id
		// is appended and the walk recurses from it. It stops at an empty parent id or a parent
		// missing from the list.
		String checkedNodesStr = getPageCache().get(getView().getPageId() + ALL_ACCOUNTINGORG_KEY);
		List<LinkedHashMap<String, String>> AccountingOrgList = (List<LinkedHashMap<String, String>>) SerializationUtils
				.fromJsonString(checkedNodesStr, List.class);
		String parentId = treeNode.getParentid();
		if (StringUtils.isNotEmpty(parentId)) {
			TreeNode parentNode = null;
			for (int i = 0; i < AccountingOrgList.size(); i++) {
				LinkedHashMap<String, String> map = AccountingOrgList.get(i);
				String id = map.get("id");
				if (parentId.equals(id)) {
					String pParentId = map.get("parentid");
					String name = map.get("text");
					parentNode = new TreeNode(pParentId, id, name);
					parentNodes.add(parentNode);
					getParentNode(parentNode, parentNodes);
				}
			}
		}
	}

	/**
	 * 获取所有的核算组织
	 */
	private List<TreeNode> getAllAccountingOrg() {
		// The top-level nodes come first, then every descendant gathered by getChildNode.
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewNumber("10");
		param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
		List<TreeNode> orgChildrenTreeData = OrgUnitServiceHelper.getTreeChildren(param);

		List<TreeNode> allAccountingOrg = new ArrayList<TreeNode>();
		allAccountingOrg.addAll(orgChildrenTreeData);
		getChildNode(orgChildrenTreeData, allAccountingOrg);

		return allAccountingOrg;
	}

	/**
	 * Each node's children are appended as a group, then each child is descended into. For [A]
	 * with A→[B, C] and B→[D], the result is [A, B, C, D]. Nodes keep their children lists, so the
	 * cached JSON nests them too.
	 */
	private void getChildNode(List<TreeNode> orgChildrenTreeData, List<TreeNode> allAccountingOrg) {
		for (TreeNode node : orgChildrenTreeData) {
			List<TreeNode> childNode = node.getChildren();
			if (null != childNode && !childNode.isEmpty()) {
				allAccountingOrg.addAll(node.getChildren());
				getChildNode(node.getChildren(), allAccountingOrg);
			}
		}

	}

	/**
	 * 查询指定树节点
	 */
	private List<TreeNode> searchTreeNode(String searchText, List<TreeNode> treeNodes) {
		// The text is wrapped in % so any name or number containing it matches. Ordering by level
		// and then long number puts shallower orgs first, and the first one is focused first.
		String sql = "SELECT o.fid,o.fname,t.fparentid,o.fnumber from t_org_structure t  left join T_ORG_ORG o  on t.forgid=o.fid  where t.FVIEWID = ? and (o.fname like ? or o.fnumber like ?) order by flevel,flongnumber asc";
		SqlParameter[] params = new SqlParameter[3];
		params[0] = new SqlParameter(":fviewid", java.sql.Types.VARCHAR, Long.valueOf("10"));
		params[1] = new SqlParameter(":fname", java.sql.Types.VARCHAR, "%" + searchText + "%");
		params[2] = new SqlParameter(":fnumber", java.sql.Types.VARCHAR, "%" + searchText + "%");
		treeNodes = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<List<TreeNode>>() {
			@Override
			public List<TreeNode> handle(ResultSet rs) throws SQLException {
				List<TreeNode> treeNodes = new ArrayList<TreeNode>(16);
				String format = OrgUnitServiceHelper.getOrgTreeNodeFormat();
				while (rs.next()) {
					String id = rs.getString(1);
					String name = rs.getString(2);
					String parentid = rs.getString(3);
					String number = rs.getString(4);
					String formatName = OrgUnitServiceHelper.formatOrgTreeNodeName(number, name, format);
					TreeNode treeNode = new TreeNode(parentid, id, formatName);
					treeNodes.add(treeNode);
				}
				return treeNodes;
			}
		});
		return treeNodes;
	}

	private void hanleMultiSearchResult(List<TreeNode> treeNodes, String searchText) {

		String oldSearchText = getPageCache().get(getView().getPageId() + SEARCHTEXTKEY);
		String selectedNodeKey = SELECTED_NODEKEY_PRE + getView().getPageId();

		// Repeating the stored text moves focus from the stored node to the next match, wrapping
		// to the first. With [X, Y, Z] and Z stored, X is focused and stored. A stored id not
		// among the matches focuses nothing.
		if (null != oldSearchText && searchText.equals(oldSearchText)) {
			String oldSelectedNodeId = getPageCache().get(selectedNodeKey);

			for (int i = 0; i < treeNodes.size(); i++) {
				TreeNode node = treeNodes.get(i);
				String orgId = node.getId();
				if (orgId.equals(oldSelectedNodeId)) {
					int index;
					if (i + 1 >= treeNodes.size()) {
						index = 0;
					} else {
						index = i + 1;
					}
					TreeNode nextNode = treeNodes.get(index);
					String nextNodeId = nextNode.getId();
					focusAndExpandParentNode(nextNode);
					getPageCache().put(selectedNodeKey, nextNodeId);
					return;
				}
			}
		} else {
			// 未使用当前文本进行过查询，默认查询出第一个匹配的情况需要记录操作
			TreeNode node = treeNodes.get(0);
			// Storing the text and the focused id is what makes search reuse its cache and step on
			// from here at the next Enter.
			String orgId = node.getId();
			focusAndExpandParentNode(node);
			getPageCache().put(getView().getPageId() + SEARCHTEXTKEY, searchText);
			getPageCache().put(selectedNodeKey, orgId);
		}

	}

}
