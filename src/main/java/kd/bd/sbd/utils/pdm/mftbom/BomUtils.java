/*
 * Caches two lookups per thread: a BOM entity's default control strategy, and the base-data
 * visibility filter of a creating organization. Each cache is a thread-local map that is filled on
 * the first request and reused until the matching remove method clears it. Callers clear both when
 * a check ends, so cached values do not outlive that check on the same thread.
 */
package kd.bd.sbd.utils.pdm.mftbom;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * BOM工具类：BOM维护策略、组织过滤条件，在一次校验内按线程缓存
 */
public class BomUtils {

    private static final ThreadLocal<Map<String, String>> CTRL_STRATEGY_CACHE = ThreadLocal.withInitial(HashMap::new);

    private static final ThreadLocal<Map<String, QFilter>> ORG_FILTER_CACHE = ThreadLocal.withInitial(HashMap::new);

    /**
     * BOM维护策略：实体的默认控制策略，没有时取"5"
     */
    public static String getBomCtrlStrategyCache(String entityKey) {
        return CTRL_STRATEGY_CACHE.get().computeIfAbsent(entityKey, key -> {
            DynamicObject defCtrlStrDO = BaseDataServiceHelper.getDefaultCtrlStrtgy(key);
            // Falls back to "5" when the entity has no default strategy record, and the fallback
            // is cached per entity key like any other result.
            return defCtrlStrDO == null ? "5" : DynamicObjDataUtil.getDynamicObjectStringData(defCtrlStrDO, "defaultctrlstrategy");
        });
    }

    /**
     * 创建组织可见的BOM范围
     */
    public static QFilter getBomOrgFilterCache(DynamicObject createOrg, String entityKey, String ctrlStrategy) {
        Long orgId = createOrg.getLong("id");
        // The key joins entity, org id and strategy, for example bd_x_100_5, so the same org under
        // another strategy gets its own entry.
        return ORG_FILTER_CACHE.get().computeIfAbsent(entityKey + "_" + orgId + "_" + ctrlStrategy,
                key -> BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId));
    }

    public static void removeBomOrgFilterCeche() {
        ORG_FILTER_CACHE.remove();
    }

    public static void removeBomCtrlStrategyCeche() {
        CTRL_STRATEGY_CACHE.remove();
    }
}
