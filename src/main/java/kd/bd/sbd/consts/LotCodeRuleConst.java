package kd.bd.sbd.consts;

/**
 * Field keys for the lot code rule header, its segment entry and the barcode segment object. The
 * same string can appear in several groups, for example material. COL_lenth holds "length" and
 * HEAD_materiel holds "material", so search by the string value, not by the constant name.
 */
public class LotCodeRuleConst extends SbdConst {
    /**单据头 对象关系标识*/
    // 是否物料专用 matnumonly
    public static final String HEAD_matnumonly = "matnumonly";
    // 是否序列号适用 useinserial
    public static final String HEAD_useinserial = "useinserial";
    // 是否批号适用 useinlot
    public static final String HEAD_useinlot = "useinlot";
    // 是否跟踪号适用 useintracknumber
    public static final String HEAD_tracknumber = "useintracknumber";
    // 示例 example
    public static final String HEAD_example = "example";

    /**单据体 对象关系标识*/
    // 单据体
    public static final String KEY_ENTRY = "entryentity";

    // 序号 seq
    public static final String  COL_seq = "seq";
    // 部分性质 lotprop
    public static final String  COL_lotprop = "lotprop";
    // 适用模式 attusingmode
    public static final String  COL_attusingmode = "attusingmode";
    // 格式化字符类型 format
    public static final String  COL_format = "format";
    // 格式化值 formatvalue
    public static final String  COL_formatvalue  = "formatvalue";
    // 自动赋值/设置值 settingvalue
    public static final String  COL_settingvalue = "settingvalue";
    // 长度/位数 length
    public static final String  COL_lenth = "length";
    // 步长/递增 step
    public static final String  COL_step = "step";
    // 填充字符 addchar
    public static final String  COL_addchar = "addchar";
    // 填充方式 addstyle
    public static final String  COL_addstyle = "addstyle";
    // 截取方式 cutstyle
    public static final String  COL_cutstyle = "cutstyle";
    // 适用性(数字序号) isnumaccord
    public static final String  COL_isnumaccord = "isnumaccord";
    // 分录标识符  entrysplitsign
    public static final String  COL_entrysplitsign = "entrysplitsign";

    /**条码分段 对象关系标识*/
    //单据头 lotcoderule
    public static final String HEAD_lotcoderule = "lotcoderule";
    // 物料 material
    public static final String HEAD_materiel = "material";
    // 是否符合属性 accordprop
    public static final String HEAD_accordprop = "accordprop";
    // 最大流水号 maxserial
    public static final String HEAD_maxserial = "maxserial";
    // 分割符 splitsign
    public static final String HEAD_splitsign = "splitsign";
}
