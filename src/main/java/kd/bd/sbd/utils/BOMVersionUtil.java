/*
 * Finds, reuses and creates BOM version records for a material under a version rule whose entry
 * rows list the allowed version names in sequence order. Lookups such as getBomVersion,
 * getBomVersionByMaterial and getVersion consider only audited, enabled versions that are
 * effective now. Creation goes through buildVersion, which takes the first rule entry after the
 * highest sequence already used for that material and rule, saves it with the platform save
 * operation and reloads it. createAndGetBomVersion and createBomEntryVersion first resolve the
 * rule from the BOM type, then from the default rule, and hold a distributed lock per material
 * while they look up and create. The last helpers read boolean application parameters of the fmm
 * application for an organization.
 */
package kd.bd.sbd.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Stateless static helpers; the only static state is the logger and the entity and field name
 * constants.
 */
public class BOMVersionUtil {
	private static final String BD_BOMVERSIONRULE = "bd_bomversionrule_new"; // 基础资料BOM版本规则
	private static final String BD_BOMVERSION = "bd_bomversion_new"; // 基础资料BOM版本

	/**
	 * Field on a rule entry row that holds the version name text.
	 */
	private static final String KEY_VERSION = "version";
	private static final String KEY_TYPE = "type";// 适用单据类型
	private static final String KEY_MATERIAL = "material"; // 物料id字段
	private static final String KEY_NAME = "name"; // 版本编码字段
	private static final String KEY_BOMVERSIONRULE = "bomversionrule"; // 版本规则字段

	private static final Log log = LogFactory.getLog(BOMVersionUtil.class);

	/**
	 * Returns the first rule entry, in collection order, whose version name no type A version
	 * record of this material uses yet, or null when the rule is missing or every entry is taken.
	 */
	public static DynamicObject getAutoVersion(Object orgId, Object materId, Object ruleId) {

		// 已存在的版本号
		QFilter qFilter = new QFilter("id", "=", ruleId);
		// 优化查询字段
		DynamicObject rules = BusinessDataServiceHelper.loadSingleFromCache(BD_BOMVERSIONRULE,
				"entryentity.version,entryentity.id", new QFilter[] { qFilter });
		if (rules == null) {
			return null;
		}
		DynamicObjectCollection entryrules = rules.getDynamicObjectCollection("entryentity");

		// Only entry version names are collected, so one query checks them all instead of one
		// query per entry.
		Set<String> versionSet = entryrules.stream().map(p -> p.getString(KEY_VERSION)).collect(Collectors.toSet());
		// 判断版本是否被适用
		Set<String> existsSet = checkIsQuoteVersion(orgId, materId, versionSet);

		for (DynamicObject row : entryrules) {
			String version = row.getString("version");
			// The key must match the materialId_name format built in checkIsQuoteVersion, so
			// materId has to print like the Long read back from the query.
			if (!existsSet.contains(materId + "_" + version)) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Builds keys of the form materialId_versionName for every type A version record of the
	 * material whose name is in the given set. Callers test membership with the same format.
	 */
	public static Set<String> checkIsQuoteVersion(Object orgId, Object materId, Set<String> versions) {
		Set<String> isExistsSet = new HashSet<>(16);
		// Missing input gives an empty set, which makes getAutoVersion treat every entry as free
		// and return the first one.
		if (orgId == null || materId == null || versions == null || versions.isEmpty()) {
			return isExistsSet;
		}
		QFilter qFilter = new QFilter(KEY_MATERIAL, "=", materId);
		QFilter qFilter2 = new QFilter(KEY_NAME, "in", versions);
		QFilter qFilter4 = new QFilter(KEY_TYPE, "=", "A");

		DynamicObjectCollection coll = QueryServiceHelper.query(BD_BOMVERSION, "material,createorg,name",
				new QFilter[] { qFilter, qFilter2, qFilter4 });
		for (DynamicObject version : coll) {
			isExistsSet.add(version.getLong(KEY_MATERIAL) + "_" + version.getString(KEY_NAME));
		}
		return isExistsSet;
	}

	/**
	 * Reports whether a type A version with this name already exists for the material and rule.
	 */
	public static Boolean isQuoteVersion(Object ruleid, Object materId, String version) {
		// Missing or blank input counts as used, so callers take the conservative branch.
		if (ruleid == null || materId == null || !StringUtils.isNotBlank(version)) {
			return Boolean.TRUE;
		}
		QFilter qFilter = new QFilter(KEY_MATERIAL, "=", materId);
		QFilter qFilter3 = new QFilter(KEY_BOMVERSIONRULE, "=", ruleid);

		QFilter qFilter2 = new QFilter(KEY_NAME, "=", version);

		QFilter qFilter4 = new QFilter(KEY_TYPE, "=", "A");

		if (QueryServiceHelper.exists(BD_BOMVERSION, new QFilter[] { qFilter, qFilter2, qFilter3, qFilter4 })) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Creates a version only when the material has no version at all under this rule. It returns
	 * null when one already exists.
	 */
	@Deprecated
	public static DynamicObject autoCreateBOMVersion(DynamicObject createorg, DynamicObject material,
			DynamicObject rule, Date validdate, Date invaliddate) {
		// 判断数据是否存在
		if (checkExists(createorg, material, rule)) {
			return null;
		}
		// A null valid date becomes now and a null invalid date becomes 2999-12-31. The source
		// bill id is 0 because no BOM is involved.
		return buildVersion(createorg, material, rule, getValidDate(validdate), getInValidDate(invaliddate), 0L);
	}

	/**
	 * Example: material M01, rule R1, type A and version V2 give M01-R1-bom-V2. Type B uses route,
	 * C uses formula, and any other value uses bom.
	 */
	private static String getAutoVersionNumber(String materialNumber, String ruleNumber, String version, String type) {
		// 拼接编码 物料编码-版本规则编码-类型-版本号
		StringBuilder versionNumber = new StringBuilder();
		versionNumber.append(materialNumber);
		versionNumber.append('-');
		versionNumber.append(ruleNumber);
		versionNumber.append('-');
		versionNumber.append("B".equals(type) ? "route" : ("C".equals(type) ? "formula" : "bom"));
		versionNumber.append('-');
		versionNumber.append(version);
		return versionNumber.toString();
	}

	// 获取默认bom版本规则
	public static DynamicObject getDefaultVersionRule(String type) {
		// Each document type has its own default flag on the rule. Any type other than B or C
		// falls back to the BOM flag isdefault.
		String defField = "B".equals(type) ? "isdefaultroute" : ("C".equals(type) ? "isdefaultprograme" : "isdefault");
		QFilter qFilterStatus = new QFilter("status", "=", "C");
		QFilter qFilterEnable = new QFilter("enable", "=", "1");
		QFilter qFilterType = new QFilter("multype", "like", "%" + type + "%");
		QFilter qFilter2 = new QFilter(defField, "=", true);
		// The rule must be audited, enabled and list the type in multype. A single cached object
		// is returned even if more than one rule matches.
		return BusinessDataServiceHelper.loadSingleFromCache(BD_BOMVERSIONRULE, "id,number,entryentity.version",
				new QFilter[] { qFilter2, qFilterStatus, qFilterEnable, qFilterType });
	}

	/**
	 * Loads the organization, material and rule by id. It creates a version only when none exists
	 * yet for the material and rule.
	 */
	public static void autoCreateBOMVersion(Long createorgid, Long materialid, Long ruleid) {
		DynamicObject createorg = BusinessDataServiceHelper.loadSingleFromCache(createorgid, "bos_org", "id,number");
		DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialid, "bd_material", "id,number");
		DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(ruleid, BD_BOMVERSIONRULE,
				"id,number,entryentity.id,entryentity.version");
		// 判断数据是否存在
		if (checkExists(createorg, material, rule)) {
			return;
		}
		// 生效时间 当前时间
		Date validdate = new Date();
		Date invaliddate = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// The fixed far-future date serves as an open-ended expiry. If parsing fails the value
			// stays null, and buildVersion then retries through getInValidDate.
			invaliddate = sdf.parse("2999-12-31");
		} catch (ParseException e) {
			log.error("SimpleDateFormat ParseException", e);
		}
		buildVersion(createorg, material, rule, validdate, invaliddate, 0L);
	}

	/**
	 * Versions are keyed on the material master. When the BOM material carries a loaded masterid
	 * object, that object is used instead of the material itself.
	 */
	private static DynamicObject getMateria(DynamicObject bom) {
		DynamicObject material = bom.getDynamicObject("material");
		if (material != null) {
			Object masterId = material.get("masterid");
			// Any other masterid value, such as a bare id, is ignored and the material itself is
			// returned.
			if (masterId instanceof DynamicObject) {
				return (DynamicObject) masterId;
			}
		}
		return material;
	}

	/**
	 * Returns the BOM type with only isversion and versionrule loaded, or null when the BOM row
	 * cannot be found.
	 */
	public static DynamicObject getBomType(DynamicObject bom) {
		DynamicObject bomType = bom.getDynamicObject("type");
		Long bomTypeId;
		if (bomType == null) {
			// The type is missing on a partially loaded object, so it is read from the database by
			// the BOM's primary key.
			DynamicObject newBom = QueryServiceHelper.queryOne(bom.getDynamicObjectType().getName(), "type",
					new QFilter[] { new QFilter("id", "=", bom.getPkValue()) });
			if (newBom == null) {
				return null;
			}
			bomTypeId = newBom.getLong("type");
		} else {
			bomTypeId = (Long) bomType.getPkValue();
		}
		return BusinessDataServiceHelper.loadSingleFromCache(bomTypeId, "mpdm_bomtype", "isversion,versionrule");
	}

	// BOM类型版本控制
	public static DynamicObject getBomTypeDefVersionRule(DynamicObject bom) {
		DynamicObject bomTypeNew = getBomType(bom);
		if (bomTypeNew == null) {
			return null;
		}
		boolean isversion = bomTypeNew.getBoolean("isversion");
		DynamicObject versionRule = bomTypeNew.getDynamicObject("versionrule");
		// A rule counts only when the BOM type enables version control. A rule set on a type whose
		// isversion is off is ignored.
		DynamicObject versionRuleNew = (isversion && versionRule != null) ? versionRule : null;
		if (versionRuleNew != null) {
			return BusinessDataServiceHelper.loadSingleFromCache(BD_BOMVERSIONRULE, "id,number,entryentity.version",
					new QFilter[] { new QFilter("id", "=", versionRuleNew.getPkValue()) });
		}
		return null;
	}

	/**
	 * Returns an unused current version for the BOM's material and rule. When none exists and
	 * isCreate is true it creates one. Ids in unVersionIdSet are never returned by the lookup.
	 */
	public static DynamicObject createAndGetBomVersion(DynamicObject bom, boolean isCreate, Set<Long> unVersionIdSet) {
		DynamicObject createorg = bom.getDynamicObject("createorg");
		DynamicObject material = getMateria(bom);

		DynamicObject rule = getBomTypeDefVersionRule(bom);
		// 如果未配置BOM类型版本控制，获取默认bom版本规则
		if (rule == null) {
			rule = getDefaultVersionRule("A");
		}

		// With no rule, a read-only call quietly returns null, while a creating call fails.
		if (rule == null) {
			if (!isCreate) {
				return null;
			}
			ErrorCode ec = new ErrorCode("rule",
					ResManager.loadKDString("默认版本规则未找到，不允许创建BOM版本。", "BOMVersionUtil_2", "bd-sbd-common", new Object[0]));
			throw new KDBizException(ec, new Object[0]);
		}
		// A null material shares the key suffix 0. buildVersion later rejects a null material, so
		// only the lookup can succeed in that case.
		String lockKey = "mmc_bomversion_" + ((material == null) ? 0 : material.getPkValue());
		DLock lock = DLock.create(lockKey, lockKey);
		// Lookup and creation run under the same lock, so a second caller for the material waits
		// and then sees the version the first caller saved instead of creating a duplicate.
		lock.lock();
		try {
			DynamicObject newBomVersion = getBomVersion(createorg, material, rule, (Long) bom.getPkValue(),
					unVersionIdSet, bom.getDataEntityType().getName());
			// buildVersion receives the BOM id as srcbillid, which links the new version to the
			// BOM that caused it.
			if (newBomVersion == null && isCreate) {

				// 生效时间 当前时间
				Date validdate = new Date();
				// 失效日期 2999-12-31
				Date invaliddate = null;
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					invaliddate = sdf.parse("2999-12-31");
				} catch (ParseException e) {
					log.error("SimpleDateFormat ParseException", e);
				}
				newBomVersion = buildVersion(createorg, material, rule, validdate, invaliddate, (Long) bom.getPkValue());
			}
			return newBomVersion;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the highest-sequence current version of the material under the resolved rule,
	 * creating one when none exists. Unlike createAndGetBomVersion it ignores whether other BOMs
	 * already use that version. The createorg and material arguments must not be null.
	 */
	public static DynamicObject createBomEntryVersion(DynamicObject bom, DynamicObject material) {
		DynamicObject createorg = bom.getDynamicObject("createorg");
		DynamicObject rule = getBomTypeDefVersionRule(bom);
		// 如果未配置BOM类型版本控制，获取默认bom版本规则
		if (rule == null) {
			rule = getDefaultVersionRule("A");
		}
		if (rule == null) {
			ErrorCode ec = new ErrorCode("rule",
					ResManager.loadKDString("默认版本规则未找到，不允许创建BOM版本。", "BOMVersionUtil_2", "bd-sbd-common", new Object[0]));
			throw new KDBizException(ec, new Object[0]);
		}
		// 生效时间 当前时间
		Date validdate = new Date();
		// 失效日期 2999-12-31
		Date invaliddate = getInValidDate(null);
		// Same lock key format as createAndGetBomVersion, so both methods serialize on one
		// material.
		String lockKey = "mmc_bomversion_" + material.getPkValue();
		DLock lock = DLock.create(lockKey, lockKey);
		lock.lock();
		try {
			// 根据物料+版本规则，查询符合条件的版本
			DynamicObject newBomVersion = getBomVersionByMaterial((Long) createorg.getPkValue(),
					(Long) material.getPkValue(), (Long) rule.getPkValue());
			// The search and the creation both run under the lock, so concurrent calls for one
			// material cannot both create a version.
			if (newBomVersion == null) {
				newBomVersion = buildVersion(createorg, material, rule, validdate, invaliddate, (Long) bom.getPkValue());
			}
			return newBomVersion;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Builds one combined filter: the material, enabled, audited (status C), effective now
	 * (effectdate <= now < invaliddate) and type A.
	 */
	private static QFilter[] buildQFilter(Long orgID, Long materialID, Long versionRuleId) {
		Date date = new Date();
		QFilter qFilterMater = new QFilter(KEY_MATERIAL, "=", materialID);
		qFilterMater.and(new QFilter("enable", "=", "1"));
		qFilterMater.and(new QFilter("status", "=", "C"));
		qFilterMater.and(new QFilter("effectdate", "<=", date));
		qFilterMater.and(new QFilter("invaliddate", ">", date));
		qFilterMater.and(new QFilter(KEY_TYPE, "=", "A"));
		// A null or 0 rule id drops the rule condition, so versions of every rule for the material
		// qualify.
		if (!(versionRuleId == null || versionRuleId.equals(0L))) {
			qFilterMater.and(new QFilter(KEY_BOMVERSIONRULE, "=", versionRuleId));
		}
		return new QFilter[] { qFilterMater };
	}

	/**
	 * 根据物料、版本规则，获取符合条件、且版本排序最末的版本
	 */
	public static DynamicObject getBomVersionByMaterial(Long orgID, Long materialID, Long versionRuleId) {
		// 0 is the "not found" marker, because the loop assigns only when a row exists.
		Long id = 0L;
		// 根据物料查询对应的版本
		try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-BomversionUtil-getBomVersionByMaterial", BD_BOMVERSION,
				"id,versionname.entryseq entryseq", buildQFilter(orgID, materialID, versionRuleId),
				"versionname.entryseq desc").top(1)) {
			while (ds.hasNext()) {
				Row arow = ds.next();
				id = arow.getLong("id");
			}
		}
		// The id query reads only two columns, so the full version is reloaded through
		// getCurrentVersionById.
		return id.equals(0L) ? null : getCurrentVersionById(id);
	}

	public static DynamicObject getBomVersion(DynamicObject createorg, DynamicObject material, DynamicObject rule,
			Long bomId, String entityName) {
		return getBomVersion(createorg, material, rule, bomId, null, entityName);
	}

	/**
	 * Candidates are current, enabled, audited type A versions of the material under the rule,
	 * ordered by rule entry sequence with the highest first. It returns the first candidate in the
	 * leading run that no other BOM of the organization uses, as chosen by getNotUsedVersionId.
	 */
	public static DynamicObject getBomVersion(DynamicObject createorg, DynamicObject material, DynamicObject rule,
			Long bomId, Set<Long> unVersionIdSet, String entityName) {
		Long materialId = 0L;
		if (material != null) {
			materialId = (Long) material.getPkValue();
		}
		QFilter qFilter = new QFilter(KEY_MATERIAL, "=", materialId);
		qFilter.and(new QFilter(KEY_BOMVERSIONRULE, "=", rule.getPkValue()));
		qFilter.and(new QFilter("status", "=", "C"));
		qFilter.and(new QFilter("enable", "=", "1"));
		qFilter.and(new QFilter("type", "=", "A"));
		// Ids the caller has excluded, for example versions already handed out in the same batch,
		// are filtered out at query time.
		if (unVersionIdSet != null && !unVersionIdSet.isEmpty()) {
			qFilter.and(new QFilter("id", "not in", unVersionIdSet));
		}
		Date date = new Date();
		QFilter qFilterDate = new QFilter("effectdate", "<=", date);
		qFilterDate.and(new QFilter("invaliddate", ">", date));

		DynamicObjectCollection coll = QueryServiceHelper.query(BD_BOMVERSION, "id,name,versionname.entryseq entryseq",
				new QFilter[] { qFilter, qFilterDate }, "versionname.entryseq desc ");

		Set<Long> versionIdSet = coll.stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
		// No candidate means there is nothing to reuse, so the caller decides whether to create
		// one.
		if (versionIdSet == null || versionIdSet.isEmpty()) {
			return null;
		}
		// Without an entity name, the BOMs checked for usage are pdm_mftbom records.
		String bomEntityNumber = (entityName == null || "".equals(entityName)) ? "pdm_mftbom" : entityName;
		// 全部id
		List<Long> versionIdList = coll.stream().map(p -> p.getLong("id")).collect(Collectors.toList());

		// Collects versions already used by other BOMs of the material. The BOM's own id is
		// excluded so it can keep its current version, and the base data filter limits the search
		// to BOMs visible to the creating organization.
		qFilter = new QFilter("materialid", "=", materialId);
		qFilter.and(new QFilter("version", "in", versionIdSet));
		qFilter.and(new QFilter("id", "<>", bomId));
		qFilter.and(BaseDataServiceHelper.getBaseDataFilter(bomEntityNumber, createorg.getLong("id")));
		// 已适用的id
		DynamicObjectCollection bomVersionColl = QueryServiceHelper.query(bomEntityNumber, "version",
				new QFilter[] { qFilter }, "");
		// 适用 的id
		Set<Long> bomVersionIdSet = bomVersionColl.stream().map(p -> p.getLong("version")).collect(Collectors.toSet());
		// A 0 result, meaning even the highest candidate is in use, becomes null.
		Long maxVersionId = getNotUsedVersionId(versionIdList, bomVersionIdSet);
		return (maxVersionId == null || maxVersionId.equals(0L)) ? null : getCurrentVersionById(maxVersionId);
	}

	/**
	 * Walks the list, which is sorted by descending sequence, and stops at the first used id. It
	 * returns the last id before that one. Example: [v5, v4, v3] with v3 used gives v4. With v5
	 * used it gives 0, with nothing used it gives v3, and an empty list gives 0.
	 */
	public static Long getNotUsedVersionId(List<Long> versionIdList, Set<Long> bomVersionIdSet) {
		int maxSeq = -1;
		int size = versionIdList.size();
		for (int i = 0; i < size; i++) {
			Long id = versionIdList.get(i);
			if (bomVersionIdSet.contains(id)) {
				maxSeq = i - 1;
				break;
			}
			maxSeq = i;
		}
		return maxSeq >= 0 ? versionIdList.get(maxSeq) : Long.valueOf(0L);

	}

	/**
	 * True when any version record exists for the material and rule, regardless of status, type or
	 * dates. A null material or rule gives false.
	 */
	public static boolean checkExists(DynamicObject createorg, DynamicObject material, DynamicObject rule) {
		if (material == null || rule == null) {
			return false;
		}
		QFilter matefilter = new QFilter("material", "=", material.getPkValue());
		QFilter vseionfilter = new QFilter(KEY_BOMVERSIONRULE, "=", rule.getPkValue());
		return QueryServiceHelper.exists(BD_BOMVERSION, new QFilter[] { matefilter, vseionfilter });
	}

	/**
	 * Validates the inputs, picks the next free rule entry, and saves a new audited, enabled type
	 * A version with the given dates. It then reloads the saved version. Any failure throws
	 * KDBizException with a localized or save message.
	 */
	public static DynamicObject buildVersion(DynamicObject createorg, DynamicObject material, DynamicObject rule,
			Date validdate, Date invaliddate, Long srcBillId) {
		if (createorg == null) {
			ErrorCode ec = new ErrorCode("createorg",
					ResManager.loadKDString("创建组织为空，不允许创建BOM版本。", "BOMVersionUtil_0", "bd-sbd-common", new Object[0]));
			throw new KDBizException(ec, new Object[0]);
		}
		if (material == null) {
			ErrorCode ec = new ErrorCode("material",
					ResManager.loadKDString("物料为空，不允许创建BOM版本。", "BOMVersionUtil_1", "bd-sbd-common", new Object[0]));
			throw new KDBizException(ec, new Object[0]);
		}
		if (rule == null) {
			ErrorCode ec = new ErrorCode("rule",
					ResManager.loadKDString("默认版本规则未找到，不允许创建BOM版本。", "BOMVersionUtil_2", "bd-sbd-common", new Object[0]));
			throw new KDBizException(ec, new Object[0]);
		}

		// 判断版本是否适用
		DynamicObject version = getAutoVersionWithDynamicObject(createorg.getPkValue(), material.getPkValue(),
				rule.getPkValue());
		// No free entry means the rule's version list is used up for this material.
		if (version == null) {
			ErrorCode ec = new ErrorCode("version",
					ResManager.loadKDString("不存在可用版本号，不允许创建BOM版本。", "BOMVersionUtil_3", "bd-sbd-common", new Object[0]));
			throw new KDBizException(ec, new Object[0]);
		}
		// newDynamicObject gives an unsaved object with the entity's structure, which is filled in
		// below and then saved.
		ORM orm = ORM.create();
		DynamicObject bomversion = orm.newDynamicObject(BD_BOMVERSION);
		// 根据版本号ID查询编码entry
		DynamicObject versionf7 = BusinessDataServiceHelper.loadSingleFromCache(version.getLong("id"),
				"bd_bomversionruleentry_f7", "id,version,entryseq");

		bomversion.set("name", version.getString("version"));// 版本名称
		bomversion.set(KEY_BOMVERSIONRULE, rule);
		bomversion.set(KEY_TYPE, "A");
		bomversion.set(KEY_MATERIAL, material);
		bomversion.set("createorg", createorg);
		bomversion.set("effectdate", getValidDate(validdate));
		bomversion.set("invaliddate", getInValidDate(invaliddate));
		bomversion.set("enable", "1");
		bomversion.set("status", "C");
		bomversion.set("ctrlstrategy", "5");
		bomversion.set("srcbillid", srcBillId);
		bomversion.set("versionname", versionf7);
		// The number embeds the material, rule and version names, for example M01-R1-bom-V2.
		bomversion.set("number", getAutoVersionNumber(material.getString("number"), rule.getString("number"),
				versionf7.getString("version"), "A"));

		// Runs the full save operation with its validations, using the options from
		// getOperateOption.
		OperationResult operateResult = OperationServiceHelper.executeOperate("save", BD_BOMVERSION,
				new DynamicObject[] { bomversion }, getOperateOption());
		if (!operateResult.isSuccess()) {
			// 保存失败
			StringBuilder sb = new StringBuilder();
			for (IOperateInfo info : operateResult.getAllErrorOrValidateInfo()) {
				sb.append(info.getMessage()).append('\n');
			}
			// When no detailed error or validation info exists, the operation's overall message is
			// used so the exception text is not empty.
			if (sb.length() <= 0) {
				sb.append(operateResult.getMessage());
			}
			ErrorCode ec = new ErrorCode("save", sb.toString());
			throw new KDBizException(ec, new Object[0]);
		}
		// Only one object was saved, so the success ids hold at most that object's key.
		List<Object> addPkIds = operateResult.getSuccessPkIds();

		QFilter qFilter = new QFilter("id", "in", addPkIds);
		return getCurrentVersionByFilter(qFilter);

	}

	/**
	 * Builds a fresh option set on each call: skip the permission check, warnings and interaction
	 * prompts, save in batches of 50, and write the operation log.
	 */
	public static OperateOption getOperateOption() {
		// 准备操作的选项参数
		OperateOption option = OperateOption.create();

		// 设置忽略提交权限检查
		option.setVariableValue("ishasright", "true");
		// 忽略警告和交互提示
		option.setVariableValue("ignorewarn", "true");
		option.setVariableValue("ignoreinteraction", "true");

		// 设置批量操作批次大小及是否需要写操作日志
		option.setVariableValue("batchop_batchsize", "50");
		option.setVariableValue("needlog", String.valueOf(true)); // 存入操作日志
		return option;
	}

	/**
	 * A null valid date defaults to the current time.
	 */
	public static Date getValidDate(Date validdate) {
		return validdate == null ? new Date() : validdate;
	}

	/**
	 * A null invalid date defaults to 2999-12-31 at midnight in the JVM time zone. A new formatter
	 * is built on each call, so nothing is shared between threads.
	 */
	public static Date getInValidDate(Date invaliddate) {
		if (invaliddate == null) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				invaliddate = sdf.parse("2999-12-31");
			} catch (ParseException e) {
				log.error("SimpleDateFormat ParseException", e);
			}
		}
		// If parsing ever failed, the result would stay null.
		return invaliddate;
	}

	/**
	 * The next version is the first rule entry whose sequence is greater than the highest sequence
	 * already used by type A versions of the material and rule.
	 */
	public static DynamicObject getAutoVersionWithDynamicObject(Object orgId, Object materId, Object ruleId) {
		int maxSeq = getExistsVersionMaxSeq(orgId, materId, ruleId);
		return getNotBomVersionDynamicObject(ruleId, maxSeq);
	}

	/**
	 * Considers every type A version of the material and rule, whatever its status or dates, so
	 * expired or disabled versions still hold their sequence. Returns -1 when there are none.
	 */
	private static int getExistsVersionMaxSeq(Object orgId, Object materId, Object ruleId) {
		QFilter qFilter1 = new QFilter(KEY_MATERIAL, "=", materId);
		QFilter qFilter2 = new QFilter(KEY_BOMVERSIONRULE, "=", ruleId);
		QFilter qFilter3 = new QFilter(KEY_TYPE, "=", "A");
		String selectProperties = "versionname.entryseq entryseq";
		int maxSeq = -1;
		try (DataSet ds = QueryServiceHelper.queryDataSet(BOMVersionUtil.class.getName() + "getExistsVersionMaxSeq",
				BD_BOMVERSION, selectProperties, new QFilter[] { qFilter1, qFilter2, qFilter3 },
				" versionname.entryseq desc ")) {
			// Every row is compared even though the query is already sorted, so the result does
			// not depend on the sort.
			for (Row arow : ds) {
				if (maxSeq < arow.getInteger("entryseq")) {
					maxSeq = arow.getInteger("entryseq");
				}
			}
		}
		return maxSeq;
	}

	/**
	 * Reads the rule's entry rows in ascending sequence and returns the first one, projected as
	 * id, version and seq.
	 */
	private static DynamicObject getNotBomVersionDynamicObject(Object ruleId, int maxSeq) {
		// 获取版本
		// version from bd_bomversionrule Entryentity

		QFilter qFilter = new QFilter("id", "=", ruleId);
		// When maxSeq is -1 no sequence filter is added, so the lowest entry is returned. Example:
		// with maxSeq 2, entries with seq 1 and 2 are skipped and seq 3 is returned if it exists.
		if (maxSeq >= 0) {
			qFilter.and(new QFilter("entryentity.seq", ">", maxSeq));
		}
		// 优化查询字段
		DynamicObjectCollection rules = QueryServiceHelper.query(BD_BOMVERSIONRULE,
				"entryentity.id id,entryentity.version version,entryentity.seq seq", new QFilter[] { qFilter },
				"entryentity.seq");
		// A rule with no entry above maxSeq yields null, which buildVersion turns into an error.
		if (rules == null || rules.isEmpty()) {
			return null;
		}
		return rules.get(0);
	}

	/**
	 * Returns the lowest-sequence current version of the material under the default rule for the
	 * type, or null when an input or the rule is missing.
	 */
	public static DynamicObject getInitVersion(DynamicObject createorg, DynamicObject material, String type) {
		// 物料和工厂为空，返回null
		if (material == null || createorg == null) {
			return null;
		}
		DynamicObject rule = getDefaultVersionRule(type);
		return rule == null ? null : getVersion(createorg, material, rule, type);
	}

	/**
	 * Uses the same conditions as getBomVersion but with the given type and no usage check. The
	 * result is ordered with the lowest sequence first.
	 */
	public static DynamicObject getVersion(DynamicObject createorg, DynamicObject material, DynamicObject rule,
			String type) {
		QFilter qFilter = new QFilter(KEY_MATERIAL, "=", material.getPkValue());
		qFilter.and(new QFilter(KEY_BOMVERSIONRULE, "=", rule.getPkValue()));
		qFilter.and(new QFilter("status", "=", "C"));
		qFilter.and(new QFilter("enable", "=", "1"));
		qFilter.and(new QFilter(KEY_TYPE, "=", type));
		Date date = new Date();
		QFilter qFilterDate = new QFilter("effectdate", "<=", date);
		qFilterDate.and(new QFilter("invaliddate", ">", date));
		DynamicObjectCollection coll = QueryServiceHelper.query(BD_BOMVERSION, "id,name,versionname.entryseq entryseq",
				new QFilter[] { qFilter, qFilterDate }, "versionname.entryseq");

		Set<Long> versionIdSet = coll.stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
		if (versionIdSet == null || versionIdSet.isEmpty()) {
			return null;
		}
		// 全部id，按版本序号排序
		List<Long> versionIdList = coll.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
		// The ascending order makes the first id the lowest-sequence version that is effective
		// now.
		return getCurrentVersionById(versionIdList.get(0));
	}

	/**
	 * Reads from the database rather than the cache, so a version saved just before is visible.
	 */
	public static DynamicObject getCurrentVersionById(Long id) {
		QFilter qFilter = new QFilter("id", "=", id);
		return getCurrentVersionByFilter(qFilter);
	}

	/**
	 * Returns null when nothing matches the filter. Only the fields in getVersonSelectProperties
	 * are loaded.
	 */
	public static DynamicObject getCurrentVersionByFilter(QFilter qfilter) {
		return BusinessDataServiceHelper.loadSingle(BD_BOMVERSION, getVersonSelectProperties(),
				new QFilter[] { qfilter });
	}

	/**
	 * Callers read only id, number, name, material, ecnbillno and srcbillid from the returned
	 * versions.
	 */
	private static String getVersonSelectProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(",number");
		sb.append(",name");
		sb.append(",material");
		sb.append(",ecnbillno");
		sb.append(",srcbillid");
		return sb.toString();
	}

	/**
	 * Reads bomsubmitautogenvera of the fmm application for the organization. It is true when the
	 * parameter is not set.
	 */
	public static boolean isAutoGenEntryVersion(Long orgId) {
		return getBizAppParam(orgId, "bomsubmitautogenvera", "fmm");
	}

	/**
	 * Reads bomsubmitautogenverb of the fmm application for the organization. It is also true when
	 * not set.
	 */
	public static boolean isAutoGenCopEntryVersion(Long orgId) {
		return getBizAppParam(orgId, "bomsubmitautogenverb", "fmm");
	}

	/**
	 * 制程版本参数：默认否
	 */
	public static boolean isEnableProgrameVersion(Long orgId) {
		return getBizAppParam(orgId, "isopeprogrameversion", "fmm", Boolean.FALSE);
	}

	/**
	 * Uses TRUE as the default when the parameter has no value.
	 */
	public static boolean getBizAppParam(Long orgId, String paramNumber, String bizAppNum) {
		return getBizAppParam(orgId, paramNumber, bizAppNum, Boolean.TRUE);
	}

	/**
	 * Resolves the application by number, builds an AppParam for its id, view type and
	 * organization with account book 0, and reads the cached parameters.
	 */
	public static boolean getBizAppParam(Long orgId, String paramNumber, String bizAppNum, Object defaultValue) {
		AppParam appParam = new AppParam();
		DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,orgfunc",
				new QFilter[] { new QFilter("number", "=", bizAppNum) });
		appParam.setAppId(bizApp.getString("id"));
		String orgfunc = bizApp.getString("orgfunc");
		// An application without an org function falls back to view type 15.
		if (StringUtils.isEmpty(orgfunc)) {
			orgfunc = "15";
		}
		appParam.setViewType(orgfunc);
		appParam.setOrgId(orgId);// 核算组织
		appParam.setActBookId(0L);// 账簿ID
		Map<String, Object> sysParams = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		// The stored value, or the default when the key is absent, is cast to boolean.
		return (boolean) sysParams.getOrDefault(paramNumber, defaultValue);
	}
}
