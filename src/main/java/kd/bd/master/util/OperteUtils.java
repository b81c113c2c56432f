/*
 * Maps five fixed operation code strings to localized operation names loaded with ResManager.
 */
package kd.bd.master.util;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public class OperteUtils {

	/**
	 * 依据操作编码获取操作名字
	 * @param operate 操作编码
	 * @return 操作名字，未知编码时为null
	 */
	@SdkDeprecated
	public static String getOperteName(String operate){
		 String operteName = null;
		 // Calling equals on the literal means a null code falls through without throwing. Any
		 // code not listed returns null, and each name is loaded by resource key under
		 // "bd-master-business".
		 if("47156aff000000ac".equals(operate)){
			 operteName= ResManager.loadKDString("新增", "OperteUtils_0", "bd-master-business", new Object[0]);
		 } else if("4715a0df000000ac".equals(operate)){
			 operteName = ResManager.loadKDString("修改", "OperteUtils_1", "bd-master-business", new Object[0]);
		 } else if("4715e1f1000000ac".equals(operate)){
			 operteName = ResManager.loadKDString("删除", "OperteUtils_2", "bd-master-business", new Object[0]);
		 } else if("804f6478000000ac".equals(operate)){
			 operteName = ResManager.loadKDString("提交", "OperteUtils_3", "bd-master-business", new Object[0]);
		 } else if("47162f66000000ac".equals(operate)){
			 operteName = ResManager.loadKDString("审核", "OperteUtils_4", "bd-master-business", new Object[0]);
		 }
		return operteName;
	}
}
