package kd.bd.master.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 主数据校验配置（bd_validatorcfg）
 */
public class MasterValidatorCfgHelper {

	/**
	 * 校验项是否启用；未配置时启用
	 * @param entityNumber 主数据实体
	 * @param cfgKey 校验项，如 sup_name_save
	 * @param operateKey 操作
	 */
	public static boolean getValidatorResult(String entityNumber, String cfgKey, String operateKey) {
		DynamicObject cfg = QueryServiceHelper.queryOne("bd_validatorcfg", "enable",
				new QFilter[] {new QFilter("number", "=", cfgKey)});
		return cfg == null || cfg.getBoolean("enable");
	}
}
