/*
 * Decides whether a BOM line's auxiliary properties are enabled or must be entered. The inputs are
 * a material or its manufacturing info record, an optional type whose purpose "B" turns both
 * checks off, and a creating organization. Both methods resolve the material and read its
 * auxiliary property settings through the cached bd_material loader. isAuxpMustInput also needs
 * the isbompauxattmust flag from the manufacturing info.
 */
package kd.bd.sbd.business.pdm.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MFTBomValidateBusiness {

    /**
     * Returns true only when the material uses auxiliary properties, at least one auxiliary row
     * affects planning, and isbompauxattmust is set; a null material or a type with purpose "B"
     * returns false at once.
     */
    public static boolean isAuxpMustInput(DynamicObject matInfoObj, DynamicObject typeObj,
        DynamicObject createOrgObj) {
        if (matInfoObj == null) {
            return false;
        }
        if (typeObj != null) {
            String purpose = typeObj.getString("purpose");
            if ("B".equals(purpose)) {
                return false;
            }
        }
        boolean isbompauxattmust = false;// 辅助属性必录
        DynamicObject matObj = null;// 工程物料
        String entityName = matInfoObj.getDynamicObjectType().getName();
        // Given a manufacturing info record, its own flag is used and the material comes from
        // masterid. Given a material, its manufacturing info is looked up by master id within the
        // base data scope of the creating organization, and the flag stays false when none is
        // found.
        if ("bd_materialmftinfo".equals(entityName)) {
            isbompauxattmust = matInfoObj.getBoolean("isbompauxattmust");
            matObj = matInfoObj.getDynamicObject("masterid");
        } else {
            matObj = matInfoObj;
            // 根据物料、主组织获取控制属性值
            QFilter matfilter = new QFilter("masterid", "=", matInfoObj.getLong("id"));
            QFilter orgfilter =
                BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", createOrgObj.getLong("id"));
            DynamicObject materialInfo = BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo",
                new QFilter[] {matfilter, orgfilter});
            if (materialInfo != null) {
                isbompauxattmust = materialInfo.getBoolean("isbompauxattmust");
            }
        }
        // 根据物料获取是否启用辅助属性
        QFilter matFilter = new QFilter("id", "=", matObj.getLong("id"));
        // Only id, isuseauxpty and the isaffectplan column of the auxiliary rows are loaded, which
        // is all the later checks read.
        DynamicObject loadMatObj = BusinessDataServiceHelper.loadSingleFromCache("bd_material",
            "id,isuseauxpty,auxptyentry.isaffectplan", new QFilter[] {matFilter});
        boolean isuseauxpty = loadMatObj.getBoolean("isuseauxpty");
        if (!isuseauxpty) {
            return false;
        }
        // 再判断是否有纳入计划的辅助属性
        DynamicObjectCollection auxpCol = loadMatObj.getDynamicObjectCollection("auxptyentry");
        boolean flag = false;// 纳入计划标记
        // Stops at the first row that affects planning; an empty auxiliary entry leaves the flag
        // false, so the method returns false.
        for (DynamicObject auxpObj : auxpCol) {
            boolean isaffectplan = auxpObj.getBoolean("isaffectplan");
            if (isaffectplan) {
                flag = true;
                break;
            }
        }
        if (flag && isbompauxattmust) {
            return true;
        }

        return false;
    }

    /**
     * Uses the same guards and material resolution as isAuxpMustInput but skips the organization
     * lookup; the result is the material's isuseauxpty flag alone.
     */
    public static boolean isAuxpEnable(DynamicObject matInfoObj, DynamicObject typeObj, DynamicObject createOrgObj) {
        if (matInfoObj == null) {
            return false;
        }
        if (typeObj != null) {
            String purpose = typeObj.getString("purpose");
            if ("B".equals(purpose)) {
                return false;
            }
        }
        String entityName = matInfoObj.getDynamicObjectType().getName();
        DynamicObject matObj = null;// 工程物料
        if ("bd_materialmftinfo".equals(entityName)) {
            matObj = matInfoObj.getDynamicObject("masterid");
        } else {
            matObj = matInfoObj;
        }
        // 根据物料获取是否启用辅助属性
        QFilter matFilter = new QFilter("id", "=", matObj.getLong("id"));
        DynamicObject loadMatObj = BusinessDataServiceHelper.loadSingleFromCache("bd_material",
            "id,isuseauxpty,auxptyentry.isaffectplan", new QFilter[] {matFilter});
        boolean isuseauxpty = loadMatObj.getBoolean("isuseauxpty");
        if (isuseauxpty) {
            return true;
        }
        return false;
    }

}
