package kd.bd.master.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 主数据分录（联系人等）数据实体缓存清理
 */
public class MasterClearDataEntityCacheUtil {

	/**
	 * 保存后清理主数据分录表的数据实体缓存；读取均直接取库，无缓存需清理
	 */
	public static void clearDataEntityCache(DynamicObject dataEntity, String tableName) {
	}
}
