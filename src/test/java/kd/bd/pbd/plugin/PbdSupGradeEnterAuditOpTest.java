/*
 * Tests PbdSupGradeEnterAuditOp, bound to the audit of bd_suppliergrade_enter: auditing a grade
 * entry bill writes a bd_suppliergrade record for its org, supplier and category, and a later
 * audit for the same three replaces that record rather than adding one. audit() builds a bill in
 * status B with one entry row and runs the audit on it. setUp resets the data and shares one org,
 * supplier and category across both audits.
 */
package kd.bd.pbd.plugin;

import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static kd.host.TestData.withEntry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.host.Operations;
import kd.host.TestData;

class PbdSupGradeEnterAuditOpTest {

    private DynamicObject org;
    private DynamicObject supplier;
    private DynamicObject category;

    @BeforeEach
    void setUp() {
        TestData.reset();
        Operations.bind("bd_suppliergrade_enter", "audit", PbdSupGradeEnterAuditOp.class.getName());
        org = save("bos_org", "number", "O1");
        supplier = save("bd_supplier", "number", "S1");
        category = save("bd_materialgroup", "number", "C1");
    }

    private OperationResult audit(String billno, DynamicObject grade) {
        DynamicObject bill = withEntry(row("bd_suppliergrade_enter", "billno", billno, "org", org, "bdsupplier", supplier,
                "billstatus", "B"), "entryentity", "category", category, "evagrade", grade);
        return TestData.run("audit", "bd_suppliergrade_enter", bill);
    }

    @Test
    void auditStoresTheGradeAndALaterAuditReplacesIt() {
        DynamicObject gradeA = save("bd_evagrade", "number", "A");
        DynamicObject gradeB = save("bd_evagrade", "number", "B");
        assertTrue(audit("SG-1", gradeA).isSuccess());
        assertTrue(audit("SG-2", gradeB).isSuccess());

        DynamicObjectCollection grades = QueryServiceHelper.query("bd_suppliergrade",
                "createorg,useorg,bdsupplier,category,evagrade,source,sourcetype", null);
        // Two audits for the same org, supplier and category leave one record.
        assertEquals(1, grades.size());
        DynamicObject grade = grades.get(0);
        // Both the create and use org come from the bill's org.
        assertEquals(org.getPkValue(), grade.get("createorg"));
        assertEquals(org.getPkValue(), grade.get("useorg"));
        assertEquals(supplier.getPkValue(), grade.get("bdsupplier"));
        assertEquals(category.getPkValue(), grade.get("category"));
        // The later grade, its bill number and source type "A" are what remain.
        assertEquals(gradeB.getPkValue(), grade.get("evagrade"));
        assertEquals("SG-2", grade.get("source"));
        assertEquals("A", grade.get("sourcetype"));
    }
}
