/*
 * Helpers for material and cost-type checks. They build a short text of what a material may be
 * used for, read a material's version and auxiliary-property flags, check that a bill's
 * auxiliary-property value covers each price-affecting property of its material, and pick an
 * organisation filter for base data. validateAuxptyMustInput collects the price-affecting property
 * ids and passes them to isAuxptyMustInput, which loads the bd_auxproperty records and compares
 * their flexfield codes with the bill value.
 */
package kd.bd.macc.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.macc.common.utils.CadBgParamUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

public class BomRouterHelper {

    /**
     * 取得物料的业务控制描述（可生产、可采购）
     * 
     * @param mat 物料
     */
    public static String getMatBizCtrl(DynamicObject mat) {
        // Each enabled flag wraps the text built so far into its own template. With the default
        // texts and both flags set, the value goes "" → "可生产。" → "可生产。可采购。".
        String bizCtrlName = "";

        if (mat.getBoolean("enableproduct")) {
            bizCtrlName = String.format(ResManager.loadKDString("%s可生产。", "BomRouterHelper_2", "bd-macc-common", new Object[0]), bizCtrlName);
        }
        if (mat.getBoolean("enablepur")) {
            bizCtrlName = String.format(ResManager.loadKDString("%s可采购。", "BomRouterHelper_3", "bd-macc-common", new Object[0]), bizCtrlName);
        }
        // 去掉末尾的句号
        if (StringUtils.isNotEmpty(bizCtrlName)) {
            // With both flags set this gives "可生产。可采购". When neither flag is set, the empty string
            // skips this step.
            return bizCtrlName.substring(0, bizCtrlName.length() - 1);
        }
        return bizCtrlName;
    }

    /**
     * 查询成本类型
     */
    public static DynamicObject[] getAllCostTypes() {
        // A null type adds no type condition, so cost types of every type are returned.
        return CostTypeHelper.getCostTypesBy(null);
    }

    /**
     * 是否为模拟核算
     */
    public static boolean isAnalogCostType(String costTypeId) {
        // True only when a cad_costtype record with this id exists and its type is "1".
        QFilter[] qfilters = {new QFilter("id", "=", costTypeId), new QFilter("type", "=", "1")};
        return QueryServiceHelper.exists("cad_costtype", qfilters);
    }

    /**
     * 物料是否启用物料版本
     *
     * @param mat 物料
     */
    public static boolean isEnableMatversion(DynamicObject mat) {
        if (mat == null) {
            return false;
        }
        return mat.getBoolean("isenablematerialversion");

    }

    /**
     * 判断物料是否启用价格的辅助属性
     *
     * @param mat 物料
     */
    public static boolean isEnableAuxprop(DynamicObject mat) {
        // True only when the material exists, has isuseauxpty set and has at least one auxptyentry
        // row with isaffectprice ticked. The scan stops at the first such row.
        if ((mat != null) && (mat.getBoolean("isuseauxpty"))) {
            if ((mat != null) && (mat.getBoolean("isuseauxpty"))) {
                DynamicObjectCollection auxprops = mat.getDynamicObjectCollection("auxptyentry");
                if (auxprops == null) {
                    return false;
                }
                for (DynamicObject auxprop : auxprops) {
                    if (auxprop.getBoolean("isaffectprice")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断传入的辅助属性字段，是否已经包含了物料中所有影响价格的辅助属性档案。 true 未包含，即存在辅助属性在单据字段中没有对应的值
     * 
     * false 如果所有辅助属性全数存在。 可继续
     * 
     * @param auxptyId 物料中所有影响价格的辅助属性档案的ID
     * @param flex 单据中的辅助属性字段值
     */
    private static Boolean isAuxptyMustInput(Set<Long> auxptyId, String flex) {
        DynamicObject[] auxpty = BusinessDataServiceHelper.load(auxptyId.toArray(), EntityMetadataCache.getDataEntityType("bd_auxproperty"));
        for (DynamicObject aux : auxpty) {
            // A property counts as present when its flexfield code appears anywhere in the bill's
            // value. The first absent code ends the scan with TRUE.
            if (!flex.contains(aux.getString("flexfield"))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 判断辅助属性是否必录
     *
     * @param mat 物料
     * @param auxpty 影响价格的辅助属性
     * @return 出错信息，无错误时返回null
     */
    public static String validateAuxptyMustInput(DynamicObject mat, DynamicObject auxpty) {

        // Null means no error, so a missing material, or one without auxiliary properties, passes.
        if (mat == null) {
            return null;
        }
        Boolean isUseAuxpty = mat.getBoolean("isuseauxpty");
        if (!isUseAuxpty) {
            return null;
        }


        Set<Long> auxptyIdSet = new HashSet<>(16);
        boolean isAuxprop = false;
        // Only rows with isaffectprice ticked add their auxpty id. The set drops repeated ids, and
        // isAuxprop records whether any such row was found.
        DynamicObjectCollection isaffectprices =  mat.getDynamicObjectCollection("auxptyentry");
        for (DynamicObject price : isaffectprices) {
            Long auxptyId =  price.getLong("auxpty.id");
            if (price.getBoolean("isaffectprice")) {
                auxptyIdSet.add(auxptyId);
                isAuxprop = true;
            }
        }



        // 存在影响价格的辅助属性
        if (isAuxprop) {
            // 从单据数据包中获取辅助属性档案的属性编码 flexfield
            if (auxpty == null) {
                return CadLangHelper.getAuptyMustinput();
            } else {
                // 遍历辅助档案 判断是否包含
                Boolean notAuxpty = isAuxptyMustInput(auxptyIdSet, (String) auxpty.get(1));
                // The value checked is the element at property index 1 of auxpty, read as a
                // String. An error results when the code of any price-affecting property is
                // missing from it.
                if (notAuxpty) {
                    return CadLangHelper.getAuptyMustinput();
                }
            }
        }

        return null;
    }

    /**
     * 取得组织管控QFilter,用于通用基础资料过滤
     * 
     * @return QFilter
     */
    public static QFilter getOrgCtrlQfilter(List<Long> orgIds, String baseDataEntity) {
        String considerOrgCtrl = CadBgParamUtils.getCadBgParamForString("considerOrgCtrl", "1");
        // 如果开关为关就不考虑管控策略，只根据创建组织判断
        if (!"1".equals(considerOrgCtrl)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseDataEntity);
            // The simpler filter needs both createorg and ctrlstrategy on the entity. Otherwise
            // the code falls through to the platform filter even with the switch off.
            if (dataEntityType.findProperty("createorg") != null && dataEntityType.findProperty("ctrlstrategy") != null) {
                // 创建组织属于当前所选组织范围
                QFilter filter = new QFilter("createorg", "in", orgIds);
                // 或管控策略为全局共享
                filter = filter.or(new QFilter("ctrlstrategy", "=", "5"));
                return filter;
            }
        }
        return BaseDataServiceHelper.getBaseDataFilter(baseDataEntity, orgIds, false);
    }

}
