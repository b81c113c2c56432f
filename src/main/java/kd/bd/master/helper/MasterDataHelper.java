/*
 * Shared helpers for master-data operations. They read the master-data app parameters at the root
 * org, check whether an org is in an entity's business view and whether the user has a permission,
 * and assign primary keys before save. They also fill audit fields and default status, and update
 * internal business unit ids in bulk with direct SQL.
 */
package kd.bd.master.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.master.consts.MasterDataConst;
import kd.bd.master.enums.EnableEnum;
import kd.bd.master.enums.StatusEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 主数据公共辅助类
 */
public class MasterDataHelper {

	/**
	 * 主数据应用参数（根组织），未设置时为空集合
	 */
	public static Map<String, Object> loadAppParameterFromCache(String viewType) {
		AppParam appParam = new AppParam();
		// Parameters are read for this fixed app id at the root org, with account book 0.
		appParam.setAppId("0efa1992000000ac");
		appParam.setViewType(viewType);
		appParam.setOrgId(OrgUnitServiceHelper.getRootOrgId());
		appParam.setActBookId(0L);
		Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		// A null parameter map becomes an empty mutable map, so callers can call get without
		// checking for null.
		return paramMap == null ? new HashMap<>() : paramMap;
	}

	/**
	 * 是否启用“只允许在末级分类下新增主数据”
	 */
	public boolean getGroupNew() {
		// Reads with view type "15"; only a stored value that parses as "true", ignoring case,
		// enables the setting.
		Object groupNew = loadAppParameterFromCache("15").get(MasterDataConst.ENABLEGROUPNEW);
		return groupNew != null && Boolean.parseBoolean(groupNew.toString());
	}

	/**
	 * 组织是否在实体的业务视图中（有该业务职能）
	 */
	public static Boolean hasBizFuncPermission(Long orgId, String entityId) {
		// An entity with no control view returns false without running the query.
		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityId);
		if (ctrlview == null) {
			return Boolean.FALSE;
		}
		return QueryServiceHelper.exists("bos_org_structure", new QFilter[] {
				new QFilter("view.id", "=", ctrlview.getPkValue()), new QFilter("org.id", "=", orgId)});
	}

	/**
	 * 当前用户在组织下是否有实体的操作权限
	 */
	public static Boolean hasOperPermission(Long orgId, String appId, String entityId, String permItemId) {
		long userId = Long.parseLong(RequestContext.get().getUserId());
		// Any nonzero result from checkPermission counts as granted.
		return PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId, entityId, permItemId) != 0;
	}

	/**
	 * 数据主键；新增数据先分配主键，以便自身引用（开票、收货等单位）指向它
	 */
	public static String getDataPk(DynamicObject data) {
		Object pk = data.getPkValue();
		// A null pk or "0" means no key has been assigned yet. The generated id is written back to
		// the record, so later calls return it instead of generating another.
		if (pk == null || "0".equals(pk.toString())) {
			pk = DB.genLongId("t_" + data.getDataEntityType().getName());
			data.set("id", pk);
		}
		return pk.toString();
	}

	/**
	 * 公共必填字段：主数据内码、创建人、创建时间、修改人、修改时间
	 */
	public static void setPublicRequiredFields(DynamicObject data) {
		// masterid defaults to the record's own pk, so for a new record call this after getDataPk.
		if (data.getLong("masterid") == 0L) {
			data.set("masterid", data.getPkValue());
		}
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		// Creator and create time are filled only when empty, while modifier and modify time are
		// overwritten on every call.
		if (data.get("creator") == null) {
			data.set("creator_id", userId);
		}
		if (data.get("createtime") == null) {
			data.set("createtime", TimeServiceHelper.now());
		}
		data.set("modifier_id", userId);
		data.set("modifytime", TimeServiceHelper.now());
	}

	/**
	 * 数据状态：未设置时为暂存、可用
	 */
	public static void setDataStatus(DynamicObject data, OperateOption option) {
		// A blank status defaults to the save code and a blank enable to the enable code; existing
		// values are kept.
		if (StringUtils.isBlank(data.getString("status"))) {
			data.set("status", StatusEnum.SAVE.getCode());
		}
		if (StringUtils.isBlank(data.getString("enable"))) {
			data.set("enable", EnableEnum.ENABLE.getCode());
		}
	}

	/**
	 * 检查主数据内码：未设置时取数据主键
	 */
	public static boolean checkMasterId(DynamicObject data, boolean isMasterId) {
		// Returns true when masterid was filled here and otherwise returns the caller's flag, so
		// the flag can accumulate across several calls.
		if (data.getLong("masterid") == 0L && data.getPkValue() != null) {
			data.set("masterid", data.getPkValue());
			return true;
		}
		return isMasterId;
	}

	/**
	 * 更新主数据的内部业务单元：每行为{内部业务单元id（无则0）, 数据id}
	 */
	public static void updateInternalCompany(String tableName, List<Object[]> params) {
		// A null or empty list skips the database call.
		if (params == null || params.isEmpty()) {
			return;
		}
		// In each row, the first value binds to finternalcompanyid and the second to fid, and all
		// rows run as one batch.
		DB.executeBatch(DBRoute.basedata, "update " + tableName + " set finternalcompanyid = ? where fid = ?", params);
	}
}
