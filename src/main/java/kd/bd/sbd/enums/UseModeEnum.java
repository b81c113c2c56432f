/*
 * Two data use modes, TOTAL with code "A" and CUT with code "B", with display texts loaded through
 * ResManager from bd-sbd-common. getName loads the text through getEnumName.
 * getUseModeEnumEnumByValue turns a stored code back into a constant and throws on any code it
 * does not recognize.
 */
package kd.bd.sbd.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 数据使用模式 - 枚举类
 *
 */
@SdkDeprecated
public enum UseModeEnum {

    TOTAL("A", getTotalName()),
    CUT("B", getCutName());

    private String value;
    private String name;

    /**
     * Unlike the other enums in this package, this constructor takes the code first and the text
     * second, so a new constant must pass its arguments in that order.
     */
    UseModeEnum(String value, String name){
        this.value = value;
        this.name = name;
    }

    private static String getTotalName() {

        return ResManager.loadKDString("完全取值", "UseModeEnum_0", "bd-sbd-common");
    }

    private static String getCutName() {

        return ResManager.loadKDString("属性截断", "UseModeEnum_1", "bd-sbd-common");
    }

    private String getEnumName() {
        switch (this) {
            case TOTAL:
                return getTotalName();
            case CUT:
                return getCutName();
            default:
                return "";
        }
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return getEnumName();
    }

    public static UseModeEnum getUseModeEnumEnumByValue(String value) {
        for (UseModeEnum e : UseModeEnum.values()) {
            // Exact match on the code: "B" returns CUT, while any other input, null included,
            // throws a KDBizException naming the value, e.g. "error UseModevalue data : C".
            if (e.value.equals(value)) {
                return e;
            }
        }
        throw new KDBizException("error UseModevalue data : " + value);
    }
}
