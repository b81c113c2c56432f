/*
 * Tests that MaterialStandardUtils.getGroupStandard finds material group standards created by the
 * given org or by orgs above it on the org structure path of the control view. The view is tied to
 * bd_material through a control strategy row. Org C sits at path A!B!C, and standards are placed
 * on A, on C itself and on an org D outside the path.
 */
package kd.bd.sbd.utils;

import static kd.host.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.host.TestData;

class MaterialStandardUtilsTest {

    @Test
    void groupStandardsAreThoseCreatedOnTheOrgsStructurePath() {
        TestData.reset();
        DynamicObject view = save("bos_org_viewschema", "number", "01");
        // The control strategy links bd_material to view 01, and the structure row for C is stored
        // under that same view.
        save("bd_bdctrlstrtgy", "entity", "bd_material", "ctrlview", view);
        DynamicObject top = save("bos_org", "number", "A", "enable", "1");
        save("bos_org", "number", "B", "enable", "1");
        DynamicObject own = save("bos_org", "number", "C", "enable", "1");
        DynamicObject aside = save("bos_org", "number", "D", "enable", "1");
        // Only C gets a structure row, and its longnumber A!B!C puts A and B above it. B creates
        // no standard.
        save("bos_org_structure", "view", view, "org", own, "longnumber", "A!B!C");
        DynamicObject shared = save("bd_materialgroupstandard", "number", "S1", "createorg", top, "enable", "1");
        DynamicObject disabled = save("bd_materialgroupstandard", "number", "S2", "createorg", own, "enable", "0");
        // S3 belongs to D, which is not on C's path, so neither call below returns it.
        save("bd_materialgroupstandard", "number", "S3", "createorg", aside, "enable", "1");

        // With true only the enabled standards on the path are returned, leaving S1. With false
        // the disabled S2 owned by C is included as well.
        assertEquals(new HashSet<>(Arrays.asList(shared.getLong("id"))),
                MaterialStandardUtils.getGroupStandard("bd_material", own.getLong("id"), true));
        assertEquals(new HashSet<>(Arrays.asList(shared.getLong("id"), disabled.getLong("id"))),
                MaterialStandardUtils.getGroupStandard("bd_material", own.getLong("id"), false));
    }
}
