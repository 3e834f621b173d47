// Stand-in for the host platform: the delete check of new-model (bitmap) tree base data: as for
// flat rows, and a row with children left out of the deletion stays.
package kd.bos.bd.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import standin.Store;

public class TreeBaseDataDeleteValidator extends BaseDataDeleteValidator {

    @Override
    public void validate() {
        super.validate();
        Set<Object> deleted = new HashSet<>();
        for (ExtendedDataEntity e : dataEntities) {
            deleted.add(e.getDataEntity().getPkValue());
        }
        for (ExtendedDataEntity e : dataEntities) {
            for (DynamicObject row : Store.loadAll(entityKey)) {
                Object parent = row.get("parent_id");
                if (e.getDataEntity().getPkValue().equals(parent) && !deleted.contains(row.getPkValue())) {
                    addErrorMessage(e, "子节点未能删除。");
                    break;
                }
            }
        }
    }
}
