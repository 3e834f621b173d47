/*
 * Drives a tree-plus-list page over assistant data, with its categories grouped under cloud nodes
 * on the left tree; the same plugin also serves the lookup (F7) picker, where the tree lazily
 * shows the data's own parent/child hierarchy. Most handlers first check isLookUp on the list show
 * parameter and branch between the two modes. The page cache holds the creating organization under
 * "createOrg". initializeTree, refreshNode and filterContainerSearchClick write it, and setFilter,
 * beforeItemClick, itemClick, beforeDoOperation and beforeShowBill read it. Toolbar clicks are
 * vetted in beforeItemClick before itemClick acts. Child forms report back through closedCallBack
 * and confirmCallBack, which refresh the tree and the list.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.bd.ctsy.utils.CtsyDBUtils;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.ILicenseService;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Handles both the management list and its lookup mode. isSingleOrgManageMode and
 * needQueryChildNode are per-page state that the event handlers below read and reset.
 */
public class AssistantTreeListEdit extends StandardTreeListPlugin {

	private static final Log LOGGER = LogFactory.getLog(AssistantTreeListEdit.class);

	/**
	 * Resource project name passed to every ResManager.loadKDString call in this class.
	 */
	private static final String BOS_FORM_BUSINESS = "bos-bd-formplugin";

	/**
	 * Entity of the assistant data rows shown in the list; it is also the entity checked by the
	 * permission and creator-org queries.
	 */
	static final String ASSISTANT_DATA_ENTITYID = "bos_assistantdata_detail";

	/**
	 * Entity of the categories that make up the non-cloud nodes of the management tree.
	 */
	private static final String ASSISTANT_GROUP_ENTITYID = "bos_assistantdatagroup";

	/**
	 * Form opened modally by showOrgPermChangeForm to carry out a management transfer.
	 */
	private static final String ORG_PERM_CHANGE_ENTITYID = "bos_org_change_page";

	/**
	 * Form id used for the category export picker opened from itemClick.
	 */
	private static final String TEMP_TREELIST_F7 = "bos_treelistf7";

	/** 工具栏键 */
	private static final String TOOLBAR = "tbmain";

	/**
	 * Toolbar item keys compared against BeforeItemClickEvent.getItemKey in beforeItemClick and
	 * cancelClick.
	 */
	private static final String DISABLE = "tbldisable";

	private static final String DELETE = "tbldel";

	private static final String NEW = "tblnew";

	/**
	 * Doubles as the close-callback id of the transfer form, so closedCallBack can tell that
	 * form's return apart.
	 */
	private static final String ORG_CHANGE = "tborgchange";

	/**
	 * Operation key that beforeItemClick compares without regard to case and afterDoOperation
	 * compares exactly.
	 */
	private static final String LOWERDATAQUERY_OPKEY = "lowerdataquery";

	/**
	 * 操作-删除
	 */
	private static final String OPERATE_DELETE = "delete";

	/** 操作-禁用 */
	private static final String OPERATE_DISABLE = "disable";

	/** 树工具栏 */
	private static final String BTN_NEW = "btnnew";

	/**
	 * Keys of the tree toolbar buttons; initTree and propertyChanged disable them, and
	 * treeNodeClick enables them again.
	 */
	private static final String BTN_EDI = "btnedit";

	private static final String BTN_DEL = "btndel";

	/**
	 * Item keys for exporting and importing categories. BTN_IMPORT_GROUP is also the
	 * close-callback id of the import form.
	 */
	private static final String BTN_EXPORT_GROUP = "exportgroup";

	private static final String BTN_IMPORT_GROUP = "importgroup";

	/** 应用云ID的前缀 */
	private static final String PREFIX_APP = "app_";

	/** 系统云ID的前缀 */
	static final String PREFIX_CLOUD = "cloud_";

	/** 根节点ID */
	static final String MYROOT = "myroot";

	/**
	 * Lookup tree root id used when the caller passes no assistantParentId.
	 */
	private static final String F7_ROOT_NODE = "0";

	/**
	 * Lookup custom parameters: isChildAsst makes refreshNodeOnF7 return nothing without a parent
	 * id, and isParentAsst limits getTreeFilter to non-leaf rows.
	 */
	private static final String PARAM_IS_PARENT = "isParentAsst", PARAM_IS_CHILD = "isChildAsst";

	/** 上级父辅助资料树结构id */
	private static final String PARAM_ASST_PARENT_ID = "assistantParentId";

	/** 上级父辅助资料树名称 */
	private static final String PARAM_ASST_PARENT_NAME = "assistantParentName";

	/**
	 * Custom parameter set to "true" on the export picker so its plugin can tell it was opened for
	 * export.
	 */
	private static final String PARAM_EXPORT_GROUP = "exportGroup";

	/**
	 * Query field name for the category of an assistant data row. GROUP_ID is its id path, used
	 * where the id must be read or compared.
	 */
	private static final String GROUP_FIELD_FID = "group";

	static final String GROUP_ID = "group.id";

	private static final String PARENT_ID = "parent.id";

	/** 创建组织 字段 */
	static final String CREATEORG_FILEDNAME = "createorg.id";

	static final String CREATEORG_NAME_FILEDNAME = "createorg.name";

	/**
	 * Control key of the left tree, fetched to read its focus state and to redraw nodes.
	 */
	private static final String TREEVIEW = "treeview";

	/** 显示已禁用辅助资料 */
	private static final String PROP_SHOW_DISABLED = "isshowdisabled";

	/**
	 * Callback ids: CONFIRM_ORGCHANGE ties the all-levels confirmation to confirmCallBack, and
	 * EDIT_GROUP marks the category edit form.
	 */
	private static final String CONFIRM_ORGCHANGE = "confirmOrgChange";

	private static final String EDIT_GROUP = "editGroup";

	/**
	 * Option variable through which beforeDoOperation hands the page's creating organization to
	 * list operations.
	 */
	private static final String OPTION_USEORG = "useOrg";

	/** 创建组织 缓存键 */
	static final String CREATEORG = "createOrg";

	/**
	 * Cache key written in the same places, and with the same value, as CREATEORG.
	 */
	private static final String VERIFY_ORG = "verifyOrg";

	/**
	 * Cache key under which getListSelectedRows stores the numbers of the selected rows as a JSON
	 * list.
	 */
	private static final String LOG_NUMBERS = "logNumbers";

	private static final String VALUE = "value";

	private static final String PARENTID = "parentid";
	
	/**
	 * Custom parameter carrying a map with "key" (parent property name) and "value" (parent node
	 * id). addGroupNode sets it, and beforeShowBill clears it when the value is a cloud or app
	 * node id.
	 */
	private static final String TREE_PARENT_ID = "tree_parent_id";

	/**
	 * Set from the license service in initializeTree and filterContainerInit. When true, setFilter
	 * adds nothing, the org filter fields are hidden and the org-change and ctrlstrategy items are
	 * hidden.
	 */
	private boolean isSingleOrgManageMode = false;

	/**
	 * One-shot flag. beforePropertyChanged clears it so the next refreshNodeOnF7 skips its query
	 * and sets it back to true; propertyChanged also sets it back before forcing its own refresh.
	 */
	private boolean needQueryChildNode = true;

	/**
	 * Filter field names that hideFields removes from the filter columns in single-organization
	 * mode.
	 */
	private static final List<String> HIDE_FIELDS_LIST = new ArrayList<>(10);

	static {
		// 创建组织 名称和编码
		HIDE_FIELDS_LIST.add("createorg.number");

		HIDE_FIELDS_LIST.add("createorg.name");

		// 业务组织 名称和编码
		HIDE_FIELDS_LIST.add("org.number");

		HIDE_FIELDS_LIST.add("org.name");

		// 使用组织 名称和编码
		HIDE_FIELDS_LIST.add("useorg.number");

		HIDE_FIELDS_LIST.add("useorg.name");

		// 使用组织 id
		HIDE_FIELDS_LIST.add("useorg.id");
	}

	/**
	 * In lookup mode with no category id in the show parameter, the page is switched to the
	 * generic bos_listf7 form before it opens; non-lookup opens are left untouched.
	 */
	public void preOpenForm(PreOpenFormEventArgs e) {
		ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
		if (!listShowParameter.isLookUp()) {
			return;
		}
		String groupId = AssistantLisUtil.getGroupId(listShowParameter);
		if (StringUtils.isEmpty(groupId)) {
			listShowParameter.setFormId("bos_listf7");
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering the main toolbar is what makes beforeItemClick and itemClick fire for its
		// items.
		this.addClickListeners(new String[] { TOOLBAR });
	}

	@Override
	public void initializeTree(EventObject e) {
		super.initializeTree(e);
		// initTree must run first, since the treeRootNodeId lookup below searches the root it
		// installs.
		initTree();
		ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
		String treeNodeId = (String) parameter.getCustomParam("treeRootNodeId");
		if (StringUtils.isNotBlank(treeNodeId) && !parameter.isLookUp()) {
			// 根据参数treeRootNodeId，设置当前树的根节点和当前节点
			TreeNode node = this.getTreeModel().getRoot().getTreeNode(treeNodeId, 10);
			node.setParentid("");
			node.setIsOpened(true);
			this.getTreeListView().getTreeModel().setRoot(node);
			this.getTreeModel().setCurrentNodeId(node.getId());
		}

		// In single-organization mode the login organization is cached as the creating org at
		// once, because that mode hides the org filter that would otherwise supply it.
		this.isSingleOrgManageMode = ((ILicenseService) ServiceFactory.getService(ILicenseService.class))
				.isSingleOrgManageMode();
		if (this.isSingleOrgManageMode) {
			Long orgId = RequestContext.get().getOrgId();
			this.getPageCache().put("createOrg", String.valueOf(orgId));
			this.getPageCache().put("verifyOrg", String.valueOf(orgId));
		}
	}

	/** 树及工具栏单击事件 */
	public void treeToolbarClick(EventObject e) {
		// Dispatches on the clicked control's key; keys other than the three tree buttons are
		// ignored.
		Control ctl = (Control) e.getSource();

		if (ctl.getKey().equals(BTN_NEW)) {
			this.treeToolBarAddClick();
		} else if (ctl.getKey().equals(BTN_EDI)) {
			this.treeToolBarEditClick();
		} else if (ctl.getKey().equals(BTN_DEL)) {
			this.treeToolBarDeleteClick();
		}
	}

	/** 树节点新增按钮 */
	private void treeToolBarAddClick() {
		// Checks run in order: the node is the root or a cloud node, an organization is chosen,
		// the user holds the permission item passed, and the organization is not disabled or
		// frozen. The category form opens only if all pass.
		String createOrg = AssistantLisUtil.getCreateOrg(this);
		// A blank org becomes 0 only so that parseLong cannot fail here; the blank case is
		// rejected two checks later, before the id is used.
		long createOrgId = StringUtils.isBlank(createOrg) ? 0L : Long.parseLong(createOrg);
		GroupProp prop = (GroupProp) this.getTreeModel().getGroupProp();
		String entityId = prop.getBaseEntityId();
		String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
		// New categories may only be created directly under the root or a cloud node, recognised
		// by the cloud_ prefix in the node id.
		if (!Objects.equals(currentNodeId, this.getTreeModel().getRoot().getId())
				&& !currentNodeId.contains(PREFIX_CLOUD)) {
			this.getView().showTipNotification(ResManager.loadKDString("请在云节点下新增分类。",
					"AssistantTreeListEdit_18", BOS_FORM_BUSINESS, new Object[0]));
			return;
		}
		if (StringUtils.isBlank(createOrg)) {
			this.getView().showTipNotification(getChoseValidBusinessOrg());
			return;
		}
		if (!AssistantLisUtil.validateUserPerm(this, "47156aff000000ac", createOrgId, ASSISTANT_GROUP_ENTITYID)) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("您没有“辅助资料分类”的“新增”操作的功能权限。", "AssistantTreeListEdit_7",
									BOS_FORM_BUSINESS, new Object[0]));
			return;
		}
		// Checks the organization's status in the org-structure view whose id is passed.
		if (this.isOrgDisableOrFreeze(Long.valueOf(createOrgId), Long.valueOf(15L))) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("当前组织为禁用/封存状态。",
							"AssistantTreeListEdit_46", BOS_FORM_BUSINESS, new Object[0]));
			return;
		}
		this.addGroupNode(entityId, currentNodeId, createOrg);
	}

	private static String getChoseValidBusinessOrg() {
		return ResManager.loadKDString("请先选择有效的业务组织。", "AssistantTreeListEdit_17",
				BOS_FORM_BUSINESS, new Object[0]);
	}

	/** 树节点编辑按钮 */
	private void treeToolBarEditClick() {
		// The node id is tested only after the permission check. Editing is refused for the root,
		// cloud nodes, a blank node and trees whose group property does not refresh; editGroupNode
		// then may open the form read-only.
		String createOrg = AssistantLisUtil.getCreateOrg(this);
		long createOrgId = Long.parseLong(createOrg);
		GroupProp prop = (GroupProp) this.getTreeModel().getGroupProp();
		String entityId = prop.getBaseEntityId();
		String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
		if (!AssistantLisUtil.validateUserPerm(this, "4715a0df000000ac", createOrgId, ASSISTANT_GROUP_ENTITYID)) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("您没有“辅助资料分类”的“修改”操作的功能权限。", "AssistantTreeListEdit_8",
									BOS_FORM_BUSINESS, new Object[0]));
			return;
		}
		if (this.getTreeModel().getRoot().getId().equals(currentNodeId)
				|| currentNodeId.contains(PREFIX_CLOUD)) {
			this.getView().showTipNotification(ResManager.loadKDString("不允许编辑云节点。",
					"AssistantTreeListEdit_0", BOS_FORM_BUSINESS, new Object[0]));
			return;
		}
		if (StringUtils.isBlank(currentNodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择有效的分组节点。",
					"AssistantTreeListEdit_1", BOS_FORM_BUSINESS, new Object[0]));
			return;
		}
		if (!prop.isNeedRefreshTree()) {
			this.getView().showTipNotification(ResManager.loadKDString("禁用刷新情况不允许修改节点。",
					"AssistantTreeListEdit_2", BOS_FORM_BUSINESS, new Object[0]));
			return;
		}
		this.editGroupNode(entityId, currentNodeId, createOrg);
	}

	/** 树节点删除按钮 */
	private void treeToolBarDeleteClick() {
		// Guards run in order: permission, not root or cloud, node chosen, tree refresh enabled,
		// the page org created the category, the node exists in the model, and no assistant data
		// uses the category. Only then is a yes/no confirmation shown.
		String createOrg = AssistantLisUtil.getCreateOrg(this);
		long createOrgId = Long.parseLong(createOrg);
		GroupProp prop = (GroupProp) this.getTreeModel().getGroupProp();
		String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
		if (!AssistantLisUtil.validateUserPerm(this, "4715e1f1000000ac", createOrgId, ASSISTANT_GROUP_ENTITYID)) {
			this.getView()
					.showErrorNotification(
							ResManager.loadKDString("您没有“辅助资料分类”的“删除”操作的功能权限。", "AssistantTreeListEdit_9",
									BOS_FORM_BUSINESS, new Object[0]));
			return;
		}
		if (this.getTreeModel().getRoot().getId().equals(currentNodeId)
				|| currentNodeId.contains(PREFIX_CLOUD)) {
			this.getView().showTipNotification(ResManager.loadKDString("不允许删除云节点。",
					"AssistantTreeListEdit_3", BOS_FORM_BUSINESS, new Object[0]));
			return;
		}

		if (StringUtils.isBlank(currentNodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择有效的分组节点。",
					"AssistantTreeListEdit_1", BOS_FORM_BUSINESS, new Object[0]));
			return;
		}
		if (!prop.isNeedRefreshTree()) {
			this.getView().showTipNotification(ResManager.loadKDString("禁用刷新情况不允许删除节点。",
					"AssistantTreeListEdit_4", BOS_FORM_BUSINESS, new Object[0]));
			return;
		}
		List<Long> ids = new ArrayList<>();
		// Root and cloud ids were rejected above, so the id left here is a numeric category id.
		ids.add(Long.parseLong(currentNodeId));
		if (!isAssistantDataCreatorOrg(ASSISTANT_GROUP_ENTITYID, createOrgId, ids)) {
			this.getView().showTipNotification(ResManager.loadKDString("当前组织不是分类的创建组织，禁止操作。",
					"AssistantTreeListEdit_10", BOS_FORM_BUSINESS, new Object[0]));
			return;
		}
		TreeNode currentNode = this.getTreeModel().getRoot().getTreeNode(currentNodeId, 10);
		if (currentNode == null) {
			return;
		}
		QFilter groupFilter = new QFilter(GROUP_ID, "=", Long.valueOf(currentNodeId));
		// A category that still has assistant data rows cannot be deleted. One existence query is
		// enough to decide.
		if (QueryServiceHelper.exists(ASSISTANT_DATA_ENTITYID, new QFilter[] { groupFilter })) {
			this.getView().showTipNotification(ResManager.loadKDString("该类别下存在辅助资料，不允许删除。",
					"AssistantTreeListEdit_6", BOS_FORM_BUSINESS, new Object[0]));
			return;
		}
		String text = currentNode.getText();
		// The confirmation carries callback id "group_bar_del"; this class's confirmCallBack
		// override acts only on CONFIRM_ORGCHANGE.
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("group_bar_del", this);
		String confirmMsg = String.format(ResManager.loadKDString("您确认删除辅助资料类别“%s”？", "AssistantTreeListEdit_5", BOS_FORM_BUSINESS, new Object[0]), new Object[]{text});
		this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, confirmCallBacks);
	}

	/** 树节点新增按钮 */
	private void addGroupNode(String entityId, String currentNodeId, String createOrg) {
		// Opens the category form in add mode with callback id "group_bar_add", passing the
		// creating org. For a non-root node, the first ParentBasedataProp of the category entity
		// gets the current node id as its default value.
		BillShowParameter formShowParameter = createFormShowParameter(entityId, currentNodeId, "group_bar_add");
		formShowParameter.setCustomParam("operate", "addnew");
		formShowParameter.setCustomParam(CREATEORG, createOrg);

		BasedataEntityType basedataEntityType = (BasedataEntityType) EntityMetadataCache
				.getDataEntityType(entityId);
		// 根节点下新增不设置上级分组
		if (!currentNodeId.equals(this.getTreeModel().getRoot().getId()) && basedataEntityType != null) {
			// Because adding is only allowed on the root or a cloud node, the value stored here is
			// a cloud id such as "cloud_83", and beforeShowBill clears values with that prefix.
			Map<String, Object> parentInfo = new HashMap<String, Object>(2);
			for (IDataEntityProperty pro : basedataEntityType.getProperties()) {
				if (pro instanceof ParentBasedataProp) {
					parentInfo.put("key", pro.getName());
					parentInfo.put(VALUE, currentNodeId);
					formShowParameter.setCustomParam(TREE_PARENT_ID, parentInfo);
					break;
				}
			}
			this.getView().showForm(formShowParameter);
		} else {
			this.getView().showForm(formShowParameter);
		}
	}

	private void editGroupNode(String entityId, String currentNodeId, String createOrg) {
		// Opens the current category in edit status. If the page org did not create it, the status
		// drops to view, so other organizations can look but not change it.
		BillShowParameter formShowParameter = createFormShowParameter(entityId, currentNodeId, "group_bar_edit");
		formShowParameter.setPkId(this.getTreeModel().getCurrentNodeId());
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setCustomParam("operate", "edit");
		formShowParameter.setCustomParam(CREATEORG, createOrg);
		Map<String, Object> parentInfo = new HashMap<String, Object>(1);
		parentInfo.put(VALUE, currentNodeId);
		formShowParameter.setCustomParam("tree_curr_id", parentInfo);
		List<Long> ids = new ArrayList<>();
		ids.add(Long.parseLong(currentNodeId));
		long createOrgId = Long.parseLong(createOrg);
		if (!isAssistantDataCreatorOrg(ASSISTANT_GROUP_ENTITYID, createOrgId, ids)) {
			formShowParameter.setStatus(OperationStatus.VIEW);
		}
		// The EDIT_GROUP callback returns through closedCallBack, which refreshes the list and the
		// tree when the page reports changed data.
		CloseCallBack closeCallBack = new CloseCallBack(this, EDIT_GROUP);
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Builds the lookup list filter: the permission data rule for the chosen use organizations,
	 * then the category, then its use range. When a non-root tree node has focus, the list narrows
	 * to that row and its descendants.
	 */
	private void setFilterOnF7(SetFilterEvent e) {
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (!listShowParameter.isLookUp()) {
			return;
		}
		String parentViewPageId = listShowParameter.getParentPageId();
		IFormView parentView = null;
		if (StringUtils.isNotEmpty(parentViewPageId)) {
			// The parent view is fetched without plugins only so AssistantLisUtil can read the use
			// organizations chosen there.
			parentView = this.getView().getViewNoPlugin(parentViewPageId);
		}
		/**
		 * 获取已选的使用组织
		 * 
		 */
		List<Long> useOrgIds = AssistantLisUtil.getUseOrgIds(listShowParameter, parentView);
		/** 加入F7数据权限 */
		long currUserId = RequestContext.get().getCurrUserId();
		PermissionService service = (PermissionService) ServiceFactory.getService(PermissionService.class);
		QFilter dataRule = service.getDataRuleWithoutDim(currUserId, this.getAppId(), "bos_assistantdata_detail",
				"47150e89000000ac", useOrgIds);
		if (Objects.nonNull(dataRule)) {
			List<QFilter> customFilters = e.getCustomQFilters();
			customFilters.add(dataRule);
			e.setCustomQFilters(customFilters);
		}
		String groupId = AssistantLisUtil.getGroupId(listShowParameter);
		// With no category id, no main-org filter is set here and only the data rule is added.
		QFilter groupFilter = (null != groupId) ? new QFilter(GROUP_FIELD_FID, "=", Long.valueOf(groupId)) : null;
		/**
		 * 按分类、使用范围及选中的树节点过滤
		 */
		if (null != groupFilter) {
			QFilter useRangeFilter = this.getUseRangeFilter(groupId, useOrgIds);
			Optional.ofNullable(useRangeFilter).ifPresent(groupFilter::and);
			TreeView tv = (TreeView) this.getView().getControl(TREEVIEW);
			if (tv != null) {
				Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
				// The root of the lookup tree ("0" or assistantParentId) means no node
				// restriction, so only a real data node narrows the list.
				if (!CollectionUtils.isEmpty(focusNode) && !getF7RootNodeId().equals(focusNode.get("id"))) {
					Object nodeId = focusNode.get("id");
					String dlm = BaseDataCommonService.getLongNumberDLM(ASSISTANT_DATA_ENTITYID);
					Long dataId = Long.valueOf(nodeId.toString());
					DynamicObject data = QueryServiceHelper.queryOne(ASSISTANT_DATA_ENTITYID, "longnumber", new QFilter[] { new QFilter("id", "=", dataId) });
					if (data != null) {
						// Keeps the node and everything under it. Example: node id 7 with long
						// number "01" and delimiter "." gives id = 7 or longnumber like "01.%", so
						// "01.02" and "01.02.03" match.
						QFilter dataFilter = new QFilter("id", "=", dataId).or(new QFilter("longnumber", "like", data.get("longnumber") + dlm + "%"));
						groupFilter = groupFilter.and(dataFilter);
					}
				}
			}
			e.setMainOrgQFilter(groupFilter);
		}
	}

	/** 控制页面辅助资料列表只能查看当前登录组织所创建的辅助资料 */
	public void setFilter(SetFilterEvent e) {
		// In single-organization mode the method returns before super.setFilter, so neither this
		// class nor the superclass adds filters. Lookup pages go to setFilterOnF7. Otherwise the
		// filter depends on the cached creating org and the current tree node.
		if (this.isSingleOrgManageMode)
			return;
		super.setFilter(e);
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (listShowParameter.isLookUp()) {
			/** F7弹出框，改写过滤条件 */
			setFilterOnF7(e);
			return;
		}
		IPageCache pageCache = (IPageCache) this.getView().getService(IPageCache.class);
		String createOrg = pageCache.get("createOrg");
		// Without a cached organization only the superclass filters apply.
		if (StringUtils.isBlank(createOrg)) {
			return;
		}
		long createOrgId = Long.parseLong(createOrg);
		long currUserId = RequestContext.get().getCurrUserId();
		PermissionService service = (PermissionService) ServiceFactory.getService(PermissionService.class);
		List<Long> orgIdList = new ArrayList<>(1);
		orgIdList.add(createOrgId);
		QFilter dataRule = service.getDataRuleWithoutDim(currUserId, this.getAppId(), "bos_assistantdata_detail",
				"47150e89000000ac", orgIdList);
		if (Objects.nonNull(dataRule)) {
			List<QFilter> customQFilters = e.getCustomQFilters();
			customQFilters.add(dataRule);
			e.setCustomQFilters(customQFilters);
		}
		String currentNodeId = (String) this.treeListView.getTreeModel().getCurrentNodeId();
		// No current node yields the always-false 1 != 1, so the list loads nothing.
		if (null == currentNodeId) {
			QFilter unLoadDataFilter = new QFilter("1", "!=", Integer.valueOf(1));
			e.setMainOrgQFilter(unLoadDataFilter);
			return;
		}
		if ("myroot".equals(currentNodeId)) {
			// On the "myroot" node the main-org filter is cleared, so the list is bounded only by
			// the data rule and the other custom filters.
			e.setMainOrgQFilter(null);
			return;
		}
		if (currentNodeId.startsWith(PREFIX_CLOUD)) {
			/** 通过云id,获取分类下的辅助资料 */
			QFilter cloudQFilter = new QFilter("fbizcloudid", "=", currentNodeId.split("_")[1]);
			List<TreeNode> groupNodes = AssistantTreeUtils.getGroupNodesByQflter(createOrgId, cloudQFilter);
			List<Long> groupIds = new ArrayList<>(groupNodes.size());
			groupNodes.forEach(groupNode -> {
				groupIds.add(Long.valueOf(groupNode.getId()));
			});
			// Keeps the rows whose category is any category of that cloud known to the creating
			// org; a cloud with no categories gives an empty "in" list.
			QFilter groupFilter = new QFilter(GROUP_ID, "in", groupIds);
			e.setMainOrgQFilter(groupFilter);
			return;
		}
		// A plain category node delegates to AssistantDataServiceHelper for the data of that
		// category visible to the creating org.
		QFilter qFilter = AssistantDataServiceHelper.getAssistantDataFilter(Long.valueOf(currentNodeId),
				Long.valueOf(createOrgId));
		e.setMainOrgQFilter(qFilter);

	}

	/** 树节点单击事件 */
	public void treeNodeClick(TreeNodeEvent e) {
		// Clears the list selection and enables the tree buttons, which initTree and
		// propertyChanged leave disabled until a node is clicked.
		BillList billList = (BillList) this.getView().getControl("billlistap");
		billList.setClearSelection(true);
		this.getView().setEnable(Boolean.TRUE, new String[]{BTN_NEW, BTN_EDI, BTN_DEL});
		
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		TreeNode root = this.getTreeModel().getRoot();
		if (listShowParameter.isLookUp() && null != root && null != e.getNodeId()) {
			if (!Objects.equals(root.getId(), e.getNodeId())) {
				TreeNode node = root.getTreeNode(e.getNodeId().toString());
				if (null == node) {
					return;
				}
				List<TreeNode> children = node.getChildren();
				// refreshNodeOnF7 gives an empty child list only to nodes known to have children,
				// so an empty list here means children not yet loaded, and they are requested from
				// the tree view.
				if (null != children && children.isEmpty()) {
					treeListView.getTreeView().queryTreeNodeChildren(e.getParentNodeId().toString(),
							e.getNodeId().toString());
				}
			}
			return;
		}
	}

	/**
	 * Returns "enable = true" only when the show-disabled checkbox exists and is unchecked;
	 * otherwise returns null and getTreeFilter adds nothing.
	 */
	private QFilter enableFilter() {
		if (null == getView().getControl(PROP_SHOW_DISABLED)) {
			return null;
		}
		if (!(Boolean) this.getModel().getValue("isshowdisabled")) {
			return new QFilter("enable", "=", Boolean.TRUE);
		}
		return null;
	}

	/** 动态树的刷新事件：处理树的懒加载 */
	public void refreshNode(RefreshNodeEvent e) {
		/** 弹出的列表模式，特殊处理 */
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (listShowParameter.isLookUp()) {
			refreshNodeOnF7(e);
			return;
		}

		TreeNode root = AssistantTreeUtils.getAssistantRootNode();
		root.setIsOpened(true);
		long createOrgId = 0L;
		String createOrg = AssistantLisUtil.getCreateOrg(this);
		if (StringUtils.isNotBlank(createOrg)) {
			this.getPageCache().put(CREATEORG, createOrg);
			this.getPageCache().put(VERIFY_ORG, createOrg);
			createOrgId = Long.parseLong(createOrg);
		}
		AssistantTreeUtils.buildAssistantTree(root, createOrgId, this.getAppId());
		String isManualRefresh = this.getPageCache().get("isManualRefresh");
		// isManualRefresh is a one-shot flag: when it is "1", it is cleared and the freshly built
		// root replaces the model root.
		if ("1".equals(isManualRefresh)) {
			this.getPageCache().put("isManualRefresh", null);
			this.getTreeModel().setRoot(root);
		}
		afterFreshNode(root, e);
	}

	public void beforePropertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
		/** 返回树后，切换显示禁用数据不需要查询子节点 */
		if (PROP_SHOW_DISABLED.equals(name) && parameter.isLookUp()) {
			needQueryChildNode = false;
			getTreeModel().setCurrentNodeId("");
		}
	}

	/** 切换显示禁用数据时重新加载F7树 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String field = e.getProperty().getName();
		ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (PROP_SHOW_DISABLED.equals(field) && parameter.isLookUp()) {
			TreeView treeView = treeListView.getTreeView();
			/** 清空树的选中及高亮 */
			treeView.deleteAllNodes();
			this.getView().setEnable(Boolean.FALSE, new String[]{BTN_NEW, BTN_EDI, BTN_DEL});
			/** 重新加载根 */
			String nodeText = ResManager.loadKDString("全部", "AssistantTreeListEdit_42", BOS_FORM_BUSINESS, new Object[0]);
			String rootNodeId = getF7RootNodeId();
			if (!F7_ROOT_NODE.equals(rootNodeId)) {
				nodeText = (String) parameter.getCustomParam(PARAM_ASST_PARENT_NAME);
			}
			TreeNode root = new TreeNode("", rootNodeId, nodeText);
			root.setIsOpened(true);
			this.treeListView.getTreeView().deleteAllNodes();
			this.getTreeModel().setRoot(root);
			this.getTreeModel().setCurrentNodeId(root.getId());
			treeView.addNode(root);
			treeView.treeNodeClick(root.getParentid(), root.getId());

			/** 重置刷新需要查询子节点标志 */
			needQueryChildNode = true;
			treeListView.getTreeModel().refreshNode(root.getId());
			treeListView.getTreeView().focusNode(root);
			treeListView.getTreeView().expand(root.getId());
		}
	}

	/**
	 * 处理F7树节点的动态加载,懒加载子节点
	 * 
	 * @param e
	 */
	private void refreshNodeOnF7(RefreshNodeEvent e) {

		if (!needQueryChildNode) {
			/** 是否需要查询子节点 */
			needQueryChildNode = true;
			return;
		}
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		Object group = AssistantLisUtil.getGroupId(listShowParameter);
		// No category id or a child-only picker without a parent id gives an empty level instead
		// of a query.
		if (group == null) {
			e.setChildNodes(new ArrayList<>(0));
			return;
		}
		Object isChildAsst = listShowParameter.getCustomParam("isChildAsst");
		String assistantParentId = (String) listShowParameter.getCustomParam("assistantParentId");
		if (Boolean.TRUE.equals(isChildAsst) && StringUtils.isBlank(assistantParentId)) {
			e.setChildNodes(new ArrayList<>(0));
			return;
		}
		// Node ids must be numeric; the root id "0" or assistantParentId is parsed the same way,
		// so expanding the root queries rows whose parent id equals it.
		Long currNodeId = Long.valueOf(e.getNodeId().toString());

		QFilter treeFilter = getTreeFilter(group);
		QFilter[] filters = new QFilter[] { new QFilter("parent.id", "=", currNodeId), treeFilter };
		String selectFields = getSelectField("id", "parent.id", "number", "name", "isleaf");
		DynamicObjectCollection coll = QueryServiceHelper.query("bos_assistantdata_detail", selectFields, filters);
		List<Object> parentIds = coll.stream().map(r -> r.get("id")).collect(Collectors.toList());
		filters = new QFilter[] { new QFilter("parent.id", "in", parentIds), treeFilter };
		Set<Long> pIds = new HashSet<>(parentIds.size());
		try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), "bos_assistantdata_detail",
				"parent.id", filters, null, -1, WithDistinctable.get())) {
			ds.forEach(r -> {
				pIds.add(r.getLong("parent.id"));
			});
		}
		// Example: expanding node 100 returns rows 101 and 102, and the second query finds 101 as
		// a parent. Row 101 gets an empty child list and shows an expand sign; row 102 shows none.
		List<TreeNode> childNodes = coll.stream().map(data -> {
			Long dataId = data.getLong("id");
			TreeNode node = new TreeNode(getF7RootNodeId(), dataId.toString(), data.getString("name"));
			if (pIds.contains(dataId)) {
				/** 存在子节点的需要标志，否则不加载加号 */
				node.addChildren(new ArrayList<>(0));
			}
			return node;
		}).collect(Collectors.toList());
		e.setChildNodes(childNodes);
	}

	/**
	 * Combines the category, the use range of the chosen use organizations and the enable filter.
	 * A leaf rule follows: isParentAsst keeps non-leaf rows only; otherwise, a set
	 * assistantParentId keeps leaf rows only.
	 */
	private QFilter getTreeFilter(Object group) {
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		String parentViewPageId = listShowParameter.getParentPageId();
		IFormView parentView = null;
		if (StringUtils.isNotEmpty(parentViewPageId)) {
			parentView = this.getView().getViewNoPlugin(parentViewPageId);
		}
		List<Long> useOrgIds = AssistantLisUtil.getUseOrgIds(listShowParameter, parentView);

		QFilter filter = new QFilter(GROUP_FIELD_FID, "=", Long.valueOf(group.toString()));
		QFilter useRangeFilter = this.getUseRangeFilter(group.toString(), useOrgIds);
		Optional.ofNullable(useRangeFilter).ifPresent(filter::and);
		/** 过滤禁用 */
		QFilter enableFilter = this.enableFilter();
		Optional.ofNullable(enableFilter).ifPresent(filter::and);

		/** 过滤辅助资料节点：单据选择辅助资料类型弹出的界面，需要过滤条件 */
		Object isParentAsst = listShowParameter.getCustomParam(PARAM_IS_PARENT);
		String assistantParentId = (String) listShowParameter.getCustomParam(PARAM_ASST_PARENT_ID);
		if (Boolean.TRUE.equals(isParentAsst)) {
			/** 过滤掉叶子节点不显示 */
			filter.and(new QFilter("isleaf", "=", Boolean.FALSE));
		} else if (StringUtils.isNotBlank(assistantParentId)) {
			/** 只显示叶子节点 */
			filter.and(new QFilter("isleaf", "=", Boolean.TRUE));
		}
		return filter;
	}

	/**
	 * 获取辅助资料的使用范围F7过滤，即只能选择当前使用组织能看到辅助资料
	 * 
	 * @param groupId 辅助资料的分类Id
	 * @param useOrgIds 使用组织id
	 * @return 使用范围过滤条件，无需过滤时返回null
	 */
	private QFilter getUseRangeFilter(String groupId, List<Long> useOrgIds) {
		if (null == groupId || CollectionUtils.isEmpty(useOrgIds)) {
			return null;
		}
		Long typeId = Long.valueOf(groupId);
		if (typeId.equals(Long.valueOf(0L))) {
			return null;
		}
		return AssistantDataServiceHelper.getAssistantDataFilter(Long.valueOf(groupId), useOrgIds);
	}

	/** 根据新增/修改过后的树的状态，刷新到刷新后的树状态 */
	private void afterFreshNode(TreeNode root, RefreshNodeEvent e) {
		TreeView tv = (TreeView) this.getView().getControl(TREEVIEW);
		Map<String, Object> focusNode = tv.getTreeState().getFocusNode();

		String parentId = "";
		String id = "";
		String text = "";
		if (focusNode != null) {
			TreeNode node = this.getTreeModel().getRoot().getTreeNode((String) focusNode.get("id"), 10);
			// 如果focusNode不存在，那么定位到其父节点
			if (node == null) {
				TreeNode parent = this.getTreeModel().getRoot().getTreeNode((String) focusNode.get("parentid"),
						10);
				focusNode.put("id", parent.getId());
				focusNode.put("parentid", parent.getParentid());
				focusNode.put("text", parent.getText());
			}
		}

		if (focusNode != null) {
			parentId = parentId + focusNode.get("parentid");
			id = id + focusNode.get("id");
			text = text + getTreeNodeName(root, id);
		} else {
			// 没有节点被选中时聚焦到根节点
			parentId = "";
			id = "myroot";
			text = ResManager.loadKDString("辅助资料", "AssistantTreeListEdit_14", BOS_FORM_BUSINESS, new Object[0]);
		}
		TreeNode treeNode = new TreeNode(parentId, id, text);
		// Refreshing the root hands back its children; if the root itself is focused, the whole
		// tree is redrawn. Otherwise the focused node is updated, expanded and made current.
		if (MYROOT.equals(e.getNodeId().toString())) {
			List<TreeNode> childNodes = getChildren(root, e.getNodeId());
			e.setChildNodes(childNodes);
			if (id.equals(e.getNodeId().toString())) {
				tv.deleteAllNodes();
				tv.addNode(root);
				tv.treeNodeClick(parentId, root.getId());
				/** 对树列表使用 */
				tv.focusNode(root);
				this.getTreeModel().setRoot(root);
			} else {
				tv.updateNode(treeNode);
				tv.focusNode(treeNode);
				tv.expand(id);
				this.getTreeModel().setCurrentNodeId(id);
			}
		} else {
			// For any other node, the children found in the rebuilt tree are attached to that node
			// in the model, and an empty list stands in when none were found.
			List<TreeNode> childNodes = getChildren(root, e.getNodeId());
			String freshNodeId = (e.getNodeId() == null) ? MYROOT : (String) e.getNodeId();
			TreeNode freshNode = this.getTreeModel().getRoot().getTreeNode(freshNodeId, 10);
			if (childNodes != null && !childNodes.isEmpty()) {
				freshNode.addChildren(childNodes);
			}
			if (childNodes == null) {
				childNodes = new ArrayList<>();
			}
			e.setChildNodes(childNodes);
			tv.updateNode(freshNode);
			tv.focusNode(treeNode);
			tv.expand(freshNodeId);
			this.getTreeModel().setCurrentNodeId(id);
		}
	}

	/**
	 * Depth-first search returning the text of the first node with the given id, or null if none
	 * matches.
	 */
	private String getTreeNodeName(TreeNode curNode, Object nodeId) {
		if (curNode == null) {
			return null;
		}
		if (Objects.equals(nodeId, curNode.getId())) {
			return curNode.getText();
		}
		if (curNode.getChildren() != null) {
			for (TreeNode node : curNode.getChildren()) {
				String name = getTreeNodeName(node, nodeId);
				if (name != null) {
					return name;
				}
			}
		}
		return null;
	}

	/** 展现bill的校验与事件处理 */
	public void beforeShowBill(BeforeShowBillFormEvent evt) {
		BillShowParameter billShowParameter = evt.getParameter();
		Map<String, Object> parentInfo = (Map<String, Object>) billShowParameter.getCustomParam(TREE_PARENT_ID);
		if (parentInfo != null && parentInfo.containsKey("key") && parentInfo.containsKey(VALUE)) {
			String groupId = (String) parentInfo.get(VALUE);
			if (StringUtils.isNotBlank(groupId)
					&& (groupId.startsWith(PREFIX_CLOUD) || groupId.startsWith(PREFIX_APP))) {
				billShowParameter.setCustomParam(TREE_PARENT_ID, null);
			}
		}
		if (billShowParameter.getPkId() != null) {
			Long pkId = (Long) billShowParameter.getPkId();
			String createOrg = this.getPageCache().get("createOrg");
			long createOrgId = StringUtils.isBlank(createOrg)
					? OrgUnitServiceHelper.getRootOrgId()
					: Long.parseLong(createOrg);
			List<Long> ids = new ArrayList<>();
			ids.add(pkId);
			if (!isAssistantDataCreatorOrg(ASSISTANT_DATA_ENTITYID, createOrgId, ids)) {
				billShowParameter.setStatus(OperationStatus.VIEW);
			}
		}
	}

	/** 列表过滤 */
	public void buildTreeListFilter(BuildTreeListFilterEvent evt) {
		// Cancels the default tree-list filter for cloud, app and root nodes and for every lookup,
		// since setFilter and setFilterOnF7 build the filter for those cases themselves.
		String nodeId = String.valueOf(evt.getNodeId());
		/** f7弹出框 */
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (nodeId.startsWith(PREFIX_CLOUD) || nodeId.startsWith(PREFIX_APP) || MYROOT.equals(nodeId)
				|| listShowParameter.isLookUp()) {
			/** 裁剪（过滤）掉原过滤条件 */
			evt.setCancel(true);
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		// Single-organization mode hides the org-change item and the ctrlstrategy control after
		// binding.
		if (isSingleOrgManageMode) {
			getView().setVisible(false, ORG_CHANGE);
			getView().setVisible(false, "ctrlstrategy");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {

		String key = e.getActionId();
		String dataChanged = getPageCache().get("listdatachanged");
		if ("1".equals(dataChanged)) {
			// 不保留分页数据，并刷新树节点
			BillList billList = (BillList) this.getView().getControl("billlistap");
			if (billList != null) {
				billList.getEntryState().setKeepPageData(false);
			}
			this.getPageCache().remove("listdatachanged");
			String refreshNodeId = this.getTreeModel().getRoot().getId();
			// A non-blank string returned by the child form names the node to refresh; otherwise
			// the root is refreshed.
			if (e.getReturnData() instanceof String
					&& StringUtils.isNotBlank((String) e.getReturnData())) {
				refreshNodeId = (String) e.getReturnData();
			}
			this.treeListView.getTreeModel().refreshNode(refreshNodeId);
			TreeNodeEvent event = new TreeNodeEvent(this);
			event.setNodeId(this.getTreeModel().getRoot().getId());
			this.treeListView.focusRootNode();
		}
		if (ORG_CHANGE.equals(key) && this.getView() instanceof ListView) {
			ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows();
			if (null != rows && !rows.isEmpty()) {
				((ListView) this.getView()).refresh();
			}
		}
		if (BTN_IMPORT_GROUP.equals(key)) {
			String refreshNodeId = this.getTreeModel().getRoot().getId();
			this.treeListView.getTreeModel().refreshNode(refreshNodeId);
			TreeNodeEvent event = new TreeNodeEvent(this);
			event.setNodeId(this.getTreeModel().getRoot().getId());
			this.treeListView.focusRootNode();
		}
		((ListView) this.getView()).refresh();

		Object currentNode = this.getTreeListView().getTreeModel().getCurrentNodeId();
		if (null != currentNode) {
			this.getTreeListView().getTreeView().expand(currentNode.toString());
		}

	}

	/**
	 * Blocks the listed items when CtsyDBUtils.ctsyBaseDataUseOnly reports true for the
	 * assistant-data entity. It returns true even when the event was already cancelled, but then
	 * shows no second tip.
	 */
	private boolean cancelClick(BeforeItemClickEvent evt) {
		Set<String> itemKeys = new HashSet<>(
				Arrays.asList(DELETE, ORG_CHANGE, NEW, ORG_CHANGE, "importdata", "importdetails",
						"importexport_userset", BTN_IMPORT_GROUP, "tblnamehistory", "tblnamehistoryview"));
		if (itemKeys.contains(evt.getItemKey())) {
			if (CtsyDBUtils.ctsyBaseDataUseOnly(ASSISTANT_DATA_ENTITYID)) {
				if (!evt.isCancel()) {
					this.getView().showTipNotification(ResManager.loadKDString("开启了跨租户主数据域管控，当前操作不支持，请到集团租户执行。",
							"AssistantTreeListEdit_52", BOS_FORM_BUSINESS, new Object[0]));
					evt.setCancel(true);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		if (cancelClick(evt))
			return;
		super.beforeItemClick(evt);
		String key = evt.getItemKey();
		String currentNodeId = (String) treeListView.getTreeModel().getCurrentNodeId();
		String createOrg = this.getPageCache().get(CREATEORG);

		// The lower-data query is matched by operation key and only permission-checked here;
		// afterDoOperation opens the query page once the operation succeeds.
		if (LOWERDATAQUERY_OPKEY.equalsIgnoreCase(evt.getOperationKey())) {
			if (StringUtils.isBlank(createOrg) || !AssistantLisUtil.validateUserPerm(this, "2AXP/7L+N72=",
					Long.parseLong(createOrg), ASSISTANT_DATA_ENTITYID)) {
				this.getView().showErrorNotification(ResManager.loadKDString(
						"无“辅助资料”的“查询下级组织数据”权限，请联系管理员。", "AssistantTreeListEdit_47", BOS_FORM_BUSINESS, new Object[0]));
				evt.setCancel(true);
			}
			return;
		}
		switch (key) {
			case ORG_CHANGE:
				this.beforeOrgChangeClick(evt);
				break;
			case NEW:
				// New data must sit under a concrete category, so blank, root and cloud nodes are
				// refused with a hint to use the tree's add button.
				if (StringUtils.isBlank(currentNodeId) || currentNodeId.equals(this.getTreeModel().getRoot().getId())
						|| currentNodeId.contains(PREFIX_CLOUD)) {
					this.getView().showTipNotification(ResManager.loadKDString(
							"新增辅助资料需选中云节点下的具体类别。如需增加类别，请选择左树的“+”新增。", "AssistantTreeListEdit_15",
							BOS_FORM_BUSINESS, new Object[0]));
					evt.setCancel(true);
					return;
				}

				if (StringUtils.isBlank(createOrg)) {
					this.getView().showTipNotification(getChoseValidBusinessOrg());
					evt.setCancel(true);
					return;
				}
				String selectFields = "id,ctrlview.id,isgroupcontrol";
				DynamicObject group = QueryServiceHelper.queryOne(ASSISTANT_GROUP_ENTITYID, selectFields,
						new QFilter[] { new QFilter("id", "=", Long.valueOf(currentNodeId)) });
				// If the category row is not found, the click goes ahead with none of the checks
				// below.
				if (null == group) {
					return;
				}
				Long viewId = group.getLong("ctrlview.id");
                if (this.isOrgDisableOrFreeze(Long.valueOf(createOrg), viewId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织为禁用/封存状态。", "AssistantTreeListEdit_46", BOS_FORM_BUSINESS, new Object[0]));
                    evt.setCancel(true);
                    return;
                }
				if (!AssistantLisUtil.validateUserPerm(this, "47156aff000000ac", Long.parseLong(createOrg),
						ASSISTANT_DATA_ENTITYID)) {
					this.getView()
							.showErrorNotification(ResManager.loadKDString("无“辅助资料”的“新增”权限，请联系管理员。",
									"AssistantTreeListEdit_20", BOS_FORM_BUSINESS, new Object[0]));
					evt.setCancel(true);
					return;
				}
				/** 集团管控：当前所属组织不是集团，不让新增data */
				boolean isGroupControl = group.getBoolean("isgroupcontrol");
				// Under group control, only the root org of the category's control view may add
				// data. Example: cached org 200, root org 100 and isgroupcontrol true cancel the
				// click and name org 100.
				Long rootOrgId = AssistantLisUtil.getRootOrgIdByView(viewId);
				boolean isRootOrg = Long.valueOf(createOrg).equals(rootOrgId);

				if (isGroupControl && !isRootOrg) {
					DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(rootOrgId,
							"bos_org", "name");
					this.getView()
							.showTipNotification(
									String.format(ResManager.loadKDString("新增失败。该类别属于集团管控的资料，辅助资料只能由“%1$s”组织创建。",
											"AssistantTreeListEdit_22", BOS_FORM_BUSINESS, new Object[0]),
											Objects.isNull(org) ? "" : org.getString("name")));
					evt.setCancel(true);
				}
				break;
			case DELETE:
				// Delete, disable, export and import each need a chosen org plus the permission
				// item shown, checked against the entity they act on.
				if (StringUtils.isBlank(createOrg) || !AssistantLisUtil.validateUserPerm(this, "4715e1f1000000ac", Long.parseLong(createOrg),
						ASSISTANT_DATA_ENTITYID)) {
					this.getView()
							.showErrorNotification(ResManager.loadKDString("无“辅助资料”的“删除”权限，请联系管理员。",
									"AssistantTreeListEdit_44", BOS_FORM_BUSINESS, new Object[0]));
					evt.setCancel(true);
					return;
				}
				break;
			case DISABLE:
				if (StringUtils.isBlank(createOrg) || !AssistantLisUtil.validateUserPerm(this, "47160c2b000000ac", Long.parseLong(createOrg),
						ASSISTANT_DATA_ENTITYID)) {
					this.getView()
							.showErrorNotification(ResManager.loadKDString("无“辅助资料”的“禁用”权限，请联系管理员。",
									"AssistantTreeListEdit_43", BOS_FORM_BUSINESS, new Object[0]));
					evt.setCancel(true);
					return;
				}
				break;
			case BTN_EXPORT_GROUP:
				if (StringUtils.isBlank(createOrg) || !AssistantLisUtil.validateUserPerm(this, "4730fc9f000004ae", Long.parseLong(createOrg),
						ASSISTANT_GROUP_ENTITYID)) {
					this.getView().showErrorNotification(ResManager
							.loadKDString("无”辅助资料类别“的”导出“权限，请联系管理员。",
									"AssistantTreeListEdit_50", BOS_FORM_BUSINESS, new Object[0]));
					evt.setCancel(true);
					return;
				}
				break;
			case BTN_IMPORT_GROUP:
				if (StringUtils.isBlank(createOrg) || !AssistantLisUtil.validateUserPerm(this, "4730fc9f000003ae", Long.parseLong(createOrg),
						ASSISTANT_GROUP_ENTITYID)) {
					this.getView().showErrorNotification(ResManager
							.loadKDString("无”辅助资料类别“的”导入“权限，请联系管理员。",
									"AssistantTreeListEdit_51", BOS_FORM_BUSINESS, new Object[0]));
					evt.setCancel(true);
					return;
				}
		}
	}

	/**
	 * Checks run in order: transfer permission, then checkData, then the long-number check; the
	 * first failure cancels the click.
	 */
	private void beforeOrgChangeClick(BeforeItemClickEvent evt) {
		String createOrg = this.getPageCache().get("createOrg");
		if (StringUtils.isBlank(createOrg)
				|| !AssistantLisUtil.validateUserPerm(this, "4730fc9f000000ac", Long.parseLong(createOrg),
						ASSISTANT_DATA_ENTITYID)) {
			this.getView().showErrorNotification(ResManager.loadKDString(
					"无“辅助资料”的“管理权转让”权限，请联系管理员。", "AssistantTreeListEdit_48", BOS_FORM_BUSINESS, new Object[0]));
			evt.setCancel(true);
			return;
		}
		if (!checkData()) {
			evt.setCancel(true);
			return;
		}
		/** 转让时检查长编码级次 */
		if (longNumberLevelIsNull()) {
			evt.setCancel(true);
		}
	}

	/** 管理权转让检查被选中的数据 */
	private boolean checkData() {
		if (this.getView() instanceof ListView) {
			List<Long> ids = this.getListSelectedRows();
			String createOrg = this.getPageCache().get("createOrg");
			if (StringUtils.isBlank(createOrg)) {
				this.getView().showTipNotification(getChoseValidBusinessOrg());
				return false;
			}
			long createOrgId = Long.parseLong(createOrg);
			QFilter[] filters = new QFilter[] {
					new QFilter("createorg", "!=", Long.valueOf(createOrgId)),
					new QFilter("id", "in", ids) };
			List<String> numbers = new ArrayList<>(10);
			try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), ASSISTANT_DATA_ENTITYID,
					"number", filters)) {
				ds.forEach(r -> {
					numbers.add(r.getString("number"));
				});
			}
			if (!numbers.isEmpty()) {
				DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(createOrgId),
						"bos_org", "name");
				String orgName = Objects.isNull(org) ? "" : org.getString("name");
				String tip = ResManager.loadKDString("编码“%1$s”：组织“%2$s”不是资料的创建组织，不能管理权转让。",
						"AssistantTreeListEdit_12", BOS_FORM_BUSINESS, new Object[0]);
				// A single offending row gets a tip; several are joined with CRLF into one message
				// box.
				if (numbers.size() == 1) {
					this.getView().showTipNotification(String.format(tip, numbers.get(0), orgName));
				} else {
					StringJoiner joiner = new StringJoiner("\r\n");
					numbers.forEach(number -> {
						joiner.add(String.format(tip, number, orgName));
					});
					this.getView().showMessage(
							ResManager.loadKDString("操作失败", "AssistantTreeListEdit_49", BOS_FORM_BUSINESS,
									new Object[0]),
							joiner.toString(), MessageTypes.Default);
				}
				return false;
			}
			filters = new QFilter[] { new QFilter("id", "in", ids) };
			// Counts distinct categories among the selected rows; more than one means the rows
			// cannot be transferred together.
			if (ORM.create().count(this.getClass().getName(), ASSISTANT_DATA_ENTITYID,
					GROUP_FIELD_FID, filters, WithDistinctable.get()) > 1) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("同一个类别下的辅助资料才能管理权转让。",
								"AssistantTreeListEdit_31", BOS_FORM_BUSINESS, new Object[0]));
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * 管理权转让，长编码级次不能为空
	 * 
	 * @return：true不可转让，false可转让
	 */
	private boolean longNumberLevelIsNull() {
		if (this.getView() instanceof ListView) {
			List<Long> ids = this.getListSelectedRows();
			String selectProperties = "id,number,level,longNumber";
			QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids) };
			DynamicObject[] nodes = BusinessDataServiceHelper.load(ASSISTANT_DATA_ENTITYID, selectProperties,
					filters);
			for (DynamicObject obj : nodes) {
				int level = obj.getInt("level");
				String longNumber = obj.getString("longnumber");
				String number = obj.getString("number");
				if (level == 0) {
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("%s：级次不能为0。", "AssistantTreeListEdit_28",
									BOS_FORM_BUSINESS, new Object[0]),
							number));
					return true;
				}
				if (kd.bos.util.StringUtils.isEmpty(longNumber)) {
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("%s：长编码不能为空。", "AssistantTreeListEdit_29",
									BOS_FORM_BUSINESS, new Object[0]),
							number));
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		String currentNodeId = (String) treeListView.getTreeModel().getCurrentNodeId();
		String createOrg = this.getPageCache().get(CREATEORG);
		Long sourceOrg = StringUtils.isBlank(createOrg)
				? OrgUnitServiceHelper.getRootOrgId()
				: Long.parseLong(createOrg);

		List<Long> ids = this.getListSelectedRows();
		if (ORG_CHANGE.equals(key) && !ids.isEmpty()) {
			transferOfManagement(sourceOrg, currentNodeId, ids);
		} else if (BTN_EXPORT_GROUP.equals(key)) {
			ListShowParameter lsp = ShowFormHelper.createShowListForm(ASSISTANT_GROUP_ENTITYID, true);
			lsp.setFormId(TEMP_TREELIST_F7);
			lsp.setLookUp(true);
			lsp.setUseOrgId(Long.parseLong(createOrg));
			lsp.setCustomParam(PARAM_EXPORT_GROUP, "true");
			lsp.addCustPlugin("kd.bos.form.plugin.AssistantGroupExportListPlugin");
			this.getView().showForm(lsp);
		} else if (BTN_IMPORT_GROUP.equals(key)) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bos_importstart");
			showParameter.setCustomParam("BillFormId", ASSISTANT_GROUP_ENTITYID);
			showParameter.setCustomParam("ListName", ResManager.loadKDString("辅助资料分类",
					"AssistantTreeListEdit_21", BOS_FORM_BUSINESS, new Object[0]));
			showParameter.setCustomParam("dataType", ASSISTANT_GROUP_ENTITYID);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The import form returns through closedCallBack under BTN_IMPORT_GROUP, which
			// refreshes the tree from the root.
			showParameter.setCloseCallBack(new CloseCallBack(this, BTN_IMPORT_GROUP));
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * Returns the selected primary keys, each cast to Long, or an empty list outside a ListView or
	 * with no selection. It also caches the selected numbers under LOG_NUMBERS as a side effect.
	 */
	private List<Long> getListSelectedRows() {
		ArrayList<Long> rowsList = new ArrayList<>();
		if (this.getView() instanceof ListView) {
			ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows();
			if (null != rows && !rows.isEmpty()) {
				List<String> numbers = new ArrayList<>(rows.size());
				for (ListSelectedRow row : rows) {
					rowsList.add((Long) row.getPrimaryKeyValue());
					numbers.add(row.getNumber());
				}
				this.getPageCache().put(LOG_NUMBERS, SerializationUtils.toJsonString(numbers));
			}
		}
		return rowsList;
	}

	/**
	 * Opens the lower-organization data query in a new main tab, passing the current category node
	 * and the source org.
	 */
	private void lowerDataQuery(Long sourceOrg, String currentNodeId) {
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("bos_assistantdata_query");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCustomParam("groupId", currentNodeId);
		showParameter.setCustomParam(CREATEORG, sourceOrg);
		this.getView().showForm(showParameter);
	}

	/**
	 * Requires a concrete category node. Group-controlled categories and selections holding
	 * strategy "7" data are refused. Strategy "6" first asks for confirmation and continues in
	 * confirmCallBack with all levels; otherwise the transfer form opens with no extra ids.
	 */
	private void transferOfManagement(Long sourceOrg, String currentNodeId, List<Long> ids) {
		String rootId = this.getTreeModel().getRoot().getId();
		if (StringUtils.isBlank(currentNodeId) || currentNodeId.equals(rootId)
				|| currentNodeId.contains(PREFIX_CLOUD)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择云节点下的具体类别。",
					"AssistantTreeListEdit_27", BOS_FORM_BUSINESS, new Object[0]));
			return;
		}
		if (AssistantLisUtil.isGroupControl(Long.parseLong(currentNodeId))) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("“集团管控”的资料不能进行管理权转让，如需转让，请先去除集团管控的勾选。",
									"AssistantTreeListEdit_24", BOS_FORM_BUSINESS, new Object[0]));
			return;
		}
		/** 选中数据中存在控制策略为私有的，不允许转让 */
		if (havePrivateCtrl(currentNodeId, ids)) {
			this.getView().showTipNotification(ResManager.loadKDString("“私有”型数据不支持管理权转让。",
					"AssistantTreeListEdit_25", BOS_FORM_BUSINESS, new Object[0]));
			return;
		}
		/** 控制策略为6时，需确认转让选中资料的所有层级 */
		if (groupIsCtrlStrategyCuShare(Long.parseLong(currentNodeId))) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_ORGCHANGE, this);
			this.getView()
					.showConfirm(ResManager.loadKDString("管理权转让将转让选中资料的所有层级。确定执行？",
							"AssistantTreeListEdit_26", BOS_FORM_BUSINESS, new Object[0]),
							MessageBoxOptions.OKCancel, confirmCallBacks);
			return;
		}
		showOrgPermChangeForm(currentNodeId, sourceOrg, ids, new ArrayList<Long>(1));
	}

	/**
	 * True when any selected row of this category belongs to a category whose ctrlstrategy is "7";
	 * an empty selection returns false without a query.
	 */
	private boolean havePrivateCtrl(String currentNodeId, List<Long> ids) {
		if (CollectionUtils.isEmpty(ids)) {
			return false;
		}
		QFilter[] filters = new QFilter[] {
				new QFilter(GROUP_FIELD_FID, "=", Long.valueOf(currentNodeId)),
				new QFilter("group.ctrlstrategy", "=", "7"),
				new QFilter("id", "in", ids) };
		return QueryServiceHelper.exists(ASSISTANT_DATA_ENTITYID, filters);
	}

	/**
	 * Reads the category's ctrlstrategy from the cache and compares it with "6".
	 */
	private boolean groupIsCtrlStrategyCuShare(long groupId) {
		DynamicObject group = BusinessDataServiceHelper
				.loadSingleFromCache(Long.valueOf(groupId), ASSISTANT_GROUP_ENTITYID, "id,ctrlstrategy");
		return "6".equals(group.getString("ctrlstrategy"));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String key = event.getCallBackId();
		if (CONFIRM_ORGCHANGE.equals(key) && event.getResult() == MessageBoxResult.Yes) {
			String currentNodeId = (String) treeListView.getTreeModel().getCurrentNodeId();
			String createOrg = this.getPageCache().get("createOrg");
			if (StringUtils.isBlank(createOrg)) {
				LOGGER.info("无操作组织.");
				return;
			}
			Long sourceOrg = Long.parseLong(createOrg);
            List<Long> ids = this.getListSelectedRows();
            List<Long> allIds = this.getAllNode(currentNodeId, ids, sourceOrg);
			showOrgPermChangeForm(currentNodeId, sourceOrg, ids, allIds);
		}
	}

	/**
	 * allIds is passed only when non-empty, so the direct transfer path sends just the selected
	 * ids. The ORG_CHANGE callback makes closedCallBack refresh the list.
	 */
	private void showOrgPermChangeForm(String currentNodeId, Long sourceOrg, List<Long> ids,
			List<Long> allIds) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(ORG_PERM_CHANGE_ENTITYID);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("groupId", currentNodeId);
		showParameter.setCustomParam(CREATEORG, sourceOrg);
		showParameter.setCustomParam("ids", ids);
		if (!CollectionUtils.isEmpty(allIds)) {
			showParameter.setCustomParam("allIds", allIds);
		}
		showParameter.setCustomParam("entityId", ASSISTANT_DATA_ENTITYID);
		CloseCallBack closeCallBack = new CloseCallBack(this, ORG_CHANGE);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/** 加载树的根节点并设为当前节点 */
	private void initTree() {
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		TreeNode root;
		if (listShowParameter.isLookUp()) {
			String nodeText = ResManager.loadKDString("全部", "AssistantTreeListEdit_42", BOS_FORM_BUSINESS, new Object[0]);
			String rootNodeId = getF7RootNodeId();
			if (!F7_ROOT_NODE.equals(rootNodeId)) {
				nodeText = (String) listShowParameter.getCustomParam(PARAM_ASST_PARENT_NAME);
			}
			root = new TreeNode("", rootNodeId, nodeText);
		} else {
			root = AssistantTreeUtils.getAssistantRootNode();
		}
		root.setIsOpened(true);
		this.getTreeModel().setRoot(root);
		this.getTreeModel().setCurrentNodeId(root.getId());
		this.getView().setEnable(Boolean.FALSE, new String[]{BTN_NEW, BTN_EDI, BTN_DEL});
	}

	/**
	 * Returns the children of the node with the given id, or an empty list when no such node is
	 * found. The scan over children stops at the first result that is null or non-empty, so the
	 * first match in depth-first order wins.
	 */
	private List<TreeNode> getChildren(TreeNode curNode, Object nodeId) {
		if (curNode == null) {
			return Collections.emptyList();
		}
		if (Objects.equals(nodeId, curNode.getId())) {
			return curNode.getChildren();
		}
		List<TreeNode> children = curNode.getChildren();
		if (null == children || children.isEmpty()) {
			return Collections.emptyList();
		}
		List<TreeNode> result = Collections.emptyList();
		for (TreeNode node : curNode.getChildren()) {
			if ((Objects.equals(nodeId, node.getId()))) {
				result = node.getChildren();
				break;
			}
			result = getChildren(node, nodeId);
			if (result == null || !result.isEmpty()) {
				break;
			}
		}
		return result;
	}

	@Override
	public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerAfterSearchClick(args);
		List<Long> orgIdList = args.getSelectMainOrgIds();
		if (!orgIdList.isEmpty()) {
			Long mainOrgId = orgIdList.get(0);
			IOrgService orgService = (IOrgService) ServiceFactory.getService(IOrgService.class);
			List<Long> orgIds = orgService.getAllSuperiorOrgs("16", mainOrgId);
			orgIdList.addAll(orgIds);
			FilterContainer filtercontainer = (FilterContainer) this.getControl("filtercontainerap");
			filtercontainer.setSelectedMainOrgIds(orgIdList);
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		ILicenseService licenseService = (ILicenseService) ServiceFactory.getService(ILicenseService.class);
		this.isSingleOrgManageMode = licenseService.isSingleOrgManageMode();
		if (isSingleOrgManageMode) {
			Iterator<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns()
					.iterator();
			hideFields(commonFilterColumns);
			Iterator<FilterColumn> schemeFilterColumns = args.getFilterContainerInitEvent()
					.getSchemeFilterColumns().iterator();
			hideFields(schemeFilterColumns);
			Iterator<FilterColumn> fastFilterColumns = args.getFilterContainerInitEvent().getFastFilterColumns()
					.iterator();
			hideFields(fastFilterColumns);
		} else {
			List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
			for (FilterColumn filterColumn : filterColumnList) {
				if (CREATEORG_NAME_FILEDNAME.equals(filterColumn.getFieldName())) {
					setFilterColumn(filterColumn);
					return;
				}
			}
			super.filterContainerInit(args);
		}
	}

	/**
	 * Leaves a column without default values untouched. With permitted orgs, those orgs become the
	 * combo items and the default is the current creating org, or else the first existing default.
	 * Without them only the default is set.
	 */
	void setFilterColumn(FilterColumn filterColumn) {
		if (filterColumn.getDefaultValues().isEmpty()) {
			return;
		}
		String createOrg = AssistantLisUtil.getCreateOrg(this);
		List<Long> hasPermOrgs = AssistantLisUtil.getAssistantQueryPermissionOrgId(this);
		if (!CollectionUtils.isEmpty(hasPermOrgs)) {
			QFilter[] filters = new QFilter[]{new QFilter("id", "in", hasPermOrgs)};
			List<ComboItem> combos = this.buildComboItems(filters);
			((CommonFilterColumn) filterColumn).setComboItems(combos);
			filterColumn.setDefaultValue(
					createOrg != null ? createOrg : filterColumn.getDefaultValues().get(0).toString());
		} else {
			filterColumn.setDefaultValue(createOrg);
		}
	}

	/**
	 * Builds one combo item per organization ordered by id, with the org name as caption and its
	 * id as value; null rows are skipped.
	 */
	List<ComboItem> buildComboItems(QFilter[] filters) {
		List<ComboItem> combos = new ArrayList<>(20);
		DynamicObjectCollection col = QueryServiceHelper.query("bos_org", "id,name", filters, "id");
		for (DynamicObject org : col) {
			if (null == org) {
				continue;
			}
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(org.getString("name")));
			item.setValue(String.valueOf(org.get("id")));
			combos.add(item);
		}
		return combos;
	}

	/**
	 * Removes through the iterator so the matching columns leave the underlying list itself.
	 */
	private void hideFields(Iterator<FilterColumn> filterColumns) {
		while (filterColumns.hasNext()) {
			FilterColumn filterColumn = filterColumns.next();
			if (HIDE_FIELDS_LIST.contains(filterColumn.getFieldName())) {
				filterColumns.remove();
			}
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customFilterList = filterValues.get("customfilter");
		List<Map<String, List<Object>>> fastFilter = filterValues.get("fastfilter");
		if (customFilterList == null) {
			return;
		}
		for (Map<String, List<Object>> customFilter : customFilterList) {
			List<Object> fieldNames = customFilter.get("FieldName");
			if (fieldNames == null || fieldNames.isEmpty() || !CREATEORG_FILEDNAME.equals(fieldNames.get(0))) {
				continue;
			}
			List<Object> orgIds = customFilter.get("Value");
			if (orgIds == null || orgIds.isEmpty()) {
				continue;
			}
			String orgId = String.valueOf(orgIds.get(0));
			// These search cache keys are prefixed with the page id, so only this page's tree
			// search state is cleared.
			String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
			String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
			String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
			String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
			this.getPageCache().remove(searchNodesCacheKey);
			this.getPageCache().remove(matchNodesCacheKey);
			this.getPageCache().remove(oldSearchTextCacheKey);
			this.getPageCache().remove(searchIndexCacheKey);
			this.getPageCache().remove(CREATEORG);
			this.getPageCache().put(CREATEORG, String.valueOf(orgId));
			this.getPageCache().put(VERIFY_ORG, String.valueOf(orgId));
			if (fastFilter.isEmpty()) {
				TreeView tv = (TreeView) this.getView().getControl(TREEVIEW);
				TreeNode root = AssistantTreeUtils.getAssistantRootNode();
				tv.focusNode(root);
				treeListView.getTreeModel().setRoot(root);
				treeListView.getTreeModel().refreshNode(this.getTreeModel().getRoot().getId());
			}
			break;
		}
		super.filterContainerSearchClick(args);
	}

	/**
	 * Outside lookup mode, clicking a row moves the tree to the row's category: the category node
	 * and its parent are expanded, focused and made current.
	 */
	public void listRowClick(ListRowClickEvent evt) {
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		ListSelectedRow row = evt.getCurrentListSelectedRow();
		if (listShowParameter.isLookUp() || null == row) {
			return;
		}
		Object assistantDataId = row.getPrimaryKeyValue();
		assistantDataId = Long.parseLong(assistantDataId.toString());
		DynamicObject assistantData = BusinessDataServiceHelper.loadSingleFromCache(assistantDataId, ASSISTANT_DATA_ENTITYID);
		Long assistantTypeId = Long.valueOf(0);
		if (assistantData == null) {
			return;
		}
		// The cached row may hold its category as a plain id or as a nested object; in any other
		// case the id stays 0, and the lookup below is expected to find nothing and return.
		if (assistantData.get("group") instanceof Long) {
			assistantTypeId = (Long) assistantData.get("group");
		} else if (assistantData.get("group") instanceof DynamicObject) {
			assistantTypeId = (Long) ((DynamicObject) assistantData.get("group")).getPkValue();
		}
		TreeNode node = this.getTreeModel().getRoot().getTreeNode(assistantTypeId.toString(), 10);
		if (node == null) {
			return;
		}
		this.getTreeListView().getTreeView().expand(node.getParentid());
		this.getTreeListView().getTreeView().expand(node.getId());
		this.getTreeListView().getTreeView().focusNode(node);
		this.getTreeListView().getTreeModel().setCurrentNodeId(node.getId());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		if (source instanceof AbstractOperate) {
			String useOrg = this.getPageCache().get(CREATEORG);
			if (StringUtils.isEmpty(useOrg)) {
				this.getView().showTipNotification(getChoseValidBusinessOrg());
				args.setCancel(true);
				return;
			}
			OperateOption option = ((AbstractOperate) source).getOption();
			option.setVariableValue(OPTION_USEORG, useOrg);
			String appId = this.getView().getFormShowParameter().getAppId();
			((AbstractOperate) source).getOption().setVariableValue("currbizappid", appId);

			String operateKey = ((AbstractOperate) source).getOperateKey();
			if (OPERATE_DISABLE.equals(operateKey) || OPERATE_DELETE.equals(operateKey)) {
				String operationName = ((AbstractOperate) source).getOperateName().toString();
				if (!checkCreateOrgIsCurrentOrg(args.getListSelectedData(), Long.valueOf(useOrg),
						operationName)) {
					args.setCancel(true);
					return;
				}
			}
			// 禁用时同时禁用所选数据的下级数据
			if (OPERATE_DISABLE.equals(operateKey)) {
				// Disable replaces the selection with the selected rows plus all their
				// descendants, so children are disabled together with their parents.
				args.setListSelectedData(getSelectRowsContainsChildren(args.getListSelectedData()));
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String opKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		if (LOWERDATAQUERY_OPKEY.equals(opKey) && operationResult.isSuccess()) {
			String currentNodeId = (String) treeListView.getTreeModel().getCurrentNodeId();
			String createOrg = this.getPageCache().get(CREATEORG);
			Long sourceOrg = StringUtils.isBlank(createOrg)
					? OrgUnitServiceHelper.getRootOrgId()
					: Long.parseLong(createOrg);
			lowerDataQuery(sourceOrg, currentNodeId);
		}
	}

	/**
	 * True for an empty list. Otherwise every loaded record's createorg.id must equal createOrg; a
	 * missing record value or org counts as 0, so it fails unless createOrg is 0. Example:
	 * createOrg 100 and a record created by 200 give false.
	 */
	private boolean isAssistantDataCreatorOrg(String entity, Long createOrg, List<Long> ids) {
		if (ids == null || ids.isEmpty()) {
			return true;
		} else {
			Map<Object, DynamicObject> assistantDataMap = BusinessDataServiceHelper.loadFromCache(ids.toArray(),
					entity);
			for (Map.Entry<Object, DynamicObject> entry : assistantDataMap.entrySet()) {
				DynamicObject obj = entry.getValue();
				Long createOrgId = (obj != null && obj.get(CREATEORG_FILEDNAME) != null)
						? obj.getLong(CREATEORG_FILEDNAME)
						: 0L;
				if (!createOrg.equals(createOrgId)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * True for an empty list; otherwise each loaded row's group id must equal that of the first
	 * row in the map.
	 */
	private boolean isAssistantDataSameGroup(List<Long> ids) {
		if (ids == null || ids.isEmpty()) {
			return true;
		} else {
			Map<Object, DynamicObject> assistantGroupMap = BusinessDataServiceHelper
					.loadFromCache(ids.toArray(), ASSISTANT_DATA_ENTITYID);
			Long firstGroupId = assistantGroupMap.values().iterator().next().getLong(GROUP_ID);
			for (Map.Entry<Object, DynamicObject> entry : assistantGroupMap.entrySet()) {
				DynamicObject obj = entry.getValue();
				if (!firstGroupId.equals(obj.getLong(GROUP_ID))) {
					return false;
				}
			}
			return true;
		}
	}

    /**
	 * 获取包含所有下级数据
	 * 
	 * @param currentNodeId
	 *            当前类别Id
	 * @param ids
	 *            选中数据Id
	 * @param sourceOrg
	 *            创建组织（转让源组织）
	 * @return 选中数据及其所有下级数据的Id
	 */
	private List<Long> getAllNode(String currentNodeId, List<Long> ids, Long sourceOrg) {
		Set<String> rootLongNumbers = new HashSet<>(ids.size());
		String selectProperties = "id,number,ctrlstrategy,longnumber";
		QFilter idFilter = new QFilter("id", "in", ids);
		DynamicObjectCollection assistantDataCol = QueryServiceHelper.query(ASSISTANT_DATA_ENTITYID,
				selectProperties, new QFilter[] { idFilter });
		String dlm = BaseDataCommonService.getLongNumberDLM(ASSISTANT_DATA_ENTITYID);
		for (DynamicObject obj : assistantDataCol) {
			String tempNumber = obj.getString("longnumber");
			// Splitting keeps only the first segment as the root long number. For example, with
			// delimiter "-", "01-02-03" yields "01", and a single-segment "05" is kept whole. The
			// delimiter is escaped, as split reads a regex and "." would split into nothing.
			String[] longNumberArr = tempNumber.split("\\" + dlm);
			if (longNumberArr.length > 1) {
				rootLongNumbers.add(longNumberArr[0]);
			} else if (longNumberArr.length == 1) {
				rootLongNumbers.add(tempNumber);
			} else {
				// A long number made only of delimiters splits into no segments, and this ends the
				// scan, so later rows add no roots.
				break;
			}
		}

		QFilter groupFilter = new QFilter(GROUP_FIELD_FID, "=",
				Long.valueOf(currentNodeId));
		QFilter orgFilter = new QFilter(CREATEORG_FILEDNAME, "=", sourceOrg);
		// The "in" part matches the root rows themselves, and each added "like" clause matches
		// their descendants. Example: root "01" with "." matches "01", "01.02" and "01.02.03".
		QFilter longNumberFilter = new QFilter("longnumber", "in", rootLongNumbers);
		for (String rootLongNumber : rootLongNumbers) {
			longNumberFilter.or("longnumber", "like", rootLongNumber + dlm + "%");
		}
		QFilter[] filters = new QFilter[] { groupFilter, orgFilter, longNumberFilter };
		DynamicObjectCollection allAssistantData = QueryServiceHelper.query(ASSISTANT_DATA_ENTITYID,
				selectProperties, filters);
		Set<Long> allIds = new HashSet<>(allAssistantData.size());
		for (DynamicObject assistantData : allAssistantData) {
			allIds.add(assistantData.getLong("id"));
		}
		return new ArrayList<>(allIds);
	}

	/**
	 * Returns "" when the page has no app number. A failed app metadata lookup falls back to the
	 * app id of the assistant-data entity and logs the error.
	 */
	private String getAppId() {
		String appNumber = this.getView().getFormShowParameter().getAppId();
		String appId = "";
		if (!StringUtils.isBlank(appNumber)) {
			MainEntityType met = EntityMetadataCache.getDataEntityType(ASSISTANT_DATA_ENTITYID);
			try {
				appId = AppMetadataCache.getAppInfo(appNumber).getId();
			} catch (Exception e) {
				appId = met.getAppId();
				LOGGER.error("AssistantTreeListEdit getAppId error:", e);
			}
		}
		return appId;
	}

	/**
	 * Joins property names with commas; ("id", "name") gives "id,name".
	 */
	private static String getSelectField(String... props) {
		StringJoiner stringJoiner = new StringJoiner(",");
		Stream.of(props).forEach(stringJoiner::add);
		return stringJoiner.toString();
	}

	/**
	 * The widened rows are built from ids alone, so details carried by the original selected rows
	 * are not kept.
	 */
	private ListSelectedRowCollection getSelectRowsContainsChildren(
			ListSelectedRowCollection selectedRows) {
		List<Long> selectedDataIds = selectedRows.stream()
				.map(v -> Long.valueOf(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
		List<Long> dataIds = new TreeBaseDataCommonService(ASSISTANT_DATA_ENTITYID)
				.getChildNodeIdsByParentIds(selectedDataIds, null, true);
		ListSelectedRowCollection result = new ListSelectedRowCollection();
		for (Long dataId : dataIds) {
			ListSelectedRow selectRow = new ListSelectedRow(dataId);
			result.add(selectRow);
		}
		return result;
	}

	/**
	 * Finds any one selected row whose creator is not the given org. With none it returns true. If
	 * the org row is missing it returns false without a message; otherwise the tip names that
	 * row's number, the org name and the operation.
	 */
	private boolean checkCreateOrgIsCurrentOrg(ListSelectedRowCollection selectedRows, Long useOrgId,
			String operationName) {
		Object[] selectedDataIds = selectedRows.getPrimaryKeyValues();
		QFilter filter = new QFilter("id", "in", selectedDataIds);
		filter.and(CREATEORG_FILEDNAME, "!=", useOrgId);
		DynamicObject selectedData = QueryServiceHelper.queryOne(ASSISTANT_DATA_ENTITYID, "number",
				new QFilter[] { filter });
		if (selectedData == null) {
			return true;
		}
		DynamicObject useOrg = QueryServiceHelper.queryOne("bos_org", "name",
				new QFilter[] { new QFilter("id", "=", useOrgId) });
		if (useOrg == null) {
			return false;
		}
		String number = selectedData.getString("number");
		String msg = ResManager.loadKDString("%1$s：组织”%2$s“不是辅助资料的创建组织，不能%3$s。",
				"AssistantTreeListEdit_45", BOS_FORM_BUSINESS, new Object[0]);
		this.getView().showTipNotification(
				String.format(msg, number, useOrg.getString("name"), operationName));
		return false;
	}

	/**
	 * True when, in the given structure view, the org is disabled or the structure entry is
	 * frozen.
	 */
	private boolean isOrgDisableOrFreeze(Long createOrg, Long viewId) {
		QFilter filter = new QFilter("view.id", "=", viewId);
		filter.and("org.id", "=", createOrg);
		QFilter statusFilter = new QFilter("org.enable", "=", Boolean.FALSE);
		statusFilter.or("isfreeze", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("bos_org_structure", new QFilter[]{filter, statusFilter});
    }

	/**
	 * The lookup tree is rooted at the caller's assistantParentId when one is given, and at "0"
	 * otherwise.
	 */
	private String getF7RootNodeId() {
		ListShowParameter lsp = (ListShowParameter) this.getView().getFormShowParameter();
		String parentId = (String) lsp.getCustomParam(PARAM_ASST_PARENT_ID);
		if (StringUtils.isNotBlank(parentId)) {
			return parentId;
		}
		return F7_ROOT_NODE;
	}
}
