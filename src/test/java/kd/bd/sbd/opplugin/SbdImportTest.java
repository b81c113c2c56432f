/*
 * Runs spreadsheet-style imports through Operations.runImport. Before that, each test saves the
 * materials, organisations and auxiliary properties that the import rows refer to. Rows are
 * ordered JSON objects, and base-data references are objects holding only a number. The map passed
 * last tells the import which entity each such field points to. Each test checks which rows failed
 * (counted from 1), the messages logged per row, and how many records were stored.
 */
package kd.bd.sbd.opplugin;

import static kd.host.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.host.Operations;

class SbdImportTest {

    /**
     * Arguments alternate key and value, and the ordered JSONObject keeps the columns in the given
     * order. An odd argument count fails on kv[i + 1].
     */
    private static JSONObject row(Object... kv) {
        JSONObject row = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            row.put((String) kv[i], kv[i + 1]);
        }
        return row;
    }

    private static JSONObject ref(String number) {
        return row("number", number);
    }

    /**
     * Counts records of the entity whose field equals the number, which gives 1 or 0 for a number
     * used once.
     */
    private static int stored(String entity, String field, String number) {
        return QueryServiceHelper.query(entity, "id", new QFilter[] {new QFilter(field, "=", number)}).size();
    }

    // J108
    @Test
    void auxPropertyValueImportDropsRowsWithBadReferences() {
        // M1 uses auxiliary properties and M2 does not. P1 is audited ('C') and P2 is not ('A').
        save("bd_material", "number", "AUX-M1", "status", "C", "enable", "1", "isuseauxpty", true);
        save("bd_material", "number", "AUX-M2", "status", "C", "enable", "1", "isuseauxpty", false);
        Object form = save("bos_flexentity", "formid", "bd_flexauxprop");
        save("bd_auxproperty", "number", "AUX-P1", "status", "C", "enable", "1", "flexid", form);
        save("bd_auxproperty", "number", "AUX-P2", "status", "A", "enable", "1", "flexid", form);

        ImportLogger log = Operations.runImport("bd_auxptyvalue", AuxPtyValueDataImportOp.class.getName(), List.of(
                row("number", "AUX-V1", "material", ref("AUX-M1"), "auxpty", ref("AUX-P1")),
                row("number", "AUX-V2", "material", ref("AUX-M0"), "auxpty", ref("AUX-P1")),
                row("number", "AUX-V3", "material", ref("AUX-M2"), "auxpty", ref("AUX-P2"))),
                null, Map.of("material", "bd_material", "auxpty", "bd_auxproperty"));

        // Row 2 names AUX-M0, which was never saved. Row 3 fails on both its material and its
        // property.
        assertEquals(Set.of(2, 3), log.getFailedRows());
        assertEquals(List.of("引用的物料数据不存在。"), log.getLogs().get(2));
        // Both faults of one row appear in a single log message, with the material's fault first.
        assertEquals(List.of("引用的物料数据，必须启用辅助属性。引用的辅助属性数据，数据状态必须是已审核。"), log.getLogs().get(3));
        assertEquals(1, stored("bd_auxptyvalue", "number", "AUX-V1"));
        // A failed row is not stored even though its number is new.
        assertEquals(0, stored("bd_auxptyvalue", "number", "AUX-V3"));
    }

    // J109
    @Test
    void inspectionAndInventoryImportsCheckTheMaterial() {
        Object org1 = save("bos_org", "number", "IMP-O1");
        Object org2 = save("bos_org", "number", "IMP-O2");
        // M1 is usable and audited, M2 is disabled ('0') and M3 is unaudited ('A'). O1 created all
        // three.
        save("bd_material", "number", "IMP-M1", "status", "C", "enable", "1", "createorg", org1, "ctrlstrategy", "1");
        save("bd_material", "number", "IMP-M2", "status", "C", "enable", "0", "createorg", org1, "ctrlstrategy", "1");
        save("bd_material", "number", "IMP-M3", "status", "A", "enable", "1", "createorg", org1, "ctrlstrategy", "1");
        Map<String, String> refs = Map.of("masterid", "bd_material", "createorg", "bos_org");
        // Both imports get the same six rows. The third element is the verb that ends the
        // missing-organisation message, which differs between the two imports.
        for (String[] imp : new String[][] {{"bd_inspect_cfg", InspectCfgImportOp.class.getName(), "引入"},
            {"bd_materialinventoryinfo", MaterialInvInfoDataImportOp.class.getName(), "导入"}}) {
            ImportLogger log = Operations.runImport(imp[0], imp[1], List.of(
                    row("masterid", ref("IMP-M1"), "createorg", ref("IMP-O2")),
                    row("masterid", ref("IMP-M9"), "createorg", ref("IMP-O1")),
                    row("masterid", ref("IMP-M2"), "createorg", ref("IMP-O1")),
                    row("masterid", ref("IMP-M1")),
                    row("masterid", ref("IMP-M3"), "createorg", ref("IMP-O2")),
                    row("masterid", ref("IMP-M3"), "createorg", ref("IMP-O1"))), null, refs);

            // Row 2 names a material that does not exist, row 3 a disabled one, row 4 has no
            // createorg, and row 5 an unaudited material. Row 1 passes even though it imports M1
            // under O2 rather than O1, which created it.
            assertEquals(Set.of(2, 3, 4, 5), log.getFailedRows(), imp[0]);
            assertEquals(List.of("导入的物料数据不存在，导入失败。"), log.getLogs().get(2));
            assertEquals(List.of("物料的使用状态必须是可用才能导入。"), log.getLogs().get(3));
            assertEquals(List.of("导入的数据未传入创建组织" + imp[2] + "失败。"), log.getLogs().get(4));
            assertEquals(List.of("物料的数据状态必须是已审核才能导入。"), log.getLogs().get(5));
            // The query has no filter, so it counts every record of the entity.
            assertEquals(2, QueryServiceHelper.query(imp[0], "id", null).size(), imp[0]);
        }
        InspectCfgImportOp plugin = new InspectCfgImportOp();
        ImportContext ctx = new ImportContext("bd_inspect_cfg", null);
        // With number, masterid and createorg as key fields, only masterid and createorg come back
        // as override fields.
        ctx.getKeyFields().addAll(List.of("number", "masterid", "createorg"));
        plugin.setContext(ctx);
        assertEquals(List.of("masterid", "createorg"),
                plugin.getOverrideFieldsConfig().stream().map(ComboItem::getValue).collect(Collectors.toList()));
    }
}
