/*
 * Gives the base audit push handler the PLANINFO entity type and rule id; the base skips this push
 * when mpdm_materialplan is absent.
 */
package kd.bd.master.event;

import kd.bd.master.enums.MaterialInfoPushTargetEntityTypeEnum;

public class MaterialAuditAutoPushPlanEvent extends BaseMaterialAuditAutoPushEvent {
    @Override
    protected  String getPushTarget() {
        return MaterialInfoPushTargetEntityTypeEnum.PLANINFO.getEntityType();
    }

    @Override
    protected String getBotpId() {
        return MaterialInfoPushTargetEntityTypeEnum.PLANINFO.getBotpId();
    }
}
