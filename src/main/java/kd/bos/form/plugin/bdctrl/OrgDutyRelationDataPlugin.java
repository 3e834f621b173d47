/*
 * An operation service plugin whose validator hook is empty, so it registers no validators of its
 * own.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class OrgDutyRelationDataPlugin extends AbstractOperationServicePlugIn{

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
	}

}
