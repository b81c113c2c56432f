/*
 * Gives the base audit push handler the entity type and conversion rule id of the MFTINFO push
 * target, so audited materials are pushed there.
 */
package kd.bd.master.event;

import kd.bd.master.enums.MaterialInfoPushTargetEntityTypeEnum;

public class MaterialAuditAutoPushMftEvent extends BaseMaterialAuditAutoPushEvent {
    @Override
    protected  String getPushTarget() {
        return MaterialInfoPushTargetEntityTypeEnum.MFTINFO.getEntityType();
    }

    @Override
    protected String getBotpId() {
        return MaterialInfoPushTargetEntityTypeEnum.MFTINFO.getBotpId();
    }
}
