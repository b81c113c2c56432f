/*
 * Checks that master data is unique within one creating organization, in two passes. The construct
 * methods first walk each data entity, filling caller-owned maps of numbers and names per
 * organization, plus an id list and ID numbers, and report entities missing an organization or ID
 * number. The query methods then use those collections to flag entities whose value repeats inside
 * the batch or already exists on another database record. In memory, names and ID numbers compare
 * case-insensitively and numbers compare as written.
 */
package kd.bd.master.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.enums.MasterUniquenessError;
import kd.bd.master.enums.QFilterType;
import kd.bd.master.vo.ErrorVo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 主数据唯一性校验：组装校验数据，查询数据包内与数据库中的重复数据
 */
public class CheckDataUtil {

	/**
	 * 组装人员类型数据：按创建组织记录编码，记录证件号；返回创建组织、证件号为空的错误
	 */
	public List<ErrorVo> constructPersonTypeData(Map<Object, Set<String>> numberMap,
			Map<ExtendedDataEntity, String> nameAndIdnos, ExtendedDataEntity exData, String operate) {
		List<ErrorVo> result = new ArrayList<>();
		DynamicObject data = exData.getDataEntity();
		Long createorg = MasterDataUtil.getDataPkByType(data.get("createorg"));
		// An organization id of 0 means none could be resolved; the entity is reported and nothing
		// is recorded for it.
		if (createorg == 0L) {
			result.add(new ErrorVo(exData, MasterUniquenessError.ORGNOEXIST));
			return result;
		}
		// Numbers are grouped per organization so each group can later be queried separately.
		numberMap.computeIfAbsent(createorg, k -> new HashSet<>()).add(data.getString("number"));
		String idno = data.getString("idno");
		if (StringUtils.isBlank(idno)) {
			// A blank ID number is reported, but the number recorded above stays in numberMap.
			result.add(new ErrorVo(exData, MasterUniquenessError.IDCARDNOEXIST));
		} else {
			// Only entities with an ID number enter nameAndIdnos, which decides who
			// queryNameAndIdnoDuplicatedData checks.
			nameAndIdnos.put(exData, idno);
		}
		return result;
	}

	/**
	 * 组装非人员类型数据：记录id，按创建组织记录编码与名称；返回创建组织为空的错误
	 */
	public List<ErrorVo> constructExitData(List<Long> ids, Map<Object, Set<String>> numbers,
			Map<Object, Set<String>> names, ExtendedDataEntity exData, boolean checkName, String operate) {
		List<ErrorVo> result = new ArrayList<>();
		DynamicObject data = exData.getDataEntity();
		// The id is recorded before the organization check, so even an entity without an
		// organization is excluded from database matches by the not in filter.
		ids.add(data.getLong("id"));
		Long createorg = MasterDataUtil.getDataPkByType(data.get("createorg"));
		if (createorg == 0L) {
			result.add(new ErrorVo(exData, MasterUniquenessError.ORGNOEXIST));
			return result;
		}
		numbers.computeIfAbsent(createorg, k -> new HashSet<>()).add(data.getString("number"));
		// Blank names are not collected, so they never start a name query.
		if (checkName && StringUtils.isNotBlank(data.getString("name"))) {
			names.computeIfAbsent(createorg, k -> new HashSet<>()).add(data.getString("name"));
		}
		return result;
	}

	/**
	 * 同一创建组织下编码或名称重复的数据（数据包内重复或与数据库中其他数据重复）
	 */
	public List<ErrorVo> queryDuplicatedData(Map.Entry<Object, Set<String>> entry, List<ExtendedDataEntity> exDatas,
			List<Long> ids, QFilterType type, String entityNumber, String field, MasterUniquenessError error) {
		// Any type other than ExitNAME is treated as a number check.
		boolean byName = type == QFilterType.ExitNAME;
		QFilter[] filters = byName ? ValidatorConstructUtil.getNameQFilter(entry.getValue(), entry.getKey())
				: ValidatorConstructUtil.getNumberQFilter(entry.getValue(), entry.getKey());
		List<QFilter> qFilters = new ArrayList<>();
		for (QFilter filter : filters) {
			qFilters.add(filter);
		}
		// Excluding the batch's own ids keeps a record that is being saved again from matching
		// itself in the database.
		qFilters.add(new QFilter("id", "not in", ids));
		Set<String> exists = new HashSet<>();
		DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, "id," + field, qFilters.toArray(new QFilter[0]));
		for (DynamicObject row : rows) {
			// Database names are lowercased so they compare with the lowercased batch values.
			exists.add(byName ? row.getString(field).toLowerCase() : row.getString(field));
		}
		Map<String, Integer> counts = new HashMap<>();
		List<ExtendedDataEntity> orgDatas = new ArrayList<>();
		for (ExtendedDataEntity exData : exDatas) {
			DynamicObject data = exData.getDataEntity();
			// Only entities of this entry's organization with a non-blank value are counted, so
			// blank values never clash.
			if (entry.getKey().equals(MasterDataUtil.getDataPkByType(data.get("createorg")))
					&& StringUtils.isNotBlank(data.getString(field))) {
				orgDatas.add(exData);
				counts.merge(valueOf(data, field, byName), 1, Integer::sum);
			}
		}
		List<ErrorVo> result = new ArrayList<>();
		for (ExtendedDataEntity exData : orgDatas) {
			String value = valueOf(exData.getDataEntity(), field, byName);
			// For example, if two entities of organization 100 both carry number A01, the count is
			// 2 and both are flagged even when the database has no A01.
			if (exists.contains(value) || counts.get(value) > 1) {
				result.add(new ErrorVo(exData, error));
			}
		}
		return result;
	}

	/**
	 * 名称与证件号组合重复的人员类型数据（数据包内重复或与数据库中其他数据重复）
	 */
	public List<ErrorVo> queryNameAndIdnoDuplicatedData(Map<ExtendedDataEntity, String> nameAndIdnos, List<Long> ids,
			List<ExtendedDataEntity> exDatas, String entityNumber, MasterUniquenessError error) {
		Map<String, Integer> counts = new HashMap<>();
		// The LinkedHashSet keeps batch order for the error list and drops an entity listed twice.
		Set<ExtendedDataEntity> checkDatas = new LinkedHashSet<>();
		for (ExtendedDataEntity exData : exDatas) {
			if (nameAndIdnos.containsKey(exData)) {
				checkDatas.add(exData);
				counts.merge(nameAndIdnoKey(exData, nameAndIdnos.get(exData)), 1, Integer::sum);
			}
		}
		List<ErrorVo> result = new ArrayList<>();
		for (ExtendedDataEntity exData : checkDatas) {
			String idno = nameAndIdnos.get(exData);
			String name = exData.getDataEntity().getString("name");
			List<QFilter> qFilters = new ArrayList<>();
			for (QFilter filter : ValidatorConstructUtil.getNameAndIdnoQFilter(idno, name)) {
				qFilters.add(filter);
			}
			qFilters.add(new QFilter("id", "not in", ids));
			// The in-batch count is tested first, so the database is queried only when the pair is
			// unique in the batch; each such entity costs one exists query.
			if (counts.get(nameAndIdnoKey(exData, idno)) > 1
					|| QueryServiceHelper.exists(entityNumber, qFilters.toArray(new QFilter[0]))) {
				result.add(new ErrorVo(exData, error));
			}
		}
		return result;
	}

	private static String valueOf(DynamicObject data, String field, boolean lower) {
		return lower ? data.getString(field).toLowerCase() : data.getString(field);
	}

	private static String nameAndIdnoKey(ExtendedDataEntity exData, String idno) {
		// Name and ID number are joined by a newline and lowercased, so Ann with x1 and ANN with
		// X1 give the same key.
		return exData.getDataEntity().getString("name").toLowerCase() + "\n" + idno.toLowerCase();
	}
}
