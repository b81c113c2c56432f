/*
 * Checks how the lot code item form picks an application bill and a text field on that bill. setUp
 * registers metadata so the property tree has something to show: bd_material gets two text fields,
 * and im_lotbill gets a text billno, a date biztime and a billentry entry with a material
 * reference. The test then follows one row through choosing a type, filtering the bill F7, opening
 * the field tree and applying the values the dialog returns, including rejected picks.
 */
package kd.bd.sbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.mvc.form.FormView;
import kd.host.Forms;
import kd.host.TestData;

class LotCodeItemEditPluginTest {

    /**
     * Sets the key and caption before adding the property; the captions are what end up in
     * billfieldname, joined by a dot.
     */
    private static void add(DynamicObjectType type, DynamicProperty p, String name, String caption) {
        p.setName(name);
        p.setDisplayName(new LocaleString(caption));
        type.addProperty(p);
    }

    @BeforeEach
    void setUp() {
        TestData.reset();
        MainEntityType material = EntityMetadataCache.getDataEntityType("bd_material");
        add(material, new TextProp(), "number", "编码");
        add(material, new TextProp(), "modelnum", "规格");
        MainEntityType bill = EntityMetadataCache.getDataEntityType("im_lotbill");
        add(bill, new TextProp(), "billno", "单据编号");
        add(bill, new DateProp(), "biztime", "业务日期");
        // The entry property has to be added to the bill so the billentry entry and the material
        // reference inside it show up in the field tree.
        bill.addProperty(new EntryProp("billentry", bill.getEntryType("billentry")));
        add(bill.getEntryType("billentry"), new BasedataProp(null, "bd_material"), "material", "物料");
    }

    @Test
    void picksTheApplicationBillAndABillFieldOfTheItemsType() {
        // Two entity objects are stored so the appbill F7 has a second bill to offer after
        // im_lotbill is taken.
        DynamicObject lotBill = TestData.save("bos_entityobject", "number", "im_lotbill");
        TestData.save("bos_entityobject", "number", "im_other");
        FormView view = Forms.form("bd_lotcodeitem").plugins(LotCodeItemEditPlugin.class).header("type:combo", "modifier:bos_user")
                .entry("entryentity", "appbill:bos_entityobject", "entryentityid", "billfieldid", "billfieldname").open();
        // pagepanel is hidden when the form opens; choosing type A then leaves one entry row.
        assertFalse(view.isVisible("pagepanel"));
        Forms.edit(view, "type", "A");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        Forms.edit(view, "appbill", lotBill, 0);
        // Once im_lotbill is set on row 0, that row's F7 lists only im_other.
        assertEquals(List.of("im_other"), Arrays.stream(Forms.f7Rows(Forms.f7(view, "appbill", 0)))
                .map(r -> r.getString("number")).toList());

        Forms.click(view, "billfieldname");
        // The treenodes parameter is parsed and written out again so node ids can be found as
        // quoted strings.
        String tree = JSON.toJSONString(JSON.parse((String) Forms.lastShown(view).getCustomParam("treenodes")));
        assertTrue(tree.contains("\"billno\"") && tree.contains("\"material.modelnum\""));
        // Only billno and material.modelnum are expected; the date field biztime and
        // material.number are both left out.
        assertFalse(tree.contains("\"biztime\"") || tree.contains("\"material.number\""));

        // The returned id "billentry.material.modelnum" is split: the first segment goes to
        // entryentityid and the rest to billfieldid.
        Forms.closeChild(view, "billentry.material.modelnum");
        assertEquals("billentry", view.getModel().getValue("entryentityid", 0));
        assertEquals("material.modelnum", view.getModel().getValue("billfieldid", 0));
        assertEquals("物料.规格", view.getModel().getValue("billfieldname", 0));

        // A date field does not fit a text item; a header field clears the entry id.
        Forms.closeChild(view, "billhead.biztime");
        // The rejected date pick leaves billfieldid at its earlier value, but entryentityid is
        // still emptied.
        assertEquals("只能选择文本类型属性。", view.getMessages().get(view.getMessages().size() - 1));
        assertEquals("material.modelnum", view.getModel().getValue("billfieldid", 0));
        assertEquals("", view.getModel().getValue("entryentityid", 0));
        // This path has four segments after the entry key and is rejected with the depth message.
        Forms.closeChild(view, "billentry.material.a.b.c");
        assertEquals("不支持选择单据上3级以上的引用属性。", view.getMessages().get(view.getMessages().size() - 1));

        // A new bill clears the picked field name; deleting the last row keeps one row.
        Forms.edit(view, "appbill", TestData.row("bos_entityobject", "number", "im_other"), 0);
        assertEquals("", view.getModel().getValue("billfieldname", 0));
        // Deleting row 0, the only row, still leaves a row count of 1.
        Forms.operate(view, "deleteentry", "entryentity", 0);
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
    }
}
