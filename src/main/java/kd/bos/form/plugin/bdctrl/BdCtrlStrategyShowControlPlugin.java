package kd.bos.form.plugin.bdctrl;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Added to a base data edit page by BdCtrlStrtgyShowLogicPlugin: once the data is bound, shows,
 * hides and locks the page's fields by the field rules of the control strategy of the data's
 * create org. The rules bind the orgs that use the create org's data, so they apply only to stored
 * data whose create org isn't the signed-in org.
 */
public class BdCtrlStrategyShowControlPlugin extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject data = this.getModel().getDataEntity();
		long orgId = data.getLong("createorg_id");
		// New, unsaved data and data created by the signed-in org are left as they are. Only
		// stored data from another create org gets the rules.
		if (!data.getDataEntityState().getFromDatabase() || orgId == RequestContext.get().getOrgId()) {
			return;
		}
		BdCtrlStrtgyUtils.setVisibleByBdCtrlStrtgy(data.getDataEntityType().getName(), orgId, this.getView(),
				this.getView().getFormShowParameter().getStatus());
	}
}
