package kd.bd.assistant.project.sdk.bankaccount;

import java.util.List;

import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 银行信息列表字段动态展示扩展插件
 *
 */
@SdkPlugin(name = "银行信息列表字段动态展示扩展插件")
@SdkPublic
public interface IBankInfoDynamicListService {

	/**
	 * 设置要显示的客户银行信息字段主键名称
	 *
	 * @param systemName 系统标识 
	 * @param showFields 银行信息字段主键名称,界面会按照字段返回顺序进行显示
	 */
	default void setShowFieldsForCustomerBankInfo(String systemName, List<String> showFields) {

	}

	/**
	 * 设置要显示的供应商银行信息字段主键名称
	 *
	 * @param systemName 系统标识
	 * @param showFields 银行信息字段主键名称,界面会按照字段返回顺序进行显示
	 */
	default void setShowFieldsForSupplierBankInfo(String systemName, List<String> showFields) {

	}

	/**
	 * 设置要显示我的账户银行信息字段主键名称
	 *
	 * @param systemName 系统标识
	 * @param showFields 银行信息字段主键名称,界面会按照字段返回顺序进行显示
	 */
	default void setShowFieldsForAccountBank(String systemName, List<String> showFields) {

	}

}
