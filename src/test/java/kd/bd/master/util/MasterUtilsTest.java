/*
 * Covers several master data helpers: the unit and auxiliary property F7 filters on materials,
 * locking supplier entries, building show parameters and reading them back, operation names,
 * duplicate-check filters on suppliers, and turning an operation result into one API result per
 * record. Each test starts from TestData.resetWithRoot(), so the records it saves are the only
 * business data it sees. Filters are checked by running them as queries or by rendering them as
 * text.
 */
package kd.bd.master.util;

import static kd.host.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.master.helper.MaterialServiceHelper;
import kd.bd.master.inf.SelectParams;
import kd.bd.master.validator.BizPartnerDelValidator;
import kd.bd.master.vo.OperationApiVo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.host.Forms;
import kd.host.Operations;
import kd.host.TestData;

class MasterUtilsTest {

    @BeforeEach
    void setUp() {
        TestData.resetWithRoot();
    }

    @Test
    void unitAndAuxPropertyPickersLeaveOutWhatMayNotBeChosen() {
        DynamicObject pcs = save("bd_measureunits", "number", "PCS");
        DynamicObject box = save("bd_measureunits", "number", "BOX");
        DynamicObject kg = save("bd_measureunits", "number", "KG");
        DynamicObject color = save("bd_auxproperty", "number", "COLOR");
        // PCS converts to BOX, so the unit filter is expected to leave out both the base unit PCS
        // and BOX, which has a conversion from it, and allow only KG.
        save("bd_measureunitconv", "srcmuid", pcs, "desmuid", box, "converttype", "1");
        FormView view = Forms.form("bd_material").header("baseunit:bd_measureunits")
                .entry("auxptyentry", "auxpty:bd_auxproperty").entry("entryentity", "measureunitid:bd_measureunits").open();
        view.getModel().setValue("baseunit", pcs);
        // Two aux rows are created and only the first gets a value; the expected filter names only
        // COLOR, so the empty row adds nothing.
        view.getModel().createNewEntryRow("auxptyentry");
        view.getModel().setValue("auxpty", color, 0);
        view.getModel().createNewEntryRow("auxptyentry");

        ListShowParameter units = new ListShowParameter();
        // The events carry a null control key and row 0; each helper writes its filters into the
        // ListShowParameter it is given, which is then read back.
        MaterialServiceHelper.addAuxptyUnitbeforeF7Select(view.getModel(), new BeforeF7SelectEvent(view, null, 0, units), pcs.getLong("id"));
        ListShowParameter auxes = new ListShowParameter();
        MaterialServiceHelper.addAuxptyInfobeforeF7Select(view.getModel(), new BeforeF7SelectEvent(view, null, 0, auxes));

        // Runs the unit filters as a query, so the test checks which units they let through rather
        // than how they are written.
        List<Object> allowed = QueryServiceHelper.query("bd_measureunits", "id", units.getListFilterParameter().getQFilters()
                .toArray(new QFilter[0])).stream().map(r -> r.get("id")).collect(java.util.stream.Collectors.toList());
        assertEquals(List.of(kg.getPkValue()), allowed);
        // Each filter is rendered as "property operator value" to compare its exact form.
        assertEquals(List.of("id not in [" + color.getPkValue() + "]"), auxes.getListFilterParameter().getQFilters().stream()
                .map(f -> f.getProperty() + " " + f.getCP() + " " + f.getValue()).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void lockingTheEntriesLocksTheirButtonsAndCells() {
        FormView view = Forms.form("bd_supplier").entry("entry_bank", "bankaccount").entry("entry_linkman", "contactperson")
                .entry("entry_tax", "taxcertificate").header("taxno").open();
        view.getModel().createNewEntryRow("entry_bank");
        view.getModel().createNewEntryRow("entry_linkman");
        view.getModel().createNewEntryRow("entry_tax");

        // Only the bank and linkman grids are passed, yet the tax entry's cell and the taxno
        // header field are expected to be locked too.
        MasterDataUtil.controlEnable(view.getModel(), view, (EntryGrid) view.getControl("entry_bank"),
                (EntryGrid) view.getControl("entry_linkman"), false);

        assertFalse(view.isEnabled("newentry_bank"));
        assertFalse(view.isEnabled("deleteentry_linkman"));
        assertFalse(view.isEnabled("taxno"));
        assertFalse(view.isEnabled("bankaccount", 0));
        assertFalse(view.isEnabled("contactperson", 0));
        assertFalse(view.isEnabled("taxcertificate", 0));
    }

    @Test
    void showParametersCarryWhatTheyAreGiven() {
        SelectParams params = new SelectParams();
        // isMulti is given as the string "true" and must read back as true.
        params.fillByFormShowParameter(Map.of("isMulti", "true", "jsonTree", "{\"id\":\"0\"}"));
        FormShowParameter tree = FormShowParameterUtil.readyColsTreePage("bd_colstree_select", ShowType.Modal, params, null);
        SelectParams back = new SelectParams();
        // Round trip: whatever readyColsTreePage puts into the custom params must rebuild the same
        // SelectParams.
        back.fillByFormShowParameter(tree.getCustomParams());
        assertTrue(back.isMulti());
        assertEquals("{\"id\":\"0\"}", back.getJsonTree());

        ListShowParameter lookup = FormShowParameterUtil.getListShowParameterCcb("bd_supplier", "bos_listf7", ShowType.Modal, "tab", null);
        assertTrue(lookup.isLookUp());
        assertEquals("bd_supplier", lookup.getBillFormId());
        Map<String, Object> custom = new HashMap<>(Map.of("k", "v"));
        // The custom map passed in is expected on the built form's custom params.
        assertEquals("v", FormShowParameterUtil.getDynamicForm("f", custom, null, ShowType.Modal, "c").getCustomParams().get("k"));
    }

    @Test
    void permissionItemsHaveNames() {
        assertEquals("新增", OperteUtils.getOperteName("47156aff000000ac"));
        assertEquals("审核", OperteUtils.getOperteName("47162f66000000ac"));
        // An id without a name gives null rather than an empty string.
        assertNull(OperteUtils.getOperteName("47150e89000000ac"));
    }

    @Test
    void duplicateFiltersMatchNumberNameOrIdCardWithinTheOrg() {
        DynamicObject org = save("bos_org", "number", "O1");
        save("bd_supplier", "number", "S1", "name", "Acme Ltd", "createorg", org, "type", "1");
        save("bd_supplier", "number", "S2", "name", "Wang", "createorg", org, "type", "4", "idno", "AB12");
        // S3 has S1's name in other case but belongs to another org; S2 is type 4 and has an id
        // card number.
        save("bd_supplier", "number", "S3", "name", "acme ltd", "createorg", save("bos_org", "number", "O2"), "type", "1");

        // The number filter is limited to the org, so of S1 and S3 only S1 matches.
        assertEquals(1, QueryServiceHelper.query("bd_supplier", "id", ValidatorConstructUtil.getNumberQFilter(Set.of("S1", "S3"), org.getPkValue())).size());
        // The name is given in upper case and still finds S1, whose stored name is mixed case.
        assertEquals("S1", QueryServiceHelper.queryOne("bd_supplier", "number", ValidatorConstructUtil.getNameQFilter(Set.of("ACME LTD", "Wang"), org.getPkValue())).getString("number"));
        // No org is passed here, and the id card number and name in other case still find S2.
        assertEquals("S2", QueryServiceHelper.queryOne("bd_supplier", "number", ValidatorConstructUtil.getNameAndIdnoQFilter("ab12", "WANG")).getString("number"));
    }

    @Test
    void operationResultBecomesOneApiResultPerRecord() {
        // Binds the partner validator to delete, so deleting a referenced partner is refused.
        Operations.bind("bd_bizpartner", "delete", BizPartnerDelValidator.class.getName());
        DynamicObject used = save("bd_bizpartner", "number", "B1");
        DynamicObject free = save("bd_bizpartner", "number", "B2");
        save("bd_supplier", "number", "S1", "bizpartner", used);

        Map<String, OperationApiVo> map = new HashMap<>();
        // The map is keyed by each record's primary key as a string.
        ErrorInfoConverUtil.billPKErrorMapping(map, Operations.run("bd_bizpartner", "delete", new DynamicObject[] {used, free}, null));

        OperationApiVo refused = map.get(used.getPkValue().toString());
        // The referenced partner gets its number, the refusal message and success as the string
        // "false".
        assertEquals(List.of("B1", "商务伙伴被供应商引用，不允许删除。", "false"), List.of(refused.getBillNo(), refused.getMessage(), refused.getSuccess()));
        OperationApiVo done = map.get(free.getPkValue().toString());
        // The free partner gets an empty message and "true".
        assertEquals(List.of("B2", "", "true"), List.of(done.getBillNo(), done.getMessage(), done.getSuccess()));
    }
}
