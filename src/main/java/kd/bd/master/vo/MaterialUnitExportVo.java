/*
 * Carries two maps keyed by Long ids for exporting material units: one unit record per key and a
 * list of unit detail records per key.
 */
package kd.bd.master.vo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class MaterialUnitExportVo {
    public Map<Long, DynamicObject> getMaterialUnit() {
        return materialUnit;
    }

    public void setMaterialUnit(Map<Long, DynamicObject> materialUnit) {
        this.materialUnit = materialUnit;
    }

    public Map<Long, List<DynamicObject>> getMaterialUnitDetail() {
        return materialUnitDetail;
    }

    public void setMaterialUnitDetail(Map<Long, List<DynamicObject>> materialUnitDetail) {
        this.materialUnitDetail = materialUnitDetail;
    }

    /**
     * Both maps start empty, so the getters return a non-null map unless a setter has stored null.
     */
    private Map<Long, DynamicObject> materialUnit = new HashMap<>();
    private Map<Long, List<DynamicObject>> materialUnitDetail = new HashMap<>();
}
