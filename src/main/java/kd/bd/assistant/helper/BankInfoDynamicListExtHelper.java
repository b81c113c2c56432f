/*
 * Forwards requests for the bank-info list columns to extension plugins that implement
 * IBankInfoDynamicListService. There is one entry point each for supplier, customer and "my
 * account" bank info. Each entry point creates a proxy for that interface and hands the caller's
 * systemName and showFields to the matching plugin method. The methods return nothing, so the
 * plugins' answer comes back only through the showFields list, in display order.
 */
package kd.bd.assistant.helper;

import java.util.List;

import kd.bd.assistant.project.sdk.bankaccount.IBankInfoDynamicListService;
import kd.bos.extplugin.PluginProxy;

/**
 * 银行信息列表字段动态展示扩展插件帮助类
 */
public class BankInfoDynamicListExtHelper {

	/**
	 * 对于供应商银行信息列设置要展示的字段
	 * @param systemName : 系统标识
	 * @param showFields : 要展示的字段(需要按照展示先后顺序去返回)
	 */
	public static void setShowFieldsForSupplierBankInfo(String systemName,List<String> showFields){

		// The proxy is keyed by the interface's fully qualified name, which is how plugin
		// implementations are looked up.
		PluginProxy<IBankInfoDynamicListService> pluginProxy = PluginProxy.create(IBankInfoDynamicListService.class,"kd.bd.assistant.project.sdk.bankaccount.IBankInfoDynamicListService");
		// The lambda returns null because the plugin method is void; the callReplace result is
		// ignored.
		pluginProxy.callReplace(p -> {
			p.setShowFieldsForSupplierBankInfo(systemName,showFields);
			return null;
		});
	}

	/**
	 * 对于客户银行信息列设置要展示的字段
	 * @param systemName : 系统标识
	 * @param showFields : 要展示的字段
	 */
	public static void setShowFieldsForCustomerBankInfo(String systemName,List<String> showFields){

		PluginProxy<IBankInfoDynamicListService> pluginProxy = PluginProxy.create(IBankInfoDynamicListService.class,"kd.bd.assistant.project.sdk.bankaccount.IBankInfoDynamicListService");
		pluginProxy.callReplace(p -> {
			p.setShowFieldsForCustomerBankInfo(systemName,showFields);
			return null;
		});
	}

	/**
	 * 对于我的账户行信息列设置要展示的字段
	 * @param systemName : 系统标识
	 * @param showFields : 要展示的字段
	 */
	public static void setShowFieldsForAccountBank(String systemName,List<String> showFields){

		PluginProxy<IBankInfoDynamicListService> pluginProxy = PluginProxy.create(IBankInfoDynamicListService.class,"kd.bd.assistant.project.sdk.bankaccount.IBankInfoDynamicListService");
		pluginProxy.callReplace(p -> {
			p.setShowFieldsForAccountBank(systemName,showFields);
			return null;
		});
	}
}
