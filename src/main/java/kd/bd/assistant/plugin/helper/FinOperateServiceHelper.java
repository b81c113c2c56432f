/*
 * Passes an operation straight to the platform's executeOperate with the same key, entity, data
 * and options, and returns its result unchanged.
 */
package kd.bd.assistant.plugin.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 金融服务组织执行操作
 */
public class FinOperateServiceHelper {

    public static OperationResult execOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, dataEntities, option);
    }
}
