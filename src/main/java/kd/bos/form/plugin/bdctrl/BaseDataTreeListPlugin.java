/*
 * Customises a tree-grouped base data list. It narrows each node refresh to the organization use
 * range and vets toolbar clicks and operations before they run: adding under a parent, disabling
 * nodes that have descendants, individuation, control strategy change, and delete under
 * cross-tenant control. The page cache entry "createOrg" supplies the working organization id to
 * most checks, and the list control "billlistap" supplies the selected rows. beforeItemClick and
 * beforeDoOperation both read the parent id from the tree's current node and apply the same
 * add-under-parent rules. deleteOperation and getChildrenDynamicObject widen a selection to child
 * nodes for delete processing.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.bd.ctsy.utils.CtsyDBUtils;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.service.ChangeCtrlStrategyService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 *
 * 基础资料树形列表模板表单插件
 *
 */
@SdkInternal
public class BaseDataTreeListPlugin extends TemplateTreePlugin {

	/**
	 * Resource project passed to ResManager.loadKDString for most messages in this plugin.
	 */
	private static final String SYSTEM_TYPE = "bos-bd-formplugin";

	private static final String LONGNUMBER = "longnumber";
	/**
	 * Camel-case form serves as the page cache key for the working organization id and as a
	 * selected field in checkCreateOrgIsCurrentOrg; the lower-case CREATEORG below reads the
	 * property from loaded objects.
	 */
	private static final String PRO_CREATEORG = "createOrg";
	private static final String CREATEORG = "createorg";
	private static final String BAR_INDIVIDUATION = "bar_individuation";
	private static final String TBLDISABLE = "tbldisable";
	private static final String TBLNEW = "tblnew";
	private static final String TBLCOPY = "tblcopy";
	private static final String CTRLSTRATEGY = "ctrlstrategy";
	private static final String NEW = "new";
	private static final String COPY = "copy";
	private static final String BOS_FORM_CORE = "bos-form-core";
	private static final String NUMBER = "number";
	private static final String ISLEAF = "isleaf";
	private static final String ENABLE = "enable";
	private static final String MULTI_ORG = "multi_org";
	private static final String LEVEL = "level";

	/**
	 * Returns the selection unchanged unless the tree groups by a parent base data property on an
	 * entity without versioning. In that case it returns rows built from the child nodes of the
	 * selected ids.
	 */
	public ListSelectedRowCollection deleteOperation(BeforeDoOperationEventArgs args) {
		ListSelectedRowCollection sortListSelectedRowCollection = args.getListSelectedData();
		GroupProp props = this.getTreeListView().getTreeModel().getGroupProp();
		if (props instanceof ParentBasedataProp && !BaseDataBusinessServiceUtils.isEnableVersion(getEntityNumber())) {
			BasedataEntityType entityType = props.getEntityType();
			String primaryKey = entityType.getPrimaryKey().getName();
			String entityId = entityType.getName();
			ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
			List<Long> parentIds = new ArrayList<>(listSelectedRowCollection.size());
			for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
				// Each primary key is cast to Long, so selections with keys of another type fail
				// here.
				parentIds.add((Long) listSelectedRow.getPrimaryKeyValue());
			}
			TreeBaseDataCommonService service = new TreeBaseDataCommonService(entityId);
			List<DynamicObject> childList = service.getChildNodesByParentIds(parentIds, (QFilter) null,
					Collections.singletonList(primaryKey), true);
			// An empty child lookup keeps the original selection rather than returning an empty
			// collection.
			if (!CollectionUtils.isEmpty(childList)) {
				sortListSelectedRowCollection = new ListSelectedRowCollection();
				for (DynamicObject dynamicObject : childList) {
					ListSelectedRow rows = new ListSelectedRow(dynamicObject.getLong("id"));
					// Each child id is added once; a row equal to one already collected is
					// skipped.
					if (!sortListSelectedRowCollection.contains(rows)) {
						sortListSelectedRowCollection.add(rows);
					}
				}
			}
		}
		return sortListSelectedRowCollection;
	}

	/**
	 * Runs the same child lookup as deleteOperation without its grouping or versioning conditions
	 * and wraps the result in a DynamicObjectCollection.
	 */
	public DynamicObjectCollection getChildrenDynamicObject(BeforeDoOperationEventArgs args,
			BasedataEntityType entityType) {
		ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
		List<Long> parentIds = new ArrayList<>(listSelectedRowCollection.size());
		for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
			parentIds.add((Long) listSelectedRow.getPrimaryKeyValue());
		}
		String primaryKey = entityType.getPrimaryKey().getName();
		String entityId = entityType.getName();
		TreeBaseDataCommonService service = new TreeBaseDataCommonService(entityId);
		List<DynamicObject> childList = service.getChildNodesByParentIds(parentIds, (QFilter) null,
				Collections.singletonList(primaryKey), true);
		DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
		dynamicObjects.addAll(childList);
		return dynamicObjects;
	}

	/**
	 * After the base refresh, appends an organization use-range filter to the tree model's filter
	 * so the tree shows only data usable by the chosen organization or organizations.
	 */
	@Override
	public void refreshNode(RefreshNodeEvent e) {
		super.refreshNode(e);
		// 组织
		Long useOrg = StringUtils.isEmpty(this.getPageCache().get(PRO_CREATEORG)) ? 0L
				: Long.parseLong(this.getPageCache().get(PRO_CREATEORG));
		// 是否引入
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// In lookup mode, the use organization from the show parameter replaces the cached one.
		if (listShowParameter.isLookUp()) {
			useOrg = listShowParameter.getUseOrgId();
		}
		// 多组织列表
		String multi_org = this.getPageCache().getBigObject(MULTI_ORG);
		QFilter baseDataUseRangefilter = null;
		// The cached value is a JSON array of organization ids. Each element is converted through
		// toString, so [100, "200"] becomes [100L, 200L]. Duplicate removal is requested only for
		// non-tree entities.
		if (null != multi_org) {
			boolean isRemoveDup = !BaseDataCommonService.isTreeType(getEntityNumber());
			List<Object> multiOrgs = (List<Object>) SerializationUtils.fromJsonString(multi_org, ArrayList.class);
			List<Long> orgIds = new ArrayList<Long>(10);
			multiOrgs.forEach(org->{
				orgIds.add(Long.valueOf(org.toString()));
			});
			baseDataUseRangefilter = BaseDataServiceHelper.getBaseDataFilter(getEntityNumber(), orgIds, isRemoveDup);
		} else {
				baseDataUseRangefilter = BaseDataServiceHelper.getBaseDataFilter(this.getEntityNumber(), useOrg);
		}

		// A null filter adds no restriction to the tree.
		if (null != baseDataUseRangefilter) {
			ITreeModel treemodel = this.getTreeListView().getTreeModel();
			treemodel.getTreeFilter().add(baseDataUseRangefilter);
		}
	}

	/**
	 * Resolves the entity type id through the form metadata config of the list's bill form id,
	 * since the form id and the entity type id can differ.
	 */
	private String getEntityNumber() {
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();

		String entity = listShowParameter.getBillFormId();
		entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
		return entity;
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String opKey=evt.getOperationKey();
		// Delete on an entity under cross-tenant master data control is refused before the
		// superclass handles the click.
		if("delete".equals(opKey)){
			String entityName = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
			if (CtsyDBUtils.ctsyBaseDataUseOnly(entityName)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("开启了跨租户主数据域管控，当前操作不支持，请到集团租户执行。", "BaseDataTreeListPlugin_8",
								SYSTEM_TYPE));
				evt.setCancel(true);
				return;
			}
		}
		super.beforeItemClick(evt);
		// A cancel set by the superclass ends processing here.
		if (evt.isCancel()) {
			return;
		}
		// 当前操作项标识
		String itemKey = evt.getItemKey();

		ITreeModel treeModel = this.getTreeModel();
		GroupProp prop = this.getTreeModel().getGroupProp();
		String entityId = prop.getBaseEntityId();

		String currentNodeId = (String) treeModel.getCurrentNodeId();
		Long parentId;
		// A null or non-numeric current node id, such as a root node, falls back to 0, which
		// checkAddDatas treats as top level with no checks.
		try {
			parentId = Long.valueOf(currentNodeId);
		} catch (Exception e) {
			parentId = 0L;
		}

		// Item keys are lower-cased with the English locale, so "tblNew" and "TBLNEW" both match.
		if (TBLNEW.equals(itemKey.toLowerCase(Locale.ENGLISH)) || TBLCOPY.equals(itemKey.toLowerCase(Locale.ENGLISH))) {
			evt.setCancel(!checkAddDatas(parentId, entityId));
		} else {
			BillList billList = (BillList) this.getView().getControl("billlistap");
			ListSelectedRowCollection rows = billList.getSelectedRows();
			switch (itemKey.toLowerCase(Locale.ENGLISH)) {
			case BAR_INDIVIDUATION:
				evt.setCancel(!this.itemClickIndividuation(rows));
				break;
			case TBLDISABLE:
				evt.setCancel(!this.itemClickDisable(rows, evt));
				break;
			case "bdctrlchange":
				String appId = this.getView().getFormShowParameter().getAppId();
				// Requires the page cache to hold the organization id; without it parseLong
				// throws.
				Long orgId = Long.valueOf(this.getPageCache().get(PRO_CREATEORG));
				List<Long> ids = new ArrayList<Long>(rows.size());
				for(ListSelectedRow row: rows){
					ids.add((Long)row.getPrimaryKeyValue());
				}
				 // Cancels the click when the strategy change service reports a validation
				 // failure.
				 boolean changeable =  this.ctrlChangeValidate(entityId, appId, orgId, ids, this.getView());
				 if(!changeable){
					 evt.setCancel(true);
					 return;
				 }
               break;
			default:
				break;
			}

		}
	}

	/**
	 * 管控策略变更前置校验
	 */
	private boolean ctrlChangeValidate(String entityId, String appId, Long useOrgId, List<Long> ids, IFormView view) {
		// The selected ids are passed as a set, so duplicates collapse before validation.
		ChangeCtrlStrategyService service = new ChangeCtrlStrategyService(entityId);
		BaseDataResponse response = service.validate(new HashSet<>(ids), "1", appId, useOrgId);
		// On failure the service's error message is shown, and false lets the caller cancel the
		// click.
		if (!response.isSuccess()) {
			view.showTipNotification(response.getErrorMsg());
			return false;
		}
		return true;
	}

	/**
	 * 树形单据禁用按钮动作判断。
	 * 
	 * @return 是否可以继续执行，true代表可以执行，false不可以执行。
	 */
	private boolean itemClickDisable(ListSelectedRowCollection listSelectedRowCollection, BeforeItemClickEvent evt) {
		// Lists not grouped by a parent base data property skip the descendant check entirely.
		GroupProp prop = getTreeModel().getGroupProp();
		if (!(prop instanceof ParentBasedataProp)) {
			return true;
		}
		String propName = prop.getName();
		String entityName = prop.getEntityType().getName();
		String numberName = ((ParentBasedataProp) prop).getNumberProp();
		String listCaption = getView().getFormShowParameter().getCaption();
		if (listSelectedRowCollection != null && !(listSelectedRowCollection.isEmpty())) {
			ORM orm = ORM.create();
			// Reads each selected record's name, the parent's enable flag and number, its long
			// number and its own enable flag.
			String selectField = "id," + prop.getEntityType().getNameProperty() + "," + propName + ".enable," + propName + "."
					+ numberName + "," + LONGNUMBER + "," + ENABLE;
			Object[] ids = new Object[listSelectedRowCollection.size()];
			Object[] numbers = new Object[listSelectedRowCollection.size()];
			for (int i = 0; i < listSelectedRowCollection.size(); ++i) {
				ids[i] = listSelectedRowCollection.get(i).getPrimaryKeyValue();
				// Selected numbers are kept only for the confirmation text.
				numbers[i] = listSelectedRowCollection.get(i).getNumber();
			}
			QFilter q = new QFilter("id", "in", ids);
			QFilter[] filters = { q };
			DynamicObjectCollection dynamicObjectCollection = orm.query(prop.getBaseEntityId(), selectField, filters);
			Object[] longNumbers = new Object[dynamicObjectCollection.size()];
			int needProcessData = 0;
			for (int i = 0; i < dynamicObjectCollection.size(); ++i) {
				DynamicObject doj = dynamicObjectCollection.get(i);
				// For the disable item, rows whose enable value is "0" (already disabled) are
				// skipped. Their long number slot stays null, and they do not count toward
				// needProcessData.
				if (!"0".equals(doj.get(ENABLE)) || !evt.getItemKey().equals(TBLDISABLE)) {
					needProcessData++;
					longNumbers[i] = doj.get(LONGNUMBER);
				}
			}
			// ORs one prefix filter per long number so any descendant of any selected node
			// matches. For example, long number "01" with delimiter "." matches "01.02" and
			// "01.02.03" but not "01" itself.
			if (needProcessData > 0) {
				QFilter baseQfilter = new QFilter(LONGNUMBER, "like",
						longNumbers[0] + ((ParentBasedataProp) prop).getLongNumberDLM() + "%");
				for (int i = 1; i < longNumbers.length; ++i) {
					QFilter tempQfilter = new QFilter(LONGNUMBER, "like",
							longNumbers[i] + ((ParentBasedataProp) prop).getLongNumberDLM() + "%");
					baseQfilter.or(tempQfilter);
				}
				// When descendants exist, the click is cancelled. For disable, a Yes/No
				// confirmation is raised whose callback id "disablebyall" comes back to this
				// plugin.
				if (orm.exists(entityName, new QFilter[] { baseQfilter })) {
					evt.setCancel(true);
					if (evt.getItemKey().equals(TBLDISABLE)) {
						getView().showConfirm(
								ResManager.loadKDString("禁用提示", "StandardTreeListPlugin_8", BOS_FORM_CORE),
								String.format(ResManager.loadKDString(
										"本次禁用将禁用%1$s的所有下级基础资料，包含下级组织创建的下级资料，以下数据：%2$s,有下级数据，是否继续？",
										"AdminDivisionTreePlugin_1", SYSTEM_TYPE), listCaption, Arrays.toString(numbers)),
								MessageBoxOptions.YesNo, null,
								new ConfirmCallBackListener("disablebyall", this));
					}
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * An empty selection is allowed through; other plugins or the operation decide.
	 */
	private boolean itemClickIndividuation(ListSelectedRowCollection rows) {
		if (rows.isEmpty()) {
			return true;
		}

		String entityName = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
		// For entities flagged by isAssignUnDetail, the test is whether each selected node is a
		// last-level node within the working organization's visible range; any node that is not
		// blocks individuation.
		if (TreeBaseDataCommonService.isAssignUnDetail(entityName)) {
			Long useOrgId = Long.parseLong(this.getPageCache().get(PRO_CREATEORG));
			List<Long> pks = new ArrayList<>(rows.size());
			rows.forEach(e -> pks.add(Long.valueOf(e.getPrimaryKeyValue().toString())));
			TreeBaseDataCommonService service = new TreeBaseDataCommonService(entityName);
			Collection<DynamicObject> unLastVisibleNodes = service.getUnLastVisibleNodeByIds(useOrgId, pks, NUMBER);
			if (unLastVisibleNodes.isEmpty()) {
				return true;
			}
			String msg = ResManager.loadKDString("%1$s：不是组织可见范围的末级资料，不能个性化。", "BaseDataTreeListPlugin_6", SYSTEM_TYPE);
			showValidateTips(unLastVisibleNodes, msg);
			return false;
		}

		// Otherwise individuation is blocked for selected rows that are not leaves, that is, rows
		// that have child records.
		QFilter[] filters = { new QFilter("id", "in", rows.getPrimaryKeyValues()), new QFilter(ISLEAF, "=", Boolean.FALSE) };
		DynamicObjectCollection collection = QueryServiceHelper.query(entityName, ISLEAF + ", " + NUMBER,
				filters);
		if (collection.isEmpty()) {
			return true;
		}
		String msg = ResManager.loadKDString("%1$s：存在下级资料，不允许个性化。", "BaseDataTreeListPlugin_4", SYSTEM_TYPE);
		showValidateTips(collection, msg);
		return false;
	}

	/**
	 * One failure is shown as a tip. Several failures are shown together in a message box, one
	 * formatted line per record, separated by CRLF.
	 */
	private void showValidateTips(Collection<DynamicObject> collection, String msgFormat) {
		if (collection.size() == 1) {
			String number = collection.iterator().next().getString(NUMBER);
			getView().showTipNotification(String.format(msgFormat, number));
			return;
		}

		List<String> messages = new ArrayList<>(collection.size());
		collection.forEach(e -> messages.add(String.format(msgFormat, e.getString(NUMBER))));
		String title = ResManager.loadKDString("个性化校验失败", "BaseDataTreeListPlugin_5", SYSTEM_TYPE);
		getView().showMessage(title, String.join("\r\n", messages), MessageTypes.Default);
	}

	/**
	 * Parent id 0 means adding at top level, which needs no parent checks.
	 */
	private boolean checkAddDatas(Long parentId, String entityNumber) {
		if (parentId == 0L) {
			return true;
		}
		// Loads the full parent record because the checks below read its enable flag, control
		// strategy and create organization.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(parentId, entityNumber);
		String number = obj.getString(NUMBER);
		if (!obj.getBoolean(ENABLE)) {
			String errorMsg = String.format(ResManager
					.loadKDString("上级%1$s：该数据被禁用，请先启用再新增下级明细。", "BaseDataImportValidator_0", SYSTEM_TYPE), number);
			getView().showTipNotification(errorMsg);
			return false;
		}
		// 共享 型策略下，上下级创建组织需相同
		String strategy = obj.getString(CTRLSTRATEGY);
		if ("5".equals(strategy) || "6".equals(strategy)) {
			boolean isCurrentOrg = this.checkCreateOrgIsCurrentOrg(parentId);
			if (!isCurrentOrg) {
				String errorMsg = ResManager.loadKDString("“共享” 型策略下，所有层级的创建组织必须相同。", "BaseDataTreeListPlugin_1",
						SYSTEM_TYPE);
				getView().showTipNotification(errorMsg);
				return false;
			}
		}
		// Entities flagged by isAssignUnDetail and versioned entities skip the custom-detail
		// check.
		if (TreeBaseDataCommonService.isAssignUnDetail(entityNumber)
				|| BaseDataBusinessServiceUtils.isEnableVersion(entityNumber)) {
			return true;
		}

		// 有自定义明细，给于提示
		Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, CREATEORG);
		BaseDataCustomService service = new BaseDataCustomService(entityNumber);
		// The map holds organization ids to organization names where the parent already has
		// lower-level data or individuation. Any entry blocks the add.
		Map<Long, String> customOrgInfo = service.getCustomOrgInfo(obj, createOrgId);
		if (!CollectionUtils.isEmpty(customOrgInfo)) {
			List<String> orgNames = new ArrayList<>(customOrgInfo.values());
			if (orgNames.size() == 1) {
				String errorMsg = String.format(ResManager.loadKDString("%1$s在组织：“%2$s”存在下级资料或个性化记录，不允许添加下级资料。",
						"BaseDataTreeListPlugin_2", SYSTEM_TYPE), number, orgNames.get(0));
				getView().showTipNotification(errorMsg);
			} else {
				// The delimiter is empty because each formatted message already ends in CRLF.
				StringJoiner joiner = new StringJoiner("");
				for (String name : orgNames) {
					String msg = String.format(
							ResManager.loadKDString("%1$s在组织：“%2$s”存在个性化数据，不允许添加下级资料。\r\n", "BaseDataTreeListPlugin_7",
									SYSTEM_TYPE),
							number, name);
					joiner.add(msg);
				}
				getView().showMessage(ResManager.loadKDString("新增失败", "BaseDataTreeListPlugin_3", SYSTEM_TYPE),
						joiner.toString(), MessageTypes.Default);
			}
			return false;
		}

		return true;
	}

	/**
	 * Runs the same add-under-parent checks as beforeItemClick, but for operations, so new and
	 * copy triggered outside the toolbar are also covered.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		// 重置勾选的记录
		if (NEW.equalsIgnoreCase(operate.getType())) {
			// For "new", the list selection is cleared and the list refreshed before the checks
			// run.
			BillList billList = (BillList) this.getControl("billlistap");
			billList.clearSelection();
			billList.refresh();
		}
		GroupProp prop = this.getTreeModel().getGroupProp();
		String entityId = prop.getBaseEntityId();
		ITreeModel treeModel = this.getTreeModel();
		String currentNodeId = (String) treeModel.getCurrentNodeId();
		Long parentId = 0L;
		try {
			parentId = Long.valueOf(currentNodeId);
		} catch (Exception e) {
			parentId = 0L;
		}

		if ((NEW.equalsIgnoreCase(operate.getType()) || COPY.equalsIgnoreCase(operate.getType()))
				&& !checkAddDatas(parentId, entityId)) {
			args.setCancel(true);
		}
	}

	/**
	 * Returns false when the loaded record's create organization differs from the cached working
	 * organization. An empty load result returns true.
	 */
	private boolean checkCreateOrgIsCurrentOrg(Long id) {
		// 获取基础资料的主数据标识属性名
		String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(this.getEntityNumber());
		String selectFields = "id, " + PRO_CREATEORG + "," + masteridPropName + "," + NUMBER;
		QFilter[] qfArr = new QFilter[1];
		qfArr[0] = new QFilter("id", "in", id);
		DynamicObject[] dyCol = BusinessDataServiceHelper.load(this.getEntityNumber(), selectFields, qfArr);
		long useOrgId = Long.parseLong(this.getPageCache().get(PRO_CREATEORG));
		for (int i = 0; i < dyCol.length; ++i) {
			Long createorg = 0L;
			// The property type is checked on the first element only. Either an object reference
			// or a raw id is accepted; any other type leaves 0, which fails against a non-zero
			// working organization.
			if (dyCol[0].get(CREATEORG) instanceof DynamicObject) {
				createorg = (Long) dyCol[i].getDynamicObject(CREATEORG).getPkValue();
			} else if (dyCol[0].get(CREATEORG) instanceof Long) {
				createorg = (Long) dyCol[i].get(CREATEORG);
			}

			// The Long is unboxed against the primitive long, so ids are compared by value rather
			// than by reference.
			if (createorg !=useOrgId) {
				return false;
			}
		}
		return true;
	}
}
