/*
 * Drives a form that shows an organization tree beside a graphical work calendar, where users
 * view, initialize, extend, mark and sync each organization's calendar. On bind it adds the tree
 * root, loads the focused organization's calendar for the model's "year", and stores a gzipped
 * JSON list of all administrative organizations in the page cache. Tree expansion and search then
 * read that cache instead of querying again. Buttons and calendar clicks go through click; most
 * need the permission check and open modal forms whose close callbacks reload the calendar or
 * import synced holidays. Model fields "id", "dataorg", "year", "startvaliddate" and
 * "endvaliddate" are set while loading and read by later actions; marks are saved in a separate
 * record flagged isindividuation "1", and the base calendar uses "0".
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.TimeUtils;
import kd.bos.base.BaseShowParameter;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.WorkCalendar;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Acts as its own listener for tree node queries and clicks, confirm dialogs and search Enter
 * presses, so each platform event comes back to one of the overridden methods below.
 */
public class WorkCalendarEditPlugin extends AbstractFormPlugin
		implements TreeNodeQueryListener, TreeNodeClickListener, IConfirmCallBack, SearchEnterListener {

	private static final Log logger = LogFactory.getLog(WorkCalendarEditPlugin.class);
	/**
	 * The two callback ids pair each showConfirm call with its branch in confirmCallBack; a
	 * confirm opened under any other id reaches none of those branches.
	 */
	private static final String IS_INIT_CALLBACK = "isInitCallBack";
	private static final String IS_COPY_LASTYEAR_CALLBACK = "isCopyLastyearCallBack";
	/**
	 * One shared yyyy-MM-dd formatter. It parses the date strings the calendar control sends and
	 * builds the string keys compared against stored dates; FastDateFormat instances can be shared
	 * across threads.
	 */
	public static final FastDateFormat SDF = FastDateFormat.getInstance("yyyy-MM-dd");
	private static final String ORGTREE = "orgtree";
	private static final String WORKCALENDARAP = "workcalendarap";
	private static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";
	private static final String ISINDIVIDUATION = "isindividuation";
	private static final String ORGID = "orgId";
	private static final String RELOAD = "reload";
	private static final String BD_WORKCALENDAR = "bd_workcalendar";
	private static final String DATEENTRY = "dateentry";
	private static final String WORKDATE = "workdate";
	private static final String DATETYPE = "datetype";
	/**
	 * Key suffix for the last search text; it is kept only while a search has several matches, so
	 * that pressing Enter again with the same text steps through them.
	 */
	private static final String SEARCHTEXTKEY = "searchTextKey";
	/**
	 * Unlike the other page cache keys, this prefix goes before the page id; the entry holds the
	 * id of the search match currently focused.
	 */
	private static final String SELECTED_NODEKEY_PRE = "selectedNodeKey_";
	/**
	 * Key suffix for the gzipped JSON list of all organizations written in afterBindData and read
	 * by getParentNode and queryTreeNodeChildren.
	 */
	private static final String ALL_ADMINORG_KEY = "all_adminOrg_key";
	private static final String SEARCHNODEKEY = "searchNodeKey";
	private static final String WORKCALENDAREDITPLUGIN_2 = "WorkCalendarEditPlugin_2";
	private static final String WARNING_CONFIRM = "warning_confirm";

	@Override
	public void initialize() {
		// Tree listeners must be added here, before the tree raises events, or expansion and node
		// clicks would not reach this plugin.
		TreeView orgtree = (TreeView) getControl("orgtree");
		orgtree.addTreeNodeQueryListener(this);
		orgtree.addTreeNodeClickListener(this);
		// All five button keys and the calendar control below route into click, which tells them
		// apart by key.
		addClickListeners(new String[] { "setworkcalendar", "preyear", "nextyear", "initworkcalendar",
				"syncworkcalendar" });

		WorkCalendar workCalendar = (WorkCalendar) getView().getControl("workcalendarap");
		workCalendar.addClickListener(this);

	}

	@Override
	public void registerListener(EventObject e) {
		Search search_tree = (Search) this.getControl("searchap_tree");
		//为组织树搜索框注册回车事件处理器。
		search_tree.addEnterListener(this);
	}

	/**
	 * 查询 组织树上的组织单元
	 * 
	 */
	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		// Blank text only shows a prompt; a non-blank text either queries the database or reuses
		// the cached matches of the same text.
		String searchText = searchEnterEvent.getText();

		if (!StringUtils.isBlank(searchText)) {
			List<TreeNode> treeNodes = new ArrayList<>();

			// Matching text means this is a repeat Enter press: the cached matches are reused so
			// hanleMultiSearchResult can move to the next one. For example, text "A" with three
			// matches focuses match 0 on the first press, then 1, 2 and 0 again on later presses.
			String oldSearchText = this.getPageCache().get(this.getView().getPageId() + SEARCHTEXTKEY);
			if (searchText.equals(oldSearchText)) {
				treeNodes = getTreeNodeFromCache();
			} else {
				treeNodes = searchTreeNode(searchText, treeNodes);
				putTreeNodeToCache(treeNodes);
				// Clearing the stored text makes hanleMultiSearchResult treat this as a fresh
				// search and start at the first match; it stores the text again only when there
				// are several matches.
				this.getPageCache().remove(this.getView().getPageId() + SEARCHTEXTKEY);
			}

			// 只有一条数据，则选中该条数据
			if (null != treeNodes && treeNodes.size() == 1) {
				TreeNode queryNode = treeNodes.get(0);
				focusAndExpandParentNode(queryNode);
			} else if (null != treeNodes && treeNodes.size() > 1) {
				hanleMultiSearchResult(treeNodes, searchText);
			} else {
				this.getView().showTipNotification(BaseMessage.getMessage("M00030"));
				return;
			}
		} else {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请输入查询关键字。", "WorkCalendarEditPlugin_10", BOS_BD_FORMPLUGIN));
		}
	}

	/**
	 * Rebuilds TreeNode objects from the JSON saved by putTreeNodeToCache, keeping only the
	 * parentid, id and text keys. The search text is cached only after this list has been stored,
	 * so the entry is present when search calls this method.
	 */
	private List<TreeNode> getTreeNodeFromCache() {
		String searchNodesStr = this.getView().getPageCache().get(this.getView().getPageId() + SEARCHNODEKEY);
		// 尝试来自页面缓存的数据
		List<Map<String, String>> searchNodes = SerializationUtils.fromJsonString(searchNodesStr, List.class);
		List<TreeNode> tempList = new ArrayList<>(searchNodes.size());
		TreeNode tempNode = null;
		for (int i = 0; i < searchNodes.size(); i++) {
			Map<String, String> tempMap = searchNodes.get(i);
			tempNode = new TreeNode(tempMap.get("parentid"), tempMap.get("id"), tempMap.get("text"));
			tempList.add(tempNode);
		}
		return tempList;
	}

	private void putTreeNodeToCache(List<TreeNode> treeNodes) {
		this.getView().getPageCache().put(this.getView().getPageId() + SEARCHNODEKEY,
				SerializationUtils.toJsonString(treeNodes));
	}

	/**
	 * 聚焦并展开节点的父节点
	 * 
	 * @param node
	 */
	private void focusAndExpandParentNode(TreeNode node) {
		// Parents must be loaded and expanded before the target node can be focused, since the
		// tree only holds nodes that were loaded.
		TreeView treeView = (TreeView) this.getView().getControl("orgtree");
		List<TreeNode> parentNodes = new ArrayList<TreeNode>(16);
		// getParentNode fills the list nearest parent first, so the root-most ancestor is last.
		getParentNode(node, parentNodes);
		// 打开所有节点
		for (int i = parentNodes.size() - 1; i > -1; i--) {
			TreeNode parentNode = parentNodes.get(i);
			treeView.queryTreeNodeChildren(parentNode.getParentid(), parentNode.getId());
			treeView.expand(parentNode.getId());
		}
		if (node == null) {
			return;
		}
		treeView.focusNode(node);
	}

	@SuppressWarnings("unchecked")
	private void getParentNode(TreeNode treeNode, List<TreeNode> parentNodes) {
		// Ancestors come from the organization list cached in afterBindData; if that entry is
		// missing or cannot be uncompressed, no ancestors are collected and only the target node
		// is focused.
		String checkedNodesStr = this.getPageCache().get(this.getView().getPageId() + ALL_ADMINORG_KEY);
		if (StringUtils.isEmpty(checkedNodesStr)) {
			return;
		}

		List<LinkedHashMap<String, String>> adminOrgList;
		try {
			adminOrgList = (List<LinkedHashMap<String, String>>) SerializationUtils
					.fromJsonString(GzipUtils.uncompress(checkedNodesStr, "UTF-8"), List.class);
		} catch (IOException e) {
			logger.error("行政组织缓存获取失败", e);
			return;
		}
		// A node with an empty parent id is treated as the root, which ends the upward recursion.
		String parentId = treeNode.getParentid();
		if (StringUtils.isNotEmpty(parentId)) {
			TreeNode parentNode = null;
			// The loop goes on after a match, so every cached entry that shares the parent id adds
			// its own branch of ancestors.
			for (int i = 0; i < adminOrgList.size(); i++) {
				LinkedHashMap<String, String> map = adminOrgList.get(i);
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
	 * Takes the trees under org view "01" with hidden parents filled in and flattens them into one
	 * list, top-level nodes first. The result is what afterBindData serializes into the page
	 * cache.
	 */
	private List<TreeNode> getAllAdminOrg() {
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewNumber("01");
		param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
		List<TreeNode> orgChildrenTreeData = OrgUnitServiceHelper.getTreeChildren(param);
		List<TreeNode> allAdminOrg = new ArrayList<>();
		allAdminOrg.addAll(orgChildrenTreeData);
		getChildNode(orgChildrenTreeData, allAdminOrg);
		return allAdminOrg;
	}

	/**
	 * Each child list is added before the method recurses into it. Roots [A] with children [B, C],
	 * and D under B, give [A, B, C, D].
	 */
	private void getChildNode(List<TreeNode> orgChildrenTreeData, List<TreeNode> allAdminOrg) {
		for (TreeNode node : orgChildrenTreeData) {
			List<TreeNode> childNode = node.getChildren();
			if (null == childNode) {
				continue;
			}
			if (childNode.isEmpty() || childNode == null) {
				continue;
			}
			allAdminOrg.addAll(node.getChildren());
			getChildNode(node.getChildren(), allAdminOrg);
		}
	}

	/**
	 * 通过编码或者名称查询到的树节点
	 * 
	 * @param searchText
	 * @param treeNodes
	 * @return
	 */
	private List<TreeNode> searchTreeNode(String searchText, List<TreeNode> treeNodes) {
		// Name and number match the text anywhere, because of the surrounding % wildcards.
		// Ordering by level and then long number puts shallower organizations first, so they are
		// focused first when there are several matches.
		String sql = "SELECT o.fid,o.fname,t.fparentid,o.fnumber " + "from t_org_structure t " + " left join T_ORG_ORG o "
				+ " on t.forgid=o.fid " + " where t.FVIEWID = ? and (o.fname like ? or o.fnumber like ?)"
				// 按层级和长编码排序
				+ " order by flevel,flongnumber asc";
		// The ? markers are bound by array position: view id, then name pattern, then number
		// pattern; the names given to the parameters are not used for matching.
		SqlParameter[] params =
				new SqlParameter[] {
					new SqlParameter(":fviewid", java.sql.Types.VARCHAR,
							Long.valueOf("01")),
					new SqlParameter(":fname", java.sql.Types.VARCHAR, "%" + searchText + "%"),
					new SqlParameter(":fnumber", java.sql.Types.VARCHAR, "%" + searchText + "%") };
		// The incoming treeNodes list is replaced by the query result, not appended to.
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
					// Display text follows the platform's configured tree node format, which
					// combines number and name, so found nodes look like nodes loaded into the
					// tree.
					name = OrgUnitServiceHelper.formatOrgTreeNodeName(number, name, format);
					TreeNode treeNode = new TreeNode(parentid, id, name);
					treeNodes.add(treeNode);
				}
				return treeNodes;
			}
		});
		return treeNodes;
	}

	/**
	 * 处理查询结果多于一条的情况。
	 * 
	 * @param treeNodes
	 * @param searchText
	 */
	private void hanleMultiSearchResult(List<TreeNode> treeNodes, String searchText) {
		// The same text as last time means a cycle is already under way: focus moves to the match
		// after the one remembered in the selected-node entry.
		String oldSearchText = this.getPageCache().get(this.getView().getPageId() + SEARCHTEXTKEY);
		String selectedNodeKey = SELECTED_NODEKEY_PRE + this.getView().getPageId();
		if (null != oldSearchText && searchText.equals(oldSearchText)) {
			String oldSelectedNodeId = this.getPageCache().get(selectedNodeKey);
			for (int i = 0; i < treeNodes.size(); i++) {
				TreeNode node = treeNodes.get(i);
				String orgId = node.getId();

				// If the remembered id is no longer among the matches, nothing is focused and the
				// cache is left as it was.
				if (orgId.equals(oldSelectedNodeId)) {
					int index;
					// Wraps around after the last match: with three matches and the remembered one
					// at index 2, index becomes 0.
					if (i + 1 >= treeNodes.size()) {
						index = 0;
					} else {
						index = i + 1;
					}
					TreeNode nextNode = treeNodes.get(index);
					String nextNodeId = nextNode.getId();
					focusAndExpandParentNode(nextNode);
					this.getPageCache().put(selectedNodeKey, nextNodeId);
					return;
				}
			}
		} else {
			// First press for this text: focus the top match, then store both the text and its id
			// so the next press continues from here.
			TreeNode node = treeNodes.get(0);
			String orgId = node.getId();
			focusAndExpandParentNode(node);
			this.getPageCache().put(this.getView().getPageId() + SEARCHTEXTKEY, searchText);
			this.getPageCache().put(selectedNodeKey, orgId);
		}

	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// A null filter checks for any bos_org row at all; with none, the form is cancelled before
		// it opens and the message is shown.
		if (!QueryServiceHelper.exists("bos_org", null)) {
			e.setCancelMessage(ResManager.loadKDString("当前无行政组织，请先在企业建模创建行政组织。", "WorkCalendarEditPlugin_0", BOS_BD_FORMPLUGIN));
			e.setCancel(true);
			return;
		}

	}

	@Override
	public void afterBindData(EventObject eventobject) {
		// Falls back to the current year when the model has no year, since later handlers parse
		// "year" with Integer.parseInt.
		if (getModel().getValue("year") == null
				|| String.valueOf(getModel().getDataEntity().get("year")).trim().length() == 0) {
			setCurYear(Calendar.getInstance().get(Calendar.YEAR));
		}
		// The tree root has to be added and focused first, because loadWorkCalendar reads the
		// organization id from the tree's focus node.
		initOrgTree();

		// This only checks whether any base calendar exists at all, for any organization; the
		// focused organization may still have none, which loadWorkCalendar reports by returning
		// false.
		if (isExistCalendar()) {
			int year = Integer.parseInt(String.valueOf(getModel().getValue("year")));
			loadWorkCalendar(year);
		} else {
			// Destroy_PermDel_S
			if (!hasWorkCalendarPerm()) {
				getView().showTipNotification(ResManager.loadKDString("您没有当前组织的“工作日历设置”的相关权限。",
						WORKCALENDAREDITPLUGIN_2, BOS_BD_FORMPLUGIN));
				return;
			}
			// Destroy_PermDel_E
			getView().showConfirm(ResManager.loadKDString("没有工作日历数据，是否现在开始初始化？", "WorkCalendarEditPlugin_1", BOS_BD_FORMPLUGIN),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(IS_INIT_CALLBACK, this));
		}
		// Reached unless the permission check above returned early. The list is gzipped before it
		// goes into the page cache; tree expansion and search read it back from there.
		List<TreeNode> adminOrgMap = getAllAdminOrg();
		String orgStr;
		try {
			orgStr = SerializationUtils.toJsonString(adminOrgMap);
			logger.info("压缩前字节数" + orgStr.getBytes().length);
			String compressOrgStr = GzipUtils.compress(orgStr, "UTF-8");
			logger.info("压缩后字节数" + compressOrgStr.getBytes().length);
			this.getView().getPageCache().put(this.getView().getPageId() + ALL_ADMINORG_KEY, compressOrgStr);
		} catch (IOException e) {
			logger.error("行政组织缓存失败", e);
		}
	}

	private boolean isExistCalendar() {
		// Matches base calendar records (isindividuation "0") of any organization.
		QFilter[] qf = new QFilter[1];
		qf[0] = new QFilter(ISINDIVIDUATION, "=", "0");
		return QueryServiceHelper.exists(BD_WORKCALENDAR, qf);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		// The focused organization id and year are read before the branches; getFocusOrdId also
		// writes the id into the model's "org" field.
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		String orgId = getFocusOrdId();
		int year = Integer.parseInt(String.valueOf(getModel().getValue("year")));
		if (callBackId.equals(IS_INIT_CALLBACK)) {
			// Yes opens the calendar form with an empty id, so showForm sets no primary key;
			// RELOAD makes closedCallBack load the saved result or close this page.
			if (mbce.getResult().equals(MessageBoxResult.Yes)) {
				Map<String, Object> params = new HashMap<>();
				params.put("id", "");
				params.put(ORGID, orgId);
				params.put("year", getModel().getValue("year"));
				CloseCallBack closeCallBack = new CloseCallBack(this, RELOAD);
				showForm(BD_WORKCALENDAR, params, closeCallBack, ShowType.Modal);
			} else if (mbce.getResult().equals(MessageBoxResult.Cancel)) {
				this.getView().close();
			}
		} else if (IS_COPY_LASTYEAR_CALLBACK.equalsIgnoreCase(callBackId)) {
			// Copying extends the current calendar's entries through December of the next year,
			// saves them, and then shows the next year read back from storage.
			int nextyear = year + 1;
			if (mbce.getResult().equals(MessageBoxResult.Yes)) {
				generateNextYearEntry(nextyear);
				setCurYear(nextyear);
				loadWorkCalendar(nextyear);
			}
		} else if (WARNING_CONFIRM.equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(mbce.getResult())) {
				// Loads the focused organization's existing init record, if any, so the init form
				// opens it; otherwise the form opens without a primary key.
				QFilter[] qf = {new QFilter("org", "=", Long.valueOf(getFocusOrdId()))};
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bd_workcalendar_init",
						"id", qf);
				BaseShowParameter showParameter = new BaseShowParameter();
				showParameter.setFormId("bd_workcalendar_init");
				if (dynamicObject != null) {
					showParameter.setPkId(dynamicObject.getLong("id"));
				}
				showParameter.setCustomParam(ORGID, getFocusOrdId());
				showParameter.setCustomParam("year", getModel().getValue("year"));
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				getView().showForm(showParameter);
			}
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
		// Selecting any organization resets the view to the current year and shows an empty grid
		// when that organization has no calendar for it.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		setCurYear(year);
		if (!loadWorkCalendar(year)) {
			loadEmptyWorkCalendar(year);
		}
	}

	/**
	 * Also writes the id into the model's "org" field, so each caller keeps that field in step
	 * with the tree focus.
	 */
	private String getFocusOrdId() {
		TreeView orgtree = (TreeView) getControl(ORGTREE);
		Map<String, Object> map = orgtree.getTreeState().getFocusNode();
		String orgId = (String) map.get("id");
		getModel().setValue("org", orgId);
		return orgId;
	}

	/**
	 * 加载组织树节点
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent nodeEvent) {
		// Children are taken from the cached flat organization list instead of a service call; the
		// org view param built here is not passed anywhere.
		long nodeId = Long.parseLong(nodeEvent.getNodeId().toString());
		TreeView tvLeft = (TreeView) getControl(ORGTREE);
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewNumber("01");
		param.setId(nodeId);
		List<TreeNode> childList = new ArrayList<TreeNode>(16);
		String checkedNodesStr = this.getPageCache().get(this.getView().getPageId() + ALL_ADMINORG_KEY);
		// Without the cached list the expansion is cancelled, so the node opens with no children.
		if (StringUtils.isEmpty(checkedNodesStr)) {
			nodeEvent.setCancel(true);
			return;
		}
		List<LinkedHashMap<String, String>> adminOrgList;
		try {
			adminOrgList = (List<LinkedHashMap<String, String>>) SerializationUtils
					.fromJsonString(GzipUtils.uncompress(checkedNodesStr, "UTF-8"), List.class);
		} catch (IOException e) {
			logger.error("行政组织缓存获取失败", e);
			return;
		}

		TreeNode childNode = null;
		for (int i = 0; i < adminOrgList.size(); i++) {
			LinkedHashMap<String, String> map = adminOrgList.get(i);
			String parentId = map.get("parentid");
			// Parent ids are compared as numbers, so the cached string ids must hold numeric text.
			if (nodeId == Long.parseLong(parentId)) {
				String name = map.get("text");
				String id = map.get("id");
				childNode = new TreeNode(parentId, id, name);
				// The cached children of each child are copied onto the new node through
				// fastjson's toJSON, so the node is added together with its own sub-list.
				List<TreeNode> cChildList = (List<TreeNode>) JSONArray.toJSON(map.get("children"));
				childNode.setChildren(cChildList);
				childList.add(childNode);
			}
		}

		if (!childList.isEmpty()) {
			tvLeft.addNodes(childList);
		}
	}

	@Override
	public void click(EventObject evt) {
		// The focused organization and the year are read before the dispatch, so every key below
		// also updates the model's "org" field.
		Control c = (Control) evt.getSource();
		String orgId = getFocusOrdId();
		int year = Integer.parseInt(String.valueOf(getModel().getValue("year")));
		// Keys are matched by lowercase prefix, except initworkcalendar, which must match exactly;
		// preyear is the only action without the permission check.
		if (c.getKey().toLowerCase().startsWith("setworkcalendar")) {
			// Destroy_PermDel_S
			if (!hasWorkCalendarPerm()) {
				getView().showTipNotification(ResManager.loadKDString("您没有当前组织的“工作日历设置”的相关权限。",
						WORKCALENDAREDITPLUGIN_2, BOS_BD_FORMPLUGIN));
				return;
			}
			// Destroy_PermDel_E
			setWorkCalendar(orgId);
		} else if ("initworkcalendar".equals(c.getKey())) {
			// Destroy_PermDel_S
			if (!hasWorkCalendarPerm()) {
				getView().showTipNotification(ResManager.loadKDString("您没有当前组织的“工作日历设置”的相关权限。",
						WORKCALENDAREDITPLUGIN_2, BOS_BD_FORMPLUGIN));
				return;
			}
			// Destroy_PermDel_E
			openInitWorkCalendar();
		} else if (c.getKey().toLowerCase().startsWith("preyear")) {
			preyear(year);
		} else if (c.getKey().toLowerCase().startsWith("nextyear")) {
			// Destroy_PermDel_S
			if (!hasWorkCalendarPerm()) {
				getView().showTipNotification(ResManager.loadKDString("您没有当前组织的“工作日历设置”的相关权限。",
						WORKCALENDAREDITPLUGIN_2, BOS_BD_FORMPLUGIN));
				return;
			}
			// Destroy_PermDel_E
			nextyear(orgId, year);
		} else if (c.getKey().toLowerCase().startsWith(WORKCALENDARAP)) {
			WorkCalendar workCalendar = (WorkCalendar) getControl(WORKCALENDARAP);
			// Destroy_PermDel_S
			if (!hasWorkCalendarPerm()) {
				getView().showTipNotification(ResManager.loadKDString("您没有当前组织的“工作日历设置”的相关权限。",
						WORKCALENDAREDITPLUGIN_2, BOS_BD_FORMPLUGIN));
				return;
			}
			// Destroy_PermDel_E
			markWorkCalendar(workCalendar, getFocusOrdId());
		} else if (c.getKey().toLowerCase().startsWith("syncworkcalendar")) {
			// Destroy_PermDel_S
			if (!hasWorkCalendarPerm()) {
				getView().showTipNotification(ResManager.loadKDString("您没有当前组织的“工作日历设置”的相关权限。",
						WORKCALENDAREDITPLUGIN_2, BOS_BD_FORMPLUGIN));
				return;
			}
			// Destroy_PermDel_E
			syncWorkCalendar();
		}
	}

	private void syncWorkCalendar() {
		// Starts a chain: the agreement form's close callback opens the sync form, and that form's
		// close callback imports the holidays, both in closedCallBack.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setFormId("bd_workcalendar_agreement");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "bd_workcalendar_agreement"));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 查看下一年工作日历
	 * 
	 * @param orgId
	 * @param year
	 */
	private void nextyear(String orgId, int year) {
		// loadWorkCalendar clears "id" when the next year has no data, so the current id is read
		// first and restored before offering to copy.
		int nextyear = year + 1;
		Object curId = getModel().getValue("id");
		// The copy offer appears only when the next year is missing and a current calendar id
		// exists; otherwise the year label moves on whether or not anything was loaded.
		if (!loadWorkCalendar(nextyear) && !StringUtils.isBlank(curId)) {
			getModel().setValue("id", curId);
			// generateNextYearEntry reads "dataorg" to decide whose marks to carry over, and it
			// loads the record by the restored "id".
			getModel().setValue("dataorg", orgId);
			getView().showConfirm(String.format(
					ResManager.loadKDString("%s年工作日历不存在，是否复制上一年工作日历？", "WorkCalendarEditPlugin_5", BOS_BD_FORMPLUGIN),
					nextyear), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener(IS_COPY_LASTYEAR_CALLBACK, this));
		} else {
			setCurYear(nextyear);
		}
	}

	/**
	 * 查看上一年工作日历
	 * 
	 * @param year
	 */
	private void preyear(int year) {
		// A missing previous year is refused when the year being viewed is not after the current
		// year. For current year C, viewing C with C-1 missing shows a tip; viewing C+1 with C
		// missing shows an empty grid for C.
		int lastyear = year - 1;
		Object curId = getModel().getValue("id");
		if (loadWorkCalendar(lastyear)) {
			setCurYear(lastyear);
		} else {
			if (year <= Calendar.getInstance().get(Calendar.YEAR)) {
				getModel().setValue("id", curId);
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("未设置%s年的工作日历。", "WorkCalendarEditPlugin_12", BOS_BD_FORMPLUGIN),
						String.valueOf(year - 1)));
			} else {
				loadEmptyWorkCalendar(lastyear);
			}
		}
	}

	/**
	 * 设置工作日历
	 * 
	 * @param orgId
	 */
	private void setWorkCalendar(String orgId) {
		// Looks up the organization's base calendar (isindividuation "0"); when there is none the
		// id stays empty, so the form opens as a new record.
		Map<String, Object> params = new HashMap<>();
		String id = "";
		ORM orm = ORM.create();
		QFilter[] qf = new QFilter[2];
		qf[0] = new QFilter("org", "=", Long.valueOf(orgId));
		qf[1] = new QFilter(ISINDIVIDUATION, "=", "0");
		DynamicObject col = orm.queryOne(BD_WORKCALENDAR, "id", qf);
		if (col != null) {
			id = col.getString("id");
		}
		// showForm reads "id" and "dataorg" from the model to set the primary key and choose edit
		// status, so these have to be set before it is called.
		getModel().setValue("id", id);
		getModel().setValue("dataorg", orgId);
		params.put("id", id);
		params.put(ORGID, getFocusOrdId());
		params.put("year", getModel().getValue("year"));
		CloseCallBack closeCallBack = new CloseCallBack(this, RELOAD);
		showForm(BD_WORKCALENDAR, params, closeCallBack, ShowType.Modal);
	}

	/**
	 * 打开初始化
	 * 
	 */
	private void openInitWorkCalendar() {
		// Only a warning; the init form itself is opened in the WARNING_CONFIRM branch of
		// confirmCallBack.
		getView().showConfirm(
				ResManager.loadKDString("历史期间设置后将无法修改，请谨慎操作。", "WorkCalendarEditPlugin_14", BOS_BD_FORMPLUGIN),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener(WARNING_CONFIRM));
	}

	/**
	 * 在工作日历上标注日历
	 * 
	 * @param workCalendar
	 * @param orgId
	 */
	private void markWorkCalendar(WorkCalendar workCalendar, String orgId) {
		// Validates the selected dates, saves them with the chosen type, and then passes the type
		// back to the control so the grid updates without a reload.
		List<String> dateList = workCalendar.getDateList();
		if (!markDateValidate(dateList)) {
			return;
		}

		String dateType = workCalendar.getDateType();
		recordMarkWorkCalendar(orgId, dateList, dateType, null);

		workCalendar.setDateTypeCallBack(dateList, dateType);
	}

	/**
	 * 记录标注的工作日历信息
	 * 
	 * @param orgId
	 * @param dateList
	 * @param dateType
	 * @param isSkip
	 */
	public void recordMarkWorkCalendar(String orgId, List<String> dateList, String dateType, Boolean isSkip) {
		// Marks are kept apart from the base calendar in the organization's isindividuation "1"
		// record. An existing record is merged through modifyCurrentWorkCalendar, otherwise a new
		// one is created; isSkip true keeps the old mark on dates that were already marked.
		QFilter[] filters = new QFilter[2];
		filters[0] = new QFilter("org", "=", Long.valueOf(orgId));
		ORM orm = ORM.create();
		filters[1] = new QFilter(ISINDIVIDUATION, "=", "1");
		DynamicObjectCollection workCalendarCol = orm.query(BD_WORKCALENDAR, "id, dateentry.*", filters);
		boolean haveWorkCalendar = (null != workCalendarCol && workCalendarCol.size() != 0);
		if (haveWorkCalendar) {
			modifyCurrentWorkCalendar(dateList, dateType, orm, workCalendarCol, isSkip);
		} else {
			try {
				// A date that fails to parse is only logged, so the caller gets no sign that the
				// marks were not fully saved.
				addIdentifyWorkCalendar(orgId, dateList, dateType, orm);
			} catch (ParseException e) {
				logger.info("ParseException", e);
			}
		}
	}

	private void addIdentifyWorkCalendar(String orgId, List<String> dateList, String dateType, ORM orm)
			throws ParseException {
		// Saved twice: the first save returns the stored object with its entry collection, then
		// the marked dates are added as entries and saved again. A parse failure between the two
		// saves leaves the first save in place.
		DynamicObject obj = orm.newDynamicObject(BD_WORKCALENDAR);
		obj.set("org", Long.valueOf(orgId));
		obj.set(ISINDIVIDUATION, "1");
		genEntityCommon(obj, orgId);
		DynamicObject[] insertedObjs = SaveServiceHelper.save(new DynamicObject[] { obj });
		for (DynamicObject newObj : insertedObjs) {
			DynamicObjectCollection dateentry = newObj.getDynamicObjectCollection(DATEENTRY);
			for (int i = 0; i < dateList.size(); i++) {
				DynamicObject row = new DynamicObject(dateentry.getDynamicObjectType());
				// Entry seq starts at 0 here and follows the order of dateList.
				row.set("seq", i);
				row.set(WORKDATE, SDF.parse(dateList.get(i)));
				row.set(DATETYPE, dateType);
				dateentry.add(row);
			}
			SaveServiceHelper.save(new DynamicObject[] { newObj });
		}
	}

	private void modifyCurrentWorkCalendar(List<String> dateList, String dateType, ORM orm,
			DynamicObjectCollection workCalendarCol, Boolean isSkip) {
		// The entry row type comes from metadata because the queried rows are refilled with newly
		// built entry objects.
		MainEntityType met = EntityMetadataCache.getDataEntityType(BD_WORKCALENDAR);
		EntryProp entryProp = (EntryProp) met.getProperty(DATEENTRY);
		EntryType entryType = (EntryType) entryProp.getItemType();
		List<DynamicObject> objList = new ArrayList<>(workCalendarCol.size());
		for (DynamicObject obj : workCalendarCol) {
			DynamicObjectCollection dateentry = obj.getDynamicObjectCollection(DATEENTRY);
			if (null == dateentry) {
				continue;
			}
			// After this call dateentry keeps only rows that isSkip protected; every other date
			// comes back in the merged list.
			List<Map<String, Object>> recordDateList = removeDuplicateMarkRecord(dateentry, dateList, dateType,
					isSkip);
			// Rebuilt rows are numbered from 1 in merged-list order and appended after any
			// protected rows.
			int index = 1;
			for (Map<String, Object> dateMap : recordDateList) {
				DynamicObject newObj = new DynamicObject(entryType, null);
				newObj.set("seq", index++);
				newObj.set(WORKDATE, dateMap.get(WORKDATE));
				newObj.set(DATETYPE, dateMap.get(DATETYPE));
				dateentry.add(newObj);
			}
			objList.add(obj);
		}
		orm.update(objList);
	}

	private List<Map<String, Object>> removeDuplicateMarkRecord(DynamicObjectCollection dateentry,
			List<String> dateList, String dateType, Boolean isSkip) {
		// Builds the merged mark list: the new dates with the new type first, then older entries
		// whose date is not among the new ones. For old [d1:A, d2:B] and new [d2, d3] of type C
		// with isSkip null, the result is [d2:C, d3:C, d1:A] and dateentry ends empty. With isSkip
		// true, the d2:B row stays in dateentry and the result is [d3:C, d1:A].
		int oldCount = 0;
		if (null != dateentry) {
			oldCount = dateentry.size();
		}
		int newDateCount = dateList.size();
		List<Map<String, Object>> recordDateList = new ArrayList<>(oldCount + newDateCount);
		Map<String, String> newDateMap = new HashMap<>(newDateCount);
		// A parse failure stops adding the remaining new dates, but those already added stay in
		// the result.
		try {
			for (String date : dateList) {
				Map<String, Object> oldDateMap = new HashMap<>(2);
				oldDateMap.put(DATETYPE, dateType);
				oldDateMap.put(WORKDATE, SDF.parse(date));
				recordDateList.add(oldDateMap);
				newDateMap.put(date, dateType);
			}
		} catch (ParseException e) {
			logger.info(e.getMessage());
		}
		if (null != dateentry) {
			// Goes backwards so that remove(i) cannot shift entries not yet visited.
			for (int i = oldCount - 1; i >= 0; i--) {
				DynamicObject newObj = dateentry.get(i);
				// Stored dates are turned back into yyyy-MM-dd strings so they compare with the
				// new dates by day.
				if (null == newDateMap.get(SDF.format(newObj.getDate(WORKDATE)))) {
					Map<String, Object> oldDateMap = new HashMap<>(2);
					oldDateMap.put(WORKDATE, newObj.getDate(WORKDATE));
					oldDateMap.put(DATETYPE, newObj.get(DATETYPE));
					recordDateList.add(oldDateMap);
					dateentry.remove(i);
				} else {
					if ((null != isSkip) && isSkip) {
						// 跳过：保留已有日期的原始标注，不采用新的标注
						recordDateList.removeIf(map -> map.get(WORKDATE).equals(newObj.getDate(WORKDATE)));
					} else {
						dateentry.remove(i);
					}
				}
			}
		}
		return recordDateList;
	}

	private boolean markDateValidate(List<String> dateList) {

		// Returns false without any message when nothing is selected.
		if (null == dateList || dateList.size() == 0) {
			return false;
		}
		boolean isSucess = true;
		// The first and last list elements are used as the start and end of the marked range.
		String startDateStr = dateList.get(0);
		Calendar today = Calendar.getInstance();
		try {
			Date startDate = SDF.parse(startDateStr);
			// The current moment, time of day included, is compared with the start date at
			// midnight, so a range starting today is refused. For example, at 09:00 today a start
			// of today is earlier than now, and only tomorrow or later passes.
			if (today.getTime().getTime() > startDate.getTime()) {
				getView().showTipNotification(ResManager.loadKDString("只能标注明天及之后的日历。",
						"WorkCalendarEditPlugin_11", BOS_BD_FORMPLUGIN));
				isSucess = false;
			} else {
				String endDateStr = dateList.get(dateList.size() - 1);
				Date endDate = SDF.parse(endDateStr);

				// The valid range is the earliest and latest loaded work date set by
				// loadWorkCalendar; it is null when nothing was loaded or a date failed to parse.
				Date startvaliddate = ((Date) getModel().getValue("startvaliddate"));
				Date endvaliddate = ((Date) getModel().getValue("endvaliddate"));
				if (startvaliddate == null || endvaliddate == null) {
					getView().showTipNotification(ResManager.loadKDString("获取当前组织的工作日历失败，请先设置工作日历。",
							"WorkCalendarEditPlugin_7", BOS_BD_FORMPLUGIN));
					isSucess = false;
				}
				if (null != startvaliddate && null != endvaliddate) {
					if (startvaliddate.getTime() > startDate.getTime() || endvaliddate.getTime() < endDate.getTime()) {
						getView().showTipNotification(ResManager.loadKDString("不能标注当前组织设置的有效期间之外的日历。",
								"WorkCalendarEditPlugin_8", BOS_BD_FORMPLUGIN));
						isSucess = false;
					}

				}

			}
		} catch (ParseException e) {
			logger.info(e.getMessage());
		}
		return isSucess;
	}

	private void initOrgTree() {
		// Adds only the root of org view "01"; further levels are loaded by queryTreeNodeChildren
		// when the user expands them.
		TreeView orgtree = (TreeView) getControl(ORGTREE);
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewNumber("01");
		TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(param);
		if (root == null) {
			getView().showTipNotification(ResManager.loadKDString("工作日历展示失败。没有可用的行政组织，请到“组织管理”下的“行政组织”新增。",
					"WorkCalendarEditPlugin_13", BOS_BD_FORMPLUGIN));
			getView().close();
			return;
		}
		// The root gets an empty children list when it has none.
		if (root.getChildren() == null) {
			root.setChildren(new ArrayList<TreeNode>());
		}
		orgtree.addNode(root);
		root.setIsOpened(true);
		// Focusing the root gives getFocusOrdId a node to read before the user clicks anything.
		orgtree.focusNode(root);
	}

	private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
		BaseShowParameter param = new BaseShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		// A non-blank model id opens that record; edit status is set only when the organization
		// passed in equals the model's "dataorg", so the id is read with a cast from String.
		if (null != getModel().getValue("id")
				&& String.valueOf(getModel().getValue("id")).trim().length() != 0) {
			param.setPkId(Long.parseLong((String) getModel().getValue("id")));
			Object orgId = params.get(ORGID);
			if (orgId != null && orgId.equals(getModel().getValue("dataorg"))) {
				param.setBillStatus(BillOperationStatus.EDIT);
			}
		}
		param.setCustomParams(params);
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		getView().showForm(param);
	}

	/**
	 * Updates the year label and grid year and refreshes the control without passing it any new
	 * work data.
	 */
	private void loadEmptyWorkCalendar(int year) {
		setCurYear(year);
		WorkCalendar workCalendar = (WorkCalendar) getControl(WORKCALENDARAP);
		workCalendar.setYear(year);
		workCalendar.setData();
	}

	private boolean loadWorkCalendar(int year) {
		boolean isLoaded = false;
		String orgId = getFocusOrdId();
		Map<String, String> orgMap = new HashMap<>();
		orgMap.put("org", orgId);
		// orgMap is passed in and read back: the service fills "id" and "dataorg", which this
		// method copies into the model.
		List<Map<String, String>> workDataList = WorkCalendarLoadService.loadWorkCalendar(orgMap, year);
		// "dataorg" is updated even when nothing loads, which later calls that read it rely on.
		getModel().setValue("dataorg", orgMap.get("dataorg"));
		if (null != workDataList && workDataList.size() > 0) {
			isLoaded = true;
			getModel().setValue("id", orgMap.get("id"));

			// The earliest and latest loaded dates become the range that markDateValidate allows
			// for marking.
			String startvaliddate = getMinDateFromWorkData(workDataList);
			String endvaliddate = getMaxDateFromWorkData(workDataList);
			getModel().setValue("startvaliddate", startvaliddate);
			getModel().setValue("endvaliddate", endvaliddate);

			WorkCalendar workCalendar = (WorkCalendar) getControl(WORKCALENDARAP);
			workCalendar.setYear(year);
			workCalendar.setWorkDataList(workDataList);
			workCalendar.setData();
		} else {
			// An empty id signals that there is no calendar; nextyear and preyear restore the
			// previous id when they need it.
			getModel().setValue("id", "");
		}
		return isLoaded;
	}

	/**
	 * Keeps the original string of the latest date and parses both sides on each comparison. Any
	 * unparsable date returns null, which markDateValidate then reports as a missing calendar.
	 */
	private String getMaxDateFromWorkData(List<Map<String, String>> workDataList) {
		String maxDate = null;
		if (CollectionUtils.isEmpty(workDataList)) {
			return maxDate;
		}
		maxDate = workDataList.get(0).get("workDate");
		for (Map<String, String> map : workDataList) {
			String workDate = map.get("workDate");
			try {
				if (SDF.parse(workDate).compareTo(SDF.parse(maxDate)) > 0) {
					maxDate = workDate;
				}
			} catch (ParseException e) {
				logger.error("getMaxDateFromWorkData error :" + e);
				return null;
			}
		}
		return maxDate;
	}

	/**
	 * Same scan as getMaxDateFromWorkData with the comparison reversed; for [d3, d1, d2] it
	 * returns d1.
	 */
	private String getMinDateFromWorkData(List<Map<String, String>> workDataList) {
		String minDate = null;
		if (CollectionUtils.isEmpty(workDataList)) {
			return minDate;
		}
		minDate = workDataList.get(0).get("workDate");
		for (Map<String, String> map : workDataList) {
			String workDate = map.get("workDate");
			try {
				if (SDF.parse(workDate).compareTo(SDF.parse(minDate)) < 0) {
					minDate = workDate;
				}
			} catch (ParseException e) {
				logger.error("getMaxDateFromWorkData error :" + e);
				return null;
			}
		}
		return minDate;
	}

	/**
	 * The model's "year" is what click and confirmCallBack parse later, so it and the label are
	 * always updated together here.
	 */
	private void setCurYear(int year) {
		getModel().setValue("year", year);
		Label label = (Label) getControl("yearshow");
		String text = ResManager.loadKDString("%s年", "WorkCalendarEditPlugin_18", BOS_BD_FORMPLUGIN, year);
		label.setText(text);
	}

	private void generateNextYearEntry(int nextyear) {
		// Loads the current calendar by the model id restored in nextyear and sets its expiry to
		// December of the given year.
		Object id = getModel().getValue("id");
		MainEntityType type = EntityMetadataCache.getDataEntityType("bd_workcalendar");
		DynamicObject[] curWorkCalendarArr = BusinessDataServiceHelper.load(new Object[] { id }, type);
		if (curWorkCalendarArr == null || curWorkCalendarArr.length == 0) {
			return;
		}
		DynamicObject curWorkCalendar = curWorkCalendarArr[0];
		curWorkCalendar.set("expiringyearto", nextyear);
		int month = 12;
		curWorkCalendar.set("expiringmonthto", month);
		DynamicObjectCollection dateentry = curWorkCalendar.getDynamicObjectCollection(DATEENTRY);
		if (dateentry != null && dateentry.size() > 0) {
			// New rows continue the sequence after the existing entries, from size + 1.
			int seq = dateentry.size();
			DynamicObject lastObj = dateentry.get(seq - 1);
			Date lastWorkDate = lastObj.getDate(WORKDATE);
			Calendar smallDate = Calendar.getInstance();
			smallDate.setTime(lastWorkDate);
			// Field 5 is Calendar.DATE, so the fill starts the day after the last existing entry;
			// with the last entry on December 31 of year Y and nextyear Y+1, it starts on January
			// 1 of Y+1.
			smallDate.add(5, 1);
			Calendar bigDate = Calendar.getInstance();
			// Setting December with day 1 first makes getActualMaximum return the length of
			// December (31), so bigDate becomes December 31 of nextyear.
			bigDate.set(nextyear, month - 1, 1, 0, 0, 0);
			bigDate.set(nextyear, month - 1, bigDate.getActualMaximum(5), 0, 0, 0);

			int days = TimeUtils.daysBetween(smallDate, bigDate);
			genCurWorkCalendarEntity(curWorkCalendar, dateentry, days, seq + 1, smallDate);
		}
		SaveServiceHelper.save(new DynamicObject[] { curWorkCalendar });
	}

	/**
	 * Fills the header fields of a new marks record: same organization for org and createorg, the
	 * current user as creator and modifier with one shared timestamp, and every morning and
	 * afternoon begin and end time set to zero.
	 */
	private void genEntityCommon(DynamicObject obj, String orgId) {
		obj.set("org", orgId);
		obj.set("createorg", orgId);
		obj.set("enable", "1");
		obj.set("status", "A");
		obj.set("creator", RequestContext.get().getUserId());
		Date date = new Date();
		obj.set("createtime", date);
		obj.set("modifier", RequestContext.get().getUserId());
		obj.set("modifytime", date);
		obj.set("minofendtimepm", 0);
		obj.set("hourofendtimepm", 0);
		obj.set("minofbegintimepm", 0);
		obj.set("hourofbegintimepm", 0);
		obj.set("minofendtimeam", 0);
		obj.set("hourofendtimeam", 0);
		obj.set("minofbegintimeam", 0);
		obj.set("hourofbegintimeam", 0);
	}

	private void genCurWorkCalendarEntity(DynamicObject curWorkCalendar, DynamicObjectCollection dateentry, int days,
			int seq, Calendar smallDate) {
		// Weekday flags are indexed 0 for Sunday to 6 for Saturday, matching DAY_OF_WEEK minus 1
		// below.
		Object[] isRestDay = getRestDays(curWorkCalendar);
		Object[] isHalfWorkDay = getHalfWorkDays(curWorkCalendar);
		String orgId = String.valueOf(getModel().getValue("dataorg"));
		int year = smallDate.get(Calendar.YEAR);
		int nextYear = year + 1;
		Calendar nextYearCal = Calendar.getInstance();
		nextYearCal.set(Calendar.YEAR, nextYear);
		int nextYearDays = nextYearCal.getActualMaximum(Calendar.DAY_OF_YEAR);
		// Only the last nextYearDays generated days feed the graphical grid. With 31 days left in
		// the old year plus 365 in the next, days is 396 and the grid data starts at index 31.
		int newxYearStart = days - nextYearDays;
		// Marks are read for the year of the first generated day; each new date looks up the same
		// month and day in that year, so marks of that year carry over.
		Map<String, Object> markDateMap = getMarkDateMap(orgId, year, days);
		Calendar curCal = Calendar.getInstance();
		List<String> dateList = new ArrayList<>(markDateMap.size());
		List<Map<String, String>> workDataList = new ArrayList<>();
		for (int i = 0; i < days; i++) {
			DynamicObject row = new DynamicObject(dateentry.getDynamicObjectType());
			row.set("seq", i + seq);
			Date workDate = smallDate.getTime();
			String workDateStr = SDF.format(workDate);
			row.set(WORKDATE, workDate);
			curCal.setTime(workDate);
			curCal.set(Calendar.YEAR, year);
			String workDateKey = SDF.format(curCal.getTime());
			Object dateTypeObj = markDateMap.get(workDateKey);
			if (null != dateTypeObj) {
				String dateType = String.valueOf(dateTypeObj);
				row.set(DATETYPE, dateType);
				dateList.add(workDateStr);
				// A carried-over mark is also written for the new date in the organization's marks
				// record, one date per call.
				recordMarkWorkCalendar(orgId, dateList, dateType, null);
				dateList.clear();
			} else {
				// Unmarked days get their type from the weekly pattern: rest day "4", half work
				// day "2", otherwise "1".
				int curDate = smallDate.get(Calendar.DAY_OF_WEEK) - 1;
				if (((Boolean) isRestDay[curDate]).booleanValue()) {
					dateTypeObj = "4";
				} else if (((Boolean) isHalfWorkDay[curDate]).booleanValue()) {
					dateTypeObj = "2";
				} else {
					dateTypeObj = "1";
				}

				row.set(DATETYPE, dateTypeObj);

			}
			dateentry.add(row);

			// The date moves forward only after the row and map key have been built for the
			// current day.
			smallDate.add(5, 1);
			// 设置图形化工作日历控件数据源
			if (i >= newxYearStart) {
				Map<String, String> data = new HashMap<>();
				data.put("workDate", workDateStr);
				data.put("dateType", dateTypeObj == null ? "1" : dateTypeObj.toString());
				workDataList.add(data);
			}
		}
		// The grid switches to the next year and shows the generated data before it is saved.
		WorkCalendar workCalendar = (WorkCalendar) getControl(WORKCALENDARAP);
		workCalendar.setYear(nextYear);
		workCalendar.setWorkDataList(workDataList);
		workCalendar.setData();
	}

	private Map<String, Object> getMarkDateMap(String orgId, int year, int days) {
		// The set calls replace year, month and day, so the range always covers January 1 to
		// December 31 of the given year; the time of day is dropped when formatting.
		Calendar startDate = Calendar.getInstance();
		startDate.set(year, 0, 1);
		Calendar endDate = Calendar.getInstance();
		endDate.add(Calendar.DATE, days);
		endDate.set(year, 11, 31);
		Map<String, Object> markDateMap = WorkCalendarLoadService.getMarkDateMap(orgId, SDF.format(startDate.getTime()),
				SDF.format(endDate.getTime()));
		return markDateMap;
	}

	private Object[] getRestDays(DynamicObject obj) {
		// The Sunday-first order must match the DAY_OF_WEEK minus 1 index used in
		// genCurWorkCalendarEntity.
		Object[] isRestDay = {
				// 周日 // 周一 // 周二 // 周三 // 周四 // 周五// 周六
				obj.get("issunrest"), obj.get("ismonrest"), obj.get("istuerest"), obj.get("iswedrest"),
				obj.get("isthurest"), obj.get("isfrirest"), obj.get("issatrest") };
		return isRestDay;
	}

	private Object[] getHalfWorkDays(DynamicObject obj) {
		Object[] isHalfWorkDay = { obj.get("ishalfsunrest"), obj.get("ishalfmonrest"), obj.get("ishalftuerest"),
				obj.get("ishalfwedrest"), obj.get("ishalfthurest"), obj.get("ishalffrirest"),
				obj.get("ishalfsatrest") };
		return isHalfWorkDay;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// After the calendar form closes, the current year is shown if any base calendar exists;
		// otherwise this page closes, since there is nothing to display.
		if (RELOAD.equals(e.getActionId())) {
			if (isExistCalendar()) {
				int year = Calendar.getInstance().get(Calendar.YEAR);
				setCurYear(year);
				if (!loadWorkCalendar(year)) {
					loadEmptyWorkCalendar(year);
				}
			} else {
				this.getView().close();
			}
		}
		if ("bd_workcalendar_agreement".equals(e.getActionId())) {
			// A non-null return from the agreement form, true or false, opens the sync form.
			Boolean agree = (Boolean)e.getReturnData();
			if (agree != null) {
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				formShowParameter.setFormId("bd_workcalendar_sync");
				formShowParameter.setCloseCallBack(new CloseCallBack(this, "bd_workcalendar_sync"));
				this.getView().showForm(formShowParameter);
			}
		}
		if ("bd_workcalendar_sync".equals(e.getActionId())) {
			// The sync form returns a "status" and a "data" map from date string to date type.
			Map<String, Object> hashMap = (Map<String, Object>)e.getReturnData();
			if (hashMap != null) {
				boolean flag = false;
				if ("success".equals(hashMap.get("status"))) {
					try {
						// An AtomicBoolean is used because the flag is changed inside the forEach
						// lambda below.
						AtomicBoolean isEmpty = new AtomicBoolean(true);
						Map<String, String> holidayDetail = ((Map<String, String>)hashMap.get("data"));
						if (!holidayDetail.isEmpty()) {
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
							Map<String, List<String>> collect = new HashMap<>(16);
							Date min = null;
							Date max = null;
							// Groups holiday dates by date type and tracks the earliest and latest
							// date to bound the calendar lookup.
							for (Map.Entry<String, String> entry : holidayDetail.entrySet()) {
								Date date = format.parse(entry.getKey());
								List<String> dateList = collect.get(entry.getValue());
								if (dateList == null) {
									dateList = new ArrayList<>();
								}
								if (min == null) {
									min = date;
									max = date;
								} else if (date.before(min)) {
									min = date;
								} else if (date.after(max)) {
									max = date;
								}
								dateList.add(entry.getKey());
								collect.put(entry.getValue(), dateList);
							}
							Map<String, String> orgMap = new HashMap<>();
							String focusOrdId = getFocusOrdId();
							orgMap.put("org", focusOrdId);
							// Only holiday dates already present in the organization's calendar
							// are marked. For data {d1:"4", d2:"4", d3:"1"} with d3 outside the
							// calendar, type "4" gets [d1, d2] and type "1" is skipped.
							List<Map<String, String>> workDataList = WorkCalendarLoadService.loadWorkCalendar(orgMap,
								format.format(min), format.format(max));
							List<String> workDate = workDataList.stream().map(v -> v.get("workDate"))
								.collect(Collectors.toList());
							collect.forEach((k, v) -> {
								v.retainAll(workDate);
								if (!v.isEmpty()) {
									isEmpty.set(false);
									recordMarkWorkCalendar(focusOrdId, v, k, null);
								}
							});
						}
						// When no holiday falls inside the calendar, or the data is empty, only a
						// tip is shown and neither the success nor the failure message appears.
						if (isEmpty.get()) {
							String msg = ResManager.loadKDString("同步失败，未找到符合同步规则的公共假期，请检查。",
								"WorkCalendarEditPlugin_17", BOS_BD_FORMPLUGIN);
							this.getView().showTipNotification(msg);
							return;
						}
						flag = true;
					} catch (Exception exception) {
						logger.error("公共假期在线同步失败", exception);
					}
				}
				if (flag) {
					String msg = ResManager.loadKDString("公共假期在线同步成功。",
						"WorkCalendarEditPlugin_15", BOS_BD_FORMPLUGIN);
					this.getView().showSuccessNotification(msg);
					// Reloads the year being viewed so the imported marks appear on the grid.
					int year = Integer.parseInt(String.valueOf(getModel().getValue("year")));
					loadWorkCalendar(year);
				} else {
					String msg = ResManager.loadKDString("公共假期在线同步失败。",
						"WorkCalendarEditPlugin_16", BOS_BD_FORMPLUGIN);
					this.getView().showErrorNotification(msg);
				}

			}
		}

	}

	/**
	 * Destroy_PermDel_S <br/>
	 * Description：判断当前用户是否有工作日历相关的权限 <br/>
	 * @return true：有相关权限 <br/>
	 *         false：没有相关权限
	 */
	private boolean hasWorkCalendarPerm() {
		// Checks three permission item ids on bd_workcalendar for the focused organization and the
		// current app. All three must return 1; any other combination denies access.
		String orgId = getFocusOrdId();
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		String appId = this.getView().getFormShowParameter().getAppId();

		int hasNewPerm = PermissionServiceHelper.checkPermission(userId, Long.valueOf(orgId), appId,
				BD_WORKCALENDAR, "47156aff000000ac");
		int hasDodifyPerm = PermissionServiceHelper.checkPermission(userId, Long.valueOf(orgId), appId,
				BD_WORKCALENDAR, "4715a0df000000ac");
		int hasViewPerm = PermissionServiceHelper.checkPermission(userId, Long.valueOf(orgId), appId,
				BD_WORKCALENDAR, "47150e89000000ac");
		if (hasNewPerm == 1 && hasDodifyPerm == 1 && hasViewPerm == 1) {
			return true;
		} else {
			return false;
		}
	}
	// Destroy_PermDel_E

}
