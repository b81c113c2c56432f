/*
 * Drives a modal dialog that edits one confirm type and the detail fields that type uses, then
 * returns them to the opening form. On creation it reads the JSON custom parameter
 * "CONFIRMTYPEDETAIL" and fills the type and each stored field. Changing the type clears the
 * fields of the previous type. The OK button validates, then returns {"CONFIRMTYPE": type,
 * "DETAIL": {"DATA": field values, "DESC": text}}. Any handled click ends by closing the dialog
 * unless validation fails.
 */
package kd.bd.sbd.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bd.sbd.enums.ConfirmTypeEnum;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;

public class BaseConditionODDetailPlugin extends AbstractBasePlugIn implements ClickListener {
    private static final String BTN_OK = "btnok";
    //key of custom_parms
    private static final String CUST_CONFIRMTYPEDETAIL = "CONFIRMTYPEDETAIL";
    //key of confirmtype
    private static final String KEY_CONFIRMTYPE = "CONFIRMTYPE";
    private static final String KEY_DETAIL = "DETAIL";
    private static final String KEY_DESC = "DESC";
    private static final String KEY_DATA = "DATA";
    /**
     * Maps each confirm type code to the form fields it uses. For example "E" uses monodmonth,
     * monsettlementday and monodday. A code not listed yields null from get.
     */
    protected Map<String, ArrayList<String>> confirmTypeValueAndFelxMap = new HashMap<String, ArrayList<String>>() {
        {
            this.put("A", new ArrayList() {
                {
                    this.add("orderday");
                }
            });
            this.put("B", new ArrayList() {
                {
                    this.add("changeday");
                }
            });
            this.put("C", new ArrayList() {
                {
                    this.add("daysbetweencscon");
                }
            });
            this.put("D", new ArrayList() {
                {
                    this.add("odmonth");
                    this.add("odday");
                }
            });
            this.put("E", new ArrayList() {
                {
                    this.add("monodmonth");
                    this.add("monsettlementday");
                    this.add("monodday");
                }
            });
        }
    };

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String customParam = (String)this.getView().getFormShowParameter().getCustomParam("CONFIRMTYPEDETAIL");
        this.initFormData(customParam);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();

        for (int i = 0; i < valueSet.length; i++) {
            Object newValue = valueSet[i].getNewValue();
            Object oldValue = valueSet[i].getOldValue();
            // A return stops processing of the remaining change entries as well.
            if (newValue != null && newValue.equals(oldValue)) {
                return;
            }
            if (oldValue != null && newValue != null && oldValue instanceof DynamicObject && newValue instanceof DynamicObject && ((DynamicObject)oldValue).getPkValue().equals(((DynamicObject)newValue).getPkValue())) {
                return;
            }
            // compareTo ignores scale, so 2.0 and 2.00 count as unchanged.
            if (oldValue != null && newValue != null && oldValue instanceof BigDecimal && newValue instanceof BigDecimal && ((BigDecimal)oldValue).compareTo((BigDecimal)newValue) == 0) {
                return;
            }
            switch(propName) {
                case "confirmtype":
                    // The old value is passed so that the fields of the type being left are
                    // cleared.
                    this.changConfirmtype(oldValue);
                    break;
            }
        }

    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Button source = (Button)e.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            IDataModel model = this.getModel();
            boolean checkData = this.checkData();
            // On failed validation the dialog stays open so the user can correct the input.
            if (!checkData) {
                return;
            }

            Map<String, Object> returnMap = new HashMap();
            // The type is read and the field values are collected before close, because
            // returnDataToParent must run while the model is alive.
            String confirmtype = model.getValue("confirmtype").toString();
            returnMap.put("CONFIRMTYPE", confirmtype);
            Map<String, Object> map = this.getConfirmTypeDetail(confirmtype);
            returnMap.put("DETAIL", map);
            this.getView().returnDataToParent(returnMap);
        }

        // Reached for any click routed here; after a successful OK it follows the data hand-off.
        this.getView().close();
    }

    private void initFormData(String customParam) {
        // A null or blank parameter leaves the freshly created defaults untouched.
        if (customParam == null || customParam.trim().length() < 1 ) {
            return;
        }
        Map<String, Map<String,Object>> param = SerializationUtils.fromJsonString(customParam, HashMap.class);
        // handler for confirmtype data
        Object confirmType = param.get(KEY_CONFIRMTYPE);
        // init set
        this.getModel().setValue("confirmtype", confirmType);
        // handler for data detail
        Map<String,Object> detail = param.get(KEY_DETAIL);
        Map<String,String> dataMap = (Map<String, String>) detail.get(KEY_DATA);
        // Each key in DATA is taken as a field name on this form, so stored keys must match the
        // names in confirmTypeValueAndFelxMap.
        for (Map.Entry<String,String> entry: dataMap.entrySet()) {
            this.getModel().setValue(entry.getKey(), entry.getValue());
        }
    }

    private Map<String, Object> getConfirmTypeDetail(String confirmtype) {
        // Copies the configured list so later use cannot alter the shared map entry.
        ArrayList<String> fieldList = new ArrayList(this.confirmTypeValueAndFelxMap.get(confirmtype));
        Map<String, Object> map = new HashMap();
        Map<String, Object> codeMap = new HashMap();
        this.getConfirmTypeValue(fieldList, codeMap);
        String desc = this.getConfirmTypeValueDesc(fieldList);
        map.put("DATA", codeMap);
        map.put("DESC", desc);
        return map;
    }

    private String getConfirmTypeValueDesc(ArrayList<String> fieldList) {
        IDataModel model = this.getModel();
        MainEntityType dataEntityType = model.getDataEntityType();
        StringBuilder sb = new StringBuilder();

        // Builds "caption = value;" per field in list order, for example "<month caption> = 2;<day
        // caption> = 10;" for type "D"; a null value is appended as "null".
        for (String field : fieldList) {
            IDataEntityProperty control = dataEntityType.findProperty(field);
            LocaleString displayName = control.getDisplayName();
            String localeValue = displayName.getLocaleValue();
            Object value = model.getValue(field);
            sb.append(localeValue).append(" = ").append(value).append(';');
        }

        return sb.toString();
    }

    private void getConfirmTypeValue(ArrayList<String> fieldList, Map<String, Object> dataMap) {
        IDataModel model = this.getModel();

        // Raw model values go into DATA keyed by field name, which initFormData later writes back
        // one by one.
        for (String field : fieldList) {
            Object value = model.getValue(field);
            dataMap.put(field, value);
        }

    }

    private void changConfirmtype(Object oldValue) {
        IDataModel model = this.getModel();
        ArrayList<String> fieldList = this.confirmTypeValueAndFelxMap.get(oldValue);

        for (String signId : fieldList) {
            // monsettlementday keeps its value across type changes, while every other field of the
            // old type is reset to null.
            if (!"monsettlementday".equals(signId)) {
                model.setValue(signId, null);
            }
        }

    }

    private boolean checkData() {
        String confirmtype = this.getModel().getValue("confirmtype").toString();
        // Only the monthly statement type is checked: the settlement day must lie in 1..31, so 0
        // or 32 shows a tip and returns false.
        if (ConfirmTypeEnum.MONTHLYSTATEMENT.getValue().equals(confirmtype)) {
            Integer monsettlementday = (Integer)this.getModel().getValue("monsettlementday");
            if (monsettlementday < 1 || monsettlementday > 31) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入正确的“账单结算日”。","BaseConditionODDetailPlugin_0",
                        "bd-sbd-formplugin"));
                return false;
            }
        }

        return true;
    }
}
