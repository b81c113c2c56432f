/*
 * Gives the base audit push handler the entity type and conversion rule id of the CALINFO push
 * target, so audited materials are pushed there.
 */
package kd.bd.master.event;

import kd.bd.master.enums.MaterialInfoPushTargetEntityTypeEnum;

public class MaterialAuditAutoPushCalEvent extends BaseMaterialAuditAutoPushEvent {
    @Override
    protected  String getPushTarget() {
        return MaterialInfoPushTargetEntityTypeEnum.CALINFO.getEntityType();
    }

    @Override
    protected String getBotpId() {
        return MaterialInfoPushTargetEntityTypeEnum.CALINFO.getBotpId();
    }
}
