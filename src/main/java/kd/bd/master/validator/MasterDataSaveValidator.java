/*
 * Supplies group checks that subclasses call from their own validate, since validate here does
 * nothing. checkGroupEffective gathers each entity's groups from the group-standard entries and
 * the main group field, loads them and reports standards or groups outside the creating
 * organization's ranges. Its returned group ids then feed checkGroupNew, which reports entities
 * that use a group having child groups. The fields both checks read are requested in
 * preparePropertys.
 */
package kd.bd.master.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.helper.MasterDataHelper;
import kd.bd.master.util.GroupStandardUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 主数据（客户、供应商、物料）保存校验器基类：分类有效性与末级分类校验
 */
public class MasterDataSaveValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> propertys = super.preparePropertys();
		// These fields are requested so that the checks below can read them from the data
		// entities.
		propertys.add("createorg");
		propertys.add("group");
		propertys.add("entry_groupstandard");
		return propertys;
	}

	@Override
	public void validate() {
	}

	/**
	 * 校验分类有效性：分类标准在创建组织可用范围内，分类的创建组织在创建组织的分类范围内
	 * @return 主数据所用分类id集合
	 */
	public Set<Long> checkGroupEffective(ExtendedDataEntity[] dataEntities) {
		// The group entity is the master entity number plus group; for example, a form id
		// containing customer gives bd_customergroup.
		String masterDataNumber = GroupStandardUtils.getMasterDataNumber(getEntityKey());
		Set<Long> groupIds = new HashSet<>();
		Map<ExtendedDataEntity, Map<Long, Long>> dataGroups = new HashMap<>();
		for (ExtendedDataEntity exData : dataEntities) {
			DynamicObject data = exData.getDataEntity();
			Map<Long, Long> groups = new HashMap<>();
			for (DynamicObject entry : data.getDynamicObjectCollection("entry_groupstandard")) {
				// Entries without a group are skipped, and each group maps to its standard id.
				if (entry.getLong("groupid_id") != 0L) {
					groups.put(entry.getLong("groupid_id"), entry.getLong("standardid_id"));
				}
			}
			// The main group is added with standard 0 only when no entry already names it, so it
			// skips the standard check but still gets the organization check.
			if (data.getLong("group_id") != 0L && !groups.containsKey(data.getLong("group_id"))) {
				groups.put(data.getLong("group_id"), 0L);
			}
			groupIds.addAll(groups.keySet());
			dataGroups.put(exData, groups);
		}
		// With no groups at all, nothing is loaded or checked.
		if (groupIds.isEmpty()) {
			return groupIds;
		}
		Map<Object, DynamicObject> groupMap = BusinessDataServiceHelper.loadFromCache(masterDataNumber + "group",
				"id,createorg", new QFilter[] {new QFilter("id", "in", new ArrayList<>(groupIds))});
		Map<Long, Set<Long>> orgStandards = new HashMap<>();
		Map<Long, Set<Long>> orgGroupOrgs = new HashMap<>();
		for (ExtendedDataEntity exData : dataEntities) {
			Long createorgId = GroupStandardUtils.getDataByType(exData.getDataEntity().get("createorg"));
			// Entities without a creating organization skip both range checks.
			if (createorgId == 0L) {
				continue;
			}
			// Ranges are fetched once per creating organization and reused for every entity of the
			// batch with that organization.
			Set<Long> standardIds = orgStandards.computeIfAbsent(createorgId,
					k -> GroupStandardUtils.getGroupStandard(masterDataNumber, k, true));
			Set<Long> groupOrgs = orgGroupOrgs.computeIfAbsent(createorgId, k -> {
				Set<Long> orgIds = new HashSet<>(1);
				orgIds.add(k);
				return GroupStandardUtils.getGroupOrgId(masterDataNumber, orgIds);
			});
			for (Map.Entry<Long, Long> group : dataGroups.get(exData).entrySet()) {
				// A missing or empty standard range counts as no limit, so an error is raised only
				// when a range exists and lacks the standard.
				if (group.getValue() != 0L && standardIds != null && !standardIds.isEmpty()
						&& !standardIds.contains(group.getValue())) {
					this.addErrorMessage(exData, ResManager.loadKDString("分类标准不在当前组织权限范围内。",
							"MasterDataSaveValidator_0", "bd-master-opplugin", new Object[0]));
				}
				DynamicObject groupData = groupMap.get(group.getKey());
				// A group missing from the load, or without a creating organization, gives 0 and
				// skips the organization check; for example, with range {10, 1}, a group created
				// by 1 passes and one created by 20 is reported.
				Long groupOrg = groupData == null ? 0L : GroupStandardUtils.getDataByType(groupData.get("createorg"));
				if (groupOrg != 0L && groupOrgs != null && !groupOrgs.isEmpty() && !groupOrgs.contains(groupOrg)) {
					this.addErrorMessage(exData, ResManager.loadKDString("分类不在当前组织权限范围内。",
							"MasterDataSaveValidator_1", "bd-master-opplugin", new Object[0]));
				}
			}
		}
		return groupIds;
	}

	/**
	 * 启用“只允许在末级分类下新增主数据”时，主数据的分类须为末级分类
	 */
	public void checkGroupNew(ExtendedDataEntity[] dataEntities, Set<Long> groupIds) {
		// Returns early when there are no groups or the leaf-only parameter read through
		// MasterDataHelper is off.
		if (groupIds == null || groupIds.isEmpty() || !new MasterDataHelper().getGroupNew()) {
			return;
		}
		String groupEntity = GroupStandardUtils.getMasterDataNumber(getEntityKey()) + "group";
		Set<Long> parentIds = new HashSet<>();
		List<Object> ids = new ArrayList<>(groupIds);
		// One query over all batch groups collects those that are the parent of some group, and
		// those are not leaves.
		for (DynamicObject child : QueryServiceHelper.query(groupEntity, "parent.id",
				new QFilter[] {new QFilter("parent", "in", ids)})) {
			parentIds.add(child.getLong("parent.id"));
		}
		if (parentIds.isEmpty()) {
			return;
		}
		for (ExtendedDataEntity exData : dataEntities) {
			DynamicObject data = exData.getDataEntity();
			// An entity fails if its main group or any entry group is such a parent, and it gets
			// one error however many of its groups fail.
			boolean notLast = parentIds.contains(data.getLong("group_id"));
			for (DynamicObject entry : data.getDynamicObjectCollection("entry_groupstandard")) {
				notLast = notLast || parentIds.contains(entry.getLong("groupid_id"));
			}
			if (notLast) {
				this.addErrorMessage(exData, ResManager.loadKDString("当前分类不是末级分类，禁止保存。",
						"MasterDataSaveValidator_2", "bd-master-opplugin", new Object[0]));
			}
		}
	}
}
