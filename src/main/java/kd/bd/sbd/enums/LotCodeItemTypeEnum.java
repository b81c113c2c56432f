/*
 * Maps the one-letter codes "A" to "E" used for lot code segment types onto enum constants with
 * display texts. Each constant's constructor receives a text loaded through
 * ResManager.loadKDString from the bd-sbd-common resource. getEnumName calls the same private
 * helpers again whenever the instance getName runs. Both static lookups scan values() in
 * declaration order: getName(String) returns null when nothing matches, and
 * getLotCodeItemTypeEnumByValue throws instead.
 */
package kd.bd.sbd.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 批号条码段类型 - 枚举类
 */
@SdkDeprecated
public enum LotCodeItemTypeEnum {
    @SdkDeprecated
    TXT(getTxtName(), "A"),
    @SdkDeprecated
    DATE(getDateName(), "B"),
    @SdkDeprecated
    SEQ(getSeqName(), "C"),
    @SdkDeprecated
    CONST(getCountName(), "D"),
    @SdkDeprecated
    SERIALNUM(getSerialNumName(), "E");
    /**
     * Text captured once at construction; only the static getName(String) reads it, while the
     * instance getName loads the text again.
     */
    private String name;
    private String value;

    @SdkDeprecated
    LotCodeItemTypeEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @SdkDeprecated
    private static String getTxtName() {

        return ResManager.loadKDString("文本", "LotCodeItemTypeEnum_0", "bd-sbd-common");
    }

    @SdkDeprecated
    private static String getDateName() {

        return ResManager.loadKDString("日期", "LotCodeItemTypeEnum_1", "bd-sbd-common");
    }

    @SdkDeprecated
    private static String getSeqName() {

        return ResManager.loadKDString("行号", "LotCodeItemTypeEnum_2", "bd-sbd-common");
    }

    @SdkDeprecated
    private static String getCountName() {

        return ResManager.loadKDString("常量", "LotCodeItemTypeEnum_3", "bd-sbd-common");
    }

    @SdkDeprecated
    private static String getSerialNumName() {

        return ResManager.loadKDString("流水号", "LotCodeItemTypeEnum_4", "bd-sbd-common");
    }

    @SdkDeprecated
    private String getEnumName() {
        // Runs the resource lookup on every call instead of returning the stored name field, so
        // the two getName methods read the text from different sources.
        switch (this) {
        case TXT:
            return getTxtName();
        case DATE:
            return getDateName();
        case SEQ:
            return getSeqName();
        case CONST:
            return getCountName();
        case SERIALNUM:
            return getSerialNumName();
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
        for (LotCodeItemTypeEnum type : LotCodeItemTypeEnum.values()) {
            // The comparison starts from the constant's value, so a null argument matches nothing
            // and yields null rather than throwing; matching is exact and case-sensitive, so "a"
            // also yields null.
            if (type.getValue().equals(value)) {
                name = type.name;
                break;
            }
        }
        return name;
    }

    @SdkDeprecated
    public static LotCodeItemTypeEnum getLotCodeItemTypeEnumByValue(String value) {
        for (LotCodeItemTypeEnum e : LotCodeItemTypeEnum.values()) {
            // Uses the same exact match as getName(String), but a miss, null included, throws a
            // KDBizException that carries the rejected value, e.g. "error value data : F".
            if (e.value.equals(value)) {
                return e;
            }
        }
        throw new KDBizException("error value data : " + value);
    }

}
