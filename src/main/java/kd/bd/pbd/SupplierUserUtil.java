/*
 * Removes or updates supplier collaboration users (pur_supuser) and the records tied to them:
 * business-person relations, role assignments, the users themselves, registered srm_user entries
 * and supplier registration contact fields. Each public method takes pur_supuser ids or entities
 * and finds the related rows with QFilter. It then deletes, disables or saves them through the
 * service helpers. The methods that return a Map start from "success"=true and only set false or
 * add "msg" on specific outcomes. No state is shared beyond the logger.
 */
package kd.bd.pbd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class SupplierUserUtil {

    private static final Log log = LogFactory.getLog(SupplierUserUtil.class);

    /**
     * 删除供应商人员业务关系
     * 
     * @param primaryKeyValues
     *            供应商用户ID
     */
    public static Map<String, Object> deleteSupPerson(Object[] primaryKeyValues) {
        Map<String, Object> resMap = new HashMap<>(4);
        resMap.put("success", true);
        // Deletes every pbd_supbizperson row whose scpuser is one of the given ids. The result of
        // the delete is not inspected, so the map always reports success.
        DeleteServiceHelper.delete("pbd_supbizperson",
            new QFilter[] {new QFilter("scpuser.id", "in", primaryKeyValues)});
        return resMap;
    }

    /**
     * 清除用户权限
     * 
     * @param primaryKeyValues
     *            供应商用户ID
     */
    public static Map<String, Object> clearUserPermission(Object[] primaryKeyValues) {
        Map<String, Object> resMap = new HashMap<>(4);
        resMap.put("success", true);
        // For each supplier user, collects every role the user currently holds into one list keyed
        // by that row's org, then passes it to userAssignRole with the bos_org type. An empty role
        // set still yields an entry with an empty list.
        DynamicObjectCollection query = QueryServiceHelper.query("pur_supuser", "org,user",
            new QFilter[] {new QFilter("id", "in", primaryKeyValues)});
        for (DynamicObject supuser : query) {
            long user = supuser.getLong("user");
            long org = supuser.getLong("org");
            Map<Long, List<String>> assignInfo = new HashMap<>(1);
            List<String> roleList = new ArrayList<>();
            Set<String> rolesByUser = PermissionServiceHelper.getRolesByUser(user);
            if (!CollectionUtils.isEmpty(rolesByUser)) {
                roleList.addAll(rolesByUser);
            }
            assignInfo.put(org, roleList);
            boolean removeAdminRole =
                PermissionServiceHelper.userAssignRole(user, "bos_org", assignInfo, null, false);
            // A false return is only logged with the user id, so the returned map still reports
            // success.
            if (!removeAdminRole) {
                // 清除权限失败
                log.info("清除供应商权限失败： " + user);
            }

        }
        return resMap;
    }

    /**
     * 删除供应商协同用户或禁用
     * 
     * @param primaryKeyValues
     *            供应商用户ID
     */
    public static Map<String, Object> deleteUserOrEnableUser(Object[] primaryKeyValues) {
        Map<String, Object> resMap = new HashMap<>(4);
        resMap.put("success", true);
        // 删除用户

        OperateOption option = OperateOption.create();
        // 忽略业务校验
        option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        // 有权限
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        OperationResult deleteOperationResult = OperationServiceHelper.executeOperate(
            "delete", "pur_supuser", primaryKeyValues, option);
        if (!deleteOperationResult.isSuccess()) {
            List<IOperateInfo> allErrorOrValidateInfo = deleteOperationResult.getAllErrorOrValidateInfo();
            String message = deleteOperationResult.getMessage();
            // A failed delete counts as reference-caused when the error info text or the message
            // contains the localized reference word. If the localized check finds nothing, the
            // English word "referenced" is tried instead.
            boolean valInfo = allErrorOrValidateInfo != null && allErrorOrValidateInfo.toString()
                .contains(ResManager.loadKDString("引用", "SupplierUserUtil_2", "bd-pbd-common"));
            boolean valMessage =
                message != null && message.contains(ResManager.loadKDString("引用", "SupplierUserUtil_2", "bd-pbd-common"));
            if (!valInfo) {
                valInfo = allErrorOrValidateInfo != null
                    && allErrorOrValidateInfo.toString().contains("referenced");
            }
            if (!valMessage) {
                valMessage = message != null && message.contains("referenced");
            }
            if (valInfo || valMessage) {
                // 判断是否有数据为可用状态
                boolean hasEnableData = QueryServiceHelper.exists("pur_supuser",
                    new QFilter[] {new QFilter("enable", "=", "1")
                        .and("id", "in", primaryKeyValues)});
                if (!hasEnableData) {
                    resMap.put("success", false);
                    // valInfo can only be true when allErrorOrValidateInfo is non-null, so its
                    // text is preferred whenever it matched.
                    String msg = valInfo ? allErrorOrValidateInfo.toString() : message;
                    resMap.put("msg", msg);
                } else {
                    // 代表删除失败，执行禁用
                    log.info("供应商用户删除失败后执行禁用：" + deleteOperationResult.getMessage());
                    // 调用禁用
                    OperationResult enableOperationResult =
                        OperationServiceHelper.executeOperate("disable",
                            "pur_supuser", primaryKeyValues, option);
                    if (!enableOperationResult.isSuccess()) {
                        log.info("供应商用户删除失败后执行禁用失败："
                            + enableOperationResult.getMessage());
                    } else {
                        resMap.put("msg", ResManager.loadKDString(
                            "由于供应商用户存在其他引用，本次操作由删除改为禁用。", "SupplierUserUtil_3", "bd-pbd-common"));
                    }
                }
            } else {
                // For failures not caused by references, msg is set only when the error info list
                // is non-null. An empty list falls back to the message text.
                resMap.put("success", false);
                if (allErrorOrValidateInfo != null) {
                    String msg =
                        !allErrorOrValidateInfo.isEmpty() ? allErrorOrValidateInfo.toString() : message;
                    resMap.put("msg", msg);
                }
            }
        } else {
            resMap.put("msg", ResManager.loadKDString("供应商用户删除成功。", "SupplierUserUtil_4", "bd-pbd-common"));
        }
        return resMap;
    }

    /**
     * 禁用供应商注册用户
     * 
     * @param primaryKeyValues
     *            供应商用户ID
     */
    public static Map<String, Object> disableSrmUser(Object[] primaryKeyValues) {
        Map<String, Object> resMap = new HashMap<>(4);
        resMap.put("success", true);
        OperateOption option = OperateOption.create();
        // 忽略业务校验
        option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        // 有权限
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        // 查询供应商用户
        DynamicObjectCollection supUsers =
            QueryServiceHelper.query("pur_supuser", "bizpartner,user",
                new QFilter[] {new QFilter("id", "in", primaryKeyValues)});
        // Gathers each supplier user's bizpartner id, plus the phone and email of its bos_user,
        // into one set. The srm_user number is matched against either value.
        List<Long> bizpartnerList = new ArrayList<>(10);
        // 获取供应商用户的供应商Id、手机号码和邮箱
        Set<String> phoneSet = new HashSet<String>(16);
        for (DynamicObject supUser : supUsers) {
            long bizpartnerId = supUser.getLong("bizpartner");
            bizpartnerList.add(bizpartnerId);
            long userId = supUser.getLong("user");
            // getUser must find a bos_user for every user id, because its fields are read without
            // a check.
            DynamicObject userData = getUser(userId);
            phoneSet.add(userData.getString("phone"));
            phoneSet.add(userData.getString("email"));
        }

        // 直接根据供应商和手机号码查询注册用户
        DynamicObject[] srmUser = BusinessDataServiceHelper.load("srm_user", "id,status,enable",
            new QFilter[] {new QFilter("bizpartner", "in", bizpartnerList)
                .and("number", "in", phoneSet).and("enable", "=", "1")});
        // The disable runs only when something matched. On failure the detailed message goes into
        // msg, but success stays true.
        if (srmUser.length > 0) {
            OperationResult enableOperationResult = OperationServiceHelper.executeOperate(
                "disable", "srm_user", srmUser, option);
            if (!enableOperationResult.isSuccess()) {
                resMap.put("msg", getFailedMsg(enableOperationResult));
                log.info(
                    "禁用协同注册用户失败" + enableOperationResult.getAllErrorOrValidateInfo() + enableOperationResult
                        .getMessage());
            }
        }
        return resMap;
    }

    /**
     * 清空协同注册联系人 和 电话
     *
     * @param primaryKeyValues
     *            供应商用户ID
     */
    public static Map<String, Object> updateSrmSupplierRegLinkmanAndPhone(Object[] primaryKeyValues,
        DynamicObjectCollection bizpartners) {
        Map<String, Object> resMap = new HashMap<>(4);
        resMap.put("success", true);

        // 获取bizpartnerList
        List<Long> bizpartnerList = new ArrayList<Long>(10);
        // Each row of bizpartners must carry a "bizpartner" field. Duplicate ids are kept in the
        // list.
        for (DynamicObject row : bizpartners) {
            long bizpartnerId = row.getLong("bizpartner");
            bizpartnerList.add(bizpartnerId);
        }

        // 验证本次禁用之外，是否存在其他启用状态的供应商用户（防止一个供应商多个用户的情形）
        DynamicObjectCollection otherSupUser = QueryServiceHelper.query("pur_supuser",
            "bizpartner", new QFilter[] {new QFilter("bizpartner", "in", bizpartnerList)
                .and("enable", "=", "1").and("id", "not in", primaryKeyValues)});
        Set<Long> otherBizpartnerSet = new HashSet<Long>(16);
        for (DynamicObject row : otherSupUser) {
            long bizpartnerId = row.getLong("bizpartner");
            otherBizpartnerSet.add(bizpartnerId);
        }

        // 从bizpartnerList中剔除otherBizpartnerSet中的供应商
        List<Long> noneBizpartnerList = new ArrayList<Long>(10);
        // Suppliers that keep another enabled user are skipped. For example, with bizpartners [A,
        // B] and another enabled user on B, only A's registrations are cleared.
        for (Long bizPartnerId : bizpartnerList) {
            if (!otherBizpartnerSet.contains(bizPartnerId)) {
                noneBizpartnerList.add(bizPartnerId);
            }
        }
        // 如果noneBizpartnerList不为空重置协同注册服务的联系人、电话、电邮
        if (!noneBizpartnerList.isEmpty()) {
            // 更新注册供应商的联系人、电话、电邮字段为空
            String selectors = "linkman,phone";
            // newphone and newemail are selected and cleared only when the srm_supplierreg type
            // defines newphone. newemail is assumed to exist alongside it.
            IDataEntityProperty property = MetadataServiceHelper
                .getDataEntityType("srm_supplierreg").findProperty("newphone");
            if (null != property) {
                selectors = selectors + ",newphone,newemail";
            }
            DynamicObject[] srmSupplierRegs = BusinessDataServiceHelper
                .load("srm_supplierreg", selectors, new QFilter[]{
                    new QFilter("bizpartner", "in", noneBizpartnerList)});
            for (DynamicObject srmSupplierReg : srmSupplierRegs) {
                srmSupplierReg.set("linkman", null);
                srmSupplierReg.set("phone", null);
                // 存在新增字段时一并清空
                if (null != property) {
                    srmSupplierReg.set("newphone", null);
                    srmSupplierReg.set("newemail", null);
                }
            }
            // Saves every loaded registration with linkman and phone nulled.
            SaveServiceHelper.save(srmSupplierRegs);
        }

        return resMap;
    }

    /**
     * 更新协同注册联系人 和 电话
     *
     * @param dataEntities
     *            供应商用户
     */
    public static void updateSrmSupplierRegLinkmanAndPhone(DynamicObject[] dataEntities) {
        //存放bizpartner与对应用户name、phone和email数据
        Map<Long, List<String>> bizpartnerdataMap = new HashMap<Long, List<String>>(16);

        // Collects only admin rows with a non-zero user id. A non-admin row is ignored even if its
        // user is set.
        Set<Long> userIds = new HashSet<Long>(16);
        // 获取管理员用户id
        for (DynamicObject dataentity : dataEntities) {
            boolean isadmin = dataentity.getBoolean("isadmin");
            if (isadmin) {
                DynamicObject user = dataentity.getDynamicObject("user");
                long userId = user.getLong("id");
                if (0 != userId) {
                    // 存放用户id
                    userIds.add(userId);
                }
            }
        }
        // 查询管理员用户信息
        QFilter userQf = new QFilter("user.id", "in", userIds);
        // Queries every admin pur_supuser row for those users, which can include rows beyond
        // dataEntities. For the same bizpartner, a later row overwrites an earlier one in the map.
        userQf.and(new QFilter("isadmin", "=", true));

        DynamicObjectCollection supUsers =
            QueryServiceHelper.query("pur_supuser",
                "user.name,user.id,user.phone,user.email,bizpartner.id", userQf.toArray());

        for (DynamicObject row : supUsers) {
            String name = row.getString("user.name");
            String phone = row.getString("user.phone");
            String email = row.getString("user.email");
            // The list holds name at index 0, phone at index 1 and email at index 2. Later code
            // reads these positions.
            List<String> linkmanAndPhoneList = new ArrayList<String>(10);
            linkmanAndPhoneList.add(name);
            linkmanAndPhoneList.add(phone);
            linkmanAndPhoneList.add(email);
            long bizpartner = row.getLong("bizpartner.id");
            bizpartnerdataMap.put(bizpartner, linkmanAndPhoneList);

        }
        Set<Long> bizpartnerSet = bizpartnerdataMap.keySet();
        // 更新注册供应商的联系人、电话、电邮字段
        QFilter qFilter = new QFilter("supplier_status", "!=", 880834131733251072L)
            .and("supplier_status", "!=", Long.valueOf(880835708355347456L));
        QFilter phoneAndEmailQF = new QFilter("bizpartner.id", "in", bizpartnerSet);
        qFilter.and(phoneAndEmailQF);

        String selectors = "linkman,phone,bizpartner";
        IDataEntityProperty property = MetadataServiceHelper
            .getDataEntityType("srm_supplierreg").findProperty("newphone");
        if (null != property) {
            selectors = selectors + ",newphone,newemail";
        }
        DynamicObject[] srmSupplierRegs = BusinessDataServiceHelper
            .load("srm_supplierreg", selectors, qFilter.toArray());
        for (DynamicObject srmSupplierReg : srmSupplierRegs) {
            long bizpartner = srmSupplierReg.getLong("bizpartner.id");
            String regSupPhone = srmSupplierReg.getString("phone");
            List<String> linkmanAndPhoneList = bizpartnerdataMap.get(bizpartner);
            if (null != property) {
                String newphone = srmSupplierReg.getString("newphone");
                String newemail = srmSupplierReg.getString("newemail");
                // Rewrites the registration when its phone differs from the user's email, when its
                // phone is blank, or when newphone or newemail differ from the user's phone or
                // email. Phone then takes the user's phone, or the email if the phone is blank.
                // For example, a blank user phone with email e sets phone to e. The next run sees
                // phone equal to e and does not rewrite.
                if (!Objects.equals(regSupPhone, linkmanAndPhoneList.get(2)) || StringUtils.isBlank(regSupPhone)
                    || !Objects.equals(newphone, linkmanAndPhoneList.get(1))
                    || !Objects.equals(newemail, linkmanAndPhoneList.get(2))) {
                    srmSupplierReg.set("linkman", linkmanAndPhoneList.get(0));
                    srmSupplierReg.set("phone",
                        StringUtils.isNotBlank(linkmanAndPhoneList.get(1)) ? linkmanAndPhoneList.get(1)
                            : linkmanAndPhoneList.get(2));
                    // 新增字段
                    srmSupplierReg.set("newphone", linkmanAndPhoneList.get(1));
                    srmSupplierReg.set("newemail", linkmanAndPhoneList.get(2));
                }
            } else {
                // Without the new fields, only the phone-versus-email and blank-phone checks
                // decide whether linkman and phone are rewritten.
                if (!Objects.equals(regSupPhone, linkmanAndPhoneList.get(2)) || StringUtils.isBlank(regSupPhone)) {
                    srmSupplierReg.set("linkman", linkmanAndPhoneList.get(0));
                    srmSupplierReg.set("phone",
                        StringUtils.isNotBlank(linkmanAndPhoneList.get(1)) ? linkmanAndPhoneList.get(1)
                            : linkmanAndPhoneList.get(2));
                }
            }
        }
        // Saves all loaded registrations, whether or not they changed.
        SaveServiceHelper.save(srmSupplierRegs);
    }

    /**
     * Loads only the name, phone and email of one bos_user by id.
     */
    private static DynamicObject getUser(long userid) {
        return BusinessDataServiceHelper.loadSingle("bos_user", "name,phone,email", new QFilter[] {
            new QFilter("id", "=", userid)});
    }

    /**
     * Returns the error info text when the list is non-empty, otherwise the message. Expects the
     * list itself to be non-null.
     */
    private static String getFailedMsg(OperationResult operationResult) {
        return !operationResult.getAllErrorOrValidateInfo().isEmpty()
            ? operationResult.getAllErrorOrValidateInfo().toString() : operationResult.getMessage();
    }

}
