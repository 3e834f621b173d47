/*
 * Validator whose validate does nothing; getPermItemId maps operation keys to permission item ids,
 * and new and saveandnew share one id.
 */
package kd.bos.form.plugin.bdctrl.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 基础资料权限控制校验器
 */
public class BaseDataPermValidator extends AbstractValidator {


	public void validate() {
	}


	/**
	 * 根据单据操作码，获取操作对应的权限码
	 *
	 * @param operationKey 单据操作码
	 * @return 对应权限码
	 */
	private String getPermItemId(String operationKey) {
		// Any key not listed yields an empty string; a null key throws NullPointerException from
		// the string switch.
		switch (operationKey) {
			case "new":
			case "saveandnew":
				return "47156aff000000ac";
			case "submit":
				return "804f6478000000ac";
			case "unsubmit":
				return "80513207000000ac";
			case "audit":
				return "47162f66000000ac";
			case "unaudit":
				return "47165e8e000000ac";
			case "disable":
				return "47160c2b000000ac";
			case "enable":
				return "4730fc5d000000ac";
			default:
				return "";
		}
	}
}
