/*
 * Copies business-registration fields from business partner records onto the customers and
 * suppliers linked to the same partner id and type. Callers check isEnableSyncBizInfo to see
 * whether this sync is switched on by an app parameter. updateBizInfoByNameAndType builds
 * partnerId_type keys for the incoming records and loads the matching bd_customer and bd_supplier
 * rows. It copies every field in BIZ_INFO_FIELD_LIST onto each match and saves them in at most two
 * batch updates. Personal-type records whose name repeats within one entity type are left out of
 * the copy, and their numbers are grouped by name into a log message.
 */
package kd.bd.master.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 
 * 功能描述：基础资料单据的辅助类
 * 
 */
@SdkDeprecated
public class BizInfoHelper {
	
	private static final Log log = LogFactory.getLog(BizInfoHelper.class);
	
	// 工商信息字段列表
	private static final List<String> BIZ_INFO_FIELD_LIST = Arrays.asList("country", "societycreditcode", "tx_register_no", "artificialperson", "regcapital",
			"businessterm", "businessscope", "establishdate", "linkman", "bizpartner_phone", "bizpartner_fax", "postal_code", "url", "admindivision",
			"bizpartner_address", "idno", "chkisinternalcompany", "internal_company", "duns", "curegcapital", "name");
	
	/**
	 * 是否启用同步工商信息
	 */
	@SdkDeprecated
	public static boolean isEnableSyncBizInfo() {
	    Map<String, Object> sysParamMap = MasterDataHelper.loadAppParameterFromCache("15");
		Object enableSyncBizInfo = sysParamMap.get("enablesyncbizinfo");
		log.info("isEnableSyncBizInfo=" + enableSyncBizInfo);
		// Only a Boolean true under enablesyncbizinfo enables sync; a missing key, null, or a
		// value of any other type, such as the string "true", gives false.
		return (enableSyncBizInfo instanceof Boolean) && (boolean) enableSyncBizInfo;
	}

	// 根据商务合作伙伴ID+类型，更新到客户、供应商
	@SdkDeprecated
	public static void updateBizInfoByNameAndType(DynamicObject[] currDataEntities,
			OperationResult operationResult) {
		// The span closes when the try block ends, so it covers both queries and both saves.
		try (TraceSpan span = Tracer.create("MasterDataHelper", "updateBizInfoByNameAndType");) {
			log.info("call updateBizInfoByNameAndType, currDataEntities.length=" + currDataEntities.length);
			// 过滤出来名称相同且往来类型为个人的有效数据
			Map<String, DynamicObject> needRemoveObj = getRemoveSameNamePersonalData(currDataEntities);
			Map<String, DynamicObject> partnerIdTypeMap = new HashMap<>(currDataEntities.length);
			Set<String> bizPartnerIdSet = new HashSet<>(currDataEntities.length);
			Set<String> bizPartnerTypeSet = new HashSet<>(currDataEntities.length);
			for (DynamicObject dynObj : currDataEntities) {
				String key = BizInfoHelper.getPartnerIdTypeKey(dynObj);
				if (StringUtils.isBlank(key)) {
					continue;
				}
				// Records sharing a key overwrite each other here, so the last one in the array
				// becomes the source for that key; with two records keyed 1001_2, the second loop
				// copies the second record's fields onto the first.
				partnerIdTypeMap.put(key, dynObj);
				// The key is id, underscore, type, so index 0 is the partner id and index 1 the
				// type; both sets feed the IN filters below.
				bizPartnerIdSet.add(key.split("_")[0]);
				bizPartnerTypeSet.add(key.split("_")[1]);
			}
			// 组织新增/修改的商务合作伙伴
			// 出现类型为个人并且名称相同，不进行工商信息的同步
			for (DynamicObject dynObj : currDataEntities) {
				String key = BizInfoHelper.getPartnerIdTypeKey(dynObj);
				if (StringUtils.isBlank(key)) {
					continue;
				}
				DynamicObject src = partnerIdTypeMap.get(key);
				if (null != src) {
					if (null != needRemoveObj.get(dynObj.getString("id"))) {		
						continue;
					}
					BizInfoHelper.setVal4BizInfo(src, dynObj);
				}
			}
			log.info("call updateBizInfoByNameAndType, bizPartnerIdSet=" + bizPartnerIdSet + ", bizPartnerTypeSet="
					+ bizPartnerTypeSet);
			// Both sets fill together, so this returns only when no record produced a key; nothing
			// is then queried or saved.
			if (bizPartnerIdSet.size() == 0 || bizPartnerTypeSet.size() == 0) {
				return;
			}
			// Stripping the brackets from the list's toString leaves names separated by a comma
			// and a space, e.g. "id,bizpartner,type,country, societycreditcode, ...".
			String queryField = "id,bizpartner,type," + BIZ_INFO_FIELD_LIST.toString().replace("[", "").replace("]", "");
			log.info("call updateBizInfoByNameAndType, queryField=" + queryField);
			Set<Long> bizPartnerId = bizPartnerIdSet.stream().map(Long::valueOf).collect(Collectors.toSet());
			// The two IN filters match any combination of the collected ids and types, so a row
			// with partner 1001 and a type seen only on partner 1002 is loaded too; the exact key
			// lookup in the loop below drops such rows.
			DynamicObject[] queryCustomers = BusinessDataServiceHelper.load("bd_customer",
					queryField, new QFilter[] { new QFilter("bizpartner", "in", bizPartnerId),
							new QFilter("type", "in", bizPartnerTypeSet) });
			DynamicObject[] querySuppliers = BusinessDataServiceHelper.load("bd_supplier",
					queryField, new QFilter[] { new QFilter("bizpartner", "in", bizPartnerId),
							new QFilter("type", "in", bizPartnerTypeSet) });
			log.info("call updateBizInfoByNameAndType, queryCustomers.length=" + queryCustomers.length
					+ ", querySuppliers.length=" + querySuppliers.length);

			// 更新客户
			List<DynamicObject> needUpdCustomerBizInfoList = new LinkedList<>();
			// The incoming records are checked together with the loaded customers, so a personal
			// name repeated between them is caught; because the check key includes the entity type
			// name, only rows of the same entity type are compared.
			DynamicObject[] data4CustomerChecking = (DynamicObject[]) ArrayUtils.addAll(currDataEntities,queryCustomers);
			Map<String, DynamicObject> needRemoveCustomer = getRemoveSameNamePersonalData(data4CustomerChecking);
			for (DynamicObject targetCustomer : queryCustomers) {
				String key = BizInfoHelper.getPartnerIdTypeKey(targetCustomer);
				if (StringUtils.isBlank(key)) {
					continue;
				}
				DynamicObject srcCustomer = partnerIdTypeMap.get(key);
				if (null != srcCustomer) {
					if (null != needRemoveCustomer.get(targetCustomer.getString("id"))) {
						continue;
					}
					// The loaded object is changed in place and then queued for the batch save.
					BizInfoHelper.setVal4BizInfo(srcCustomer, targetCustomer);
					needUpdCustomerBizInfoList.add(targetCustomer);
				}
			}

			// 更新供应商
			List<DynamicObject> needUpdSupplierBizInfoList = new LinkedList<>();
			DynamicObject[] data4SupplierChecking = (DynamicObject[]) ArrayUtils.addAll(currDataEntities,querySuppliers);
			// Same check as for customers, this time against the loaded suppliers.
			Map<String, DynamicObject> needRemoveSupplier = getRemoveSameNamePersonalData(data4SupplierChecking);
			for (DynamicObject targetSupplier : querySuppliers) {
				String key = BizInfoHelper.getPartnerIdTypeKey(targetSupplier);
				if (StringUtils.isBlank(key)) {
					continue;
				}
				DynamicObject srcSupplier = partnerIdTypeMap.get(key);
				if (null != srcSupplier) {
					if (null != needRemoveSupplier.get(targetSupplier.getString("id"))) {
						continue;
					}
					BizInfoHelper.setVal4BizInfo(srcSupplier, targetSupplier);
					needUpdSupplierBizInfoList.add(targetSupplier);
				}
			}
			log.info("call updateBizInfoByNameAndType, needUpdCustomerBizInfoList.size="
					+ needUpdCustomerBizInfoList.size() + ", needUpdSupplierBizInfoList.size="
					+ needUpdSupplierBizInfoList.size());
			// Each list is saved in one update call, and an empty list is skipped.
			try (TraceSpan span0 = Tracer.create("MasterDataHelper", "SaveServiceHelper.update");) {
				if (needUpdCustomerBizInfoList.size() > 0) {
					SaveServiceHelper.update(needUpdCustomerBizInfoList.toArray(new DynamicObject[needUpdCustomerBizInfoList.size()]));
				}
				if (needUpdSupplierBizInfoList.size() > 0) {
					SaveServiceHelper.update(needUpdSupplierBizInfoList.toArray(new DynamicObject[needUpdSupplierBizInfoList.size()]));
				}
			}
			Map<String, List<String>> errMsgMap = new HashMap<>(16);
		    Map<String, DynamicObject> needRemoveDatas = new HashMap<>(16);
	     	// Merging by id keeps one entry per flagged record across both entity types.
	     	needRemoveDatas.putAll(needRemoveCustomer);
	        needRemoveDatas.putAll(needRemoveSupplier);
	        for (DynamicObject needRemoveData : needRemoveDatas.values()) {
				String name = needRemoveData.getLocaleString("name").getLocaleValue();
	     		String number = needRemoveData.getString("number");
	     		// Numbers are grouped by localized name; e.g. two flagged rows named A with
	     		// numbers C001 and C002 give A -> [C001, C002].
	     		if (errMsgMap.get(name) == null){
	     			List<String> errNumbers = new LinkedList<>();
	     			errNumbers.add(number);
	     			errMsgMap.put(name, errNumbers);
	     		} else {
	     			errMsgMap.get(name).add(number);
	     		}
	     	}	     
	        if (!errMsgMap.isEmpty()){
	        	StringBuilder err = new StringBuilder();
		    	for (Map.Entry<String, List<String>> entry : errMsgMap.entrySet()){
		    		err.append(entry.getValue().toString()).append("：already open sync bizinfo，exist multiple names as")
		    		               .append(entry.getKey()).append("and the partner type is personal, sync failed ");                                      
		    	}
		    	// The built message is only written to the log.
		    	log.info(err.toString());
	        }
		}
	}
	
	/**
	 * 获取商务合作伙伴ID+类型组成的键
	 * @param dynObj
	 * @return 键，缺少ID或类型时为空串
	 */
	private static String getPartnerIdTypeKey(DynamicObject dynObj) {
		// An empty string rather than null is returned for a missing object, id or type, so
		// callers test the key with isBlank.
		String result = "";
		if (dynObj == null) {
			return result;
		}
		DynamicObject bizPartner = dynObj.getDynamicObject("bizpartner");
		// A loaded bizpartner reference supplies the id; otherwise the raw bizpartner_Id value is
		// used. For id 1001 and type 2 the key is 1001_2.
		String bizPartnerId = null != bizPartner ? bizPartner.getString("id") : dynObj.getString("bizpartner_Id");
		String bizPartnerType = dynObj.getString("type");
		if (StringUtils.isBlank(bizPartnerId) || StringUtils.isBlank(bizPartnerType)) {
			return result;
		}
		result = bizPartnerId + "_" + bizPartnerType;
		return result;
	}

	/**
	 * 针对匹配上的目标客户/供应商(targetCustomer/targetSupplier)，并设置工商字段相关值
	 * 
	 * @param src    商务 
	 * @param target 目标  客户/供应商
	 */
	private static void setVal4BizInfo(DynamicObject src, DynamicObject target) {
		if (src == null || target == null) {
			log.info("call setVal4BizInfo, src=" + src + ", target=" + target);
			return;
		}
		// Every listed field, name included, is overwritten with the source value, even when that
		// value is null.
		for (String bizInfoField : BIZ_INFO_FIELD_LIST) {
			target.set(bizInfoField, src.get(bizInfoField));
		}
	}
	
	/**
	 * 从当前单据和数据库中来获取名称相同且往来类型为个人的有效数据
	 * @param currDataEntities
	 * @return needRemoveObj
	 */
	private static Map<String, DynamicObject> getRemoveSameNamePersonalData(
			DynamicObject[] currDataEntities) {
		// Keys are the entity type name plus the localized name, so only records of the same
		// entity type with equal names collide.
		Map<String, DynamicObject> identityNameMap = new HashMap<>(currDataEntities.length);
		Map<String, DynamicObject> needRemoveObj = new HashMap<>(currDataEntities.length);	
		for (DynamicObject dynObj : currDataEntities) {
			String identity = dynObj.getDataEntityType().getName();
			String name = dynObj.getLocaleString("name").getLocaleValue();
			String partnerType = dynObj.getString("type");
			// 4表示往来类型为个人
			if (!"4".equals(partnerType)){
				continue;
			}
			String key = identity + "_" + name;
			DynamicObject previousElement = identityNameMap.get(key);
			// Both the earlier record and the current one are flagged by id; with three personal
			// records named A and ids 1, 2 and 3, the second marks 1 and 2 and the third marks 2
			// and 3, giving {1, 2, 3}.
			if (previousElement != null) {
				needRemoveObj.put(previousElement.getString("id"), previousElement);
				needRemoveObj.put(dynObj.getString("id"), dynObj);
			}
			// The latest record replaces the earlier one, so the next duplicate is paired with it.
			identityNameMap.put(key, dynObj);
		}
		return needRemoveObj;
	}
}
