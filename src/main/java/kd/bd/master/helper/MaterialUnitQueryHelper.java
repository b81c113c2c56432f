/*
 * Builds a cache of material multi-unit conversion rows and the measurement units they point to,
 * then turns cached rows into entries on a material's "entryentity" collection. getMaterialUnit
 * queries bd_multimeasureunit rows for a set of material ids, groups them by material id into the
 * VO's detail map, and loads only the units not already in the VO's unit map.
 * setExportMaterialUnit reads both maps from the same materialUnitExportVo to build entry objects
 * for one material. Both methods share that one VO field.
 */
package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.vo.MaterialUnitExportVo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 物料多计量单位信息查询类
 */
@SdkDeprecated
public class MaterialUnitQueryHelper {

    /**
     * Columns read per conversion row: materialid.id is the grouping key and measureunitid.id is
     * the unit lookup key.
     */
    private static final String MATERIAL_SELECTS = "id,measureunitid.id,denominator,numerator,converttype,appscen,precision,materialid.id";

    private static final String QUERY_SELECTFIELDS = "id,name,number";

    /**
     * Shared by both methods, one per helper instance, so cached rows and units accumulate across
     * calls on the same helper.
     */
    private MaterialUnitExportVo materialUnitExportVo = new MaterialUnitExportVo();

    public void getMaterialUnit(String type, DynamicObject[] queryValues, DynamicObjectType materialType,
        DynamicObjectType measureunitType, Set<Long> ids) {

        Map<Long, List<DynamicObject>> materialUnitDetail = materialUnitExportVo.getMaterialUnitDetail();
        Map<Long, DynamicObject> materialUnit = materialUnitExportVo.getMaterialUnit();

        QFilter[] filters = {new QFilter("materialid", "in", ids)};

        // 获取关联关系
        if (materialType.getProperty("entryentity") != null) {
            // A set, so a unit used by many materials is loaded only once.
            Set<Object> unitIds = new HashSet();
            List<DynamicObject> unitDetail = null;
            Long materialId;
            DynamicObjectCollection loads = QueryServiceHelper.query("bd_multimeasureunit", MATERIAL_SELECTS, filters);
            for (DynamicObject multimeasureunit : loads) {
                materialId = (Long)multimeasureunit.getLong("materialid.id");
                unitDetail = materialUnitDetail.get(materialId);
                // The list is created on a material's first row. For example, rows (m1,u1),
                // (m1,u2), (m2,u1) give m1 -> [r1, r2] and m2 -> [r3], and unitIds {u1, u2} if
                // neither unit is cached.
                if (unitDetail == null) {
                    unitDetail = new ArrayList<DynamicObject>();
                }
                unitDetail.add(multimeasureunit);
                materialUnitDetail.put(materialId, unitDetail);

                // The test is on the entry type, not the row: if measureunitType has no
                // measureunitid property, no unit is ever loaded.
                if (measureunitType.getProperty("measureunitid") != null
                    && !materialUnit.containsKey(multimeasureunit.get("measureunitid.id"))) {
                    unitIds.add(multimeasureunit.get("measureunitid.id"));
                }
            }

            // 获取多计量单位数据
            if (!unitIds.isEmpty()) {
                // Only id, name and number are loaded for each unit.
                DynamicObject[] units = BusinessDataServiceHelper.load("bd_measureunits", QUERY_SELECTFIELDS,
                    new QFilter[] {new QFilter("id", "in", unitIds)});
                if (units != null && units.length > 0) {
                    for (DynamicObject unit : units) {
                        // Keyed by unit id, so the later lookup by a row's measureunitid.id finds
                        // it.
                        materialUnit.put((Long)unit.getLong("id"), unit);
                    }
                }
            }
        }
    }

    /**
     * Appends one new entry per cached row for this material and sets only the properties that
     * measureunitType actually declares; repeated calls append the rows again instead of replacing
     * them.
     */
    @SdkDeprecated
    public void setExportMaterialUnit(DynamicObjectType materialType, DynamicObjectType measureunitType,
        DynamicObject material) {
        DynamicObject measureunit = null;
        if (materialType.getProperty("entryentity") != null) {

            // The detail map has Long keys, so the lookup only matches when the primary key is a
            // Long equal to the queried material id.
            Object materialId = material.getPkValue();

            Map<Long, List<DynamicObject>> materialUnitDetail = materialUnitExportVo.getMaterialUnitDetail();
            Map<Long, DynamicObject> materialUnit = materialUnitExportVo.getMaterialUnit();

            List<DynamicObject> unitDetail = materialUnitDetail.get(materialId);
            DynamicObjectCollection measureunitCollections = material.getDynamicObjectCollection("entryentity");

            if (unitDetail != null && unitDetail.size() > 0) {
                for (DynamicObject data : unitDetail) {
                    measureunit = new DynamicObject(measureunitType);
                    // Null when the unit was not loaded, in which case measureunitid is set to
                    // null.
                    DynamicObject unit = materialUnit.get(data.get("measureunitid.id"));

                    if (measureunitType.getProperty("id") != null) {
                        // The entry keeps the conversion row's own id.
                        measureunit.set("id", data.get("id"));
                    }
                    if (measureunitType.getProperty("measureunitid") != null) {
                        measureunit.set("measureunitid", unit);
                    }
                    if (measureunitType.getProperty("denominator") != null) {
                        measureunit.set("denominator", data.get("denominator"));
                    }
                    if (measureunitType.getProperty("numerator") != null) {
                        measureunit.set("numerator", data.get("numerator"));
                    }
                    if (measureunitType.getProperty("desmuid") != null) {
                        // Every entry gets the material's base unit as desmuid, whatever the row.
                        measureunit.set("desmuid", material.getDynamicObject("baseunit"));
                    }
                    if (measureunitType.getProperty("converttype") != null) {
                        measureunit.set("converttype", data.get("converttype"));
                    }
                    if (measureunitType.getProperty("appscen") != null) {
                        measureunit.set("appscen", data.get("appscen"));
                    }
                    measureunitCollections.add(measureunit);
                }
            }
        }
    }

}
