/*
 * Adjusts each descriptive dimension row as it is imported. Before import, GLImportHelper is
 * registered and built for the assistanttype field. After each row is loaded into the model, the
 * value type decides the follow-up. Types 1 and 2 rewrite the disprops display style, type 3
 * stores a varchar data-type JSON, and type 2 also fixes the value source. A type 2 row whose
 * source data has no display property is cancelled with a message, so none of these later changes
 * are applied to it.
 */
package kd.bd.assistant.plugin.basedata.descasstacttype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.assistant.plugin.basedata.importexport.GLImportHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.ObjectUtils;

public class DescAsstactTypeImportPlugin extends AbstractFormPlugin {

    public static final String Key_ValueType = "valuetype";

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {

        GLImportHelper importHelper = new GLImportHelper(this);
        importHelper.registerBuilder(KEY_ASSISTANTTYPE);
        importHelper.build(e, new String[] { KEY_ASSISTANTTYPE });
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {

        String valueType = (String) this.getModel().getValue(Key_ValueType);
        // Type 2 is tracked on its own because it is the only type that requires a displayproperty
        // in the source row and the only one that gets the fixed valuesource below.
        Boolean isAssistantDetail = "2".equals(valueType);
        if ("1".equals(valueType) || isAssistantDetail) {
            String disStr = (String) this.getModel().getValue(DISPROPS);
            // The stored disprops string is parsed into a DisplayStyle, its display property is
            // set below, and the whole style is serialized back into disprops.
            FlexProperty.DisplayStyle style = new FlexProperty().new DisplayStyle(disStr);
            Object dispValObj = this.getModel().getValue("displayproperty");

            Object importData = e.getSourceData();
            if (ObjectUtils.isNotEmpty(importData)) {
                Map<String, Object> importDataMap = (Map<String, Object>) importData;
                if (isAssistantDetail && ObjectUtils.isEmpty(importDataMap.get("displayproperty"))) {
                    e.setCancel(true);
                    //设置取消导入数据时的提示信息输出
                    List<String> errorInfos = new ArrayList<>(8);
                    errorInfos.add(
                            ResManager.loadKDString("请填写“显示属性”。",
                                    "DescAsstactTypeImportPlugin_0",
                                    "bd-assistant-opplugin",
                                    new Object[0]));
                    // The cancel message is attached at the source rowNum less four, with column
                    // 0, and the return skips the value-source setting for this row.
                    e.setCancelMessages(((int) importDataMap.get("rowNum")) - 4, 0, errorInfos);
                    return;
                }
            }

            // When the model has no display property, the style falls back to Name.
            if (dispValObj != null) {
                style.setDisplayProperty(FlexProperty.DisplayProperty.forValue((String) dispValObj));
            }
            else {
                style.setDisplayProperty(FlexProperty.DisplayProperty.Name);
            }
            this.getModel().setValue(DISPROPS, style.toString());
        }
        if ("3".equals(valueType)) {
            // Type 3 values are free text. For example, a datamaxlen of 50 gives JSON with type
            // varchar and length 50. When datamaxlen is null, the length key is left out.
            Map<String, Object> dataTypeVal = new HashMap<>();
            dataTypeVal.put("type", "varchar");
            Object val = this.getModel().getValue("datamaxlen");
            if (val != null) {
                dataTypeVal.put("length", val);
            }
            this.getModel().setValue("manuallydatatype", SerializationUtils.toJsonString(dataTypeVal));
        }
        if ("2".equals(valueType)) {
            this.getModel().setValue("valuesource", "bos_assistantdata_detail");
        }

    }

    private static final String DISPROPS = "disprops";

    private static final String KEY_ASSISTANTTYPE = "assistanttype";
}
