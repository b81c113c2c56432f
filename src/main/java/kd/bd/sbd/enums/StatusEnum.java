/*
 * Document status codes "A", "B" and "C" for DRAFT, SUBMIT and AUDIT, each paired with a text
 * loaded through ResManager from bd-sbd-common. The instance getName loads the text anew through
 * getEnumName. The static getName(String) returns the stored text of the constant whose code
 * equals the argument, or null if no code does.
 */
package kd.bd.sbd.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum StatusEnum {
    DRAFT(getDraftName(),"A"),
    SUBMIT(getSubmitName(),"B"),
    AUDIT(getAuditName(),"C")
    ;
    private String name;
    private String value;
    StatusEnum(String name, String value){
        this.name = name;
        this.value = value;
    }

    private static String getDraftName() {

        return ResManager.loadKDString("暂存", "StatusEnum_0", "bd-sbd-common");
    }

    private static String getSubmitName() {

        return ResManager.loadKDString("已提交", "StatusEnum_1", "bd-sbd-common");
    }

    private static String getAuditName() {

        return ResManager.loadKDString("已审核", "StatusEnum_2", "bd-sbd-common");
    }

    private String getEnumName() {
        switch (this) {
            case DRAFT:
                return getDraftName();
            case SUBMIT:
                return getSubmitName();
            case AUDIT:
                return getAuditName();
            default:
                return "";
        }
    }

    public String getName() {
        return getEnumName();
    }

    public String getValue() {
        return value;
    }

    public static String getName(String value) {
        String name = null;
        for (StatusEnum status : StatusEnum.values()) {
            // Scans in declaration order and stops at the first hit; "C" resolves to AUDIT's
            // stored text, while an unknown code or null leaves name as null.
            if (status.getValue().equals(value)) {
                name = status.name;
                break;
            }
        }
        return name;
    }
}
