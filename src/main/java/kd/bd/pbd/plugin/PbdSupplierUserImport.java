/*
 * Import hook that checks and completes each supplier-user row before it is saved. It resolves the
 * business partner by number, requires a phone or an email, and reuses an existing
 * non-administrator user found by either. It rejects rows that would give a partner a second admin
 * or repeat a partner-user pair. Each problem is appended to importlogs and makes beforeImportData
 * return false. The three private helpers each run a single-row query, and afterImportData does
 * nothing with the saved ids.
 */
package kd.bd.pbd.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 供应商用户导入插件
 */
@Deprecated
public class PbdSupplierUserImport implements IImportPlugin {
    private static final Log logger = LogFactory.getLog(PbdSupplierUserImport.class);

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // Each failed check sets flag to false, but the later checks still run, so one row can
        // collect several log entries; only the missing phone-and-email case returns at once.
        boolean flag = true;
        //获取bizpartner
        Object bizpartner = data.get("bizpartner");
        //检查供应商存在与否
        Long bizParId = null;
        if (bizpartner != null) {
            // Only a JSON-object bizpartner is resolved; any other type leaves bizParId null and
            // is reported the same way as a missing partner.
            if (bizpartner instanceof JSONObject) {
                bizParId = checkBizSupplier((JSONObject) bizpartner);
            }
        }
        //供应商不存在时记录错误
        if (bizParId == null) {
            ImportLogger.ImportLog importLog = new ImportLogger.ImportLog("bizpartner.number", ResManager.loadKDString("商务伙伴供应商信息不存在。", "PbdSupplierUserImport_6", "bd-pbd-opplugin", new Object[0]));
            importlogs.add(importLog);
            flag = false;
        }
        //设置用户
        JSONObject userJson = new JSONObject();
        Long userId = null;
        //获取手机或者邮箱
        Object phone = data.get("phone");
        Object email = data.get("email");
        // Empty strings count as absent, so a row with phone "" and email null stops here, with
        // any partner error already logged.
        if ((phone == null || phone.toString().isEmpty()) && (email == null || email.toString().isEmpty())) {
            flag = false;
            ImportLogger.ImportLog importLog = new ImportLogger.ImportLog("phone、email", ResManager.loadKDString("用户手机或者邮箱至少填写一个。", "PbdSupplierUserImport_2", "bd-pbd-opplugin", new Object[0]));
            importlogs.add(importLog);
            return flag;
        }
        //按手机或邮箱查找用户，排除管理员账号
        QFilter adminFilter = new QFilter("number", "!=", "administrator");
        QFilter phoneFilter = null;
        if (phone != null && !phone.toString().isEmpty()) {
            phoneFilter = new QFilter("phone", "=", phone);
        }
        // If both values are given, a user matching either one is found; if only one is given,
        // only that field is queried. phoneFilter cannot be null after this point, because the
        // early return above guarantees at least one value.
        if (email != null && !email.toString().isEmpty()) {
            if(phoneFilter!=null){
                phoneFilter.or(new QFilter("email", "=", email));
            }else {
                phoneFilter=new QFilter("email", "=", email);
            }

        }
        //校验同一个供应商下不能存在多个管理员
        Object isAdmin = data.get("isadmin");
        // Only the string value "true" triggers this check, which asks whether pur_supuser already
        // has a row with isadmin 1 for the same partner.
        if (isAdmin != null && "true".equals(isAdmin) && checkBizSupplierHaveAdmin(bizParId)) {
            flag = false;
            ImportLogger.ImportLog importLog = new ImportLogger.ImportLog("bizpartner", ResManager.loadKDString("当前商务伙伴已存在管理员。", "PbdSupplierUserImport_3", "bd-pbd-opplugin", new Object[0]));
            importlogs.add(importLog);
        }
        //校验是否存在相同手机或邮箱的用户
        DynamicObject mpExistsUser = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,usertype", new QFilter[]{phoneFilter, adminFilter});
        //已存在用户时按用户类型决定是否可以使用
        if (mpExistsUser != null) {
            String userType = mpExistsUser.getString("usertype");
            // A null type, "1" or "7" is refused; any other type, for example "3", lets the row
            // reuse that user's id. If no user matched, userId stays null.
            if (userType != null && !"1".equals(userType)&& !"7".equals(userType)) {
                //使用已存在用户的id
                userId = mpExistsUser.getLong("id");
            } else {
                //该类型用户不允许添加
                flag = false;
                ImportLogger.ImportLog importLog = new ImportLogger.ImportLog("phone", ResManager.loadKDString("手机或者邮箱号暂不支持添加到供应商用户中。", "PbdSupplierUserImport_1", "bd-pbd-opplugin", new Object[0]));
                importlogs.add(importLog);
            }

        }
        // A non-null result means pur_supuser already links this user to this partner, so the row
        // is rejected; otherwise user is written as a JSON object that holds only id.
        Long UniqueSupplier = checkBizSupplierUser(userId, bizParId);
        if (UniqueSupplier== null) {
            userJson.put("id", userId);
            data.put("user", userJson);
        }else {
            flag = false;
            ImportLogger.ImportLog importLog = new ImportLogger.ImportLog("phone", ResManager.loadKDString("手机号已在当前商务伙伴下面存在。", "PbdSupplierUserImport_0", "bd-pbd-opplugin", new Object[0]));
            importlogs.add(importLog);
        }
            //设置其他默认值
        data.put("usertype", "3");
        data.put("type", "3");

        return flag;
    }

    @Override
    public void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {
        for (Object pkId : pkIds) {

        }
    }

    /**
     * 导入数据存在，校验供应商信息
     */
    private Long checkBizSupplier(JSONObject bizpartner) {
        QFilter qFilter = null;
        // Only the number key is used; a bizpartner object without it yields null and leads to the
        // not-exist error.
        if (bizpartner.containsKey("number")) {
            qFilter = new QFilter("number", "=", bizpartner.getString("number"));
        }
        if (qFilter == null) {
            return null;
        }
        //增加供应商角色过滤
        qFilter.and("partnerrole", "match", "1");
        DynamicObject supUser = QueryServiceHelper.queryOne("bd_bizpartner", "id", new QFilter[]{qFilter});

        return supUser != null ? supUser.getLong("id") : null;
    }

    /**
     * 校验供应商用户是否已经存在
     */
    private Long checkBizSupplierUser(Long uId, Long bId) {
        QFilter qFilter = null;
        // Matches on the user_id and bizpartner_id columns; queryOne returns one matching row or
        // null.
        qFilter = new QFilter("user_id", "=", uId);
        qFilter.and(new QFilter("bizpartner_id","=",bId));
        DynamicObject supUser = QueryServiceHelper.queryOne("pur_supuser", "id", new QFilter[]{qFilter});

        return supUser != null ? supUser.getLong("id") : null;
    }

    /**
     * 校验供应商是否已经存在管理员
     */
    private Boolean checkBizSupplierHaveAdmin(Long bId) {
        QFilter qFilter = null;
        qFilter = new QFilter("bizpartner_id", "=", bId);
        qFilter.and(new QFilter("isadmin", "=", "1"));
        DynamicObject supUser = QueryServiceHelper.queryOne("pur_supuser", "id", new QFilter[]{qFilter});

        // Always returns TRUE or FALSE, never null, so unboxing it in beforeImportData's condition
        // cannot throw.
        return supUser != null ? Boolean.TRUE : Boolean.FALSE;
    }
}
