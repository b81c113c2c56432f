/*
 * Checks TrackNumberProcessor on pm_x bills, passing entity and column names in a params map. The
 * first test sets up a lot-code rule marked useintracknumber, plus bill rows whose requiretypes
 * trace by GZ001 or GZ002. It checks that autoGenerateTrackNumber creates bd_tracknumber records
 * keyed by entry pk for the GZ001 rows only. It also checks that updateTrackNumber renumbers a
 * record and deleteTrackNumber treats linked and unlinked records differently. The second test
 * checks that stored track numbers pointing at entries the bills lack come back under
 * DELTRACKNUMBER.
 */
package kd.bd.sbd.business.helper;

import static kd.host.TestData.entry;
import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static kd.host.TestData.withEntry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.TestData;

class TrackNumberProcessorTest {

    /**
     * Saves a bd_requiretype whose number and single traceway entry both use the given code.
     */
    private static DynamicObject requireType(String traceWay) {
        DynamicObject type = row("bd_requiretype", "number", traceWay);
        entry(type, "traceway", "fbasedataid", save("bd_traceway", "number", traceWay));
        return save(type);
    }

    /**
     * Reloads from storage. The test asserts null once a record is deleted.
     */
    private static DynamicObject stored(DynamicObject trackNumber) {
        return BusinessDataServiceHelper.loadSingle(trackNumber.getPkValue(), "bd_tracknumber");
    }

    @Test
    void orderDrivenRowsGetTrackNumbersThatCanBeRenumberedAndDeleted() {
        TestData.reset();
        save("bos_org", "number", "ROOT");
        DynamicObject constant = save("bd_lotcodeitem", "name", "前缀", "type", "D");
        DynamicObject serial = save("bd_lotcodeitem", "name", "流水号", "type", "E");
        DynamicObject rule = row("bd_lotcoderule", "number", "TN", "useintracknumber", true, "enable", "1");
        // The first item contributes the constant "TN" with no separator before it.
        entry(rule, "entryentity", "lotprop", constant, "settingvalue", "TN", "entrysplitsign", "");
        // The second item is a serial that starts at 1, is padded to 4 digits, steps by 1 and is
        // preceded by "-", so numbers come out TN-0001, TN-0002 and so on.
        entry(rule, "entryentity", "lotprop", serial, "settingvalue", "1", "length", 4, "step", 1, "entrysplitsign", "-");
        save(rule);
        DynamicObject mto = requireType("GZ001");
        DynamicObject stock = requireType("GZ002");
        DynamicObject material = save("bd_material", "number", "M1");
        DynamicObject bill = row("pm_x", "billno", "P01");
        // Four rows in order: GZ001, GZ002, GZ001 and no requiretype. Only rows 1 and 3 get
        // numbers, hence 2 results.
        for (DynamicObject type : Arrays.asList(mto, stock, mto, null)) {
            entry(bill, "billentry", "material", material, "requiretype", type);
        }
        save(bill);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
        Map<String, Object> params = new HashMap<>();
        params.put("bills", new DynamicObject[] {bill});
        params.put("billNumber", "billno");
        // billType is the metadata of pm_x. The second test leaves it out and passes a rule
        // instead.
        params.put("billType", TestData.entity("pm_x"));
        params.put("entityName", "pm_x");
        params.put("entryName", "billentry");
        params.put("materialColName", "billentry.material");
        params.put("seqColName", "seq");
        params.put("tracknumberColName", "billentry.tracknumber");
        params.put("requiretypeColName", "billentry.requiretype");
        TrackNumberProcessor processor = new TrackNumberProcessor();

        // The result maps each entry pk, as a string, to its new bd_tracknumber.
        Map<String, Object> result = processor.autoGenerateTrackNumber(params);

        DynamicObject first = (DynamicObject) result.get(rows.get(0).getPkValue().toString());
        DynamicObject third = (DynamicObject) result.get(rows.get(2).getPkValue().toString());
        assertEquals(2, result.size());
        // Number, source bill number and trackstatus joined by "|": TN-0001 from P01 with status
        // "0".
        assertEquals("TN-0001|P01|0", stored(first).getString("number") + "|" + stored(first).getString("sourcebillno") + "|"
                + stored(first).getString("trackstatus"));
        // The next GZ001 row takes the next serial.
        assertEquals("TN-0002", stored(third).getString("number"));

        Map<String, Object> renumber = new HashMap<>();
        renumber.put("tnnumber", "TN-0009");
        // The key "sourcebillentryreq" sets the stored sourcebillentryseq to "3".
        renumber.put("sourcebillentryreq", "3");
        // Keyed by the entry pk string, like the generate result.
        processor.updateTrackNumber(Collections.singletonMap(rows.get(2).getPkValue().toString(), renumber));
        assertEquals("TN-0009|3", stored(third).getString("number") + "|" + stored(third).getString("sourcebillentryseq"));

        // Only row 1 is linked to its track number and saved. Row 3 stays unlinked.
        rows.get(0).set("tracknumber", first);
        save(bill);
        processor.deleteTrackNumber(Arrays.asList(rows.get(0).getPkValue().toString(), rows.get(2).getPkValue().toString()));
        // After delete, the linked record stays stored with trackstatus "1", while the unlinked
        // one is removed.
        assertEquals("1", stored(first).getString("trackstatus"));
        assertNull(stored(third));
    }

    @Test
    void trackNumbersThatEveryBillNoLongerKeepsAreAllReportedForDeletion() {
        TestData.reset();
        // Each bill has one empty entry row. The stored track numbers point at entry ids "91" and
        // "92", which neither bill has.
        DynamicObject first = save(withEntry(row("pm_x", "billno", "P01"), "billentry"));
        DynamicObject second = save(withEntry(row("pm_x", "billno", "P02"), "billentry"));
        save("bd_tracknumber", "number", "TN-1", "sourcebillid", first.getPkValue(), "sourcebillentryid", "91");
        save("bd_tracknumber", "number", "TN-2", "sourcebillid", second.getPkValue(), "sourcebillentryid", "92");
        Map<String, Object> params = new HashMap<>();
        params.put("bills", new DynamicObject[] {first, second});
        params.put("billNumber", "billno");
        params.put("entityName", "pm_x");
        params.put("entryName", "billentry");
        params.put("materialColName", "billentry.material");
        params.put("seqColName", "seq");
        params.put("tracknumberColName", "billentry.tracknumber");
        params.put("requiretypeColName", "billentry.requiretype");
        // A bare rule row is passed directly under "rule".
        params.put("rule", row("bd_lotcoderule"));

        // Orphan entry ids from both bills end up in the one DELTRACKNUMBER set.
        assertEquals(Set.of("91", "92"), new TrackNumberProcessor().autoGenerateTrackNumber(params).get("DELTRACKNUMBER"));
    }
}
