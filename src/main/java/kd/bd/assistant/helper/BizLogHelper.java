/*
 * Builds one bos_log_operation record from the given app, object, operation name, description and
 * org, stamps it with the current user and time, and saves it at once.
 */
package kd.bd.assistant.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务操作日志
 */
public class BizLogHelper {

    private static final String BOS_LOG_OPERATION = "bos_log_operation";

    public static void addLog(String bizAppId, String bizObjId, String opName, String opDescription, long orgId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(BOS_LOG_OPERATION);
        log.set("bizappid", bizAppId);
        log.set("bizobjid", bizObjId);
        log.set("opname", opName);
        log.set("opdescription", opDescription);
        log.set("org", orgId);
        // The user is read from the current request context instead of being passed in.
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
