/*
 * Registers only the base data permission validator, keyed by the operation's entity name, for the
 * unsubmit operation; it adds no other checks or post-processing.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.form.plugin.bdctrl.validator.BaseDataPermValidator;

/**
 * 基础资料撤销提交插件
 *
 */
public class BaseDataUnSubmitPlugin extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);

        String entityKey = this.billEntityType.getName();

        BaseDataPermValidator permValidator = new BaseDataPermValidator();
        permValidator.setEntityKey(entityKey);
        e.addValidator(permValidator);
    }
}
