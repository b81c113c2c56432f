/*
 * Static helpers shared by group-standard list plugins and validators. They resolve master
 * entities from form ids, find the default group standard, work out a list's business
 * organizations and cache one in the page cache. The group-standard and organization-range lookups
 * pass straight through to MaterialStandardUtils.
 */
package kd.bd.master.util;

import java.util.HashSet;
import java.util.Set;

import kd.bd.master.vo.GroupStandMap;
import kd.bd.sbd.utils.MaterialStandardUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 分组标准工具类
 */
public class GroupStandardUtils {

	/**
	 * 表单关联的主数据实体（可修改的集合，调用方会再加入表单本身）
	 */
	public static Set<String> getFormmeta(String formId) {
		Set<String> entitys = new HashSet<>();
		// Only the form's own entity is added; a blank entity id leaves the set empty.
		String entity = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
		if (StringUtils.isNotBlank(entity)) {
			entitys.add(entity);
		}
		return entitys;
	}

	/**
	 * 分组标准设置（bd_groupstandardset）中表单对应的默认分组标准id；未设置时为该主数据的预置分组标准
	 */
	public static String getGroupstandardset(String masterEntity, String objectFormId) {
		// Materials use their own lookup in MaterialStandardUtils.
		if ("bd_material".equals(masterEntity)) {
			return MaterialStandardUtils.getGroupstandardset(masterEntity, objectFormId);
		}
		// Any entity other than bd_customer reads the supplier property.
		String standardProp = "bd_customer".equals(masterEntity) ? "cusgroupstandardcode" : "supgroupstandardcode";
		// The preset comes from GroupStandMap and is returned when there is no settings record or
		// the record has no standard in this property.
		String preset = String.valueOf(GroupStandMap.getGroupstandmap().get(masterEntity).getJbflbz());
		DynamicObject groupstandardset = BusinessDataServiceHelper.loadSingleFromCache("bd_groupstandardset",
				new QFilter[] {new QFilter("object", "=", objectFormId), new QFilter("mastertype", "=", masterEntity)});
		if (groupstandardset == null || groupstandardset.getDynamicObject(standardProp) == null) {
			return preset;
		}
		return groupstandardset.getDynamicObject(standardProp).getString("id");
	}

	/**
	 * 列表的创建组织：查找时为使用组织，否则为缓存的业务组织
	 */
	public static Set<Long> getCreateOrgs(ListShowParameter param, String entity, String defStandard, String createOrg) {
		Set<Long> createOrgs = new HashSet<>();
		// A lookup with a nonzero use organization wins over the cached value; otherwise the
		// cached id is parsed, and a blank cache gives an empty set.
		if (param.isLookUp() && param.getUseOrgId() != 0L) {
			createOrgs.add(param.getUseOrgId());
		} else if (StringUtils.isNotBlank(createOrg)) {
			createOrgs.add(Long.valueOf(createOrg));
		}
		return createOrgs;
	}

	/**
	 * 页面缓存中还没有业务组织时，缓存打开列表的业务组织：查找时为使用组织，否则为当前组织
	 */
	public static void cacheCreateOrg(IFormView view, IPageCache pageCache, String cacheKey) {
		// An existing value is kept, so an organization written later from the filter panel
		// survives this running again.
		if (StringUtils.isNotBlank(pageCache.get(cacheKey))) {
			return;
		}
		ListShowParameter param = (ListShowParameter) view.getFormShowParameter();
		long orgId = param.isLookUp() && param.getUseOrgId() != 0L ? param.getUseOrgId() : RequestContext.get().getOrgId();
		// When neither source gives an organization the id is 0 and nothing is cached.
		if (orgId != 0L) {
			pageCache.put(cacheKey, String.valueOf(orgId));
		}
	}

	/**
	 * 表单或分类实体对应的主数据实体，如 bd_customergroup 对应 bd_customer
	 */
	public static String getMasterDataNumber(String formId) {
		// Matching is by substring in this order, so an id containing both supplier and customer
		// maps to bd_supplier; an id matching none comes back unchanged.
		if (formId.contains("supplier")) {
			return "bd_supplier";
		} else if (formId.contains("customer")) {
			return "bd_customer";
		} else if (formId.contains("material")) {
			return "bd_material";
		}
		return formId;
	}

	/**
	 * 依据资源的类型返回其id
	 */
	public static Long getDataByType(Object object) {
		return MasterDataUtil.getDataPkByType(object);
	}

	public static Set<Long> getGroupStandard(String entityNumber, Long createOrg, boolean isAddEnable) {
		return MaterialStandardUtils.getGroupStandard(entityNumber, createOrg, isAddEnable);
	}

	public static Set<Long> getGroupStandard(String entityNumber, Set<Long> createOrgs, boolean isAddEnable) {
		return MaterialStandardUtils.getGroupStandard(entityNumber, createOrgs, isAddEnable);
	}

	public static Set<Long> getGroupOrgId(String entity, Set<Long> useOrgs) {
		return MaterialStandardUtils.getGroupOrgId(entity, useOrgs);
	}
}
