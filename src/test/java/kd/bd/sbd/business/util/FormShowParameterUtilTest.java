/*
 * Checks FormShowParameterUtil. getDynamicForm carries over the form id, caption and show type,
 * turns each data entry into a custom param, and keeps the same callback object. getOperResultForm
 * with null data and callback gives a parameter with the title hidden and no custom params.
 */
package kd.bd.sbd.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

class FormShowParameterUtilTest {

    @Test
    void dynamicAndResultFormsCarryTheirFormDataAndCallback() {
        Map<String, Object> data = Collections.singletonMap("billid", 5L);
        CloseCallBack back = new CloseCallBack(this, "done");
        // The one data entry, billid=5, should come back as a custom param.
        FormShowParameter form = FormShowParameterUtil.getDynamicForm("bd_lotcoderule", data, back, ShowType.Modal, "批号规则");
        assertEquals("bd_lotcoderule|批号规则|Modal|5", form.getFormId() + "|" + form.getCaption() + "|"
                + form.getOpenStyle().getShowType() + "|" + form.getCustomParam("billid"));
        assertSame(back, form.getCloseCallBack());
        // Null data and callback give an empty custom-param map.
        FormShowParameter result = FormShowParameterUtil.getOperResultForm("bos_operationresult", null, null, ShowType.Modal);
        assertFalse(result.isShowTitle());
        assertEquals("bos_operationresult", result.getFormId());
        assertEquals(Collections.emptyMap(), result.getCustomParams());
    }
}
