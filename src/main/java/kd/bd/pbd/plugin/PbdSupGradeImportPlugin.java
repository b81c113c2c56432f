/*
 * Checks each imported supplier-grade row before it is saved and removes the rows that fail, so
 * they are not saved. A row must have an evaluation org, and three validators then check the
 * supplier, the entry categories and the entry grades against database queries. Each validator
 * logs its own localized message against the row's "rowNum", and beforeSave marks the row as
 * failed once.
 */
package kd.bd.pbd.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class PbdSupGradeImportPlugin extends BatchImportPlugin {

	/**
	 * super.beforeSave runs first. An explicit Iterator is used so failing rows can be removed
	 * from billdatas while looping.
	 */
	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas, logger);
		Iterator<ImportBillData> iterator = billdatas.iterator();
		while (iterator.hasNext()) {
			ImportBillData billdata = iterator.next();
			JSONObject data = billdata.getData();
			// 数据为空的行不做校验
			if (Objects.isNull(data)) {
				// Rows with no data are left in the list rather than removed.
				continue;
			}
			// 验证评估组织
			JSONObject org = data.getObject("org", JSONObject.class);
			if (Objects.isNull(org)) {
				logger.log(data.getObject("rowNum", Integer.class),
						ResManager.loadKDString("引入失败，评估组织为空。", "PbdSupGradeImportPlugin_1", "bd-pbd-opplugin", new Object[0]));
				logger.fail();
				iterator.remove();
				continue;
			}
			// 验证供应商
			Boolean validBdsupplieriResult = validBdsupplier(data, logger, org);
			// 验证物料分类
			Boolean validCategoryResult = validCategory(data, logger, org);
			// 验证核准等级
			Boolean validEvagradeResult = validEvagrade(data, logger, org);
			// All three validators have run before this check, so one row can log up to three
			// messages but is failed and removed only once.
			if (!validBdsupplieriResult || !validCategoryResult || !validEvagradeResult) {
				logger.fail();
				iterator.remove();
				continue;
			}
		}
	}

	/**
	 * 验证核准等级
	 */
	private Boolean validEvagrade(JSONObject data, ImportLogger logger, JSONObject org) {
		// An absent or empty entry list returns TRUE here; that case is reported by validCategory
		// instead.
		JSONArray entryentity = data.getObject("entryentity", JSONArray.class);
		Boolean issuccess = Boolean.TRUE;
		if (!CollectionUtils.isEmpty(entryentity)) {
			List<JSONObject> entrJsonObjects = entryentity.toJavaList(JSONObject.class);
			// 评估等级code
			List<String> evagradeNums = new ArrayList<>(12);
			for (JSONObject entry : entrJsonObjects) {
				JSONObject evagrade = entry.getJSONObject("evagrade");
				if (Objects.nonNull(evagrade))
					evagradeNums.add(evagrade.getString("number"));
			}
			// 空判断
			if (evagradeNums.size() == 0) {
				logger.log(data.getObject("rowNum", Integer.class),
						ResManager.loadKDString("引入失败，核准等级为空。", "PbdSupGradeImportPlugin_2", "bd-pbd-opplugin", new Object[0]));
				issuccess = Boolean.FALSE;
				return issuccess;
			}
			// 核准等级存在校验
			DynamicObjectCollection evagradeDb = QueryServiceHelper.query("bd_evagrade",
					"id,number,evatype.number,enable", new QFilter[] {
							new QFilter("number", "in", evagradeNums)
									.and(new QFilter("enable", "=", "1").and(new QFilter("evatype.number", "=", "B0110")))
			});
			// The query keeps only grades whose number is in the list, whose enable flag is "1"
			// and whose evaluation type number is "B0110"; an empty result means none of them
			// matched.
			if (CollectionUtils.isEmpty(evagradeDb)) {
				logger.log(data.getObject("rowNum", Integer.class),
						ResManager.loadKDString("引入失败，核准等级在评估等级中不存在，请核对。", "PbdSupGradeImportPlugin_3",
								"bd-pbd-opplugin", new Object[0]));
				issuccess = Boolean.FALSE;
				return issuccess;
			}
			// 核准等级存在校验
			List<String> evagradeDbNumber = evagradeDb.stream().map(x -> x.getString("number"))
					.collect(Collectors.toList());
			// Every requested number must be among those returned. For example, requesting
			// ["G1","G2"] when only G1 is returned fails on G2.
			for (String evagradeNum : evagradeNums) {
				if (!evagradeDbNumber.contains(evagradeNum)) {
					logger.log(data.getObject("rowNum", Integer.class),
							ResManager.loadKDString("引入失败，核准等级在评估等级中不存在，请核对。", "PbdSupGradeImportPlugin_4",
									"bd-pbd-opplugin", new Object[0]));
					issuccess = Boolean.FALSE;
					return issuccess;
				}
			}
		}
		return issuccess;
	}

	/**
	 * Unlike validEvagrade, an empty or missing entry list fails here. Entries without a category
	 * are skipped, and if no entry has one the method returns TRUE without querying.
	 */
	private Boolean validCategory(JSONObject data, ImportLogger logger, JSONObject org) {
		JSONArray entryentity = data.getObject("entryentity", JSONArray.class);
		Boolean issuccess = Boolean.TRUE;
		// 空判断
		if (CollectionUtils.isEmpty(entryentity)) {
			logger.log(data.getObject("rowNum", Integer.class),
					ResManager.loadKDString("引入失败，评估信息为空。", "PbdSupGradeImportPlugin_5", "bd-pbd-opplugin", new Object[0]));
			issuccess = Boolean.FALSE;
			return issuccess;
		}
		List<JSONObject> entrJsonObjects = entryentity.toJavaList(JSONObject.class);
		// 物料分类code
		List<String> catecoryNums = new ArrayList<>(12);
		for (JSONObject entry : entrJsonObjects) {
			JSONObject category = entry.getJSONObject("category");
			if (Objects.nonNull(category))
				catecoryNums.add(category.getString("number"));
		}
		// 存在校验-基本基分类标准
		if (catecoryNums.size() > 0) {
			// Categories must match by number, belong to the classification standard numbered
			// "JBFLBZ" and be created by the org whose number is on the row.
			DynamicObjectCollection bd_materialgroups = QueryServiceHelper.query("bd_materialgroup",
					"id,number,createorg,createorg.number,standard.number", new QFilter[] {
							new QFilter("number", "in", catecoryNums)
									.and(new QFilter("standard.number", "=", "JBFLBZ"))
									.and(new QFilter("createorg.number", "=", org.getString("number")))
			});
			if (CollectionUtils.isEmpty(bd_materialgroups)) {
				logger.log(data.getObject("rowNum", Integer.class),
						ResManager.loadKDString("引入失败，品类在组织的基本分类标准下不存在，请核对。", "PbdSupGradeImportPlugin_6",
								"bd-pbd-opplugin", new Object[0]));
				issuccess = Boolean.FALSE;
				return issuccess;
			}
			// 存在校验-基本基分类标准
			List<String> bd_materialgroup_nums = bd_materialgroups.stream().map(x -> x.getString("number"))
					.collect(Collectors.toList());
			// Each category number must be among those found; one missing number fails the row.
			for (String catecoryNum : catecoryNums) {
				if (!bd_materialgroup_nums.contains(catecoryNum)) {
					logger.log(data.getObject("rowNum", Integer.class),
							ResManager.loadKDString("引入失败，品类在组织的基本分类标准下不存在，请核对。", "PbdSupGradeImportPlugin_7",
									"bd-pbd-opplugin", new Object[0]));
					issuccess = Boolean.FALSE;
					return issuccess;
				}
			}
		}
		return issuccess;
	}

	/**
	 * Looks up the org by number, checks that the supplier number exists, then checks that the
	 * supplier is among those the org may use. A missing org and a missing supplier are each
	 * logged before the method returns, so one row can get both messages.
	 */
	private Boolean validBdsupplier(JSONObject data, ImportLogger logger, JSONObject org) {
		JSONObject bdsupplier = data.getObject("bdsupplier", JSONObject.class);
		DynamicObject orgDb = QueryServiceHelper.queryOne("bos_org", "id",
				new QFilter[] { new QFilter("number", "=", org.getString("number")) });
		Boolean isSuccess = Boolean.TRUE;
		if (Objects.isNull(orgDb)) {
			logger.log(data.getObject("rowNum", Integer.class),
					ResManager.loadResFormat("引入失败，组织编码 %1 的评估组织不存在。", "PbdSupGradeImportPlugin_10",
							"bd-pbd-opplugin", new Object[] { org.getString("number") }));
			isSuccess = Boolean.FALSE;
		}
		// 供应商存在校验
		if (Objects.nonNull(bdsupplier)) {
			DynamicObjectCollection bd_supplier = QueryServiceHelper.query("bd_supplier", "id,number",
					new QFilter[] { new QFilter("number", "=", bdsupplier.getString("number")) });
			if (CollectionUtils.isEmpty(bd_supplier)) {
				logger.log(data.getObject("rowNum", Integer.class),
						ResManager.loadResFormat("引入失败，供应商（编码：%1） 的供应商不存在。", "PbdSupGradeImportPlugin_11",
								"bd-pbd-opplugin", new Object[] { bdsupplier.getString("number") }));
				isSuccess = Boolean.FALSE;
			}
			// This return also keeps orgDb.getLong from running when the org was not found.
			if (!isSuccess) // 评估组织或供应商不存在则直接返回false，不再进行后续校验
				return isSuccess;
			// 判断供应商权限
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier",
					orgDb.getLong("id"));
			// The filter from getBaseDataFilter for the org id selects the suppliers this check
			// treats as usable by that org; the row's supplier number must be one of them.
			DynamicObjectCollection bd_suppliers = QueryServiceHelper.query("bd_supplier", "id,number",
					new QFilter[] { baseDataFilter });
			if (CollectionUtils.isEmpty(bd_suppliers)) {
				logger.log(data.getObject("rowNum", Integer.class), ResManager
						.loadKDString("引入失败，评估组织没有可使用的供应商。", "PbdSupGradeImportPlugin_8", "bd-pbd-opplugin", new Object[0]));
				return Boolean.FALSE;
			}
			List<String> numbers = bd_suppliers.stream().map(x -> x.getString("number")).collect(Collectors.toList());
			if (!numbers.contains(bdsupplier.getString("number"))) {
				logger.log(data.getObject("rowNum", Integer.class), ResManager
						.loadKDString("引入失败，评估组织没有使用供应商权限。", "PbdSupGradeImportPlugin_9", "bd-pbd-opplugin", new Object[0]));
				return Boolean.FALSE;
			}
		} else {
			// A row without any supplier value fails here, after any missing-org message has
			// already been logged.
			logger.log(data.getObject("rowNum", Integer.class),
					ResManager.loadKDString("引入失败，供应商不存在。", "PbdSupGradeImportPlugin_12", "bd-pbd-opplugin", new Object[0]));
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

}
