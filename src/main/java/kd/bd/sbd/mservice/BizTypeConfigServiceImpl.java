/*
 * Checks an incoming DynamicObjectCollection and wraps the answer in a JSON envelope. validParam
 * decides the outcome: an error reply carries respCode "9999" and respMsg, and a success reply
 * carries respCode "0000" plus whatever BizTypeConfigHelper.getBiztype returns under "data".
 */
package kd.bd.sbd.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.Objects;

import kd.bd.sbd.business.helper.BizTypeConfigHelper;
import kd.bd.sbd.mservice.api.IBizTypeConfigService;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

public class BizTypeConfigServiceImpl implements IBizTypeConfigService {
   public JSONObject getBiztypeByDynamicObjects(DynamicObjectCollection param) {
      // The true flag makes fastjson keep keys in insertion order, so respCode is serialized
      // before respMsg or data.
      JSONObject result = new JSONObject(true);
      String errMsg = this.validParam(param);
      if (!StringUtils.isEmpty(errMsg)) {
         result.put("respCode", "9999");
         result.put("respMsg", errMsg);

         return result;
      } else {
         result.put("respCode", "0000");
         BizTypeConfigHelper bizTypeConfigHelper = new BizTypeConfigHelper();
         result.put("data", bizTypeConfigHelper.getBiztype(param));
         return result;
      }
   }

   /**
    * Returns null when the collection is usable. A null collection and an empty one yield messages
    * from two different resource keys, and either one makes the caller return before the helper is
    * created.
    */
   private String validParam(DynamicObjectCollection param) {
      if (Objects.isNull(param)) {
         String msg = ResManager.loadKDString("请求参数不能为空。。", "BizTypeConfigServiceImpl_0", "qmc-qcbd-mservice", new Object[0]);
         return msg;
      } else if (param.isEmpty()) {
         String msg = ResManager.loadKDString("请求参数不能为空。", "BizTypeConfigServiceImpl_1", "qmc-qcbd-mservice", new Object[0]);
         return msg;
      } else {
         return null;
      }
   }
}
