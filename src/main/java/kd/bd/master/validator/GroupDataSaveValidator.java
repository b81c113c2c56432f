/*
 * Checks group records before save, with the standard and parent scope checks running ahead of the
 * inherited validation. For each record with a creating org and standard set, the standard must be
 * among those the org may use, and a set parent must be among the groups of that standard whose
 * creating org is in the org's group scope. When the last-level switch is on, saving fails fatally
 * if the parent group already has detail rows in the entity key plus "detail". Scope lookups are
 * cached per org, and per org and standard pair, on this instance, so repeated records reuse one
 * query.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 供应商分类/客户分类/物料分类保存校验器
 */
public class GroupDataSaveValidator extends GroupDataValidator {
	/**
	 * Supplies the switch read at the start of checkGroupNew.
	 */
	private MasterDataHelper masterDataHelper = new MasterDataHelper();
	/**
	 * Holds TRUE for each parent group id found in detail rows; it is filled by checkGroupNew and
	 * never cleared, so entries persist for the life of this instance.
	 */
	private Map<Long/* 分类id */, Boolean> groupLastNews = new HashMap<>();
	/**
	 * 组织分类范围。key:组织id。value:分类所属组织id集合。
	 */
	private Map<Long, Set<Long>> orgParents = new HashMap<>();
	/**
	 * 组织分类标准。key:组织id。value:分类标准集合。
	 */
	private Map<Long, Set<Long>> orgStandards = new HashMap<>();
	/**
	 * 组织可选上级分类。key:组织id_分类标准id。value:分类id集合。
	 */
	private Map<String, Set<Long>> orgStandardGroups = new HashMap<>();

	/**
	 * The entity number also becomes the entity key, which is used both to find the master data
	 * number and as the entity queried for groups.
	 */
	public GroupDataSaveValidator(String entityNumber) {
		super(entityNumber);
		setEntityKey(entityNumber);
	}

	/**
	 * Errors from the scope checks and the parent-linked check are collected per record before the
	 * inherited checks run.
	 */
	@Override
	public void validate() {
		// 校验标准有效性
		this.checkStandardEffective(dataEntities);
		// 校验分类新增
		this.checkGroupNew(dataEntities);
		super.validate();
	}

	/**
	 * 校验标准有效性
	 */
	private void checkStandardEffective(ExtendedDataEntity[] dataEntities) {
		String masterDataNumber = GroupStandardUtils.getMasterDataNumber(entityKey);
		for (ExtendedDataEntity exData : dataEntities) {
			DynamicObject dataEntity = exData.getDataEntity();
			// Both ids are read through getDataByType, and 0 is treated as not set.
			Long standardId = GroupStandardUtils.getDataByType(dataEntity.get("standard"));
			// 组织
			Long creatorgId = GroupStandardUtils.getDataByType(dataEntity.get("createorg"));
			// 不验证 组织和标准为空的记录
			if (creatorgId == 0 || standardId == 0) {
				continue;
			}
			// Standards are fetched once per creating org and reused for later records of the same
			// org.
			Set<Long> standardIds = orgStandards.get(creatorgId);
			if (standardIds == null) {
				standardIds = GroupStandardUtils.getGroupStandard(masterDataNumber, creatorgId, true);
				orgStandards.put(creatorgId, standardIds);
			}
			// 分类标准不在有效范围内
			if (standardIds != null && standardIds.size() > 0 && !standardIds.contains(standardId)) {
				this.addErrorMessage(exData,
						ResManager.loadKDString("分类标准不在当前组织权限范围内。",
								"GroupDataSaveValidator_2", "bd-master-opplugin",
								new Object[0]));
			}
			// 上级分类
			Long parentId = GroupStandardUtils.getDataByType(dataEntity.get("parent"));
			if (parentId != 0) {
				Set<Long> orgs = orgParents.get(creatorgId);
				if (orgs == null) {
					Set<Long> orgIds = new HashSet<>(1);
					orgIds.add(creatorgId);
					// The org's group scope is the set of org ids returned for this single org.
					orgs = GroupStandardUtils.getGroupOrgId(masterDataNumber, orgIds);
					orgParents.put(creatorgId, orgs);
				}
				// Cache key joins org and standard, e.g. org 100 with standard 7 gives "100_7".
				String key = creatorgId + "_" + standardId;
				Set<Long> groupIds = orgStandardGroups.get(key);
				if (groupIds == null) {
					// 找满足组织范围、分类标准的分类
					List<QFilter> qFilters = new ArrayList<>(2);
					qFilters.add(new QFilter("createorg", "in", orgs));
					qFilters.add(new QFilter("standard", "=", standardId));
					// 分类缓存
					Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(entityKey, "id",
							qFilters.toArray(new QFilter[0]));
					groupIds = new HashSet<>(loadFromCache.size());
					for (Object pkid : loadFromCache.keySet()) {
						groupIds.add(Long.valueOf(pkid.toString()));
					}
					orgStandardGroups.put(key, groupIds);
				}
				// 上级分类不在有效范围内
				if (groupIds != null && groupIds.size() > 0 && !groupIds.contains(parentId)) {
					this.addErrorMessage(exData,
							ResManager.loadKDString("上级分类不在当前组织权限范围内。",
									"GroupDataSaveValidator_3", "bd-master-opplugin",
									new Object[0]));
				}
			}
		}
	}

	/**
	 * 校验上级分类是否已关联主数据
	 */
	public void checkGroupNew(ExtendedDataEntity[] dataEntities) {
		// When the switch is off, no parent-linked check is made.
		boolean isGroupLastNew = masterDataHelper.getGroupNew();
		if (!isGroupLastNew) {
			return;
		}
		// 上级分类id集合
		Set<Long> parentIds = new HashSet<>();
		for (ExtendedDataEntity exData : dataEntities) {
			DynamicObject data = exData.getDataEntity();
			DynamicObject parent = data.getDynamicObject("parent");
			if (parent != null) {
				// 上级分类ID
				Long parentId = parent.getLong("id");
				if (parentId != 0) {
					// 上级分类ID集合
					parentIds.add(parentId);
				}
			}
		}
		// Detail rows are looked up in the entity key with "detail" appended, filtered by the
		// collected parent ids.
		String entityNumber = this.getEntityKey();
		// 上级分类对应的主数据记录
		Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(entityNumber + "detail",
				"group,id", new QFilter[]{new QFilter("group", "in", parentIds)});
		// No detail rows for any parent means every record passes.
		if (loadFromCache == null || loadFromCache.size() == 0) {
			return;
		}
		for (DynamicObject detail : loadFromCache.values()) {
			DynamicObject group = detail.getDynamicObject("group");
			if (group != null) {
				// 上级分类ID
				Long groupId = group.getLong("id");
				// 上级分类存在对应主数据记录
				groupLastNews.put(groupId, Boolean.TRUE);
			}
		}
		for (ExtendedDataEntity exData : dataEntities) {
			DynamicObject data = exData.getDataEntity();
			DynamicObject parent = data.getDynamicObject("parent");
			if (parent != null) {
				// 上级分类ID
				Long parentId = parent.getLong("id");
				if (parentId != 0) {
					// 上级分类是否已关联主数据
					boolean exists = Boolean.TRUE.equals(groupLastNews.get(parentId));
					if (exists) {
						// Reported as fatal rather than an ordinary error.
						this.addFatalErrorMessage(exData,
								ResManager.loadKDString("上级分类已关联对应主数据，禁止保存。",
										"GroupDataSaveValidator_0", "bd-master-opplugin",
										new Object[0]));
					}
				}
			}
		}
	}
}
