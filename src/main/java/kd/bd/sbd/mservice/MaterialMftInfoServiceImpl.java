/*
 * Writes new material attribute values onto bd_materialmftinfo records and reports the outcome per
 * id. materialMftInfoAttrSync loads the records whose ids are the map keys and sets materialattr
 * from the map on each loaded record whose new value is not "10060". It then saves the changed
 * records through the platform "save" operation. The returned map holds "successIds" from the
 * operation result and "errorMap", which links failed ids to error text. That text comes from
 * per-record operation messages or, when there are none, from the overall message.
 */
package kd.bd.sbd.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.mservice.api.IMaterialMftInfoService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class MaterialMftInfoServiceImpl implements IMaterialMftInfoService {

    @Override
    public Map<String, Object> materialMftInfoAttrSync(Map<Long,String> updateMaterialIdAttrMap) {
        // Always two entries: successIds and errorMap, where errorMap stays empty when the save
        // succeeds.
        Map<String,Object> result = new HashMap<>(2);
        Map<Long,String> errorMap = new HashMap<>(updateMaterialIdAttrMap.size());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bd_materialmftinfo");
        DynamicObject[] datas = BusinessDataServiceHelper.load(updateMaterialIdAttrMap.keySet().toArray(new Object[0]), dataEntityType);
        List<DynamicObject> updateDatas = new ArrayList<DynamicObject>(16);
        // Only loaded records are walked, and each one looks up its new value in the map by its
        // own id.
        for (DynamicObject data:datas){
            Long id = data.getLong("id");
            String newMaterialattr = updateMaterialIdAttrMap.get(id);
            // Records whose incoming value equals "10060" are left out of the save, so their ids
            // never appear in successIds.
            if (!"10060".equals(newMaterialattr)){
                data.set("materialattr",newMaterialattr);
                updateDatas.add(data);
            }
        }
        OperationResult or = OperationServiceHelper.executeOperate("save", "bd_materialmftinfo", updateDatas.toArray(new DynamicObject[0]), OperateOption.create());
        List<Object> successPkIds = or.getSuccessPkIds();
        result.put("successIds",successPkIds);
        if(!or.isSuccess()) {
            StringBuilder error = new StringBuilder();
            // The prefix is built once, extended with the operation's overall message, and later
            // copied into the first message stored for each failed id.
            error.append(ResManager.loadKDString( "物料生产信息同步物料属性失败，失败原因：", "IMaterialMftInfoServiceImplImpl_0",
                    "bd-sbd-mservice", new Object[]{}));
            if (StringUtils.isNotBlank(or.getMessage())){
                error.append(or.getMessage());
            }
            List<IOperateInfo> allErrors = or.getAllErrorOrValidateInfo();
            if (allErrors != null && allErrors.size() != 0) {
                for (IOperateInfo info : allErrors) {
                    Object pkValue = info.getPkValue();
                    // Infos that belong to records the operation still saved are skipped, so
                    // errorMap only holds ids missing from successIds.
                    if (successPkIds.contains(pkValue)){
                        continue;
                    }
                    // The pk goes through its string form, so it lands on the same Long key type
                    // that errorMap and the input map use.
                    Long errorId = Long.valueOf(pkValue.toString());
                    StringBuilder infoerror = new StringBuilder();
                    // Messages for one id are concatenated. For example, two infos for id 5 with
                    // texts "A" and "B" produce prefix + "A\n\r" + "B\n\r", because only the first
                    // one copies the prefix.
                    String errorMessage = errorMap.get(errorId);
                    if (StringUtils.isNotBlank(errorMessage)){
                        errorMap.put(errorId, infoerror.append(errorMessage).append(info.getMessage()).append("\n\r").toString());
                    }else{
                        errorMap.put(errorId, infoerror.append(error).append(info.getMessage()).append("\n\r").toString());
                    }
                }
            } else {
                //若没有物料生产信息的错误id信息，则默认所有的物料生产信息的物料属性同步错误
                String errorStr = or.getMessage();
                // Fallback when the result names no failing record: each requested id not in
                // successIds gets the bare overall message without the prefix. This includes ids
                // that were skipped for the "10060" value or that were never loaded.
                for(Long id  : updateMaterialIdAttrMap.keySet()) {
                    if (successPkIds.contains(id)){
                        continue;
                    }
                    errorMap.put(id, errorStr);
                }
            }
        }
        result.put("errorMap",errorMap);
        return result;
    }
}
