/*
 * Tests PbdSupplierUserEnableOp, bound to enable on pur_supuser: enabling turns on each supplier
 * user and its business person, while a user whose phone appears in an audited blacklist entry is
 * refused, and neither it nor its person changes. enabled() rereads the stored enable flag of any
 * saved row by its entity name and primary key.
 */
package kd.bd.pbd.plugin;

import static kd.host.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.host.Operations;
import kd.host.TestData;

class PbdSupplierUserEnableOpTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
        Operations.bind("pur_supuser", "enable", PbdSupplierUserEnableOp.class.getName());
    }

    private static String enabled(DynamicObject row) {
        return QueryServiceHelper.queryOne(row.getDataEntityType().getName(), "enable",
                new QFilter[] {new QFilter("id", "=", row.getPkValue())}).getString("enable");
    }

    @Test
    void enablingSupplierUsersEnablesTheirPersonsUnlessTheValidatorRefuses() {
        // The blacklist holds "+86-555", and the user with phone "555" is expected to match it.
        save("srm_blackperson", "phone", "+86-555", "blacktype", "1", "auditstatus", "C");
        DynamicObject good = save("pur_supuser", "enable", "0", "user", save("bos_user", "phone", "111"));
        DynamicObject black = save("pur_supuser", "enable", "0", "user", save("bos_user", "phone", "555"));
        DynamicObject person = save("pbd_supbizperson", "enable", "0", "scpuser", good);
        DynamicObject blackPerson = save("pbd_supbizperson", "enable", "0", "scpuser", black);

        // The users are loaded with user.phone and user.email, the fields the enable is checked
        // against.
        DynamicObject[] users = BusinessDataServiceHelper.load("pur_supuser", "enable,user,user.phone,user.email",
                new QFilter[] {new QFilter("id", "in", List.of(good.getPkValue(), black.getPkValue()))});
        OperationResult result = TestData.run("enable", "pur_supuser", users);

        // Only the good user succeeds, and the first error names the blacklisted phone.
        assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());
        assertEquals("手机号“555”已列入人员黑名单。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("1", enabled(good));
        assertEquals("1", enabled(person));
        assertEquals("0", enabled(black));
        assertEquals("0", enabled(blackPerson));
    }
}
