/*
 * Field keys for the price-term base data entity. DT names the entity, the header keys cover
 * basis, type, calculate time and description, and the ENTRY_ keys name the quote entry and its
 * columns.
 */
package kd.bd.sbd.consts;

/**
 * @Description: 基础数据-价格条款 实体字段常量
 */
public class BaseConditionConst extends SbdConst {
    public static final String DT = "bd_basecondition";

    /** 价格条款基础信息字段-头 **/
    public static final String BASIS = "basis";
    public static final String TYPE = "type";
    public static final String CALCULATETIME ="calculatetime";
    public static final String DESCRIPTION = "description";

    /** 报价信息分录标识 **/
    public static final String ENTRY_DT = "entry";
    /**
     * Column keys for ENTRY_DT start here. They belong to each entry row, not the header, so read
     * them from the rows of that entry.
     */
    public static final String ENTRY_ITEMNAME = "itemname";
    public static final String ENTRY_RATE = "rate";
    public static final String ENTRY_AMOUNT = "amount";
    public static final String ENTRY_ISPRE = "ispre";
    public static final String ENTRY_CONFIRMTYPE = "confirmtype";
    public static final String ENTRY_CONFIRMTYPENAME = "confirmtypename";
    public static final String ENTRY_CONFIRMTYPEDESC = "confirmtypedesc";
    public static final String ENTRY_CONFIRMTYPEDATA = "confirmtypedata";
    public static final String ENTRY_CONTROLSEND = "controlsend";
    public static final String ENTRY_PREPAYCTRLSTRATEGY = "prepayctrlstrategy";
    public static final String ENTRY_COMMENT = "comment";


}
