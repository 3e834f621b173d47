/*
 * Guards the change-control-strategy action on selected base data. beforeItemClickBdctrlChange
 * runs five checks in order and stops at the first failure, and each check shows its own
 * notification or form on the supplied view. The order is: function permission, then data rules,
 * then whether the entity has a control view, then consistency of the selected rows plus
 * permission on their creating org, and last a block on personalised or private rows. The class
 * holds no state, and the row checks query the selected rows again on each call.
 */
package kd.bos.form.plugin.bdctrl.validator;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.plugin.bdctrl.helper.PermissionValidatorHelper;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * description: 基础资料-变更控制策略-前置验证类
 *
 */
public class BaseDataCtrlChangePreValidator {

	private static final String CREATEORG = "createorg";
	/**
	 * Permission item passed to every permission and data-rule call in this class.
	 */
	private static final String BDCTRL_CHANGE = "/IN0GIK354+3";
	/**
	 * Control strategy codes as stored in the ctrlstrategy field; they are compared as strings.
	 */
	private static final String CTRLSTRATEGY_CU_ASSIGN = "1";
	private static final String CTRLSTRATEGY_CU_FREE_ASSIGN = "2";
	private static final String CTRLSTRATEGY_PRIVATE = "7";
	private static final String CTRLSTRATEGY_FILEDNAME = "ctrlstrategy";
	private static final String NUMBER = "number";

	/**
	 * desc
	 * 变更控制策略前置校验：功能权限、数据规则、管控视图、数据状态，不满足时给出提示并返回 false。
	 */
	public boolean beforeItemClickBdctrlChange(BeforeItemClickEvent evt, Long userId, Long orgid, String appId, String entityName, List<Long> ids,
											   IFormView viewPlugin) {


		// 权限核对
		int permRes = PermissionServiceHelper
				.checkPermission(userId, orgid, appId, entityName, BDCTRL_CHANGE);
		// A result of 0 means no permission; any other value lets the checks continue.
		if (0 == permRes) {
			String formName = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
			viewPlugin.showErrorNotification(String.format(
					ResManager.loadKDString("您没有“%s”的“变更控制策略”操作的功能权限。", "BaseDataCtrlChangePreValidator_0",
							"bos-bd-formplugin"), formName));
			return false;
		}
		if (!this.checkDataRule(orgid, appId, entityName, ids, viewPlugin)) {
			return false;
		}
		if(!this.checkHaveConfigOfCtrlStrategy(entityName, viewPlugin)) {
			return false;
		}
		if(!this.checkBdCtrlDatas(entityName, ids, viewPlugin, orgid)) {
			return false;
		}
		// checkFreeAssgin returns true when a row must be blocked, so its result is inverted
		// compared with the other checks.
		if (this.checkFreeAssgin(entityName, ids, viewPlugin)) {
			return false;
		}
		return true;
	}

	/**
	 * Asks PermissionValidatorHelper for a map: a non-empty messages list is shown in a separate
	 * form whatever isMatch holds, and the isMatch flag becomes the result.
	 */
	private boolean checkDataRule(Long orgid, String appId, String entityName, List<Long> dataIds,
								  IFormView viewPlugin) {
		String opMsg = ResManager.loadKDString("变更控制策略", "BaseDataCtrlChangePreValidator_1", "bos-bd-formplugin");
		Map<String, Object> map = PermissionValidatorHelper
				.checkDataRule(appId, entityName, BDCTRL_CHANGE, orgid, opMsg, dataIds);
		List<String> messages = (List) map.get("messages");
		if (messages.size() > 0) {
			FormShowParameter parameter = PermissionValidatorHelper.buildFormShowParameter(messages);
			viewPlugin.showForm(parameter);
		}
		return (Boolean) map.get("isMatch");
	}

	/**
	 * Loads the selected rows with the fields the later checks read; the master id field name
	 * comes from the entity, because it is not always masterid.
	 */
	private boolean checkBdCtrlDatas(String entityName, List<Long> ids, IFormView viewPlugin, Long useOrgId) {
		String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityName);
		String selectFields = "id, ctrlstrategy, createOrg," + masteridPropName + ",number,level";
		DynamicObject[] dyCol = BusinessDataServiceHelper.load(entityName, selectFields,
				new QFilter[] { new QFilter("id", "in", ids) });
		String appId = viewPlugin.getFormShowParameter().getAppId();
		// When no rows are found, the check fails without any notification.
		if (dyCol == null || dyCol.length == 0) {
			return false;
		}
		// The first row's creating org is the reference. The field may hold a loaded object, whose
		// primary key is used, or a bare Long; for any other value, such as null, it stays 0.
		Long orgId = Long.valueOf(0);
		if(dyCol[0].get("createorg") instanceof DynamicObject) {
			orgId = (Long) dyCol[0].getDynamicObject("createorg").getPkValue();
		}
		else if(dyCol[0].get("createorg") instanceof Long) {
			orgId = (Long) dyCol[0].get("createorg");
		}
		// Row consistency is checked before the org permission, so a mixed selection is reported
		// without a permission call.
		if (!this.checkBdCtrlDatas_1(dyCol, orgId, useOrgId, viewPlugin, masteridPropName, entityName)) {
			return false;
		}
		// Checks permission on the creating org under the DIM_ORG dimension, for the current user
		// from the request context rather than the userId argument.
		int perRes = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
				"DIM_ORG", orgId.longValue(), appId, entityName, BDCTRL_CHANGE);
		if (0 == perRes) {
			viewPlugin.showErrorNotification(
					ResManager.loadKDString("该用户没有变更控制策略权限。", "BaseDataCtrlChangePreValidator_2", "bos-bd-formplugin"));
			return false;
		}

		return true;
	}

	/**
	 * desc 检验是否已经加入至管控视图
	 */
	private boolean checkHaveConfigOfCtrlStrategy(String entityId, IFormView formView) {
		// 获取单据主表的管控视图
		DynamicObject view = BaseDataServiceHelper.getCtrlview(entityId);
		if (view == null) {
			formView.showErrorNotification(ResManager.loadKDString(
					"获取控制策略的管控视图失败， 请在“基础数据管控策略”中先配置新增。", "BaseDataCtrlChangePreValidator_3", "bos-bd-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * Returns true and shows a tip at the first row that may not change strategy; a row is
	 * personalised when its master id differs from its own id, e.g. id 100 with master id 50.
	 */
	private boolean checkFreeAssgin(String entityName, List<Long> ids, IFormView viewPlugin) {

		String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityName);
		// 是否是物料类型（特殊处理）
		boolean isMaterialInfo = false;
		String selectFilds = null;
		// A master id field not named masterid marks the material case, where the number shown
		// comes from masterid.number.
		if (!"masterid".equals(masteridPropName)) {
			selectFilds = "id,number," + masteridPropName + ",ctrlstrategy,masterid.number";
			isMaterialInfo = true;
		} else {
			selectFilds = "id,number," + masteridPropName + ",ctrlstrategy";
		}
		ORM orm = ORM.create();
		QFilter filter = new QFilter("id", "in", ids);
		QFilter[] filters = { filter };
		List<DynamicObject> list = orm.query(entityName, selectFilds, filters);
		for(DynamicObject obj : list) {
			String id = obj.get("id").toString();
			String masterid = obj.get(masteridPropName).toString();
			String ctrlstrategy = obj.get("ctrlstrategy").toString();
			// Tree entities block personalised rows with strategy 1 or 2 and every private row;
			// flat entities block only personalised rows with strategy 2.
			if (BaseDataCommonService.isTreeType(entityName)) {
				boolean checkIdentify = (ctrlstrategy.equals(CTRLSTRATEGY_CU_FREE_ASSIGN) || ctrlstrategy.equals(
						CTRLSTRATEGY_CU_ASSIGN)) && !masterid.equals(id);
				if (checkIdentify) {
					StringBuilder noticeMsg = new StringBuilder();
					Object number = isMaterialInfo ? obj.get("masterid.number") : obj.get(NUMBER);
					noticeMsg.append(number).append("：");
					// 自由分配
					if(ctrlstrategy.equals(CTRLSTRATEGY_CU_FREE_ASSIGN)) {
						noticeMsg.append(ResManager.loadKDString("自由分配的个性化数据不允许变更控制策略。", "BaseDataCtrlChangePreValidator_5", "bos-bd-formplugin"));
					}else { // 逐级分配
						noticeMsg.append(ResManager.loadKDString("逐级分配的个性化数据不允许变更控制策略。", "BaseDataCtrlChangePreValidator_6", "bos-bd-formplugin"));
					}
					viewPlugin.showTipNotification(noticeMsg.toString());
					return true;
				}
				if (ctrlstrategy.equals(CTRLSTRATEGY_PRIVATE)) {
					viewPlugin.showTipNotification(ResManager.loadKDString("“私有型”数据不允许变更控制策略。", "BaseDataCtrlChangePreValidator_7", "bos-bd-formplugin"));
					return true;
				}
			}else { /** 非树形 **/
				boolean checkIdentify = ctrlstrategy.equals(CTRLSTRATEGY_CU_FREE_ASSIGN) && !masterid.equals(id);
				if (checkIdentify) {
					Object number = isMaterialInfo ? obj.get("masterid.number") : obj.get(NUMBER);
					viewPlugin.showTipNotification(String
							.format(ResManager.loadKDString("%s：自由分配的个性化数据不允许变更控制策略。", "BaseDataCtrlChangePreValidator_4", "bos-bd-formplugin"),
									number));
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * desc 检查所选数据是否满足变更控制策略的条件（创建组织、控制策略一致且未分配），不满足时提示。
	 */
	private boolean checkBdCtrlDatas_1(DynamicObject[] dyCol, Long orgId, Long useOrgId, IFormView viewPlugin,
									   String masteridPropName, String entityName) {

		// The first row's strategy is the reference that every row must match.
		String ctrlstrategy = dyCol[0].getString("ctrlstrategy");
		// 分配记录表名及数据库路由
		String baseDataTableName = dyCol[0].getDataEntityType().getAlias();
		String dataTableUseName = baseDataTableName + "UseReg";
		String dbRouteKey = dyCol[0].getDataEntityType().getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);
		for (int i = 0; i < dyCol.length; i++) {
			Long createorg = Long.valueOf(0);
			// The field type is tested on the first row and assumed for row i; createorg stays 0
			// when neither type matches.
			if(dyCol[0].get("createorg") instanceof DynamicObject) {
				createorg = (Long) dyCol[i].getDynamicObject("createorg").getPkValue();
			}
			else if(dyCol[0].get("createorg") instanceof Long) {
				createorg = (Long) dyCol[i].get("createorg");
			}
			// Each row's creating org must equal the use org passed in.
			if (!useOrgId.equals(createorg)) {
				viewPlugin.showTipNotification(
						ResManager.loadKDString("创建组织相同的数据才能变更控制策略。", "BaseDataCtrlChangePreValidator_8", "bos-bd-formplugin"));
				return false;
			}
			if (!ctrlstrategy.equals(dyCol[i].getString(CTRLSTRATEGY_FILEDNAME))) {
				viewPlugin.showTipNotification(
						ResManager.loadKDString("“控制策略”相同的数据才能变更控制策略。", "BaseDataCtrlChangePreValidator_9", "bos-bd-formplugin"));
				return false;
			}
			// Repeats the org comparison with the reference org taken from the first row.
			if (!orgId.equals(useOrgId)) {
				viewPlugin.showTipNotification(String.format(ResManager.loadKDString(
								"使用组织与%s相同时才能变更控制策略。", "BaseDataCtrlChangePreValidator_10", "bos-bd-formplugin"),
						ResManager.loadKDString("创建组织", "BaseDataCtrlChangePreValidator_12", "bos-bd-formplugin")));
				return false;
			}
			// Any assignment record for row i stops the check, and the tip names that row's
			// number.
			List<String> AssignResult = this.getAssignResult(dyCol, dataTableUseName, dbRoute, i);
			if (AssignResult != null && AssignResult.size() > 0) {
				viewPlugin.showTipNotification(String.format(
						ResManager.loadKDString("%s数据未分配才能变更控制策略。", "BaseDataCtrlChangePreValidator_11", "bos-bd-formplugin"),
						dyCol[i].get(NUMBER)));
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the use org ids of row i's assignment records (FisAssign '1') from the UseReg table,
	 * one string from the first column per result row; an empty list means the row is unassigned.
	 */
	private List<String> getAssignResult(DynamicObject[] dyCol, String dataTableUseName, DBRoute dbRoute, int i) {
		String sql = " SELECT  mu.fuseorgid uoid from " + dataTableUseName + " mu  where mu.fdataid = "
				+ dyCol[i].getPkValue() + " and mu.FisAssign = '1' ";
		List<String> AssignResult = (List) DB
				.query(dbRoute, sql, null, new ResultSetHandler<List<String>>() {

					@Override
					public List<String> handle(ResultSet rs) throws Exception {
						List<String> list = new ArrayList<>(8);
						while (rs.next()) {
							list.add(rs.getString(1));
						}
						return list;
					}
				});
		return AssignResult;
	}
}
