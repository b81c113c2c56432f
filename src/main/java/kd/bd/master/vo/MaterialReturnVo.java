/*
 * Holds five id sets, each set once through the constructor and exposed by a getter. The sets are
 * kept as passed, not copied, so a caller that still holds one sees and causes any later changes.
 */
package kd.bd.master.vo;

import java.util.Set;

/**
 * 物料数据修改校验结果：各类需校验引用的物料id集合
 */
public class MaterialReturnVo {
    /**
     * Ids are typed Object, so the element type is whatever the caller put in.
     */
    private Set<Object> materialIds;
    private Set<Object> configuredcodeMaterialIds;
    private Set<Object> suitChangeMaterialIds;
    private Set<Object> materialTypeIds;
    private Set<Object> isuseauxptyChangeMaterialIds;

    public MaterialReturnVo(Set<Object> materialIds, Set<Object> configuredcodeMaterialIds, Set<Object> suitChangeMaterialIds,
            Set<Object> materialTypeIds, Set<Object> isuseauxptyChangeMaterialIds) {
        this.materialIds = materialIds;
        this.configuredcodeMaterialIds = configuredcodeMaterialIds;
        this.suitChangeMaterialIds = suitChangeMaterialIds;
        this.materialTypeIds = materialTypeIds;
        this.isuseauxptyChangeMaterialIds = isuseauxptyChangeMaterialIds;
    }

    public Set<Object> getMaterialIds() {
        return materialIds;
    }

    public Set<Object> getConfiguredcodeMaterialIds() {
        return configuredcodeMaterialIds;
    }

    public Set<Object> getSuitChangeMaterialIds() {
        return suitChangeMaterialIds;
    }

    public Set<Object> getMaterialTypeIds() {
        return materialTypeIds;
    }

    public Set<Object> getIsuseauxptyChangeMaterialIds() {
        return isuseauxptyChangeMaterialIds;
    }
}
