/*
 * Deprecated subclass of kd.bos.bd.validator.AbstractBaseDataPreValidator that keeps the old
 * package path usable. Each of its three overrides passes its arguments unchanged to the parent
 * and returns the parent's result, so behaviour is the same as extending the parent directly.
 */
package kd.bos.form.plugin.bdctrl.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * description: 前验证抽象父类，定义了验证模板
 *
 * @deprecated 请使用 kd.bos.bd.validator.AbstractBaseDataPreValidator
 */
@Deprecated
public abstract class AbstractBaseDataPreValidator extends kd.bos.bd.validator.AbstractBaseDataPreValidator {

	/**
	 * desc 获取分配查询控制控制策略。
	 */
	@Override
	public String getAssignQueryCtrlStrategy() {
		return super.getAssignQueryCtrlStrategy();
	}

	/**
	 * desc 校验是否满足 分配、取消分配、分配查询的检验条件
	 */
	@Override
	public boolean validateDataWithSpecificOpType(String appId, Long currentOrgId, List<Long> dataIds) {
		return super.validateDataWithSpecificOpType(appId, currentOrgId, dataIds);
	}

	/**
	 * desc 不同操作的校验可以各自重写此方法
	 */
	@Override
	public boolean otherBusinessValidate(Long currentOrgId, DynamicObjectCollection collection, List<Long> dataIds) {
		return super.otherBusinessValidate(currentOrgId, collection, dataIds);
	}
}
