// Stand-in for the host platform: runs an entity's operation, with its operation plugins and validators, on given rows.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return standin.Operations.execute(entityNumber, operationKey, dataEntities, option);
    }
}
