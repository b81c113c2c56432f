/*
 * Extension point through which another system decides which suppliers may change their business
 * partner. The default returns the map's key set, which allows every supplier passed in.
 */
package kd.sdk.bd.basedata.service;

import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkPublic;

/**
 * 供应商修改商务伙伴扩展点
 *
 */
@SdkPublic
public interface SuppChangeBizpartnerService {
    /**
     * 判断供应商是否可以修改商务伙伴
     *
     * @param supplierToOldPartner 供应商id与原商务伙伴id
     * @return 可以修改商务伙伴的供应商id；未注册扩展时原商务伙伴未被引用，全部可以修改
     */
    default Set<Long> checkSrmDataReference(Map<Long, Long> supplierToOldPartner) {
        return supplierToOldPartner.keySet();
    }
}
