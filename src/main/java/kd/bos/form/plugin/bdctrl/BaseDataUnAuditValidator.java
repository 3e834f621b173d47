/*
 * Rejects un-audit of base data whose creating organization differs from the operation's createOrg
 * option, and names that option's organization in the message.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataUnAuditValidator extends AbstractValidator {

    private static final String BOS_ORG = "bos_org";

    @Override
    public void validate() {
        DynamicObject baseData = null;
        String entity = null;
        // Only the first record is checked for a loaded entity; if it is null, no record is
        // validated.
        baseData = this.dataEntities[0].getDataEntity();
        if (baseData == null) {
            return;
        }

        entity = baseData.getDataEntityType().getName();

        if (entity == null) {
            return;
        }

        // Defaults to "0" when the option is absent, which the check below treats as no
        // restriction. The organization row is still read from the cache once, only for the
        // message text.
        String useorg = this.getOption().getVariableValue("createOrg", "0");
        DynamicObject view = null;
        if (null != useorg) {
            view = BusinessDataServiceHelper.loadSingleFromCache(BOS_ORG,
                    new QFilter[]{new QFilter("id", "=", Long.parseLong(useorg))});
        }
        for (ExtendedDataEntity dynamicObject : this.dataEntities) {
            if (dynamicObject.getDataEntity().getDynamicObject("createorg") == null) {
                continue;
            }
            String createOrg = dynamicObject.getDataEntity().getDynamicObject("createorg").getPkValue().toString();
            String msgName = "";
            if (view != null) {
                msgName = view.getString("name");
            }
            // Example: option "100" and a record created by organization 200 give an error, while
            // a record created by 100, or option "0", passes. Records without a createorg were
            // skipped above.
            if (null != useorg && !"0".equals(useorg) && !createOrg.equals(useorg)) {
                this.addErrorMessage(dynamicObject, String.format(ResManager
                        .loadKDString("组织“%s”不是基础数据的创建组织，不允许反审核。", "BaseDataUnAuditValidator_1",
                                "bos-bd-formplugin"), msgName));
            }
        }
    }
}
