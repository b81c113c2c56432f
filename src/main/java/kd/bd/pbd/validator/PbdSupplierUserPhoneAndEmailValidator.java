/*
 * Validates the phone numbers and email addresses on supplier collaboration user records before an
 * operation. validate first gathers the batch's phones, emails and user-id counts. It then loads
 * blacklist entries, existing internal users, existing supplier-type supplier users, pending
 * registration applications, the per-account supplier limit and the new-version switch, and checks
 * each record in turn. Per record, the first rule that matches wins among blacklisted phone,
 * blacklisted email and registered phone. Otherwise the registered-email, supplier-limit and
 * pending-application checks run. All checks except the blacklist ones take effect only when the
 * new-version switch is on.
 */
package kd.bd.pbd.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 供应商协同用户表单 手机号、邮箱校验规则
 *
 */
public class PbdSupplierUserPhoneAndEmailValidator extends AbstractValidator {

    public void validate() {
        //校验黑名单列入的人员
        //黑名单人员
        Set<String> blackPersonExistPhoneValueSet = this.getBlackExistValueSet("srm_blackperson", "phone");
        Set<String> blackPersonExistEmailValueSet = this.getBlackExistValueSet("srm_blackperson", "email");
        String entityKey = this.getEntityKey();
        //页面邮箱、手机
        Set<String> phoneSet = new HashSet(16);
        Set<String> emailSet = new HashSet(16);
        Map<Long, Integer> user_countMap = new HashMap(16);

        DynamicObject dataEntity;
        String entityName;
        String operate;
        String phone;
        String email;
        long userId;
        // First pass over the batch. It collects the values every later query filters on and
        // counts how often each linked user id appears in this batch.
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            dataEntity = rowDataEntity.getDataEntity();
            entityName = dataEntity.getDataEntityType().getName();

            phone = dataEntity.getString("phone");
            email = dataEntity.getString("email");
            operate = getOperateKey();
            // For any operation other than save on pur_supuser or scp_supuser, the values come
            // from the linked user rather than the record's own fields. The second pass repeats
            // this rule so both passes read the same values.
            if (!operate.equals("save") && ("pur_supuser".equals(entityName) || "scp_supuser".equals(entityName))) {
                phone = dataEntity.getString("user.phone");
                email = dataEntity.getString("user.email");
            }
            if (StringUtils.isNotEmpty(phone)) {
                phoneSet.add(phone);
            }
            if (StringUtils.isNotEmpty(email)) {
                emailSet.add(email);
            }
            userId = rowDataEntity.getDataEntity().getLong("user.id");
            // A user id of 0 means no linked user and is not counted. A user linked by two records
            // in the batch gets a count of 2, which is later added to each of those records'
            // account totals.
            if (0L != userId) {
                int count = 0;
                if (null != user_countMap.get(userId)) {
                    count = user_countMap.get(userId);
                }
                ++count;
                user_countMap.put(userId, count);
            }
        }

        //已有手机号、邮箱
        Set<String> bosUserPhoneSet = new HashSet(16);
        Set<String> bosUserEmailSet = new HashSet(16);

        //查询已存在的手机号、邮箱
        QFilter typeQFilter = new QFilter("category", "=", "1");
        typeQFilter.or(new QFilter("category", "=", "2"));
        DynamicObjectCollection usertype = QueryServiceHelper.query("bos_usertype",
            "id,category,number", typeQFilter.toArray());
        Set<Long> userTypeIds = new HashSet(16);
        long supplierTypeId = 0L;
        for (DynamicObject row : usertype) {
            if ("1".equals(row.getString("category"))) {
                userTypeIds.add(row.getLong("id"));
            }
            // 如果是外部用户，取供应商类型
            if ("2".equals(row.getString("category"))) {
                if ("PT03".equals(row.getString("number"))) {
                    supplierTypeId = row.getLong("id");
                }
            }
        }

        //同一账号允许注册的供应商数量
        int count = this.getSupplierCount();

        //获取已有的信息
        this.dealBosUser(bosUserPhoneSet, bosUserEmailSet, userTypeIds, phoneSet, emailSet);
        Set<String> bosUserEmailAndPhoneSet = this.getbizPartnerSet(phoneSet, emailSet, supplierTypeId);

        Set<String> regAccountSet = this.getRegAccountSet(phoneSet, emailSet);

        //是否为新版本
        boolean enableSupplieSrmVersion = this.isEnableSupplieSrmVersion();

        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            dataEntity = rowDataEntity.getDataEntity();
            entityName = dataEntity.getDataEntityType().getName();

            phone = dataEntity.getString("phone");
            email = dataEntity.getString("email");
            operate = getOperateKey();
            if (!operate.equals("save") && ("pur_supuser".equals(entityName) || "scp_supuser".equals(entityName))) {
                phone = dataEntity.getString("user.phone");
                email = dataEntity.getString("user.email");
            }

            // Blacklist matches are checked first and are not gated by the version switch. The
            // message wording depends on whether the entity is pur_supuser.
            if (StringUtils.isNotBlank(phone) && blackPersonExistPhoneValueSet.contains(phone)) {
                if ("pur_supuser".equals(entityKey)) {
                    this.addErrorMessage(rowDataEntity,
                        ResManager.loadKDString("手机号“{0}”已列入人员黑名单。",
                            "PbdSupplierUserPhoneAndEmailValidator_0",
                            "bd-pbd-opplugin", new Object[] {phone}));
                } else {
                    this.addErrorMessage(rowDataEntity,
                        ResManager.loadKDString("手机号“{0}”状态异常，请联系采购方。",
                            "PbdSupplierUserPhoneAndEmailValidator_1",
                            "bd-pbd-opplugin", new Object[] {phone}));
                }
            } else if (StringUtils.isNotBlank(email) && blackPersonExistEmailValueSet.contains(email)) {
                if ("pur_supuser".equals(entityKey)) {
                    this.addErrorMessage(rowDataEntity,
                        ResManager.loadKDString("邮箱“{0}”已列入人员黑名单。",
                            "PbdSupplierUserPhoneAndEmailValidator_2",
                            "bd-pbd-opplugin", new Object[] {email}));
                } else {
                    this.addErrorMessage(rowDataEntity,
                        ResManager.loadKDString("邮箱“{0}”状态异常，请联系采购方。",
                            "PbdSupplierUserPhoneAndEmailValidator_3",
                            "bd-pbd-opplugin", new Object[] {email}));
                }
            } else if (StringUtils.isNotEmpty(phone) && bosUserPhoneSet.contains(phone) && enableSupplieSrmVersion) {
                String msg = ResManager.loadKDString("手机号“{0}”已注册，不允许重复注册。",
                    "PbdSupplierUserPhoneAndEmailValidator_4",
                    "bd-pbd-opplugin", new Object[] {phone});
                this.addErrorMessage(rowDataEntity, msg);
            } else {
                if (StringUtils.isNotEmpty(email) && bosUserEmailSet.contains(email) && enableSupplieSrmVersion) {
                    String msg = ResManager.loadKDString("邮箱“{0}”已注册，不允许重复注册。",
                        "PbdSupplierUserPhoneAndEmailValidator_5",
                        "bd-pbd-opplugin", new Object[] {email});
                    this.addErrorMessage(rowDataEntity, msg);
                }
                int accountCount = 0;
                Iterator iterator = bosUserEmailAndPhoneSet.iterator();

                while (iterator.hasNext()) {
                    String phoneAndEmail = (String) iterator.next();
                    long id;
                    // Skips stored entries belonging to the record itself, found by the record's
                    // id text appearing in the entry string. This keeps a re-saved record from
                    // counting against its own limit. A new record with id 0 skips nothing.
                    if (0L != (id = rowDataEntity.getDataEntity().getLong("id")) && phoneAndEmail.contains(rowDataEntity.getDataEntity().getString("id"))) {
                        continue;
                    }

                    String[] parts = phoneAndEmail.split("_", 3);
                    if (StringUtils.isNotEmpty(phone) && phone.equals(parts[1])) {
                        ++accountCount;
                    } else if (StringUtils.isNotEmpty(email) && email.equals(parts[2])) {
                        ++accountCount;
                    }
                }

                // Adds the batch count for the linked user. With a limit of 3, two stored entries
                // matching the phone plus a user linked by two records in this batch give 4. That
                // exceeds 3, so the record fails.
                userId = dataEntity.getLong("user.id");
                if (0L != userId) {
                    int userCount = 0;
                    if (null != user_countMap.get(userId)) {
                        userCount = user_countMap.get(userId);
                    }
                    accountCount += userCount;
                }

                String msg;
                // A limit of 0, including an unset parameter, turns this check off. The message
                // differs only for the enable operation.
                if (count > 0 && accountCount > count && enableSupplieSrmVersion) {
                    String operateKey = this.getOperateKey();
                    if ("enable".equals(operateKey)) {
                        msg = ResManager.loadKDString("超过同一账号允许注册的供应商数量，不允许启用。",
                            "PbdSupplierUserPhoneAndEmailValidator_6",
                            "scm-srm-opplugin", new Object[] {phone});
                        this.addErrorMessage(rowDataEntity, msg);
                    } else {
                        msg = ResManager.loadKDString("超过同一账号允许注册的供应商数量，不允许保存。",
                            "PbdSupplierUserPhoneAndEmailValidator_9",
                            "scm-srm-opplugin", new Object[] {phone});
                        this.addErrorMessage(rowDataEntity, msg);
                    }
                } else if (regAccountSet.size() > 0 && enableSupplieSrmVersion) {
                    if (StringUtils.isNotEmpty(phone) && regAccountSet.contains(phone)) {
                        msg = ResManager.loadKDString("手机号“{0}”存在待处理的注册资料申请，请确认。",
                            "PbdSupplierUserPhoneAndEmailValidator_7",
                            "scm-srm-opplugin", new Object[] {phone});
                        this.addErrorMessage(rowDataEntity, msg);
                    } else if (StringUtils.isNotEmpty(email) && regAccountSet.contains(email)) {
                        msg = ResManager.loadKDString("邮箱“{0}”存在待处理的注册资料申请，请确认。",
                            "PbdSupplierUserPhoneAndEmailValidator_8",
                            "scm-srm-opplugin", new Object[] {email});
                        this.addErrorMessage(rowDataEntity, msg);
                    }
                }
            }
        }

    }

    /**
     * 已有的邮箱手机号
     *
     * @param bosUserPhoneSet     已有的手机号码
     * @param bosUserEmailSet     已有的邮箱
     * @param userTypeIds         用户类型
     * @param phoneSet            页面填写的所有的手机号
     * @param emailSet            页面填写的所有的邮箱
     */
    private void dealBosUser(Set<String> bosUserPhoneSet, Set<String> bosUserEmailSet, Set<Long> userTypeIds,
                             Set<String> phoneSet, Set<String> emailSet) {
        // Loads enabled users whose phone or email matches any batch value. Only rows whose user
        // type is in userTypeIds feed the two output sets, which the registered-phone and
        // registered-email checks read.
        QFilter bosUserQf = new QFilter("enable", "=", "1");
        QFilter userqFilter = new QFilter("phone", "in", phoneSet);
        userqFilter.or(new QFilter("email", "in", emailSet));
        bosUserQf.and(userqFilter);

        DynamicObjectCollection bosUsers = QueryServiceHelper.query("bos_user",
            "id,phone,email,usertypes.fbasedataid.id", bosUserQf.toArray());
        long userTypeId;
        for (DynamicObject row : bosUsers) {
            // The user type field is multi-valued, so a user with several types can come back as
            // several rows. Each row is tested on its own.
            userTypeId = row.getLong("usertypes.fbasedataid.id");
            if (userTypeIds.contains(userTypeId)) {
                if (StringUtils.isNotEmpty(row.getString("phone"))) {
                    bosUserPhoneSet.add(row.getString("phone"));
                }
                if (StringUtils.isNotEmpty(row.getString("email"))) {
                    bosUserEmailSet.add(row.getString("email"));
                }
            }
        }
    }

    /**
     * Reads the suppliercount parameter. An empty value gives 0, which turns the limit check off.
     * A non-numeric value makes parseInt throw NumberFormatException.
     */
    private int getSupplierCount() {
        String srmAPPId = "XV1IC150UR4";
        String suppliercout = this.getSysCtrlParam(srmAPPId, "suppliercount");
        int count = 0;
        if (StringUtils.isNotEmpty(suppliercout)) {
            count = Integer.parseInt(suppliercout);
        }

        return count;
    }

    /**
     * 是否启用新版SRM
     */
    private boolean isEnableSupplieSrmVersion() {
        // True only when a pur_updateparamconfig row for enablenewsrmversion exists with value Y.
        // A missing row counts as off.
        QFilter qFilter = new QFilter("paramkey", "=", "enablenewsrmversion");
        DynamicObject dyn = QueryServiceHelper.queryOne("pur_updateparamconfig", "id,paramvalue,paramkey", qFilter.toArray());
        if (dyn != null && "Y".equals(dyn.getString("paramvalue"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns enabled pur_supuser entries that match batch phones or emails, as id_phone_email
     * strings. Only entries of the supplier user type with a phone or email are kept. If that type
     * was not found (id 0), the set is empty and the limit check counts nothing from storage.
     */
    private Set<String> getbizPartnerSet(Set<String> phoneSet, Set<String> emailSet, long supplierTypeId) {
        Set<String> bosUserEmailAndPhoneSet = new HashSet(16);
        QFilter bizPartnerQf = new QFilter("enable", "=", "1");
        QFilter bizPartnerAccountQf = new QFilter("user.phone", "in", phoneSet);
        bizPartnerAccountQf.or(new QFilter("user.email", "in", emailSet));
        bizPartnerQf.and(bizPartnerAccountQf);

        DynamicObjectCollection supUsers = QueryServiceHelper.query("pur_supuser", "id,user.phone,user.email,user.usertypes.fbasedataid.id usertypes", bizPartnerQf.toArray());
        long typeId;
        for (DynamicObject row : supUsers) {
            typeId = row.getLong("usertypes");
            // 仅统计供应商类型且配置了邮箱或手机号的用户
            if (0L != supplierTypeId && typeId == supplierTypeId
                && (StringUtils.isNotEmpty(row.getString("user.phone")) || StringUtils.isNotEmpty(row.getString("user.email")))) {
                // supUserId_phone_email
                bosUserEmailAndPhoneSet.add(row.getString("id") + "_" + row.getString("user.phone") + "_" + row.getString("user.email"));
            }
        }
        return bosUserEmailAndPhoneSet;
    }

    /**
     * Adds to phoneSet the phones of users whose email is in emailSet. An application filed under
     * such a user's phone is then found too.
     */
    private Set<String> getRegAccountSet(Set<String> phoneSet, Set<String> emailSet) {
        QFilter userQf = new QFilter("email", "in", emailSet);
        DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "phone", userQf.toArray());
        for (DynamicObject row : users) {
            if (StringUtils.isNotEmpty(row.getString("phone"))) {
                phoneSet.add(row.getString("phone"));
            }
        }

        //拿到所有的申请资料的数据
        IDataEntityProperty property = MetadataServiceHelper.getDataEntityType("srm_supplierreg").findProperty("newphone");
        String selectors = "id,phone";
        // Matches applications whose phone field holds either a phone or an email from the batch.
        // The newphone and newemail fields are queried and collected only when the srm_supplierreg
        // entity defines newphone.
        QFilter qFilter = (new QFilter("phone", "in", phoneSet)).or(new QFilter("phone", "in", emailSet));
        if (null != property) {
            qFilter.or(new QFilter("newemail", "in", emailSet));
            qFilter.or(new QFilter("newphone", "in", phoneSet));
            selectors = selectors + ",newphone,newemail";
        }

        List<String> regauditstatusList = new ArrayList(16);
        regauditstatusList.add("A");
        regauditstatusList.add("B");
        // Only applications with audit status A or B count as pending for the check in validate.
        qFilter.and(new QFilter("auditstatus", "in", regauditstatusList));
        DynamicObjectCollection supplierregs = QueryServiceHelper.query("srm_supplierreg", selectors, qFilter.toArray());
        Set<String> regAccountSet = new HashSet(16);
        if (supplierregs.size() > 0) {
            Iterator iterator = supplierregs.iterator();
            while (iterator.hasNext()) {
                DynamicObject row = (DynamicObject) iterator.next();
                regAccountSet.add(row.getString("phone"));
                if (null != property) {
                    regAccountSet.add(row.getString("newphone"));
                    regAccountSet.add(row.getString("newemail"));
                }
            }
        }

        return regAccountSet;
    }

    /**
     * Loads the app's parameters from cache for the root organisation with view type 15. A missing
     * map or key yields an empty string.
     */
    private String getSysCtrlParam(String srmAPPId, String suppliercount) {
        AppParam appParam = new AppParam();
        appParam.setViewType("15");
        appParam.setAppId(srmAPPId);
        appParam.setOrgId(OrgUnitServiceHelper.getRootOrgId());
        Map<String, Object> systemMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        String paramVal = "";
        if (null != systemMap) {
            Object val = systemMap.get(suppliercount);
            if (null != val) {
                paramVal = val.toString();
            }
        }

        return paramVal;
    }

    /**
     * Collects one field from blacklist entries of type 1 whose audit status is B or C.
     */
    private Set<String> getBlackExistValueSet(String entityId, String fieldname) {
        Set<String> valueSet = new HashSet(16);
        DynamicObjectCollection query = QueryServiceHelper.query(entityId, fieldname,
            new QFilter[] {(new QFilter("blacktype", "=", "1"))
                .and(new QFilter("auditstatus", "=", "B").or("auditstatus", "=", "C"))});
        Iterator iterator = query.iterator();

        while (iterator.hasNext()) {
            DynamicObject row = (DynamicObject) iterator.next();
            String value = row.getString(fieldname);
            // Phones stored with a +86- prefix are cut to the part after the hyphen. So "+86-555"
            // is kept as "555" and can match the plain numbers the batch holds.
            if ("phone".equals(fieldname) && StringUtils.isNotBlank(value) && value.contains("+86-")) {
                value = value.split("-")[1];
            }
            valueSet.add(value);
        }
        return valueSet;
    }
}
