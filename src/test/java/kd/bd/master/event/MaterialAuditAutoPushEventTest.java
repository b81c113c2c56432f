/*
 * Tests the material audit handlers that push audited materials to their business infos. bindRule
 * registers a conversion rule from material to each target entity named by the enum, and infos
 * counts a master's target rows. The first test subscribes the purchase and sales handlers, fires
 * the audit event twice and checks that no info is duplicated. The second calls handlers directly:
 * a push of a missing material throws, and the plan handler returns the event id when the plan app
 * is absent.
 */
package kd.bd.master.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.master.enums.MaterialInfoPushTargetEntityTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.host.BizEvents;
import kd.host.ConvertRule;
import kd.host.TestData;

class MaterialAuditAutoPushEventTest {

    /**
     * Event number used both to subscribe and to fire.
     */
    private static final String AUDIT = "bd_material_audit";

    @BeforeEach
    void setUp() {
        TestData.resetWithRoot();
    }

    private static void bindRule(MaterialInfoPushTargetEntityTypeEnum target) {
        // Rule id and target entity come from the enum, so the handlers find the rule they push
        // with.
        ConvertRule.bind(target.getBotpId(), "bd_material", target.getEntityType())
                .map("masterid_id", "id").map("createorg", "createorg");
    }

    private static int infos(String entity, Object masterId) {
        // Number of target rows whose masterid is the given material.
        return QueryServiceHelper.query(entity, "id", new QFilter[] {new QFilter("masterid", "=", masterId)}).size();
    }

    @Test
    void auditedMaterialsArePushedToTheirBusinessInfosOnce() {
        DynamicObject org = TestData.save("bos_org", "number", "O1", "name", "org");
        DynamicObject m1 = TestData.save("bd_material", "number", "M1", "status", "C", "createorg", org);
        DynamicObject m2 = TestData.save("bd_material", "number", "M2", "status", "C", "createorg", org);
        bindRule(MaterialInfoPushTargetEntityTypeEnum.PURCHASEINFO);
        bindRule(MaterialInfoPushTargetEntityTypeEnum.SALINFO);
        BizEvents.subscribe(AUDIT, MaterialAuditAutoPushPurEvent.class.getName(), MaterialAuditAutoPushSalEvent.class.getName());

        // Material ids are passed as strings.
        List<Object> handled = BizEvents.fire(AUDIT, "bd_material", List.of(m1.getPkValue().toString(), m2.getPkValue().toString()));

        assertEquals(2, handled.size());
        for (DynamicObject m : new DynamicObject[] {m1, m2}) {
            // One purchase info and one sales info per material.
            assertEquals(1, infos("bd_materialpurchaseinfo", m.getPkValue()));
            assertEquals(1, infos("bd_materialsalinfo", m.getPkValue()));
        }
        // Auditing again: the "already pushed" reports are not failures, and nothing is pushed twice.
        BizEvents.fire(AUDIT, "bd_material", List.of(m1.getPkValue().toString()));
        assertEquals(1, infos("bd_materialpurchaseinfo", m1.getPkValue()));
    }

    @Test
    void aFailedPushFailsTheEventAndPlanInfoIsSkippedWithoutItsApp() {
        bindRule(MaterialInfoPushTargetEntityTypeEnum.INVENTORYINFO);
        // After the reset, no material has id 404, so the inventory push fails and the handler
        // throws with that id in its message.
        KDBizException e = assertThrows(KDBizException.class,
                () -> new MaterialAuditAutoPushInvEvent().handleEvent(new kd.bos.bec.model.EntityEvent(1L, "bd_material", List.of("404"))));
        assertTrue(e.getMessage().contains("404"));

        // No plan app installed: the plan event pushes nothing and still counts as handled.
        assertEquals(7L, new MaterialAuditAutoPushPlanEvent().handleEvent(new kd.bos.bec.model.EntityEvent(7L, "bd_material", List.of("404"))));
    }
}
