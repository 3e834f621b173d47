/*
 * Operation service plugin whose onAddValidators hook adds nothing to the event's validator list.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 管控策略模板，添加校验器
 */
public class BdDefCtrlStrtgySavePlugin extends AbstractOperationServicePlugIn{

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

	}
}
