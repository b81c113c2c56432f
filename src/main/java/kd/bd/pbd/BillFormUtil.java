/*
 * Builds the show parameters used to open a dynamic form, a list in a new main tab or a bill, and
 * checks that a selection holds exactly one row. Each assemble method creates a fresh parameter
 * object and sets its form id and show type. It then copies the custom parameters and close
 * callback only when they are non-null, so a null argument leaves the parameter's defaults
 * untouched.
 */
package kd.bd.pbd;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public final class BillFormUtil {

    // 指定页签打开
    private static final String TARGETKEY = "_submaintab_";

    /**
     * 组装显示动态表单参数
     */
    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> customParams,
        CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        return parameter;
    }

    /**
     * 组装显示动态列表参数
     */
    public static ListShowParameter assembleShowListFormParam(String formId, Map<String, Object> customParams,
        CloseCallBack closeCallBack) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        // Lists always open as a new main tab page under the TARGETKEY target. The "isOpenNewTab"
        // flag is set as a custom parameter before any caller-supplied customParams are applied.
        parameter.getOpenStyle().setTargetKey(TARGETKEY);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("isOpenNewTab", true);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        return parameter;
    }

    /**
     * 组装显示单据参数
     */
    public static BillShowParameter assembleShowBillFormParam(String formId, ShowType showType,
        OperationStatus status, long id, Map<String, Object> params, CloseCallBack closeCallBack) {
        BillShowParameter param = new BillShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        // An id of 0 means no record: pkId and bill status stay unset and status is never read.
        // For any other id, status must be non-null. ADDNEW and EDIT map to the matching bill
        // status, and every other status falls back to VIEW.
        if (id != 0) {
            param.setPkId(id);

            if (status.equals(OperationStatus.ADDNEW)) {
                param.setBillStatus(BillOperationStatus.ADDNEW);
            } else if (status.equals(OperationStatus.EDIT)) {
                param.setBillStatus(BillOperationStatus.EDIT);
            } else {
                param.setBillStatus(BillOperationStatus.VIEW);
            }
        }
        if (params != null) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        return param;
    }

    /**
     * 验证选择数据集合
     */
    public static Map<String, Object> verifyUniqueColl(Object[] objects) {
        // Reports the result as the string "true" or "false" under "succed", plus a localized
        // "message" on failure. A null array passes, an empty one fails with the at-least-one
        // text, and exactly one element passes. For example, length 3 fails the second check and
        // gets the only-one text.
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("succed", "true");
        if (objects != null && objects.length <= 0) {
            returnMap.put("succed", "false");
            // 至少选中一条数据操作
            returnMap.put("message", ResManager.loadKDString("至少选中一条数据操作", "BillFormUtil_0", "bd-pbd-common"));
        }
        if (objects != null && objects.length > 1) {
            returnMap.put("succed", "false");
            // 只能选中一条数据操作
            returnMap.put("message", ResManager.loadKDString("只能选中一条数据操作", "BillFormUtil_1", "bd-pbd-common"));
        }
        return returnMap;
    }

}
