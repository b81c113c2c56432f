/*
 * Checks the cost type, org control, material control and auxiliary property helpers of
 * CostTypeHelper and BomRouterHelper. setUp() resets the store, stores two orgs and sets org1 as
 * the request's current org, which the cost type lookups read.
 */
package kd.bd.macc.common.helper;

import static kd.host.TestData.costType;
import static kd.host.TestData.entry;
import static kd.host.TestData.id;
import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.host.TestData;

class MaccHelperTest {

    private DynamicObject org1;
    private DynamicObject org2;

    @BeforeEach
    void setUp() {
        TestData.reset();
        org1 = save("bos_org", "number", "O1");
        org2 = save("bos_org", "number", "O2");
        RequestContext.getOrCreate().setOrgId(id(org1));
    }

    /**
     * Numbers are sorted so that the assertions do not depend on the order the query returns.
     */
    private static List<String> numbers(DynamicObject[] rows) {
        return Arrays.stream(rows).map(r -> r.getString("number")).sorted().toList();
    }

    @Test
    void costTypesOfTheCurrentOrg() {
        // A to E differ in the second argument, the owning org, the fourth argument and the extra
        // fields, and each assertion below picks out a different subset of them.
        costType("A", "0", org1, "C");
        costType("B", "1", org1, "C", "isuseversion", true);
        DynamicObject c = costType("C", "0", org2, "C");
        DynamicObject d = costType("D", "0", org1, "A");
        costType("E", "0", org2, "C", "ctrlstrategy", "5");

        // A is org1's with "0" and "C"; E belongs to org2 but has ctrlstrategy 5; B ("1"), C
        // (org2) and D ("A") are left out.
        assertEquals(List.of("A", "E"), numbers(CostTypeHelper.getCostTypes()));
        // getAllCostTypes also admits B, whose second argument is "1".
        assertEquals(List.of("A", "B", "E"), numbers(BomRouterHelper.getAllCostTypes()));
        assertEquals(List.of("E"), numbers(CostTypeHelper.getCostTypesByStrage(null, "5")));
        // Lookup by id finds C although it belongs to org2, but not D, whose fourth argument is
        // "A".
        assertEquals("C", CostTypeHelper.getCostTypesById(id(c)).getString("number"));
        assertNull(CostTypeHelper.getCostTypesById(id(d)));
        // B, stored with isuseversion true, gives false, while C and the unknown id -1 both give
        // true.
        assertFalse(CostTypeHelper.isUseMatVersion(QueryServiceHelper.queryOne("cad_costtype", "id",
                new QFilter[] {new QFilter("number", "=", "B")}).getLong("id")));
        assertTrue(CostTypeHelper.isUseMatVersion(id(c)));
        assertTrue(CostTypeHelper.isUseMatVersion(-1L));
        // B, with "1" as its second argument, is reported as an analog type, and C, with "0", is
        // not.
        assertTrue(BomRouterHelper.isAnalogCostType(String.valueOf(QueryServiceHelper.queryOne("cad_costtype", "id",
                new QFilter[] {new QFilter("number", "=", "B")}).getLong("id"))));
        assertFalse(BomRouterHelper.isAnalogCostType(String.valueOf(id(c))));
        // The filter from getScaCostType matches all five stored cost types.
        assertEquals(5, QueryServiceHelper.query("cad_costtype", "id", new QFilter[] {CostTypeHelper.getScaCostType()}).size());
    }

    @Test
    void orgControlFilterFollowsTheSwitch() {
        save("cad_costbom", "number", "X", "createorg", org1, "ctrlstrategy", "1");
        save("cad_costbom", "number", "Y", "createorg", org2, "ctrlstrategy", "5");
        DynamicObject z = save("cad_costbom", "number", "Z", "createorg", org2, "ctrlstrategy", "1");
        // Z belongs to org2 but is assigned to org1 for use through bd_basedata_assign.
        save("bd_basedata_assign", "entity", "cad_costbom", "dataid", id(z), "useorg", id(org1));
        List<Long> orgs = Collections.singletonList(id(org1));

        // By default org1 sees X (its own), Y (ctrlstrategy 5) and Z (assigned to it).
        assertEquals(List.of("X", "Y", "Z"), bomNumbers(BomRouterHelper.getOrgCtrlQfilter(orgs, "cad_costbom")));
        // With considerOrgCtrl set to "0", the filter no longer admits the assigned Z.
        save("cad_bgparam", "key", "considerOrgCtrl", "value", "0");
        assertEquals(List.of("X", "Y"), bomNumbers(BomRouterHelper.getOrgCtrlQfilter(orgs, "cad_costbom")));
    }

    private static List<String> bomNumbers(QFilter filter) {
        return QueryServiceHelper.query("cad_costbom", "number", new QFilter[] {filter}).stream()
                .map(r -> r.getString("number")).sorted().toList();
    }

    @Test
    void materialControlAndAuxProperties() {
        DynamicObject mat = row("bd_material", "number", "M1", "enableproduct", true, "enablepur", true);
        // The labels of the enabled business controls are joined with "。", so turning production
        // off leaves only the purchase label.
        assertEquals("可生产。可采购", BomRouterHelper.getMatBizCtrl(mat));
        mat.set("enableproduct", false);
        assertEquals("可采购", BomRouterHelper.getMatBizCtrl(mat));
        // A null material counts as not using material versions.
        assertFalse(BomRouterHelper.isEnableMatversion(null));

        DynamicObject aux = save("bd_auxproperty", "number", "color", "flexfield", "f02");
        mat.set("isuseauxpty", true);
        DynamicObject auxRow = entry(mat, "auxptyentry", "auxpty", aux);
        // An auxiliary row makes the material use auxiliary properties only once isaffectprice is
        // set; until then no input is required.
        assertFalse(BomRouterHelper.isEnableAuxprop(mat));
        assertNull(BomRouterHelper.validateAuxptyMustInput(mat, null));
        auxRow.set("isaffectprice", true);
        assertTrue(BomRouterHelper.isEnableAuxprop(mat));
        assertEquals("辅助属性未填写。", BomRouterHelper.validateAuxptyMustInput(mat, null));
        // Once required, the value passes only when it holds the f02 key of the listed property; a
        // null value or a value with only f01 gives the "not filled" message.
        assertNull(BomRouterHelper.validateAuxptyMustInput(mat, row("bd_flexauxprop", "id", 7L, "value", "f02:red")));
        assertEquals("辅助属性未填写。", BomRouterHelper.validateAuxptyMustInput(mat,
                row("bd_flexauxprop", "id", 8L, "value", "f01:big")));
    }
}
