/*
 * Pre-validator for the assign operation: it gives the parent template the assign message, its
 * permission item id and its permission check, and the parent runs the validation.
 */
package kd.bos.form.plugin.bdctrl.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * description: 分配操作-前置验证类
 *
 * @see kd.bos.bd.validator.AbstractBaseDataPreValidator
 */
public class BaseDataAssignPreValidator extends kd.bos.bd.validator.AbstractBaseDataPreValidator {

	static final String SYSTEM_TYPE = "bos-bd-formplugin";

	public BaseDataAssignPreValidator(IFormView view, String entity, String type) {
		init(view, entity, type);
	}

	protected String generateOpMsg() {
		return ResManager.loadKDString("分配", "BaseDataAssignPreValidator_0",
				SYSTEM_TYPE);
	}

	protected String getPermItemId() {
		return "80513208000000ac";
	}

	protected boolean permValidate(String appId, Long orgId) {
		// Delegates to the parent's assign permission check instead of checking the item id here.
		return super.assignPermValidate(appId, orgId);
	}
}
