/*
 * Loads one BOM version record of entity bd_bomversion_new by primary key, through the platform's
 * cached single-object load.
 */
package kd.bd.sbd.utils.pdm.mftbom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * BOM版本查询
 */
public class BomVersionQueryHelper {

    private static final String BD_BOMVERSION = "bd_bomversion_new";

    /**
     * 按主键从缓存取BOM版本（含物料）
     */
    public static DynamicObject getDataCacheByID(Object pk) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, BD_BOMVERSION);
    }
}
