/*
 * Tests MaterialReleaseBillPlugin on the material batch-copy bill. setUp saves units, a group and
 * three candidate template materials. open() sets the root as createOrg on a material list and
 * opens the bill with that list as parent, with ctrlstrategy preset to 5. The first test checks
 * how a template is matched and copied into new rows, and which rows refuse to copy. The second
 * covers how the proposer sets the org and why saving is refused under a new-model control
 * strategy.
 */
package kd.bd.master.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.host.Forms;
import kd.host.TestData;

class MaterialReleaseBillPluginTest {

    private DynamicObject root;
    private DynamicObject unit;
    private DynamicObject group;
    private DynamicObject template;

    @BeforeEach
    void setUp() {
        root = TestData.resetWithRoot();
        unit = TestData.save("bd_measureunits", "number", "kg");
        DynamicObject other = TestData.save("bd_measureunits", "number", "m");
        group = TestData.save("bd_materialgroup", "number", "G1");
        // Of the three materials, only T2 fits a row with unit kg, type 1 and group G1: T1 has
        // status A, and T0 uses unit m.
        template = TestData.save("bd_material", "number", "T2", "status", "C", "ctrlstrategy", "5", "materialtype", "1",
                "baseunit", unit, "group", group);
        TestData.save("bd_material", "number", "T1", "status", "A", "ctrlstrategy", "5", "materialtype", "1", "baseunit", unit,
                "group", group);
        TestData.save("bd_material", "number", "T0", "status", "C", "ctrlstrategy", "5", "materialtype", "1", "baseunit", other,
                "group", group);
    }

    private FormView open() {
        FormView materials = Forms.list("bd_material").openList();
        materials.getPageCache().put("createOrg", root.getPkValue().toString());
        return Forms.form("bd_applicationmaterials").plugins(MaterialReleaseBillPlugin.class)
                .header("createorg:bos_org", "filingdate:date", "proposer:bos_user", "org:bos_org", "ctrlstrategy")
                .entry("billentry", "applynumber", "materialname", "baseunit:bd_measureunits", "materialtype",
                        "group:bd_materialgroup", "templatematerial:bd_material", "istempmaterial:bool", "modelnum")
                .initValue("ctrlstrategy", "5").parent(materials).open();
    }

    /**
     * Clicks an item of the bill's main toolbar.
     */
    private static void click(FormView view, String item) {
        ((Toolbar) view.getControl("tbmain")).itemClick(item, null);
    }

    @Test
    void aTemplateRowIsCopiedIntoNewRows() {
        FormView view = open();
        // createorg comes from the parent list's page cache, and the filing date is filled on
        // open.
        assertEquals(root.getPkValue(), ((DynamicObject) view.getModel().getValue("createorg")).getPkValue());
        assertNotNull(view.getModel().getValue("filingdate"));

        Forms.operate(view, "newentry", "billentry");
        Forms.edit(view, "baseunit", unit.getPkValue(), 0);
        Forms.edit(view, "materialtype", "1", 0);
        // Unit and type alone pick no template. Once the group is set, T2 is picked and the row is
        // marked as a template.
        assertNull(view.getModel().getValue("templatematerial", 0));
        Forms.edit(view, "group", group.getPkValue(), 0);
        assertEquals(template.getPkValue(), ((DynamicObject) view.getModel().getValue("templatematerial", 0)).getPkValue());
        assertEquals(Boolean.TRUE, view.getModel().getValue("istempmaterial", 0));
        // The template F7 on row 0 offers the same single match, T2.
        assertEquals(List.of(template.getPkValue()), Arrays.stream(Forms.f7Rows(Forms.f7(view, "templatematerial", 0)))
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));

        ((EntryGrid) view.getControl("billentry")).selectRows(0);
        click(view, "copyline");
        assertEquals("bd_insertentry", Forms.lastShown(view).getFormId());
        // Returning 2 from the insert dialog appends two copies, rows 1 and 2. They take the
        // template and group, but not the template flag.
        Forms.closeChild(view, Map.of("integerfield", 2));
        List<DynamicObject> rows = view.getModel().getEntryEntity("billentry");
        assertEquals(3, rows.size());
        assertEquals(template.getPkValue(), rows.get(2).getDynamicObject("templatematerial").getPkValue());
        assertEquals(group.getPkValue(), rows.get(2).getDynamicObject("group").getPkValue());
        assertFalse(rows.get(2).getBoolean("istempmaterial"));

        // A copy is no template: it can't be copied in turn.
        ((EntryGrid) view.getControl("billentry")).selectRows(2);
        click(view, "copyline");
        // Row 2 is a copy, so copyline is refused with a message.
        assertEquals(List.of("非模版物料，不允许关联复制行。"), view.getMessages());
        // Nor is a row whose template no longer fits.
        Forms.edit(view, "baseunit", TestData.save("bd_measureunits", "number", "t").getPkValue(), 0);
        // The new unit no longer fits T2, so the template is cleared.
        assertNull(view.getModel().getValue("templatematerial", 0));
        ((EntryGrid) view.getControl("billentry")).selectRows(0);
        click(view, "copyline");
        // Messages accumulate: the earlier refusal plus this one.
        assertEquals(2, view.getMessages().size());
    }

    @Test
    void theProposersDepartmentBecomesTheOrgAndNewModelMaterialsCantBeSaved() {
        DynamicObject dept = TestData.save("bos_org", "number", "D1", "name", "Dept");
        DynamicObject user = TestData.row("bos_user", "number", "u1");
        // The first department entry is empty, and the org still resolves to the entry that has
        // one.
        TestData.withEntry(user, "entryentity", "dpt", null);
        TestData.withEntry(user, "entryentity", "dpt", dept);
        TestData.save(user);
        FormView view = open();
        Forms.edit(view, "proposer", user.getPkValue());
        assertEquals(dept.getPkValue(), ((DynamicObject) view.getModel().getValue("org")).getPkValue());
        // The org F7 is limited to the proposer's department.
        assertEquals(List.of(dept.getPkValue()), Arrays.stream(Forms.f7Rows(Forms.f7(view, "org")))
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));

        // A new-model control strategy for the cost info entity blocks save with the message
        // checked below.
        TestData.save("bd_bdctrlstrtgy", "entity", "bd_materialcalinfo", "isnewmodel", true);
        assertFalse(Forms.operate(view, "save").isSuccess());
        assertTrue(view.getMessages().contains("物料批量复制单暂不支持新管控策略模型。"));
    }
}
