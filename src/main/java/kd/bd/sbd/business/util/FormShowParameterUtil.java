/*
 * Builds FormShowParameter objects that open a form by id with a chosen ShowType, optional custom
 * params and an optional close callback. getDynamicForm also sets a caption, while
 * getOperResultForm sets none and turns the title off.
 */
package kd.bd.sbd.business.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class FormShowParameterUtil {
    /**
     * 构造表单显示参数
     */
    public static FormShowParameter getDynamicForm(String formId, Map<String, Object> data, CloseCallBack closeCallBack, ShowType showType,
                                                   String caption) {
        FormShowParameter formParameter = new FormShowParameter();
        // The show type goes on the open style object returned by getOpenStyle, not on the
        // parameter itself.
        formParameter.getOpenStyle().setShowType(showType);
        formParameter.setFormId(formId);
        formParameter.setCaption(caption);
        // A null map or callback is skipped, so the parameter keeps its own default for that
        // setting.
        if (data != null) {
            formParameter.setCustomParams(data);
        }
        if (closeCallBack != null) {
            formParameter.setCloseCallBack(closeCallBack);
        }
        return formParameter;
    }

    public static FormShowParameter getOperResultForm(String formId, Map<String, Object> data, CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter formParameter = new FormShowParameter();
        formParameter.getOpenStyle().setShowType(showType);
        formParameter.setFormId(formId);
        // No caption is set in this method, so the title is hidden instead.
        formParameter.setShowTitle(false);
        if (data != null) {
            formParameter.setCustomParams(data);
        }
        if (closeCallBack != null) {
            formParameter.setCloseCallBack(closeCallBack);
        }
        return formParameter;
    }

}
