// Stand-in for the host platform: the delete check of new-model (bitmap) base data: a row may be
// deleted only by its create org and while no other org is assigned it.
package kd.bos.bd.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import standin.Store;

public class BaseDataDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        String org = getOption().getVariableValue("createOrg", "0");
        for (ExtendedDataEntity e : dataEntities) {
            DynamicObject data = e.getDataEntity();
            if (!"0".equals(org) && !org.equals(String.valueOf(data.getLong("createorg")))) {
                addErrorMessage(e, "当前业务组织不是基础数据的创建组织，不允许删除。");
            } else if (assigned(data)) {
                addErrorMessage(e, "当前数据已被分配，不允许删除。");
            }
        }
    }

    static boolean assigned(DynamicObject data) {
        String table = data.getDataEntityType().getAlias() + "UseReg";
        if (Store.query("select table_name from information_schema.tables where lower(table_name) = lower(?)", table).isEmpty()) {
            return false;
        }
        return !Store.query("select fdataid from " + table + " where fdataid = ? and fisassign = '1'", data.getPkValue()).isEmpty();
    }
}
