package kd.bd.pbd.validator;

import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static kd.host.TestData.withEntry;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.host.Operations;
import kd.host.TestData;

class PbdSupplierUserPhoneAndEmailValidatorTest {

    /**
     * App id that the quota parameter is stored under. It is used as given.
     */
    private static final String SRM = "XV1IC150UR4";

    private DynamicObject supplierType;

    @BeforeEach
    void setUp() {
        TestData.reset();
        Operations.bind("pur_supuser", "save", PbdSupplierUserPhoneAndEmailValidator.class.getName());
        DynamicObject root = save("bos_org", "number", "root");
        // With a quota of 1, a user already linked to one enabled pur_supuser cannot be saved into
        // another.
        TestData.appParams(SRM, (Long) root.getPkValue(), Map.of("suppliercount", 1));
        DynamicObject employeeType = save("bos_usertype", "category", "1", "number", "PT01");
        // Category "2" with number PT03 marks supplier users. The employee user above gets
        // category "1".
        supplierType = save("bos_usertype", "category", "2", "number", "PT03");
        SaveServiceHelper.save(new DynamicObject[] {withEntry(row("bos_user", "phone", "111", "email", "e@x.cn", "enable",
                "1"), "usertypes", "fbasedataid", employeeType)});
        save("srm_blackperson", "email", "b@x.cn", "blacktype", "1", "auditstatus", "B");
        // A registration in auditstatus "A" counts as pending for phone 888.
        save("srm_supplierreg", "phone", "888", "auditstatus", "A");
    }

    /**
     * Saves an enabled user that has only the supplier user type.
     */
    private DynamicObject supplierUser(String phone) {
        DynamicObject user = withEntry(row("bos_user", "phone", phone, "enable", "1"), "usertypes", "fbasedataid",
                supplierType);
        save(user);
        return user;
    }

    /**
     * Stores the version parameter before each save, so each test picks its mode.
     */
    private static List<String> runSave(String srmVersion, DynamicObject... rows) {
        TestData.save("pur_updateparamconfig", "paramkey", "enablenewsrmversion", "paramvalue", srmVersion);
        return TestData.messages(TestData.run("save", "pur_supuser", rows));
    }

    @Test
    void blacklistedReusedOverQuotaOrPendingAccountsAreRefused() {
        DynamicObject user = supplierUser("777");
        // Links user to one enabled supplier record, which uses up the quota of 1.
        TestData.save("pur_supuser", "enable", "1", "user", user);

        // Six rows give five messages, in row order. Row 1 is blacklisted by email, rows 2 and 3
        // reuse the employee user's phone and email, row 4 exceeds the quota for user, and row 5
        // hits the pending registration. The last row's phone 999 passes, even though row 1 also
        // used 999.
        assertEquals(List.of("邮箱“b@x.cn”已列入人员黑名单。", "手机号“111”已注册，不允许重复注册。",
                "邮箱“e@x.cn”已注册，不允许重复注册。", "超过同一账号允许注册的供应商数量，不允许保存。",
                "手机号“888”存在待处理的注册资料申请，请确认。"),
                runSave("Y", row("pur_supuser", "phone", "999", "email", "b@x.cn"), row("pur_supuser", "phone", "111"),
                        row("pur_supuser", "email", "e@x.cn"), row("pur_supuser", "phone", "777", "user", user),
                        row("pur_supuser", "phone", "888"), row("pur_supuser", "phone", "999")));
    }

    @Test
    void onlySupplierUsersWithTheSamePhoneOrEmailCountAndNewPhonesOfRegistrationsArePending() {
        // other is a supplier user already linked once. A new row with its email is not refused.
        DynamicObject other = withEntry(row("bos_user", "email", "123@x.cn", "enable", "1"), "usertypes", "fbasedataid",
                supplierType);
        save(other);
        TestData.save("pur_supuser", "enable", "1", "user", other);
        // The registration's phone is 555, but its newphone 456 is the one reported as pending.
        save("srm_supplierreg", "phone", "555", "newphone", "456", "auditstatus", "A");

        // Neither the linked supplier user's email nor the phone of a fresh, unlinked supplier
        // user is refused.
        assertEquals(List.of("手机号“456”存在待处理的注册资料申请，请确认。"), runSave("Y",
                row("pur_supuser", "email", "123@x.cn"), row("pur_supuser", "phone", "123", "user", supplierUser("123")),
                row("pur_supuser", "phone", "456")));
    }

    @Test
    void withoutTheNewSrmVersionOnlyTheBlacklistCounts() {
        // Under "N", the employee's phone 111 and the pending phone 888 both pass.
        assertEquals(List.of("邮箱“b@x.cn”已列入人员黑名单。"), runSave("N", row("pur_supuser", "email", "b@x.cn"),
                row("pur_supuser", "phone", "111"), row("pur_supuser", "phone", "888")));
    }
}
