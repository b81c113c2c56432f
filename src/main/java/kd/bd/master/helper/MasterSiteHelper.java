/*
 * Reads the master-data application parameters through MasterDataHelper's cached parameter loader.
 */
package kd.bd.master.helper;

import java.util.Map;

/**
 * 供应商地点帮助类
 */
public class MasterSiteHelper {

	/**
	 * 主数据应用参数（含是否启用供应商地点 enablesuppliersite）
	 */
	public static Map<String, Object> getSystemParam() {
		return MasterDataHelper.loadAppParameterFromCache("15");
	}
}
