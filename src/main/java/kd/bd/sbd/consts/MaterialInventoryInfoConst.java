/*
 * Field keys for the material inventory-info entity, grouped by its tabs. They cover base-unit
 * links, stock warning flags with their minimum, safety, reorder-point and maximum quantities, lot
 * and serial enabling, reservation, and shelf-life settings. The class also holds organization and
 * audit keys, and the letter codes A to D listed under the rule dictionary.
 */
package kd.bd.sbd.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description: 物料库存信息字段常量
 */
@SdkDeprecated
public class MaterialInventoryInfoConst extends SbdConst {
    /**
     * 引用基础物料
     **/
    public static final String MASTERID = "masterid";

    /**
     * 分组
     **/
    public static final String GROUP = "group";

    /**
     * 单位转换方向
     **/
    public static final String UNITCONVERTDIR = "unitconvertdir";

    /**
     * 库存主单位，无单位转换时为基本单位
     **/
    public static final String INVENTORYUNIT = "inventoryunit";

    /**
     * 基本单位
     **/
    public static final String BASEUNIT = "baseunit";

    // 物料库存信息-库存预警页签
    // 最小库存 ；安全库存 ；再订货点；最大库存；

    /**
     * 最小库存预警 - 是否预警
     **/
    public static final String ISMININVALERT = "ismininvalert";
    /**
     * 安全库存预警 - 是否预警
     **/
    public static final String ISSAFTYINVALERT = "issaftyinvalert";
    /**
     * 再订货点预警 - 是否预警
     **/
    public static final String ISREORDERPOINTALERT = "isreorderpointalert";
    /**
     * 最大库存预警 - 是否预警
     **/
    public static final String ISMAXINVALERT = "ismaxinvalert";

    // 物料库存信息-批号序列号页签
    /** 启用批号管理 **/
    public static final String ENABLELOT = "enablelot";
    /** 启用序列号管理 **/
    public static final String ENABLESERIAL = "enableserial";

    /** 最小库存 **/
    public static final String MININVQTY = "mininvqty";
    /** 安全库存 **/
    public static final String SAFTYINVQTY = "saftyinvqty";
    /** 再订货点 **/
    public static final String REORGERPOINTQTY = "reorderpointqty";
    /** 最大库存 **/
    public static final String MAXINVQTY = "maxinvqty";

    /** 控制策略 **/
    public static final String CTRLSTRAGY = "ctrlstrategy";
    /** 创建组织 **/
    public static final String CREATEORG = "createorg";
    /**
     * ORG and USERORG are keys separate from CREATEORG. Their values are org and useorg, so each
     * one refers to a different field of the entity.
     */
    public static final String ORG = "org";
    public static final String USERORG = "useorg";
    /** 审核人 **/
    public static final String AUDITOR = "auditor";

    /** 审核时间 **/
    public static final String AUDITTIME = "audittime";

    /** 是否允许负库存 **/
    public static final String ISALLOWNEGINV = "isallowneginv";

    /** 无用 **/
    @Deprecated
    public static final String ISUSEUNIT2ND = "isuseunit2nd";
    @Deprecated
    public static final String ISUSEUNIT3RD = "isuseunit3rd";
    @Deprecated
    public static final String UNIT2ND = "unit2nd";
    @Deprecated
    public static final String UNIT3RD = "unit3rd";
    /** 最小包装量 **/
    public static final String MINPACKQTY = "minpackqty";
    /** 可预留 **/
    public static final String ISRESERVE = "isreserve";
    /** 预留周期(天) **/
    public static final String RESERVATIONPERIOD = "reservationperiod";

    // 物料库存信息-保质期页签
    /** 保质期管理 **/
    public static final String ENABLESHELFLIFEMGR = "enableshelflifemgr";
    /** 保质期单位 **/
    public static final String SHELFLIFEUNIT = "shelflifeunit";
    /** 保质期 **/
    public static final String SHELFLIFE = "shelflife";
    /** 保质期计算截止日期 **/
    public static final String CALCULATIONFORENDDATE = "calculationforenddate";
    /** 入库过期日 **/
    public static final String DATEOFOVERDUEFORIN = "dateofoverdueforin";
    /** 出库过期日 **/
    public static final String DATEOFOVERDUEFOROUT = "dateofoverdueforout";
    /** 预警提前期数量 **/
    public static final String WARNLEADTIME = "warnleadtime";
    /** 预警提前期单位 **/
    public static final String LEADTIMEUNIT = "leadtimeunit";
    /** 启用保质期预警 **/
    public static final String ENABLEWARNLEAD = "enablewarnlead";
    /** 出库规则 **/
    public static final String OUTBOUNDRULES = "outboundrules";

    /**规则 字典*/
    public static final String LOTNUMFIRST = "A";
    /**
     * Together with LOTNUMFIRST above, these are the single-letter codes A, B, C and D from the
     * rule dictionary. They are values to match a field against, not field keys like the rest of
     * the class.
     */
    public static final String LOTNUMLAST = "B";
    public static final String LOTNUMSEQ = "C";
    /**
     * NEARLYDATE holds D, and a stored value outside A to D matches none of these four constants.
     */
    public static final String NEARLYDATE = "D";
    /** 物料 **/
    public static final String MATERIAL = "material";
    /** 序列号生成时点 **/
    public static final String SNGENTIMEPOINT = "sngentimepoint";
    /** 计算方向 **/
    public static final String CALDIRECTION = "caldirection";
    /** 起始日期计算方式 **/
    public static final String STARTDATECALTYPE = "startdatecaltype";
    /**
     * Two more keys, ispurchaseinspect and isinvinspect, follow the shelf-life keys; unlike most
     * fields here they have no label comment.
     */
    public static final String ISPURCHASEINSPECT = "ispurchaseinspect";
    public static final String ISINVINSPECT = "isinvinspect";

}
