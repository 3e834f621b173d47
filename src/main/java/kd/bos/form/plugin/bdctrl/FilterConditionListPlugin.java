/*
 * After the default filter container setup runs, hides the btnok and btnclose controls when the
 * list is shown in lookup mode.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public class FilterConditionListPlugin extends AbstractListPlugin {

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		ListShowParameter parameter = (ListShowParameter)this.getView().getFormShowParameter();
		if(parameter.isLookUp()){
			getView().setVisible(false, "btnok","btnclose");
		}
	}

}
