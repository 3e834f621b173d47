/*
 * Checks data-rule and functional permissions for the current user, and builds the dialog that
 * shows any failures. Both checkDataRule overloads get the user's data-rule filter for one org and
 * query the ids that satisfy it. They then write a message for each checked record outside that
 * set. packResult wraps the messages as "isMatch", true when there are none, and "messages".
 * buildFormShowParameter turns such messages into a modal result-form parameter, and checkFuncPerm
 * reports a missing functional permission through the view.
 */
package kd.bos.form.plugin.bdctrl.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 获取数据规则数据权限，判断是否满足条件
 */
public class PermissionValidatorHelper {

	private static final String SYSTEM_TYPE = "bos-bd-formplugin";

	/**
	 * 检查数据规则权限，返回是否全部满足及无权限数据的提示信息
	 * @param appId
	 * @param entity
	 * @param permItemId
	 * @param currentOrgId
	 * @param opMsg
	 * @param selectedRows
	 */
	public static Map<String, Object> checkDataRule(String appId, String entity, String permItemId,
			Long currentOrgId, String opMsg, ListSelectedRowCollection selectedRows) {
		// Only the first row decides the path. A blank number sends all rows' keys to the id-list
		// overload, which reads the numbers from the database; otherwise the numbers carried on
		// the rows are used.
		if (StringUtils.isBlank(selectedRows.get(0).getNumber())) {
			List<Long> dataIds = new ArrayList<>(selectedRows.size());
			selectedRows.forEach(r -> dataIds.add((Long) r.getPrimaryKeyValue()));
			return checkDataRule(appId, entity, permItemId, currentOrgId, opMsg, dataIds);
		}
		QFilter dataRuleFilter = getDataRuleFilter(appId, entity, permItemId, Collections.singletonList(currentOrgId));
		// A null filter means no data rule restricts this user, so every row passes with no
		// messages.
		if (null == dataRuleFilter) {
			// 全部行都符合条件
			return packResult(new ArrayList<>(0));
		}
		// The rule filter is queried over the whole entity, not just the selected rows, and
		// membership is then tested per row.
		Set<Long> idsMatchDataRule = selectMatchDataRuleIds(dataRuleFilter, entity);
		List<String> messages = new ArrayList<>();
		for (ListSelectedRow row : selectedRows) {
			Long dataId = (Long) row.getPrimaryKeyValue();
			if (idsMatchDataRule.contains(dataId)) {
				continue;
			}
			String msg = ResManager.loadKDString("%1$s：很抱歉，您没有“%2$s”操作所需的数据规则权限，请联系管理员。",
					"PermissionValidatorHelper_0", SYSTEM_TYPE);
			// The first placeholder takes the row's number and the second the operation name from
			// opMsg.
			messages.add(String.format(msg, row.getNumber(), opMsg));
		}
		return packResult(messages);
	}

	/**
	 * 检查数据规则权限，返回是否全部满足及无权限数据的提示信息
	 * @param appId
	 * @param entity
	 * @param permItemId
	 * @param currentOrgId
	 * @param opMsg
	 * @param dataIds
	 */
	public static Map<String, Object> checkDataRule(String appId, String entity, String permItemId, Long currentOrgId,
			String opMsg, List<Long> dataIds) {
		QFilter dataRuleFilter = getDataRuleFilter(appId, entity, permItemId, Collections.singletonList(currentOrgId));
		if (null == dataRuleFilter) {
			// 全部行都符合条件
			return packResult(new ArrayList<>(0));
		}
		Set<Long> idsMatchDataRule = selectMatchDataRuleIds(dataRuleFilter, entity);
		// Selected ids with no matching record in the entity are not returned by this query, so
		// they produce no message.
		QFilter filter = new QFilter("id", "in", dataIds);
		DynamicObjectCollection selectObjs = QueryServiceHelper.query(entity, "id,number", filter.toArray());
		List<String> messages = new ArrayList<>(10);
		for (DynamicObject data : selectObjs) {
			long dataId = data.getLong("id");
			if (idsMatchDataRule.contains(dataId)) {
				continue;
			}
			String number = data.getString("number");
			String msg = ResManager.loadKDString("%1$s：很抱歉，您没有“%2$s”操作所需的数据规则权限，请联系管理员。",
					"PermissionValidatorHelper_0", SYSTEM_TYPE);
			messages.add(String.format(msg, number, opMsg));
		}
		return packResult(messages);
	}

	private static QFilter getDataRuleFilter(String appId, String entity, String permItemId, List<Long> orgIds) {
		// 数据权限过滤查询
		long currUserId = RequestContext.get().getCurrUserId();
		// 无维度的查询
		PermissionService service = ServiceFactory.getService(PermissionService.class);
		return service.getDataRuleWithoutDim(currUserId, appId, entity, permItemId, orgIds);
	}

	private static Set<Long> selectMatchDataRuleIds(QFilter dataRuleFilter, String entity) {
		// 查出符合数据规则的记录
		DynamicObjectCollection objs = QueryServiceHelper.query(entity, "id", new QFilter[] { dataRuleFilter });
		return objs.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
	}
	
	private static Map<String, Object> packResult(List<String> messages) {
		Map<String, Object> res = new HashMap<>(16);
		res.put("isMatch", messages.isEmpty());
		res.put("messages", messages);
		return res;
	}

	public static FormShowParameter buildFormShowParameter(List<String> messages) {
		Map<String, Object> customParams = new HashMap<>(1);
		// The message list is passed under the "errorMsg" custom parameter of the
		// bos_operationresult form.
		customParams.put("errorMsg", messages);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.setCustomParams(customParams);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setShowTitle(false);
        return parameter;
	}
	
	/**
     * 校验功能权限
     * @param dimOrg
     * @param createOrg
     * @param appId
     * @param entityNumber
     * @param permItemId
     * @param opName
     * @param view
     */
    public static boolean checkFuncPerm(String dimOrg, long createOrg, String appId, String entityNumber, String permItemId, String opName, IFormView view) {
        long userId = RequestContext.get().getCurrUserId();
        // The form caption is read before the check so it can name the entity in the error
        // message.
        String caption = FormMetadataCache.getFormConfig(entityNumber).getCaption().getLocaleValue();
        // Only a result of 1 counts as permitted; any other value shows the error and returns
        // false.
        boolean hasFunction = 1 == PermissionServiceHelper.checkPermission(userId, dimOrg, createOrg, appId, entityNumber, permItemId);
        if (!hasFunction) {
            String msg =  ResManager.loadKDString("您没有“%1$s”的“%2$s”操作的功能权限。", "AbstractBaseDataPreValidator_0", SYSTEM_TYPE);
            view.showErrorNotification(String.format(msg, caption, opName));
            return false;
        }
        return true;
    }
}
