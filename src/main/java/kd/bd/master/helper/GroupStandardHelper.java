/*
 * Keeps master data's group assignments in step with its group detail records during a save.
 * setGroupData records each record's standard-to-group pairs in a shared params map under
 * "groupdata", keyed by the record's pk string. getGroupOrg loads the referenced groups into
 * params under "grouporg", and queryGrpDetailByMasterId reads the details that already exist for
 * each master. setGroupDetail compares these, collects new details to save and ids to delete, and
 * throws when a group is missing. The calls must run in this order, because each later step reads
 * what an earlier one put in params.
 */
package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.vo.GroupStandMap;
import kd.bd.master.vo.GroupStandVo;
import kd.bd.master.vo.GroupVo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 主数据分类标准辅助类：记录主数据的分类（分类标准-分类），维护分类详情（bd_*groupdetail）
 */
public class GroupStandardHelper {
	/**
	 * 参数中的主数据分类：key 主数据id，value 分类标准id-分类id
	 */
	private static final String GROUP_DATA = "groupdata";
	/**
	 * 参数中的分类：key 分类id，value 分类（含创建组织、分类标准）
	 */
	private static final String GROUP_ORG = "grouporg";

	/**
	 * 记录主数据的分类：基本分类标准下的分类取主数据的分类字段（导入时覆盖分类标准分录），其余取分类标准分录
	 */
	@SuppressWarnings("unchecked")
	public static void setGroupData(Map<String, Object> params, DynamicObject data, String pk, String operateKey) {
		GroupStandVo standVo = GroupStandMap.getGroupstandmap().get(data.getDataEntityType().getName());
		Long group = data.getLong("group_id");
		DynamicObjectCollection entrys = data.getDynamicObjectCollection("entry_groupstandard");
		// The basic-standard entry is synced only when the entity has a standard mapping and the
		// record has a value in its group field.
		if (standVo != null && group != 0L) {
			DynamicObject basicEntry = null;
			// If several entries hold the basic standard, the last one is the one updated.
			for (DynamicObject entry : entrys) {
				if (standVo.getJbflbz().equals(entry.getLong("standardid_id"))) {
					basicEntry = entry;
				}
			}
			// A missing basic-standard entry is added; with basic standard 100 and group_id 500
			// this yields the entry 100 to 500.
			if (basicEntry == null) {
				basicEntry = entrys.addNew();
				basicEntry.set("standardid_id", standVo.getJbflbz());
			}
			if (!group.equals(basicEntry.getLong("groupid_id"))) {
				basicEntry.set("groupid_id", group);
			}
		}
		Map<Long, Long> groups = new LinkedHashMap<>();
		// Entries lacking a standard or a group are skipped, and a later entry for the same
		// standard overwrites an earlier one in the map.
		for (DynamicObject entry : entrys) {
			if (entry.getLong("standardid_id") != 0L && entry.getLong("groupid_id") != 0L) {
				groups.put(entry.getLong("standardid_id"), entry.getLong("groupid_id"));
			}
		}
		((Map<String, Map<Long, Long>>) params.computeIfAbsent(GROUP_DATA, k -> new HashMap<>())).put(pk, groups);
	}

	/**
	 * 记录主数据所用分类的创建组织与分类标准
	 */
	@SuppressWarnings("unchecked")
	public void getGroupOrg(Map<String, Object> params, DynamicObject[] dataEntities, String groupEntity) {
		// If setGroupData has not run, groupIds stays empty and the query filters on an empty id
		// list.
		Map<String, Map<Long, Long>> groupData = (Map<String, Map<Long, Long>>) params.get(GROUP_DATA);
		List<Long> groupIds = new ArrayList<>();
		if (groupData != null) {
			for (DynamicObject data : dataEntities) {
				// Records are matched by pk string, the same key setGroupData stored, so that key
				// must equal getPkValue().toString().
				Map<Long, Long> groups = groupData.get(data.getPkValue().toString());
				if (groups != null) {
					groupIds.addAll(groups.values());
				}
			}
		}
		// The stored map is keyed by group id, and setGroupDetail uses it to detect groups that do
		// not exist.
		params.put(GROUP_ORG, BusinessDataServiceHelper.loadFromCache(groupEntity, "id,createorg,standard",
				new QFilter[] {new QFilter("id", "in", groupIds)}));
	}

	/**
	 * 数据库中主数据已有的分类详情：key 主数据id，value 分类详情id-分类详情
	 */
	public static Map<String, Map<Object, DynamicObject>> queryGrpDetailByMasterId(AfterOperationArgs e, Map<String, Object> params) {
		Map<String, Map<Object, DynamicObject>> result = new HashMap<>();
		// The entity is read from the first record only, so callers pass records of a single
		// entity.
		String entity = e.getDataEntities()[0].getDataEntityType().getName();
		GroupVo groupVo = GroupStandMap.getGroupmap().get(entity);
		if (groupVo == null) {
			return result;
		}
		String masterField = GroupStandMap.getGroupstandmap().get(entity).getName();
		List<Object> pks = new ArrayList<>();
		for (DynamicObject data : e.getDataEntities()) {
			pks.add(data.getPkValue());
		}
		Map<Object, DynamicObject> details = BusinessDataServiceHelper.loadFromCache(groupVo.getGroupDetail(),
				"id,standard,group," + masterField, new QFilter[] {new QFilter(masterField, "in", pks)});
		for (DynamicObject detail : details.values()) {
			// Details are grouped by the master id string read from the "<masterField>_id"
			// property, which matches the pk-string keys used in params.
			result.computeIfAbsent(detail.getString(masterField + "_id"), k -> new HashMap<>()).put(detail.getPkValue(), detail);
		}
		return result;
	}

	/**
	 * 比对主数据的分类与已有分类详情：新分类生成分类详情，不再使用的分类详情记入待删除；分类不存在时抛出异常
	 */
	@SuppressWarnings("unchecked")
	public static void setGroupDetail(String entity, Map<String, Object> params, List<DynamicObject> successObjs,
			List<DynamicObject> newDetails, Set<Long> deleteIds, DynamicObject data, String operateKey,
			Map<String, Map<Object, DynamicObject>> grpDetailFromDB) throws KDBizException {
		String pk = data.getPkValue().toString();
		Map<String, Map<Long, Long>> groupData = (Map<String, Map<Long, Long>>) params.get(GROUP_DATA);
		Map<Long, Long> groups = new LinkedHashMap<>();
		// The copy lets matched standards be removed below without changing the map stored in
		// params.
		if (groupData != null && groupData.get(pk) != null) {
			groups.putAll(groupData.get(pk));
		}
		Map<Object, DynamicObject> groupOrg = (Map<Object, DynamicObject>) params.get(GROUP_ORG);
		for (Long groupId : groups.values()) {
			// This check runs only when getGroupOrg has stored its result; any group id missing
			// from that result aborts with an exception naming the id.
			if (groupOrg != null && !groupOrg.containsKey(groupId)) {
				throw new KDBizException(String.format(ResManager.loadKDString("分类（%s）不存在。",
						"GroupStandardHelper_0", "bd-master-business", new Object[0]), groupId));
			}
		}
		Map<Object, DynamicObject> details = grpDetailFromDB.get(pk);
		if (details != null) {
			for (DynamicObject detail : details.values()) {
				Long standardId = detail.getLong("standard_id");
				// With groups {100 to 500, 200 to 600} and existing details (100, 500) and (200,
				// 700), the first detail is kept and 100 is dropped from groups, the second is
				// queued for deletion, and 200 to 600 is left to be created below.
				if (groups.containsKey(standardId) && groups.get(standardId).equals(detail.getLong("group_id"))) {
					groups.remove(standardId);
				} else {
					deleteIds.add(detail.getLong("id"));
				}
			}
		}
		// The standards still left had no matching detail, so each one gets a new detail.
		for (Map.Entry<Long, Long> group : groups.entrySet()) {
			newDetails.add(newGroupDetail(entity, group.getKey(), group.getValue(), data.getPkValue()));
		}
		// The record is added only when no exception was thrown above.
		successObjs.add(data);
	}

	/**
	 * 新的分类详情（bd_*groupdetail）：主数据在分类标准下的分类
	 */
	public static DynamicObject newGroupDetail(String entity, Long standardId, Long groupId, Object masterPk) {
		// The entity must be present in both GroupStandMap maps; the name of the master reference
		// field comes from the standard map.
		DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(GroupStandMap.getGroupmap().get(entity).getGroupDetail());
		detail.set("standard_id", standardId);
		detail.set("group_id", groupId);
		detail.set(GroupStandMap.getGroupstandmap().get(entity).getName() + "_id", masterPk);
		return detail;
	}
}
