/*
 * Reads the material version and auxiliary property switches from a material's master record,
 * which getMaster resolves through masterid.
 */
package kd.bd.sbd.business.pdm.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料工具类：取物料主档上的设置
 */
public class MaterialHelper {

    /**
     * 物料是否启用物料版本
     */
    public static Boolean isEnableMaterialVersion(DynamicObject material) {
        DynamicObject master = getMaster(material);
        // A null material gives Boolean false, not null.
        return master != null && master.getBoolean("isenablematerialversion");
    }

    /**
     * 物料是否启用辅助属性
     */
    public static Boolean isUseAuxpty(DynamicObject material) {
        DynamicObject master = getMaster(material);
        return master != null && master.getBoolean("isuseauxpty");
    }

    /**
     * 物料主档：masterid 为物料时取它，否则为物料本身；物料为空时返回null
     */
    public static DynamicObject getMaster(DynamicObject material) {
        if (material == null) {
            return null;
        }
        Object master = material.get("masterid");
        // If masterid holds a DynamicObject, that object is the master. If masterid is null or
        // holds anything else, the material itself is treated as its master.
        return master instanceof DynamicObject ? (DynamicObject) master : material;
    }

}
