/*
 * A validator whose validate and initializeConfiguration bodies are empty, so it reports no
 * errors.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.entity.validate.AbstractValidator;

public class OrgDutyRelationDataValidator extends AbstractValidator{

	public void validate() {
	}

	public void initializeConfiguration() {
	}

}
