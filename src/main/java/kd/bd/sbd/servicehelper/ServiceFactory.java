/*
 * Maps a service name to an implementation class name through a fixed static table, then gets a
 * shared instance of that class from TypesContainer. The typed overload looks up by the class's
 * simple name, so each key must match that name exactly, and an unknown name throws instead of
 * returning null.
 */
package kd.bd.sbd.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {
    /**
     * Filled once by the static initializer and only read afterwards; keys are service names and
     * values are fully qualified implementation class names.
     */
    private static Map<String, String> serviceMap;

    /**
     * Yields "kd.bd.sbd.mservice.", so "LotMasterService" resolves to
     * "kd.bd.sbd.mservice.LotMasterServiceImpl".
     */
    private static String PATH = String.format("kd.%s.%s.mservice.", "bd", "sbd");

    static {
        serviceMap = new HashMap();
        serviceMap.put("LotCodeRuleService", PATH + "LotCodeRuleServiceImpl");
        serviceMap.put("LotMasterService", PATH + "LotMasterServiceImpl");
        serviceMap.put("SnMainFileService", PATH + "SnMainFileServiceImpl");
        serviceMap.put("PayConditionService", PATH + "PayConditionServiceImpl");
        serviceMap.put("TrackNumberService", PATH + "TrackNumberServiceImpl");
        serviceMap.put("NoUpdateInvService", PATH + "NoUpdateInvServiceImpl");
        // This key keeps its Impl suffix, so callers must pass that exact string.
        serviceMap.put("ManuStrategyUpgradeServiceImpl", PATH + "ManuStrategyUpgradeServiceImpl");
        serviceMap.put("InspectCfgBillUpdateService", PATH + "upgrade.InspectCfgBillUpdateServiceImpl");
        serviceMap.put("IBizTypeConfigService", PATH + "BizTypeConfigServiceImpl");
        serviceMap.put("LotAddCurrentOrgUpdateService", PATH + "upgrade.LotAddCurrentOrgUpdateServiceImpl");
        serviceMap.put("IMaterialBizInfoSyncService", PATH + "MaterialBizInfoSyncServiceImpl");
        serviceMap.put("IMaterialMftInfoService", PATH + "MaterialMftInfoServiceImpl");
        serviceMap.put("RequireTypeService", PATH + "RequireTypeServiceImpl");
        serviceMap.put("ManuStrategyGroupUpgradeService", PATH + "upgrade.ManuStrategyGroupUpgradeServiceImpl");
        serviceMap.put("RequireTypeUpgradeService", PATH + "upgrade.RequireTypeUpgradeServiceImpl");
        serviceMap.put("ManuStrConfigUpgradeService", PATH + "upgrade.ManuStrConfigUpgradeServiceImpl");
        serviceMap.put("OtherInOutBillBizTypeUpgradeServiceImpl", PATH + "upgrade.OtherInOutBillBizTypeUpgradeServiceImpl");
    }


    // 口诀：以接口类型，来动态创建接口实现类型实例。
    public static <T> T getService(Class<T> clazz) {
        // Only the simple name is used, so same-named interfaces in different packages share one
        // entry, and the cast is unchecked.
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        // 通过serviceName拿到实现类名称
        String className = serviceMap.get(serviceName);
        // 如果取不到说明在serviceMap中没有相应的key
        if (className == null) {
            // The localized template gets the missing service name substituted for its %s.
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到。",
                    "ServiceFactory_0", "bd-sbd-servicehelper", new Object[0]), serviceName));
        }
        // 根据类名生成单例。
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
