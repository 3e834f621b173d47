/*
 * Form plugin for the control strategy template whose initialize, propertyChanged,
 * afterCreateNewData, itemClick and afterDoOperation overrides all have empty bodies, so it
 * changes no view or model behavior.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 管控策略模板，插件类
 */
public class BdDefCtrlStrtgyFormPlugin extends AbstractFormPlugin {


	/**
	 * Same resource project name that BdCtrlStrtgySaveValidator passes to ResManager.loadKDString.
	 */
	public static final String BOS_FORM_BUSINESS = "bos-form-business";

	public static final String FORDELETEROWS = "forDeleteRows";

	
	public void initialize() {
			
	}

	// 用户有改动时触发 服务器端
	public void propertyChanged(PropertyChangedArgs e) {
		
	}

	public void afterCreateNewData(EventObject e) {
		
	}

	public void itemClick(ItemClickEvent evt) {
		
	}

	public void afterDoOperation(AfterDoOperationEventArgs args) {
		
	}
}
