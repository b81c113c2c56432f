// Stands in for the host platform's class of that name: runs an entity operation with its bound plug-ins.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.Operations;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return Operations.run(entityNumber, operationKey, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
            OperateOption option) {
        DynamicObject[] data = BusinessDataServiceHelper.load(pkIds, EntityMetadataCache.getDataEntityType(entityNumber));
        return Operations.run(entityNumber, operationKey, data, option);
    }
}
