/*
 * Runs imports of inspection configuration JSON through the plugin's before-import check. The test
 * reads either the cancel messages under key "0,0" or the ids written back into the source data. A
 * valid import resolves material M1 and supplier S1 by number and stores their primary keys under
 * "id". An invalid one collects four messages in order. Material M2, which has enableinspect
 * false, is refused. setUp stores these base records under one org.
 */
package kd.bd.sbd.formplugin.qmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.host.Forms;
import kd.host.TestData;

class InspectCfgImportPluginTest {

    private DynamicObject m1;
    private DynamicObject s1;

    @BeforeEach
    void setUp() {
        TestData.reset();
        DynamicObject org = TestData.save("bos_org", "number", "O1");
        m1 = TestData.save("bd_material", "number", "M1", "enable", "1", "enableinspect", true, "configproperties", "1",
                "createorg", org);
        TestData.save("bd_material", "number", "M2", "enable", "1", "enableinspect", false, "createorg", org);
        s1 = TestData.save("bd_supplier", "number", "S1", "enable", "1", "status", "C", "createorg", org);
    }

    /**
     * Each call opens a fresh form, so nothing carries over between imports. Element 0 of the
     * returned events is the before-import event.
     */
    private static BeforeImportDataEventArgs importCfg(String json) {
        JSONObject source = JSON.parseObject(json);
        return (BeforeImportDataEventArgs) Forms.importData(Forms.form("bd_inspect_cfg")
                .plugins(InspectCfgImportPlugin.class).header("masterid:bd_material", "createorg:bos_org").open(), source)[0];
    }

    private static List<String> messages(BeforeImportDataEventArgs e) {
        // When there are no messages, the missing key gives an empty list instead of null.
        return e.getCancelMessages().getOrDefault("0,0", List.of());
    }

    @Test
    void checksNoCheckTypesRepeatsSupplierRowsAndMaterialAndWritesIdsBack() {
        BeforeImportDataEventArgs ok = importCfg("{createorg:{number:'O1'},masterid:{number:'M1'},"
                + "entryentity:[{inspecttype:{number:'purchaseinspect'},nocheckflag:true},{inspecttype:{number:'ininspect'}}],"
                + "entryqcp:[{supplier:{number:'S1'}}]}");
        assertFalse(ok.isCancel());
        assertEquals(m1.getPkValue(), ((JSONObject) ok.getSourceData().get("masterid")).get("id"));
        assertEquals(s1.getPkValue(), ((JSONObject) ((List<?>) ok.getSourceData().get("entryqcp")).get(0)).getJSONObject("supplier").get("id"));

        BeforeImportDataEventArgs bad = importCfg("{createorg:{number:'O1'},masterid:{number:'M1'},"
                + "entryentity:[{inspecttype:{number:'ininspect'},nocheckflag:true},{inspecttype:{number:'ininspect'}},"
                + "{nocheckflag:true}],entryqcp:[{supplier:{number:'S1'}}]}");
        assertTrue(bad.isCancel());
        assertEquals(List.of("业务类型ininspect：不支持免检设置。", "ininspect：存在重复的业务类型。", "业务类型为空，不能进行免检设置。",
                "业务类型不支持免检或者免检设置未开启，不能引入供应商。"), messages(bad));

        BeforeImportDataEventArgs material = importCfg("{createorg:{number:'O1'},masterid:{number:'M2'}}");
        assertEquals(List.of("物料不可质检或者物料配置属性为特征件。"), messages(material));
        // An import without createorg still passes.
        assertFalse(importCfg("{masterid:{number:'M1'}}").isCancel());
    }
}
