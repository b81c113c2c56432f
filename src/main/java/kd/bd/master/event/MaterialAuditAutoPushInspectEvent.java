/*
 * Gives the base audit push handler the entity type and conversion rule id of the INSPECTINFO push
 * target, so audited materials are pushed there.
 */
package kd.bd.master.event;

import kd.bd.master.enums.MaterialInfoPushTargetEntityTypeEnum;

public class MaterialAuditAutoPushInspectEvent extends BaseMaterialAuditAutoPushEvent {
    @Override
    protected  String getPushTarget() {
        return MaterialInfoPushTargetEntityTypeEnum.INSPECTINFO.getEntityType();
    }

    @Override
    protected String getBotpId() {
        return MaterialInfoPushTargetEntityTypeEnum.INSPECTINFO.getBotpId();
    }
}
