package kd.bd.master.util;

/**
 * 供应商地点查询SQL
 */
public class MasterQuerySiteSql {

	/**
	 * The SQL runs without parameters, so both ids are inlined only after they are read as
	 * numbers; anything else throws NumberFormatException.
	 *
	 * @param supMasterId 供应商主数据id
	 * @param useOrgId 业务组织id
	 * @return 查询供应商在该业务组织下地点的SQL
	 */
	public static String getSupplierSiteQuerySql(String supMasterId, String useOrgId) {
		long masterId = Long.parseLong(supMasterId.trim());
		long orgId = Long.parseLong(useOrgId.trim());
		return "select fid, fnumber, fname, faddress, fbizfunction, fenable, fcreateorgid, fuseorgid"
				+ " from t_bd_suppliersite where fsupmasterid = " + masterId + " and fuseorgid = " + orgId
				+ " order by fnumber";
	}
}
