/*
 * Copies an enable state from business groups onto the purchasing groups that share their primary
 * keys. The filter method keeps only groups whose operatorgrouptype is CGZ and passes their ids to
 * synPurGroupState. That method loads the matching records (pur_group unless another entity is
 * named), sets enable on each one and saves them in one batch.
 */
package kd.bd.sbd.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 采购组（业务组类型CGZ）的可用状态同步到采购端的采购组
 */
public class GroupSynPurStateUtil {

    /**
     * 采购端的采购组
     */
    private static final String PUR_GROUP = "pur_group";

    /**
     * 只同步类型为CGZ的业务组
     */
    public static void synPurGroupStateFilter(DynamicObject[] groups, String entityName, String enable) {
        List<Long> ids = new ArrayList<>(groups.length);
        for (DynamicObject group : groups) {
            if ("CGZ".equals(group.getString("operatorgrouptype"))) {
                // The primary key is parsed from its string form, so a non-numeric key throws
                // NumberFormatException.
                ids.add(Long.parseLong(group.getPkValue().toString()));
            }
        }
        synPurGroupState(ids, entityName, enable);
    }

    /**
     * 同一主键的采购组置为enable（"1"可用，"0"禁用）；entityName为空时为采购组
     */
    public static void synPurGroupState(List<Long> groupIds, String entityName, String enable) {
        // Returning early avoids a load and save with an empty "in" list, for example when none of
        // the passed groups is of type CGZ.
        if (groupIds.isEmpty()) {
            return;
        }
        String entity = StringUtils.isEmpty(entityName) ? PUR_GROUP : entityName;
        // Only id and enable are loaded, and an id with no matching record produces no object, so
        // it is simply not updated.
        DynamicObject[] purGroups = BusinessDataServiceHelper.load(entity, "id,enable",
                new QFilter[] {new QFilter("id", "in", groupIds)});
        for (DynamicObject purGroup : purGroups) {
            purGroup.set("enable", enable);
        }
        SaveServiceHelper.save(purGroups);
    }
}
