/*
 * Checks MFTBomValidateBusiness.isAuxpMustInput and isAuxpEnable. The data is a material that uses
 * aux properties and has one isaffectplan entry, its manufacturing info in org O1 with
 * isbompauxattmust set, and a plain material without aux properties. The two BOM types differ only
 * by purpose: "A" for bomType and "B" for costType.
 */
package kd.bd.sbd.business.pdm.service;

import static kd.host.TestData.entry;
import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.host.TestData;

class MFTBomValidateBusinessTest {

    @Test
    void auxPropertyIsRequiredOnlyWhenPlannedAndAskedForByTheManufacturingInfo() {
        TestData.reset();
        DynamicObject org = save("bos_org", "number", "O1");
        // entry() returns the new auxptyentry row, and getParent() gets back to the material so it
        // can be saved.
        DynamicObject material = save(entry(row("bd_material", "number", "M1", "isuseauxpty", true), "auxptyentry", "isaffectplan", true)
                .getParent());
        DynamicObject mftInfo = save("bd_materialmftinfo", "masterid", material, "createorg", org, "isbompauxattmust", true);
        DynamicObject plain = save("bd_material", "number", "M2", "isuseauxpty", false);
        DynamicObject bomType = row("mpdm_bomtype", "purpose", "A");
        DynamicObject costType = row("mpdm_bomtype", "purpose", "B");

        // Either the manufacturing info or the material itself works as the first argument.
        assertTrue(MFTBomValidateBusiness.isAuxpMustInput(mftInfo, bomType, org));
        assertTrue(MFTBomValidateBusiness.isAuxpMustInput(material, null, org));
        // A purpose "B" type gives false, while a null type gives true.
        assertFalse(MFTBomValidateBusiness.isAuxpMustInput(material, costType, org));
        // O2 has no manufacturing info for the material, so the answer is false.
        assertFalse(MFTBomValidateBusiness.isAuxpMustInput(material, null, save("bos_org", "number", "O2")));
        assertTrue(MFTBomValidateBusiness.isAuxpEnable(mftInfo, bomType, org));
        // plain does not use aux properties, so they are not enabled for it.
        assertFalse(MFTBomValidateBusiness.isAuxpEnable(plain, bomType, org));
    }
}
