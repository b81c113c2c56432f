/*
 * Gives the base audit push handler the entity type and conversion rule id of the INVENTORYINFO
 * push target, so audited materials are pushed there.
 */
package kd.bd.master.event;

import kd.bd.master.enums.MaterialInfoPushTargetEntityTypeEnum;

public class MaterialAuditAutoPushInvEvent extends BaseMaterialAuditAutoPushEvent {
    @Override
    protected  String getPushTarget() {
        return MaterialInfoPushTargetEntityTypeEnum.INVENTORYINFO.getEntityType();
    }

    @Override
    protected String getBotpId() {
        return MaterialInfoPushTargetEntityTypeEnum.INVENTORYINFO.getBotpId();
    }
}
