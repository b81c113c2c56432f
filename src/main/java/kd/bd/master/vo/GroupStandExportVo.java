/*
 * Bundles three maps keyed by Long ids for exporting group detail: a list of detail records per
 * key, plus one standard record and one group record per key. The no-argument constructor starts
 * with three empty HashMaps, while the three-argument constructor and the setters store whatever
 * maps they are given, null included.
 */
package kd.bd.master.vo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导出关联分组明细需要的对象vo
 */
public class GroupStandExportVo {

    /**
     * Each key maps to a list, so one key can hold several detail rows, unlike the two
     * single-record maps below it.
     */
    private Map<Long, List<DynamicObject>> groupDetailMap;
    private Map<Long, DynamicObject> standardMap;
    private Map<Long, DynamicObject> groupMap;

    public Map<Long, List<DynamicObject>> getGroupDetailMap() {
        return groupDetailMap;
    }

    public void setGroupDetailMap(Map<Long, List<DynamicObject>> groupDetailMap) {
        this.groupDetailMap = groupDetailMap;
    }

    public Map<Long, DynamicObject> getStandardMap() {
        return standardMap;
    }

    public void setStandardMap(Map<Long, DynamicObject> standardMap) {
        this.standardMap = standardMap;
    }

    public Map<Long, DynamicObject> getGroupMap() {
        return groupMap;
    }

    public void setGroupMap(Map<Long, DynamicObject> groupMap) {
        this.groupMap = groupMap;
    }

    public GroupStandExportVo() {
        this.groupDetailMap = new HashMap<>();
        this.standardMap = new HashMap<>();
        this.groupMap = new HashMap<>();
    }

    public GroupStandExportVo(Map<Long, List<DynamicObject>> groupDetailMap, Map<Long, DynamicObject> standardMap, Map<Long, DynamicObject> groupMap) {
        this.groupDetailMap = groupDetailMap;
        this.standardMap = standardMap;
        this.groupMap = groupMap;
    }
}
