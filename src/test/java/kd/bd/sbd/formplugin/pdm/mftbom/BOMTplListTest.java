/*
 * Checks the list-side replace operation of the manufacturing BOM list. Replace succeeds only for
 * a single selected BOM created by the selected org, with status C and a type that has
 * issurereplace set. Success sets the page-cache flag "replace" to "1", and a refresh resets it to
 * "0". setUp registers control view "16" for pdm_mftbom and marks only org1 as a control unit in
 * it. With org2 selected, replace is refused with a message different from the one for another
 * org's BOM. Each failed case is checked by its message text.
 */
package kd.bd.sbd.formplugin.pdm.mftbom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.AbstractListView;
import kd.host.Forms;
import kd.host.TestData;

class BOMTplListTest {

    private DynamicObject org1;
    private DynamicObject org2;
    private DynamicObject replaceable;

    @BeforeEach
    void setUp() {
        TestData.reset();
        org1 = TestData.save("bos_org", "number", "O1");
        org2 = TestData.save("bos_org", "number", "O2");
        DynamicObject view = TestData.save("bos_org_pattern", "number", "16");
        TestData.save("bd_bdctrlstrtgy", "entity", "pdm_mftbom", "ctrlview", view);
        TestData.save("bos_org_structure", "view", view.getPkValue(), "org", org1.getPkValue(), "isctrlunit", true);
        replaceable = TestData.save("mpdm_bomtype", "number", "T1", "issurereplace", true);
    }

    private DynamicObject bom(DynamicObject org, String status, DynamicObject type) {
        // The number is "B" plus the status, so only the status varies it.
        return TestData.save("pdm_mftbom", "number", "B" + status, "createorg", org, "status", status, "type", type);
    }

    /**
     * Selects createOrg on the list when it is given, then selects pks and invokes replace. It
     * returns "ok" on success, otherwise the first message that this call added. Counting the
     * messages beforehand keeps an older message from being returned. Passing no pks selects
     * nothing.
     */
    private String replace(AbstractListView list, String createOrg, Object... pks) {
        if (createOrg != null) {
            Forms.selectOrg(list, createOrg);
        }
        list.getBillList().selectPks(pks);
        int shown = list.getMessages().size();
        boolean ok = list.invokeOperation("replace").isSuccess();
        return ok ? "ok" : list.getMessages().get(shown);
    }

    @Test
    void replaceNeedsOneAuditedOwnOrgBomWhoseTypeAllowsIt() {
        DynamicObject audited = bom(org1, "C", replaceable);
        AbstractListView list = Forms.list("pdm_mftbom").plugins(BOMTplList.class).openList();
        String org = String.valueOf(org1.getPkValue());
        assertEquals("ok", replace(list, org, audited.getPkValue()));
        assertEquals("1", list.getPageCache().get("replace"));
        list.invokeOperation("refresh");
        assertEquals("0", list.getPageCache().get("replace"));

        DynamicObject saved = bom(org1, "A", replaceable);
        DynamicObject foreign = bom(org2, "C", replaceable);
        DynamicObject locked = bom(org1, "C", TestData.save("mpdm_bomtype", "number", "T2", "issurereplace", false));
        list.invokeOperation("refresh");
        // With no pks selected, the selection message comes back.
        assertEquals("请选择要执行的数据。", replace(list, org));
        assertEquals("不支持批量BOM替代，请重新选择数据。", replace(list, org, audited.getPkValue(), saved.getPkValue()));
        assertEquals("不是当前组织创建的数据，无法进行BOM替代。", replace(list, org, foreign.getPkValue()));
        assertEquals("数据状态不为已审核，不允许BOM替代。", replace(list, org, saved.getPkValue()));
        assertEquals("BOM类型未开启BOM替代，不允许BOM替代。", replace(list, org, locked.getPkValue()));
        // With org2 selected, the same status-C BOM of org1 is refused because org2 is not set up
        // as a control unit.
        assertEquals("当前组织不允许创建基础数据。", replace(list, String.valueOf(org2.getPkValue()), audited.getPkValue()));
        AbstractListView fresh = Forms.list("pdm_mftbom").plugins(BOMTplList.class).openList();
        // A list with no org selected refuses the replace and leaves the flag unset (null, not
        // "0").
        assertEquals("请选择业务组织。", replace(fresh, null, audited.getPkValue()));
        assertNull(fresh.getPageCache().get("replace"));
    }
}
