/*
 * Validator whose constructor and validate bodies are empty, so it adds no error messages.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 组织模板校验器
 */
public class BdDefCtrlStrtgySaveValidator extends AbstractValidator {

	public BdDefCtrlStrtgySaveValidator() {

	}

	public void validate() {

		
	}
}
