/*
 * Turns an operation's OperationResult into per-record OperationApiVo entries flagged "true" or
 * "false", with failure text taken from the result's error and validation infos.
 * billPKErrorMapping fills a caller-supplied map keyed by primary key.
 * buildMaterialBizInfoErrorMapping returns a new map keyed by material id plus form name. That key
 * is built by getMtBizInfoErrMapKey, so lookups into the map must build keys with the same method.
 * getErrorInfo flattens a list of operate infos into one string headed by a tab description.
 */
package kd.bd.master.util;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bd.master.enums.MaterialInfoEnum;
import kd.bd.master.vo.OperationApiVo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.map.HashedMap;

public class ErrorInfoConverUtil {

	/**
	 * 该方法已经过期
	 */
	@SdkDeprecated
	public static void billPKErrorMapping(Map<String, OperationApiVo> pkErrorMap,
			OperationResult result) {
		// 建立单据pk--id 映射
		Map<Object, String> dataMap = result.getBillNos();
		// 操作结果提示
		List<IOperateInfo> errorInfoList = result.getAllErrorOrValidateInfo();
		// 建立PK--提示的映射
		for (Map.Entry<Object, String> map : dataMap.entrySet()) {
			// The bill number map's keys are primary keys whose text must parse as a long,
			// otherwise Long.valueOf throws NumberFormatException.
			String key = map.getKey().toString();
			Long id = Long.valueOf(key);
			// 没有错误信息的直接存放成功数据
			if (result.getSuccessPkIds().contains(id)) {
				// 存放json
				pkErrorMap.put(id.toString(),
						new OperationApiVo(id.toString(), map.getValue(), "", "true"));
			}
			// 处理失败的
			else {
				for (IOperateInfo ori : errorInfoList) {
					//BOS框架返回的错误信息的pk值
					String pk = String.valueOf(ori.getPkValue());
					// Error infos are matched to the bill by comparing primary key text, so a Long
					// pk 5 and an info pk "5" match.
					if (key.equals(pk)) {
						String error = ori.getMessage();
						OperationApiVo value = pkErrorMap.get(pk);
						// If the caller's map already holds an entry for this pk, the new message
						// is appended to it, e.g. existing "A" plus new "B" gives "A;B".
						if (value != null) {
							String newError = value.getMessage() + ";" + error;
							pkErrorMap.put(pk, new OperationApiVo(pk, map.getValue(),
									newError, "false"));
						} else {
							pkErrorMap.put(pk, new OperationApiVo(pk, map.getValue(), error, "false"));
						}
						// Only the first matching info is used per bill.
						break;
					}
				}
			}
		}
	}


	/**
	 * 计算保存保存结果集中的MaterialBizInfo错误结果集映射
	 *
	 * @param materialBizInfoArr 待处理的实体对象动态集合
	 * @param operResult         本次保存操作结果
	 * @return 对应的结果集
	 */
	public static Map<String, OperationApiVo> buildMaterialBizInfoErrorMapping(DynamicObject[] materialBizInfoArr,
	                                                                             OperationResult operResult) {
		// Sized from the input array; each record produces exactly one entry unless two records
		// share the same key.
		Map<String, OperationApiVo> resultMap = new HashedMap(materialBizInfoArr.length);
		//本次操作的错误信息
		List<IOperateInfo> errorInfoList = operResult.getAllErrorOrValidateInfo();
		//单据详细错误信息地图
		Map<String, String> errorInfoMap = new HashedMap(errorInfoList.size());
		// Indexes messages by pk text; when one pk has several infos, each put replaces the
		// previous one, so only the last message per pk remains.
		errorInfoList.stream().forEach(e -> {
			String s = errorInfoMap.put(e.getPkValue().toString(), e.getMessage());
		});

		for (DynamicObject materialBizInfo : materialBizInfoArr) {
			// Each record must carry a "masterid" reference, since its id forms the first half of
			// the key.
			String materialId = materialBizInfo.getDynamicObject("masterid").getString("id");
			String materialBizInfoId = materialBizInfo.getString("id");
			String materialBizInfoFormId = materialBizInfo.getDynamicObjectType().getName();
			// For example, material "100" and form "formA" give the key "100!formA".
			String mtBizInfoErrMapKey = getMtBizInfoErrMapKey(materialId, materialBizInfoFormId);
			//保存成功的信息
			if (operResult.getSuccessPkIds().contains(Long.parseLong(materialBizInfoId))) {
				resultMap.put(mtBizInfoErrMapKey, new OperationApiVo(materialBizInfoId, "", "", "true"));
				continue;
			}
			//保存失败的物料业务维度信息,转换为对应的错误
			StringJoiner errMsgJoiner = new StringJoiner(":");
			// A failed record's message is the form name, a colon, then its indexed message, e.g.
			// "formA:msg".
			errMsgJoiner.add(materialBizInfoFormId)
					.add(errorInfoMap.get(materialBizInfoId));
			resultMap.put(mtBizInfoErrMapKey,
					new OperationApiVo(materialBizInfoId, "",
							errMsgJoiner.toString(), "false"));

		}
		return resultMap;
	}

	/**
	 * 依据物料ID与单据Id，去获取错误结果集映射地图中的Key值
	 *
	 * @param materialId           物料Id
	 * @param materialBizInfoFormId 单据Id
	 * @return a String
	 */
	public static String getMtBizInfoErrMapKey(String materialId, String materialBizInfoFormId) {
		StringJoiner strJoiner = new StringJoiner("!");
		strJoiner.add(materialId).add(materialBizInfoFormId);
		return strJoiner.toString();
	}

	public static String getErrorInfo(String tabName, List<IOperateInfo> operateInfos) {
		// A null or empty list yields an empty string.
		if (operateInfos != null && operateInfos.size() > 0) {
			StringBuilder errorInfos = new StringBuilder();
			// The tab description comes first, then each message followed by a space, so a
			// non-empty result ends with a space.
			errorInfos.append(MaterialInfoEnum.getDescByCode(tabName));
			for (IOperateInfo operateInfo : operateInfos) {
				errorInfos.append(operateInfo.getMessage());
				errorInfos.append(" ");
			}
			return errorInfos.toString();
		}
		return "";
	}

}
