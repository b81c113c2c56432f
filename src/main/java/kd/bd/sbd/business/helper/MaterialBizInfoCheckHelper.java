/*
 * Narrows a set of material ids to those whose bd_material record has a given boolean flag turned
 * on, using a single query.
 */
package kd.bd.sbd.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料业务信息校验工具：物料是否开启某一属性
 */
public class MaterialBizInfoCheckHelper {

    /**
     * 返回属性flag（如enableinv）已开启的物料
     */
    public Set<Long> checkMaterialData(Set<Long> materialIds, String flag, ExtendedDataEntity[] dataEntities) {
        Set<Long> ids = new HashSet<>(materialIds.size());
        // An empty id set returns at once without querying. The dataEntities argument is not read.
        if (materialIds.isEmpty()) {
            return ids;
        }
        // flag is joined into the selected fields, so it must name a boolean field of bd_material.
        // Ids not found in bd_material are left out of the result.
        for (DynamicObject material : QueryServiceHelper.query("bd_material", "id," + flag,
                new QFilter[] {new QFilter("id", "in", materialIds)})) {
            if (material.getBoolean(flag)) {
                ids.add(material.getLong("id"));
            }
        }
        return ids;
    }
}
