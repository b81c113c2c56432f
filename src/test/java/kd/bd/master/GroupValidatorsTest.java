/*
 * Tests the supplier group and group standard checks. Each test binds one plugin or validator
 * class to an operation, runs that operation over a batch of rows and compares the messages that
 * byRow groups by zero-based row index. setUp rebuilds the data before every test: a root, two
 * enabled orgs sharing the bd_supplier control view, and a standard with a fixed id that the root
 * created. createOrg names the acting org for the operation, and the rows whose createorg differs
 * from it are the ones refused as not created by the current org.
 */
package kd.bd.master;

import static kd.host.TestData.byRow;
import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.master.validator.GroupStandardDisableValidator;
import kd.bd.master.validator.GroupStandardValidator;
import kd.bd.master.validator.StandardSaveValidator;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.Operations;
import kd.host.TestData;

class GroupValidatorsTest {
    private DynamicObject root;
    private DynamicObject org;
    private DynamicObject other;
    private DynamicObject standard;

    @BeforeEach
    void setUp() {
        root = TestData.resetWithRoot();
        org = save("bos_org", "number", "O1", "enable", "1");
        other = save("bos_org", "number", "O2", "enable", "1");
        // Both orgs go into the same control view, so a group from the other org is visible but
        // still fails the create-org check rather than a visibility check.
        TestData.ctrlView(new String[] {"bd_supplier"}, org, other);
        // This standard belongs to the root, not to O1. In the third test it is the only row that
        // draws the preset-data refusal, on both disable and save.
        standard = save("bd_suppliergroupstandard", "id", 716529547008326656L, "number", "JBFLBZ", "name", "Basic",
                "enable", "1", "createorg", root);
    }

    private static OperateOption createOrg(DynamicObject org) {
        OperateOption option = OperateOption.create();
        // The org is passed by its primary key as a string under the variable name createOrg.
        option.setVariableValue("createOrg", org.getPkValue().toString());
        return option;
    }

    @Test
    void groupHoldingSuppliersIsNotDisabled() {
        Operations.bind("bd_suppliergroup", "disable", GroupDisablePlugin.class.getName());
        DynamicObject used = save("bd_suppliergroup", "number", "G1", "name", "Used", "standard", standard, "createorg", org, "enable", "1");
        DynamicObject free = save("bd_suppliergroup", "number", "G2", "name", "Free", "standard", standard, "createorg", org, "enable", "1");
        DynamicObject foreign = save("bd_suppliergroup", "number", "G3", "name", "Foreign", "standard", standard, "createorg", other, "enable", "1");
        // A detail row pointing at the group is what makes "used" count as holding suppliers; free
        // and foreign have none.
        save("bd_suppliergroupdetail", "group", used, "standard", standard);

        // The batch order fixes the row indices: used is 0, free is 1, foreign is 2.
        Map<Integer, List<String>> rows = byRow(Operations.run("bd_suppliergroup", "disable", new DynamicObject[] {used, free, foreign}, createOrg(org)));

        // Row 1 (free) has no entry in the map, so it passed.
        assertEquals(List.of("Used（G1）存在关联供应商，不允许禁用。"), rows.get(0));
        assertEquals(List.of("当前组织不是创建组织，不允许操作。"), rows.get(2));
        // Reloading shows that only the row that passed was written: free is now disabled and used
        // keeps enable "1".
        assertEquals("0", BusinessDataServiceHelper.loadSingle(free.getPkValue(), "bd_suppliergroup").getString("enable"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(used.getPkValue(), "bd_suppliergroup").getString("enable"));
    }

    @Test
    void groupSaveChecksStandardParentAndLeafRule() {
        Operations.bind("bd_suppliergroup", "save", GroupSavePlugin.class.getName());
        // The parent and leaf checks asserted below run with enablegroupnew switched on.
        TestData.masterParams(Map.of("enablegroupnew", true));
        DynamicObject foreignStandard = save("bd_suppliergroupstandard", "number", "S2", "enable", "1", "createorg", other);
        DynamicObject parent = save("bd_suppliergroup", "number", "P1", "standard", standard, "createorg", root);
        DynamicObject foreignParent = save("bd_suppliergroup", "number", "P2", "standard", standard, "createorg", other);
        DynamicObject holding = save("bd_suppliergroup", "number", "P3", "standard", standard, "createorg", org);
        // This detail makes P3 a group that already has master data, so using it as a parent (row
        // N4) is refused.
        save("bd_suppliergroupdetail", "group", holding, "standard", standard);

        // N1's parent belongs to the root and is accepted. N2 uses a standard from the other org,
        // and N3 a parent from the other org.
        Map<Integer, List<String>> rows = byRow(Operations.run("bd_suppliergroup", "save", new DynamicObject[] {
            row("bd_suppliergroup", "number", "N1", "standard", standard, "createorg", org, "parent", parent),
            row("bd_suppliergroup", "number", "N2", "standard", foreignStandard, "createorg", org),
            row("bd_suppliergroup", "number", "N3", "standard", standard, "createorg", org, "parent", foreignParent),
            row("bd_suppliergroup", "number", "N4", "standard", standard, "createorg", org, "parent", holding)}, null));

        assertEquals(List.of("分类标准不在当前组织权限范围内。"), rows.get(1));
        assertEquals(List.of("上级分类不在当前组织权限范围内。"), rows.get(2));
        assertEquals(List.of("上级分类已关联对应主数据，禁止保存。"), rows.get(3));
        // Three keyed rows means N1 produced no message.
        assertEquals(3, rows.size());
    }

    @Test
    void standardsRefusePresetUseAndOtherOrgs() {
        Operations.bind("bd_suppliergroupstandard", "disable", GroupStandardDisableValidator.class.getName());
        Operations.bind("bd_suppliergroupstandard", "save", GroupStandardValidator.class.getName(), StandardSaveValidator.class.getName());
        DynamicObject own = save("bd_suppliergroupstandard", "number", "S3", "name", "Own", "enable", "1", "createorg", org);
        DynamicObject foreign = save("bd_suppliergroupstandard", "number", "S4", "name", "Foreign", "enable", "1", "createorg", other);
        // The detail links only to the standard, with no group, and is enough to block disabling
        // S3.
        save("bd_suppliergroupdetail", "standard", own);

        // The same three standards go through disable and then save, both acting as O1.
        Map<Integer, List<String>> disable = byRow(Operations.run("bd_suppliergroupstandard", "disable",
                new DynamicObject[] {own, foreign, standard}, createOrg(org)));
        Map<Integer, List<String>> saved = byRow(Operations.run("bd_suppliergroupstandard", "save",
                new DynamicObject[] {own, foreign, standard}, createOrg(org)));

        assertEquals(List.of("Own（S3）存在关联供应商，不允许禁用。"), disable.get(0));
        assertEquals(List.of("当前组织不是创建组织，不允许操作。"), disable.get(1));
        // The list comparison is order-sensitive, and the two messages for the root's standard
        // come in the opposite order on save.
        assertEquals(List.of("预置数据不允许执行此操作。", "当前组织不是创建组织，不允许操作。"), disable.get(2));
        assertEquals(List.of("当前组织不是创建组织，不允许操作。"), saved.get(1));
        assertEquals(List.of("当前组织不是创建组织，不允许操作。", "预置数据不允许执行此操作。"), saved.get(2));
        // Row 0 (own) passes save, so the linked detail blocks only disable.
        assertEquals(2, saved.size());
    }
}
