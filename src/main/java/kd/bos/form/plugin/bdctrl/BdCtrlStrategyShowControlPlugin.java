package kd.bos.form.plugin.bdctrl;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Added to a base data edit page by BdCtrlStrtgyShowLogicPlugin: once the data is bound, shows,
 * hides and locks the page's fields by the field rules of the control strategy of the data's
 * create org (the signed-in org for new data).
 */
public class BdCtrlStrategyShowControlPlugin extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject data = this.getModel().getDataEntity();
		long orgId = data.getLong("createorg_id");
		if (orgId == 0L) {
			orgId = RequestContext.get().getOrgId();
		}
		BdCtrlStrtgyUtils.setVisibleByBdCtrlStrtgy(data.getDataEntityType().getName(), orgId, this.getView(),
				this.getView().getFormShowParameter().getStatus());
	}
}
