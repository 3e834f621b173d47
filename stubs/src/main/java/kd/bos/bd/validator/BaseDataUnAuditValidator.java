// Stand-in for the host platform: the unaudit check of new-model (bitmap) base data: only the
// create org may unaudit a row.
package kd.bos.bd.validator;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BaseDataUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        String org = getOption().getVariableValue("createOrg", "0");
        for (ExtendedDataEntity e : dataEntities) {
            if (!"0".equals(org) && !org.equals(String.valueOf(e.getDataEntity().getLong("createorg")))) {
                addErrorMessage(e, "当前业务组织不是基础数据的创建组织，不允许反审核。");
            }
        }
    }
}
