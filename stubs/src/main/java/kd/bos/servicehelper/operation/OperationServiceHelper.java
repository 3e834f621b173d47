// Stand-in for the host platform: runs an entity's operation, with its operation plugins and validators, on given rows.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return standin.Operations.execute(entityNumber, operationKey, dataEntities, option);
    }

    /** As above, on the stored rows of the ids. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        java.util.List<DynamicObject> rows = new java.util.ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = standin.Store.loadById(entityNumber, pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return executeOperate(operationKey, entityNumber, rows.toArray(new DynamicObject[0]), option);
    }
}
