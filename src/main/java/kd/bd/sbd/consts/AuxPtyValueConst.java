/*
 * String keys for the auxiliary-property value form: header fields, entry rows with default,
 * enabled and value id, number and names fields, and the entry toolbar with its reset and add-row
 * buttons.
 */
package kd.bd.sbd.consts;

/**
 * @Description 辅助属性值常量
 */
public class AuxPtyValueConst {

	public static final String MATERIAL = "material";
	public static final String AUXPTY = "auxpty";
	public static final String ENTRYENTITY = "entryentity";
	public static final String ISDEFAULT = "isdefault";
	public static final String APVALUEID = "auxptyvalueid";
	public static final String APVALUENUM = "apvaluenum";
	public static final String APVALUENAMES = "apvaluenames";
	public static final String ISENABLE = "isenable";

	public static final String ENTRYTOOLBAR= "advcontoolbarap";
	public static final String BTNRESET = "btnreset";
	public static final String BTNADDROW = "btn_addrow";

}
