/*
 * Tests how BOMVersionUtil creates versions from the default version rule and reads the fmm app
 * parameters for each org. The data store is reset first, and then a default rule with versions V1
 * and V2, its F7 entry mirror rows and two stored BOMs for the same material are set up. The two
 * createAndGetBomVersion calls must run in this order, because the second BOM's version depends on
 * the first BOM already holding V1.
 */
package kd.bd.sbd.utils;

import static kd.host.TestData.entry;
import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.host.TestData;

class BOMVersionUtilTest {

    @Test
    void bomsGetTheNextFreeVersionOfTheDefaultRuleAndParametersAreRead() {
        // Reset clears the store, so this test depends on no data left over from other tests.
        TestData.reset();
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject material = save("bd_material", "number", "M01");
        DynamicObject mftInfo = save("bd_materialmftinfo", "masterid", material, "createorg", org);
        // Marked as the default rule, with multype ",A,", so a BOM type that has no rule of its
        // own can still get versions from it.
        DynamicObject rule = row("bd_bomversionrule_new", "number", "R01", "status", "C", "enable", "1", "multype", ",A,",
                "isdefault", true);
        for (String version : new String[] {"V1", "V2"}) {
            entry(rule, "entryentity", "version", version);
        }
        save(rule);
        // Each saved entry is mirrored into the F7 entity with the same id, and its seq is carried
        // over as entryseq (1 for V1, 2 for V2).
        for (DynamicObject e : rule.getDynamicObjectCollection("entryentity")) {
            save("bd_bomversionruleentry_f7", "id", e.getPkValue(), "version", e.getString("version"), "entryseq", e.getInt("seq"));
        }
        // Versioning is off on this type, and the test name says such BOMs take their versions
        // from the default rule.
        DynamicObject type = save("mpdm_bomtype", "number", "T1", "isversion", false);
        DynamicObject first = save("pdm_mftbom", "createorg", org, "material", mftInfo, "materialid", material, "type", type);
        DynamicObject second = save("pdm_mftbom", "createorg", org, "material", mftInfo, "materialid", material, "type", type);

        DynamicObject v1 = BOMVersionUtil.createAndGetBomVersion(first, true, null);
        // The new version is named V1, its number follows material-rule-bom-version
        // (M01-R01-bom-V1), and srcbillid points back to the BOM.
        assertEquals("V1|M01-R01-bom-V1|" + first.getPkValue(), v1.getString("name") + "|" + v1.getString("number") + "|"
                + v1.getString("srcbillid"));
        // The first BOM must be stored holding V1 before the second call, or the second BOM would
        // not be pushed on to V2.
        first.set("version", v1);
        save(first);
        assertEquals("V2", BOMVersionUtil.createAndGetBomVersion(second, true, null).getString("name"));
        // With false as the second argument, a BOM that already holds a version gets that same
        // version back rather than a new one.
        assertEquals(v1.getPkValue(), BOMVersionUtil.createAndGetBomVersion(first, false, null).getPkValue());

        // The fmm app is registered with the fixed id fmm-app, so that appParams can attach
        // parameters to it for the org.
        save("bos_devportal_bizapp", "id", "fmm-app", "number", "fmm", "orgfunc", "");
        TestData.appParams("fmm-app", org.getLong("id"), Collections.singletonMap("bomsubmitautogenvera", Boolean.FALSE));
        // Only bomsubmitautogenvera is set, to false. Entry versions are therefore expected off,
        // co-product entry versions on, and the program-version switch off.
        assertFalse(BOMVersionUtil.isAutoGenEntryVersion(org.getLong("id")));
        assertTrue(BOMVersionUtil.isAutoGenCopEntryVersion(org.getLong("id")));
        assertFalse(BOMVersionUtil.isEnableProgrameVersion(org.getLong("id")));
    }
}
