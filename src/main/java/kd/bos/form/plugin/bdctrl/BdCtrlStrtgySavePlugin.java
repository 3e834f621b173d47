/*
 * Adds a new BdCtrlStrtgySaveValidator to the event's validators each time onAddValidators is
 * raised for the bound operation.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 基础资料控制策略保存服务插件。
 */
@SuppressWarnings("unused")
public class BdCtrlStrtgySavePlugin extends AbstractOperationServicePlugIn
{
	//加入保存校验器类
	@Override
	public void onAddValidators(AddValidatorsEventArgs e){
		e.addValidator(new BdCtrlStrtgySaveValidator());		
	}
}
