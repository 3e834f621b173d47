/*
 * Pre-validator for the assign-query operation: it gives the parent template the assign-query
 * message and its own permission item id.
 */
package kd.bos.form.plugin.bdctrl.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * description: 分配查询操作-前置验证类
 *
 * @see kd.bos.bd.validator.AbstractBaseDataPreValidator
 */
public class BaseDataAssignQueryPreValidator extends kd.bos.bd.validator.AbstractBaseDataPreValidator {

	private static final String SYSTEM_TYPE = "bos-bd-formplugin";

	public BaseDataAssignQueryPreValidator(IFormView view, String entity, String type) {
		init(view, entity, type);
	}

	protected String generateOpMsg() {
		return ResManager.loadKDString("分配查询", "BaseDataAssignQueryPreValidator_0",
				SYSTEM_TYPE);
	}

	protected String getPermItemId() {
		return "47150e89000000ac";
	}

	protected boolean permValidate(String appId, Long orgId) {
		// Uses the same parent assign permission check as the assign validator, even though
		// getPermItemId returns a different item id.
		return super.assignPermValidate(appId, orgId);
	}
}
