/*
 * Holds two fixed static lookup tables, filled once when the class loads, that map the entity
 * names bd_supplier, bd_customer and bd_material to their related group detail, group and group
 * standard entity names. Both getters return the HashMaps themselves, so a put by any caller
 * changes the table seen by every later caller.
 */
package kd.bd.master.vo;

import java.util.HashMap;
import java.util.Map;

import kd.bd.master.consts.MaterialConst;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class GroupStandMap {
    private static final Map<String, GroupStandVo> groupStandMap = new HashMap(3);
    private static final Map<String, GroupVo> groupMap;

    @SdkDeprecated
    public static Map<String, GroupStandVo> getGroupstandmap() {
        return groupStandMap;
    }

    public static Map<String, GroupVo> getGroupmap() {
        return groupMap;
    }

    static {
        // The last argument is a Long id stored in jbflbz; the material entry takes it from
        // MaterialConst.MATERIAL_MBFLBZ instead of a literal.
        groupStandMap.put("bd_supplier", new GroupStandVo("bd_supplier", "supplier", "bd_suppliergroupdetail", "bd_suppliergroupstandard", 716529547008326656L));
        groupStandMap.put("bd_customer", new GroupStandVo("bd_customer", "customer", "bd_customergroupdetail", "bd_customergroupstandard", 712984405228187648L));
        groupStandMap.put("bd_material", new GroupStandVo("bd_material", "material", "bd_materialgroupdetail", "bd_materialgroupstandard", MaterialConst.MATERIAL_MBFLBZ));
        groupMap = new HashMap(3);
        groupMap.put("bd_supplier", new GroupVo("bd_suppliergroupdetail", "bd_suppliergroup", "bd_suppliergroupstandard"));
        groupMap.put("bd_customer", new GroupVo("bd_customergroupdetail", "bd_customergroup", "bd_customergroupstandard"));
        groupMap.put("bd_material", new GroupVo("bd_materialgroupdetail", "bd_materialgroup", "bd_materialgroupstandard"));
    }
}
