/*
 * Calls several base-data services through the dispatch helper, and through ServiceFactory for
 * track numbers, against records built in data. These are an org, a material, and an inventory
 * record whose strategy group gives mainType's strategy priority 2 and otherType's priority 1. A
 * configuration maps dimension D1 of bill im_x to field billentry.qty. The tests check
 * require-type resolution by org and material, and the fields each inventory record or require
 * type leaves unupdated, returned as a {"setnull":[...]} string. They also check business types
 * from bill type parameters, material attribute sync, and track-number update and delete.
 */
package kd.bd.sbd.mservice;

import static kd.host.TestData.entry;
import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bd.sbd.mservice.api.TrackNumberService;
import kd.bd.sbd.servicehelper.ServiceFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.host.TestData;

class SbdServicesTest {
    private DynamicObject org;
    private DynamicObject material;
    private DynamicObject inventory;
    private DynamicObject mainType;
    private DynamicObject otherType;

    private static Object call(String service, String method, Object... args) {
        // Every call targets app "scm", cloud "sbd" and returns a plain Object, so callers cast
        // the result.
        return DispatchServiceHelper.invokeBizService("scm", "sbd", service, method, args);
    }

    /**
     * When noUpdateDim is given, it becomes the type's only noupdateinvdim entry, and that entry
     * links the type to a configured field.
     */
    private static DynamicObject requireType(String number, DynamicObject noUpdateDim) {
        DynamicObject type = row("bd_requiretype", "number", number, "status", "C", "enable", "1", "projectreq", "0");
        if (noUpdateDim != null) {
            entry(type, "noupdateinvdim", "fbasedataid", noUpdateDim);
        }
        return save(type);
    }

    /**
     * Saves a group of exactly two strategies with the given priorities.
     */
    private static DynamicObject group(DynamicObject strategy, int priority, DynamicObject other, int otherPriority) {
        DynamicObject group = row("bd_manustrategygroup", "status", "C", "enable", "1");
        entry(group, "entryentity", "manustrategy", strategy, "priority", priority);
        entry(group, "entryentity", "manustrategy", other, "priority", otherPriority);
        return save(group);
    }

    private static DynamicObject strategy(DynamicObject requireType) {
        return save("bd_manustrategy", "requiretype", requireType, "status", "C", "enable", "1");
    }

    /** An inventory record whose group holds two strategies; the one of priority 2 leads to mainType. */
    @BeforeEach
    void data() {
        TestData.reset();
        org = save("bos_org", "number", "O1");
        material = save("bd_material", "number", "M1");
        DynamicObject dim = save("bd_manustrategydim", "number", "D1");
        mainType = requireType("RT1", dim);
        otherType = requireType("RT2", null);
        DynamicObject group = group(strategy(mainType), 2, strategy(otherType), 1);
        inventory = save("bd_materialinventoryinfo", "masterid", material, "createorg", org, "status", "C",
                "enable", "1", "manustrategygroup", group);
        DynamicObject config = row("bd_manustrconfig", "status", "C", "enable", "1");
        // The dimension D1 is mapped to "billentry.qty", and this mapping is where "qty" in the
        // setnull results comes from.
        DynamicObject bill = entry(config, "entryentity", "billentity", TestData.entity("im_x"), "alonedemandtype", "A");
        entry(bill, "subentryentity", "dimension", dim, "field", "billentry.qty");
        save(config);
    }

    @Test
    void ownInventoryRecordBeatsSharedOneAndUnauditedTypeGivesZero() {
        DynamicObject otherOrg = save("bos_org", "number", "O2");
        // A second record for the same material from another org, with ctrlstrategy "5". Both
        // strategies in its group point to otherType.
        save("bd_materialinventoryinfo", "masterid", material, "createorg", otherOrg, "ctrlstrategy", "5",
                "status", "C", "enable", "1", "manustrategygroup", group(strategy(otherType), 9, strategy(otherType), 9));
        Map<Long, Set<Long>> param = Collections.singletonMap(org.getLong("id"), Collections.singleton(material.getLong("id")));
        // Result keys are the org key and the material key joined as a string.
        String key = org.getPkValue() + "" + material.getPkValue();
        // The org's own record wins, and its priority-2 strategy gives mainType.
        assertEquals(mainType.getLong("id"), ((Map<?, ?>) call("RequireTypeService", "getRequireType", param, "im_x")).get(key));
        // With the own record at status A, the answer falls back to the shared record and gives
        // otherType.
        inventory.set("status", "A");
        save(inventory);
        assertEquals(otherType.getLong("id"), ((Map<?, ?>) call("RequireTypeService", "getRequireType", param, "im_x")).get(key));
        // With otherType at status B, the answer becomes 0.
        otherType.set("status", "B");
        save(otherType);
        assertEquals(0L, ((Map<?, ?>) call("RequireTypeService", "getRequireType", param, "im_x")).get(key));
    }

    @Test
    void noUpdateFieldsAreTheConfiguredFieldsOfTheRequireTypeDimensions() {
        String setNull = "{\"setnull\":[\"qty\"]}";
        Set<Object> inventories = new HashSet<>(Collections.singleton(inventory.getPkValue()));
        // Results are keyed by inventory key. The record leads to mainType, then through D1 to
        // billentry.qty, giving "qty".
        assertEquals(Collections.singletonMap(inventory.getPkValue(), setNull),
                call("NoUpdateInvService", "getNoUpdateFields", "im_x", "billentry", inventories));
        Map<Object, Set<Object>> orgMaterials = Collections.singletonMap(org.getPkValue(), Collections.singleton(material.getPkValue()));
        // getNewNoUpdateFields takes org-to-materials input and keys its result by the joined org
        // and material string.
        assertEquals(Collections.singletonMap(org.getPkValue() + "" + material.getPkValue(), setNull),
                call("NoUpdateInvService", "getNewNoUpdateFields", "im_x", "billentry", orgMaterials));
        Set<Object> types = new HashSet<>(java.util.Arrays.asList(mainType.getPkValue(), otherType.getPkValue()));
        Map<?, ?> byType = (Map<?, ?>) call("NoUpdateInvService", "getNoUpdateFieldsByRequireType", "im_x", "billentry", types);
        assertEquals(setNull, byType.get(mainType.getPkValue()));
        // otherType has no dimensions, so it maps to an empty string rather than being absent.
        assertEquals("", byType.get(otherType.getPkValue()));
        // Bill im_y has no configuration, so the result is an empty map.
        assertEquals(Collections.emptyMap(), call("NoUpdateInvService", "getNoUpdateFields", "im_y", "billentry", inventories));
    }

    @Test
    void recordsWithoutAGroupOrAPriorityStillGetAnAnswer() {
        DynamicObject group = row("bd_manustrategygroup", "status", "C", "enable", "1");
        // Even with no priority on its entry, the grouped record still leads to mainType's "qty".
        // A record with no group gets "".
        entry(group, "entryentity", "manustrategy", strategy(mainType));
        Object unprioritised = save("bd_materialinventoryinfo", "status", "C", "enable", "1", "manustrategygroup", save(group)).getPkValue();
        Object ungrouped = save("bd_materialinventoryinfo", "status", "C", "enable", "1").getPkValue();
        assertEquals(Map.of(unprioritised, "{\"setnull\":[\"qty\"]}", ungrouped, ""), call("NoUpdateInvService", "getNoUpdateFields",
                "im_x", "billentry", new HashSet<>(java.util.Arrays.asList(unprioritised, ungrouped))));
    }

    @Test
    void severalBillEntriesAreNarrowedToTheOneWhoseKitCheckFieldIsOnTheEntry() {
        row("im_x").getDynamicObjectCollection("billentry");
        // mainType is reloaded to fetch its dimension D1.
        DynamicObject dim = BusinessDataServiceHelper.loadSingle(mainType.getPkValue(), "bd_requiretype")
                .getDynamicObjectCollection("noupdateinvdim").get(0).getDynamicObject("fbasedataid");
        DynamicObject kitCheck = save("bd_manustrategydim", "number", "GZ007");
        DynamicObject config = row("bd_manustrconfig", "status", "C", "enable", "1");
        // im_x now has three configuration entries. Only the one whose GZ007 dimension field lies
        // on billentry counts, so the result is "baseqty". Neither "qty" from data nor the
        // otherentry fields appear.
        DynamicObject onEntry = entry(config, "entryentity", "billentity", TestData.entity("im_x"));
        entry(onEntry, "subentryentity", "dimension", kitCheck, "field", "billentry.qty");
        entry(onEntry, "subentryentity", "dimension", dim, "field", "billentry.baseqty");
        DynamicObject elsewhere = entry(config, "entryentity", "billentity", TestData.entity("im_x"));
        entry(elsewhere, "subentryentity", "dimension", kitCheck, "field", "otherentry.amount");
        entry(elsewhere, "subentryentity", "dimension", dim, "field", "otherentry.price");
        save(config);
        Set<Object> inventories = new HashSet<>(Collections.singleton(inventory.getPkValue()));
        assertEquals(Collections.singletonMap(inventory.getPkValue(), "{\"setnull\":[\"baseqty\"]}"),
                call("NoUpdateInvService", "getNoUpdateFields", "im_x", "billentry", inventories));
    }

    @Test
    void bizTypesOfTheBillTypesComeFromTheirParameters() {
        // The delete leaves bill type 77 with exactly the one parameter row inserted next.
        DB.execute(DBRoute.of("sys"), "delete from t_bas_billtypeparameter where fbilltypeid = ?", new Object[] {77L});
        DB.execute(DBRoute.of("sys"), "insert into t_bas_billtypeparameter values ('im_x', 77, ?)", new Object[] {
            "{\"biztype_id\":5,\"entryentity\":[{\"biztypenumber_id\":6},{\"biztypenumber_id\":8,\"isdefault\":true}]}"});
        DynamicObjectCollection bills = new DynamicObjectCollection();
        bills.add(row("im_x", "billtype_id", 77L));
        JSONObject result = (JSONObject) call("IBizTypeConfigService", "getBiztypeByDynamicObjects", bills);
        assertEquals("0000", result.get("respCode"));
        // The list is the default entry type 8 first, then header type 5, then the remaining type
        // 6.
        assertEquals(Collections.singletonMap(77L, java.util.Arrays.asList(8L, 5L, 6L)), result.get("data"));
        // An empty collection gives respCode "9999".
        assertEquals("9999", ((JSONObject) call("IBizTypeConfigService", "getBiztypeByDynamicObjects", new DynamicObjectCollection()))
                .get("respCode"));
    }

    @Test
    void materialAttributeIsSavedOnManufacturingInfosExceptTheKeepCode() {
        // Two manufacturing records of the same material, both starting at "10030".
        DynamicObject changed = save("bd_materialmftinfo", "masterid", material, "materialattr", "10030");
        DynamicObject kept = save("bd_materialmftinfo", "masterid", material, "materialattr", "10030");
        Map<Long, String> attrs = new java.util.HashMap<>();
        attrs.put(changed.getLong("id"), "10040");
        // Asking for "10060" leaves that record unchanged and out of both successIds and errorMap.
        attrs.put(kept.getLong("id"), "10060");
        Map<?, ?> result = (Map<?, ?>) call("IMaterialMftInfoService", "materialMftInfoAttrSync", attrs);
        assertEquals(Collections.singletonList(changed.getPkValue()), result.get("successIds"));
        assertEquals(Collections.emptyMap(), result.get("errorMap"));
        assertEquals("10040", BusinessDataServiceHelper.loadSingle(changed.getPkValue(), "bd_materialmftinfo").getString("materialattr"));
        assertEquals("10030", BusinessDataServiceHelper.loadSingle(kept.getPkValue(), "bd_materialmftinfo").getString("materialattr"));
    }

    @Test
    void trackNumbersAreRenumberedAndDeletedThroughTheService() {
        // Update and delete both find the track number by sourcebillentryid "11".
        DynamicObject tn = save("bd_tracknumber", "number", "TN-1", "sourcebillentryid", "11", "sourcebillentryseq", "1");
        // The map is keyed by source entry id, and tnnumber carries the new number.
        ServiceFactory.getService(TrackNumberService.class).updateTrackNumber(
                Collections.singletonMap("11", Map.<String, Object>of("tnnumber", "TN-2", "sourcebillentryreq", "1")));
        assertEquals("TN-2", BusinessDataServiceHelper.loadSingle(tn.getPkValue(), "bd_tracknumber").getString("number"));
        // Delete through the dispatch helper removes the record, so loadSingle returns null.
        call("TrackNumberService", "deleteTrackNumber", Collections.singletonList("11"));
        assertNull(BusinessDataServiceHelper.loadSingle(tn.getPkValue(), "bd_tracknumber"));
    }
}
