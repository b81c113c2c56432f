/*
 * Tests the SupplierUserUtil helpers that clean up after supplier users are deleted and keep
 * registrations in step with the admin user. setUp saves a partner, a user named Wang with phone
 * 222, and an enabled admin supplier user joining them in org O1. Each test then adds business
 * persons, registrations or srm users tied to the same partner and checks what the helpers change.
 */
package kd.bd.pbd;

import static kd.host.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.host.TestData;

class SupplierUserUtilTest {

    private DynamicObject partner;
    private DynamicObject user;
    private DynamicObject supUser;

    @BeforeEach
    void setUp() {
        TestData.reset();
        partner = save("bd_bizpartner", "number", "P1");
        user = save("bos_user", "name", "Wang", "phone", "222", "email", "w@p1.cn");
        supUser = save("pur_supuser", "bizpartner", partner, "user", user, "org", save("bos_org", "number", "O1"),
                "enable", "1", "isadmin", true);
    }

    private static DynamicObject one(String entity, String fields) {
        return QueryServiceHelper.queryOne(entity, fields, null);
    }

    @Test
    void deletingSupplierUsersRemovesPersonsUsersAndTheRegistrationContact() {
        save("pbd_supbizperson", "scpuser", supUser, "enable", "1");
        // The registration's contact matches the user's name and phone, which is what the clean-up
        // must clear.
        save("srm_supplierreg", "bizpartner", partner, "linkman", "Wang", "phone", "222");
        Object[] ids = {supUser.getPkValue()};
        // Gives the user a role in the supplier user's org, so clearUserPermission has something
        // to remove.
        PermissionServiceHelper.userAssignRole(user.getLong("id"), "bos_org", Map.of(supUser.getLong("org_id"), List.of("R1")), null, true);
        // Partners are read before the deletion, because once the supplier users are gone the
        // registration update can no longer find them.
        DynamicObjectCollection bizpartners = QueryServiceHelper.query("pur_supuser", "bizpartner",
                new QFilter[] {new QFilter("id", "in", ids)});

        assertEquals(true, SupplierUserUtil.deleteSupPerson(ids).get("success"));
        assertEquals(true, SupplierUserUtil.clearUserPermission(ids).get("success"));
        assertTrue(PermissionServiceHelper.getRolesByUser(user.getLong("id")).isEmpty());
        // The delete helper answers with both a success flag and a message.
        assertEquals(Map.of("success", true, "msg", "供应商用户删除成功。"), SupplierUserUtil.deleteUserOrEnableUser(ids));
        assertEquals(true, SupplierUserUtil.updateSrmSupplierRegLinkmanAndPhone(ids, bizpartners).get("success"));

        assertFalse(QueryServiceHelper.exists("pbd_supbizperson", null));
        assertFalse(QueryServiceHelper.exists("pur_supuser", null));
        DynamicObject reg = one("srm_supplierreg", "linkman,phone");
        // The registration stays, with linkman and phone set to empty strings.
        assertEquals(List.of("", ""), List.of(reg.getString("linkman"), reg.getString("phone")));
    }

    @Test
    void registrationsFollowTheAdminAndRegisteredUsersAreDisabled() {
        // The registration starts with another contact, and the srm user's number equals the
        // admin's phone.
        save("srm_supplierreg", "bizpartner", partner, "linkman", "Li", "phone", "111");
        DynamicObject srmUser = save("srm_user", "bizpartner", partner, "number", "222", "enable", "1");

        // Copies the admin user's name and phone into the partner's registration.
        SupplierUserUtil.updateSrmSupplierRegLinkmanAndPhone(new DynamicObject[] {supUser});
        Map<String, Object> disabled = SupplierUserUtil.disableSrmUser(new Object[] {supUser.getPkValue()});

        DynamicObject reg = one("srm_supplierreg", "linkman,phone");
        assertEquals(List.of("Wang", "222"), List.of(reg.getString("linkman"), reg.getString("phone")));
        assertEquals(Map.of("success", true), disabled);
        assertEquals("0", QueryServiceHelper.queryOne("srm_user", "enable",
                new QFilter[] {new QFilter("id", "=", srmUser.getPkValue())}).getString("enable"));
        // Disabling reaches only the srm user; the supplier user itself stays enabled.
        assertEquals("1", one("pur_supuser", "enable").getString("enable"));
    }
}
