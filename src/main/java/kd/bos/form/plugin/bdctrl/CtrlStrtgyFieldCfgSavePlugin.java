/*
 * Cancels the operation with a localized message when the first entity's number is exactly
 * "number", so no field configuration can be saved with that code.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 保存基础资料字段时的校验，防止增加number字段
 */
public class CtrlStrtgyFieldCfgSavePlugin extends AbstractOperationServicePlugIn {
	
	private static final String FIELD_NUMBER = "number";
	private static final String SYSTEM_TYPE = "bos-bd-formplugin";

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] objs = e.getDataEntities();
		if (objs == null || objs.length == 0) {
			return;
		}
		// Only the first entity is checked; any others in the same batch pass unchecked.
		String number = objs[0].getString(FIELD_NUMBER);
		if(FIELD_NUMBER.equals(number)) {
			e.setCancelMessage(ResManager.loadKDString("不能添加编码为“number”的字段。", "CtrlStrtgyFieldCfgSavePlugin_0", SYSTEM_TYPE, new Object[0]));
			e.setCancel(true);
		}
	}
}
