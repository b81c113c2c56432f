/*
 * Codes "A" to "D" for unit conversion directions: each of the two one-way directions, both ways
 * (UINVANDU2ND) and none (NONE). Each constant carries a text loaded through ResManager from
 * bd-sbd-common. The instance getName loads that text again through getEnumName. The static
 * getName(String) returns the text stored at construction for an exact code match.
 */
package kd.bd.sbd.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/*
 * 单位换算方向 - 枚举类
 *
 */

@SdkDeprecated
public enum UnitConvertDirEnum {
    @SdkDeprecated
    UINV_U2ND(getUinvU2ndName(),"A"),
    @SdkDeprecated
    U2ND_UINV(getU2ndUinvName(),"B"),
    @SdkDeprecated
    UINVANDU2ND(getUinvAndU2ndName(),"C"),
    @SdkDeprecated
    NONE(getNoneName(),"D"); 



    private String name;
    private String value;
    /**
     * Arguments come in the order (name, value); the text is fixed at class initialization and
     * only the static lookup reads it.
     */
    UnitConvertDirEnum(String name, String value){
        this.name = name;

        this.value = value;
    }

    private static String getUinvU2ndName() {

        return ResManager.loadKDString("库存单位-主辅单位", "UnitConvertDirEnum_0", "bd-sbd-common");
    }

    private static String getU2ndUinvName() {

        return ResManager.loadKDString("主辅单位-库存单位", "UnitConvertDirEnum_1", "bd-sbd-common");
    }

    private static String getUinvAndU2ndName() {

        return ResManager.loadKDString("互相换算", "UnitConvertDirEnum_4", "bd-sbd-common");
    }
    private static String getNoneName() {

        return ResManager.loadKDString("互不换算", "UnitConvertDirEnum_2", "bd-sbd-common");
    }

    private String getEnumName() {
        // The case order differs from declaration order, which has no effect because each case
        // returns directly.
        switch (this) {
            case UINV_U2ND:
                return getUinvU2ndName();
            case U2ND_UINV:
                return getU2ndUinvName();
            case NONE:
                return getNoneName();
	            case UINVANDU2ND:
	            	return getUinvAndU2ndName();
            default:
                return "";
        }
    }

    @SdkDeprecated
    public String getName() {
        return getEnumName();
    }

    @SdkDeprecated
    public String getValue() {
        return value;
    }

    @SdkDeprecated
    public static String getName(String value) {
        String name = null;
        for (UnitConvertDirEnum status : UnitConvertDirEnum.values()) {
            // Exact match on the code: "C" returns UINVANDU2ND's stored text, while an unmatched
            // code or null leaves name null.
            if (status.getValue().equals(value)) {
                name = status.name;
                break;
            }
        }
        return name;
    }
}
