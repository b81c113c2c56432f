/*
 * Import plugin for supplier users that checks each row before saving and fills in derived fields.
 * beforeSave calls beforeImportOp for each row; that method collects ImportLog entries and also
 * writes "user" and "type" into the row's data. Any collected log fails the row and removes it.
 * The checks cover the business partner lookup, the phone/email requirement, an existing admin on
 * the partner, a matching platform user and a duplicate supplier-user link.
 */
package kd.bd.pbd.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PbdSupplierUserConfig extends BatchImportPlugin {
	private static final Log LOGGER = LogFactory.getLog(PbdSupplierUserConfig.class);

	/**
	 * Returns a new list on each call holding three fixed control keys.
	 */
	public List<String> getDefaultLockUIs() {
		List<String> defaultLocks = new ArrayList();
		defaultLocks.add("radiofield1");
		defaultLocks.add("keyfields");
		defaultLocks.add("radiofield2");
		return defaultLocks;
	}

	public String getDefaultImportType() {
		return "new";
	}

	/**
	 * A non-empty log list is attached at the row's start index in one logAll call before the row
	 * is failed and removed.
	 */
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas, logger);
		Iterator it = billdatas.iterator();

		while (it.hasNext()) {
			List<ImportLogger.ImportLog> logs = null;
			ImportBillData rowdata = (ImportBillData) it.next();
			JSONObject data = rowdata.getData();
			logs = this.beforeImportOp(data, this.ctx.getOption(), logger);
			if (logs.size() > 0) {
				logger.logAll(rowdata.getStartIndex(), logs).fail();
				it.remove();
			}
		}

	}

	/**
	 * An empty result means the row passed. A missing business partner is logged but checking goes
	 * on, while missing both phone and email ends the checks at once.
	 */
	protected List<ImportLogger.ImportLog> beforeImportOp(Map<String, Object> data, Map<String, Object> option,
			ImportLogger importlogs) {
		List<ImportLogger.ImportLog> logs = new ArrayList();
		Object bizpartner = data.get("bizpartner");
		Long bizParId = null;
		if (bizpartner instanceof JSONObject) {
			bizParId = this.checkBizSupplier((JSONObject) bizpartner);
		}

		// Reached when "bizpartner" is absent, is not a JSON object, or matches no partner.
		if (bizParId == null) {
			ImportLogger.ImportLog importLog = new ImportLogger.ImportLog("bizpartner.number",
					ResManager.loadKDString("商务伙伴供应商信息不存在。", "PbdSupplierUserImport_6",
							"bd-pbd-opplugin", new Object[0]));
			logs.add(importLog);
		}

		JSONObject userJson = new JSONObject();
		Long userId = null;
		Object phone = data.get("phone");
		Object email = data.get("email");
		// Null and empty strings both count as absent here.
		if ((phone == null || phone.toString().isEmpty()) && (email == null || email.toString().isEmpty())) {
			ImportLogger.ImportLog importLog = new ImportLogger.ImportLog("phone、email",
					ResManager.loadKDString("用户手机或者邮箱至少填写一个。", "PbdSupplierUserImport_2",
							"bd-pbd-opplugin", new Object[0]));
			logs.add(importLog);
			return logs;
		} else {
			Object mpExistsUser = null;
			QFilter adminFilter = new QFilter("number", "!=", "administrator");
			QFilter phoneFilter = null;
			if (phone != null && !phone.toString().isEmpty()) {
				phoneFilter = new QFilter("phone", "=", phone);
			}

			if (email != null && !email.toString().isEmpty()) {
				if (phoneFilter != null) {
					// When both values are given, the email condition is attached to the phone
					// condition with or.
					phoneFilter.or(new QFilter("email", "=", email));
				} else {
					phoneFilter = new QFilter("email", "=", email);
				}
			}

			Object isAdmin = data.get("isadmin");
			// Only the exact string value "true" triggers the admin check. A conflict is logged,
			// but the remaining checks still run.
			if (isAdmin != null && "true".equals(isAdmin) && this.checkBizSupplierHaveAdmin(bizParId)) {
				ImportLogger.ImportLog importLog = new ImportLogger.ImportLog("bizpartner",
						ResManager.loadKDString("当前商务伙伴已存在管理员。", "PbdSupplierUserImport_3",
								"bd-pbd-opplugin", new Object[0]));
				logs.add(importLog);
			}

			// The lookup combines the phone/email condition with adminFilter, which excludes the
			// user numbered "administrator".
			mpExistsUser = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,usertype",
					new QFilter[] { phoneFilter, adminFilter });
			// When no user matches, userId stays null and the later steps run with a null id.
			if (mpExistsUser != null) {
				// 用户类型为1或7的用户不能作为供应商用户
				String userType = ((DynamicObject) mpExistsUser).getString("usertype");
				if (userType != null && !"1".equals(userType) && !"7".equals(userType)) {
					userId = ((DynamicObject) mpExistsUser).getLong("id");
				} else {
					ImportLogger.ImportLog importLog = new ImportLogger.ImportLog("phone、email",
							ResManager.loadKDString("手机或者邮箱号暂不支持添加到供应商用户中。",
									"PbdSupplierUserImport_1", "bd-pbd-opplugin", new Object[0]));
					logs.add(importLog);
				}
			}

			// A null result means no supplier-user record links this user to this partner. Only
			// then is the "user" entry set, e.g. {"id": 42} for an existing user with id 42.
			Long UniqueSupplier = this.checkBizSupplierUser(userId, bizParId);
			if (UniqueSupplier == null) {
				userJson.put("id", userId);
				data.put("user", userJson);
			} else {
				ImportLogger.ImportLog importLog;
				importLog = new ImportLogger.ImportLog("phone、email",
						ResManager.loadKDString("手机号或者邮箱在当前商务伙伴下面存在。", "PbdSupplierUserImport_5",
								"bd-pbd-opplugin", new Object[0]));
				logs.add(importLog);
			}

			// Every row that passes the phone/email check gets this type, including rows with
			// errors; beforeSave removes those rows anyway.
			data.put("type", "PT03");
			return logs;
		}
	}

	/**
	 * Returns an id only when the JSON has a "number" key and a partner with that number matches
	 * partner role "1"; otherwise it returns null.
	 */
	private Long checkBizSupplier(JSONObject bizpartner) {
		QFilter qFilter = null;

		if (bizpartner.containsKey("number")) {

			qFilter = new QFilter("number", "=", bizpartner.getString("number"));
		}

		if (qFilter == null) {
			return null;
		} else {
			qFilter.and("partnerrole", "match", "1");
			DynamicObject supUser = QueryServiceHelper.queryOne("bd_bizpartner", "id", new QFilter[] { qFilter });
			if (supUser != null) {
				return supUser.getLong("id");
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns the id of the supplier-user record for the user and partner pair, or null when there
	 * is none.
	 */
	private Long checkBizSupplierUser(Long uId, Long bId) {
		QFilter qFilter = null;
		qFilter = new QFilter("user_id", "=", uId);
		qFilter.and(new QFilter("bizpartner_id", "=", bId));
		DynamicObject supUser = QueryServiceHelper.queryOne("pur_supuser", "id", new QFilter[] { qFilter });
		if (supUser != null) {
			return supUser.getLong("id");
		} else {
			return null;
		}
	}

	/**
	 * TRUE when any supplier-user record of the partner has isadmin "1".
	 */
	private Boolean checkBizSupplierHaveAdmin(Long bId) {
		QFilter qFilter = null;
		qFilter = new QFilter("bizpartner_id", "=", bId);
		qFilter.and(new QFilter("isadmin", "=", "1"));
		DynamicObject supUser = QueryServiceHelper.queryOne("pur_supuser", "id", new QFilter[] { qFilter });
		return supUser != null ? Boolean.TRUE : Boolean.FALSE;
	}
}
