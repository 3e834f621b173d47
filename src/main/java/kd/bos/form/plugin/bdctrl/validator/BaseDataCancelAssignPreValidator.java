/*
 * Pre-validator for the cancel-assign operation: it plugs its message, permission item and its own
 * permission check into the parent template. It also adds preValidate, a standalone check that
 * takes an explicit entity, org and id sets. Both checks ask PermissionServiceHelper about the
 * PERM_UN_ASSIGN item for the current user. On failure they report on the form view and return
 * false.
 */
package kd.bos.form.plugin.bdctrl.validator;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BaseDataCancelAssignPreValidator extends kd.bos.bd.validator.AbstractBaseDataPreValidator {

	private static final String SYSTEM_TYPE = "bos-bd-formplugin";

	private static final String PERM_UN_ASSIGN = "80513209000000ac";

	public BaseDataCancelAssignPreValidator(IFormView view, String entity, String type) {
		init(view, entity, type);
	}

	protected String generateOpMsg() {
		return ResManager.loadKDString("取消分配", "BaseDataCancelAssignPreValidator_0", SYSTEM_TYPE);
	}

	protected String getPermItemId() {
		return PERM_UN_ASSIGN;
	}

	protected boolean permValidate(String appId, Long orgId) {
		RequestContext rc = RequestContext.get();
		long currUserId = rc.getCurrUserId();

		// 判断用户是否具有基础资料操作的功能权限
		int existOpPerm = PermissionServiceHelper
				.checkPermission(Long.valueOf(currUserId), orgId, appId, entity, PERM_UN_ASSIGN);
		// Only a result of exactly 1 counts as granted here; any other value, such as 0, shows the
		// error and fails.
		boolean existOrgForOp = (1 == existOpPerm);
		if (!existOrgForOp) {
			String formName = FormMetadataCache.getFormConfig(entity).getCaption().getLocaleValue();
			getView().showErrorNotification(String.format(
					ResManager.loadKDString("您没有“%s”的“取消分配”操作的功能权限。", "BaseDataCancelAssignPreValidator_1",
							SYSTEM_TYPE), formName));
			return false;
		}

		return true;
	}

	@Override
	public boolean otherBusinessValidate(Long currentOrgId, DynamicObjectCollection collection, List<Long> dataIds) {
		return super.otherBusinessValidate(currentOrgId, collection, dataIds);
	}

	/**
	 * desc 取消分配前置校验
	 */
	public boolean preValidate(String entity, long currentOrgId, Set<Long> dataIds, Set<Long> orgIds) {
		IFormView view = getView();
		String appId = view.getFormShowParameter().getAppId();
		RequestContext rc = RequestContext.get();
		long userId = rc.getCurrUserId();
		// Checks the entity argument rather than the entity field, for the org passed in, with the
		// app id taken from the view's show parameter.
		int existOpPerm = PermissionServiceHelper
				.checkPermission(Long.valueOf(userId), Long.valueOf(currentOrgId), appId, entity, PERM_UN_ASSIGN);
		// Unlike permValidate, any non-zero result passes here; only 0 is treated as denied.
		boolean existAssignPerm = (0 != existOpPerm);
		if (!existAssignPerm) {
			String formName = FormMetadataCache.getFormConfig(entity).getCaption().getLocaleValue();
			view.showErrorNotification(String.format(
					ResManager.loadKDString("您没有“%s”的“取消分配”操作的功能权限。", "BaseDataCancelAssignPreValidator_1",
							SYSTEM_TYPE), formName));
			return false;
		}

		// 检查选择的数据是否为空
		if (CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(orgIds)) {
			view.showTipNotification(
					ResManager.loadKDString("请选择要取消分配的数据。", "BaseDataCancelAssignService_2", SYSTEM_TYPE));
			return false;
		}
		return true;
	}
}
