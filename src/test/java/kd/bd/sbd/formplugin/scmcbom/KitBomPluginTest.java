/*
 * Imports a kit BOM with a product and component rows. The plugin cancels the import when the
 * product's material has suite false, or when a component's material has suite true. importKit
 * builds the source map by material number, and the test checks the second event that importData
 * returns.
 */
package kd.bd.sbd.formplugin.scmcbom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.mvc.form.FormView;
import kd.host.Forms;
import kd.host.TestData;

class KitBomPluginTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
        TestData.save("bd_material", "number", "KIT", "suite", true);
        TestData.save("bd_material", "number", "PART", "suite", false);
    }

    private static ImportDataEventArgs importKit(String product, String... components) {
        FormView view = Forms.form("scmc_kitbom").plugins(KitBomPlugin.class).header("material:bd_material")
                .entry("entry", "entrymaterial:bd_material").open();
        List<Map<String, Object>> rows = new java.util.ArrayList<>();
        for (String c : components) {
            // Each component row refers to its material by number only.
            rows.add(Map.of("entrymaterial", Map.of("number", c)));
        }
        Object[] args = Forms.importData(view, Map.of("material", Map.of("number", product), "entry", rows));
        return (ImportDataEventArgs) args[1];
    }

    @Test
    void importedProductMustBeAKitAndComponentsMustNot() {
        ImportDataEventArgs ok = importKit("KIT", "PART", "PART");
        assertFalse(ok.isCancel());

        ImportDataEventArgs bad = importKit("PART", "PART", "KIT");
        assertTrue(bad.isCancel());
        // There are two cancel keys, one per faulty material: the product PART under "0,0" and the
        // component KIT under "1,0". The component PART adds none.
        assertEquals(List.of("0,0", "1,0"), List.copyOf(bad.getCancelMessages().keySet()));
        assertTrue(bad.getCancelMessages().get("0,0").get(0).contains("产品编码"));
        assertTrue(bad.getCancelMessages().get("1,0").get(0).contains("组件编码"));
    }
}
