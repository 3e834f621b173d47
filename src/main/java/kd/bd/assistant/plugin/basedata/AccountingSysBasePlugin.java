/*
 * On a new record, copies the orgId custom parameter, set by the list plugin for an org without a
 * record, into baseacctorg.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 核算组织本位币动态表单插件
 */
public class AccountingSysBasePlugin extends AbstractFormPlugin{

	@Override
	public void afterCreateNewData(EventObject e) {

		String orgId = (String) getView().getFormShowParameter().getCustomParam("orgId");
		if (null != orgId) {
			getModel().setValue("baseacctorg", orgId);
		}

	}

}
