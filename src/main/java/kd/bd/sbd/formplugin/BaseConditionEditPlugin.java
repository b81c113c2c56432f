/*
 * Edits a condition record whose "basis" value decides whether the entry grid shows a rate column
 * ("A") or an amount column ("B"). Each "entry" row holds a confirm type, a JSON blob in
 * confirmtypedata and a readable confirmtypedesc. Clicking confirmtypename opens the modal detail
 * form "bd_conditionduedatedetail" with that row's JSON. closedCallBack writes the returned type,
 * serialized map and description back to the current row. afterBindData rebuilds names and
 * descriptions from the stored JSON, and saving with basis "A" first removes rows whose rate is
 * zero.
 */
package kd.bd.sbd.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.enums.ConfirmTypeEnum;
import kd.bd.sbd.utils.StringUtils;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;

public class BaseConditionEditPlugin extends AbstractBasePlugIn {

    private static final String BASIS_TATE = "A";
    private static final String BASIS_AMOUNT = "B";
    private static final String CB_CONFIRMTYPE = "CONFIRMTYPEDETAIL";
    private static final String CUST_CONFIRMTYPEDETAIL = "CONFIRMTYPEDETAIL";
    //key of confirmtype
    private static final String KEY_CONFIRMTYPE = "CONFIRMTYPE";
    private static final String KEY_DETAIL = "DETAIL";
    private static final String KEY_DESC = "DESC";
    private static final String KEY_DATA = "DATA";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only confirmtypename gets a click listener, so click needs to handle just that key.
        this.addClickListeners("confirmtypename");
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Sets rate/amount visibility on load using the same rule changeBasis applies on edits;
        // any other basis value leaves both columns as the form defines them.
        IFormView view = this.getView();
        String basis = (String)this.getModel().getValue("basis");
        if ("A".equals(basis)) {
            view.setVisible(true, new String[]{"rate"});
            view.setVisible(false, new String[]{"amount"});
        } else if ("B".equals(basis)) {
            view.setVisible(true, new String[]{"amount"});
            view.setVisible(false, new String[]{"rate"});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setConfirmInfo();
    }

    /**
     * 根据存在的到期日回填数据设置到期日类型和详情字段
     */
    private void setConfirmInfo(){
        // The three localized labels become the left-hand names in the rebuilt description text.
        String payDate = ResManager.loadKDString("账单结算日","SBD-P-163674",
                "bd-sbd-formplugin");
        String month = ResManager.loadKDString("月数","SBD-P-223401",
                "bd-sbd-formplugin");
        String day = ResManager.loadKDString("天数","SBD-P-474257",
                "bd-sbd-formplugin");
        int rowCount = this.getModel().getEntryRowCount("entry");
        for (int index = 0; index < rowCount; index++) {
            String confirmType = (String)this.getModel().getValue("confirmtype", index);
            String confirmDescData = (String)this.getModel().getValue("confirmtypedata", index);
            if(StringUtils.isNotEmpty(confirmType)){
                // Fills the display-only name column, which is not read back from storage.
                this.getModel().setValue("confirmtypename", ConfirmTypeEnum.getConfirmTypeEnumByValue(confirmType).getName(), index);
            }

            if(StringUtils.isNotEmpty(confirmDescData)){
                // Expects the shape written by closedCallBack: {"CONFIRMTYPE":...,
                // "DETAIL":{"DESC":..., "DATA":{field:value}}}.
                JSONObject dataMap = (JSONObject) JSON.parse(confirmDescData);
                JSONObject dataObj = dataMap.getJSONObject(KEY_DETAIL).getJSONObject(KEY_DATA);
                String desc = "";
                if(ConfirmTypeEnum.SOMEDAYSLATER.getValue().equals(confirmType)){
                    Integer odmonth = dataObj.getInteger("odmonth");
                    Integer odday = dataObj.getInteger("odday");
                    // Example: DATA {"odmonth":1,"odday":15} gives "<month label> = 1;<day label>
                    // = 15;".
                    desc = month + " = " + odmonth + ";" + day + " = " + odday +";";
                }else if(ConfirmTypeEnum.MONTHLYSTATEMENT.getValue().equals(confirmType)){
                    Integer monodmonth = dataObj.getInteger("monodmonth");
                    Integer monsettlementday = dataObj.getInteger("monsettlementday");
                    Integer monodday = dataObj.getInteger("monodday");
                    desc = payDate + " = " + monsettlementday + ";" + month + " = " +  monodmonth +";" + day +" = " + monodday +";";
                }

                // Types other than the two handled above write an empty description for that row.
                this.getModel().setValue("confirmtypedesc", desc, index);

            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        AbstractOperate op = (AbstractOperate)e.getSource();
        String key = op.getOperateKey();
        // Runs only for the save operation and only when basis is "A", before the save itself
        // proceeds.
        if ("save".equals(key) && "A".equals(getModel().getValue("basis"))) {
            int entryRowCount = this.getModel().getEntryRowCount("entry");
            // 为防止删除行时因删除top行之后引起错位，应该从后往前删除
            for (int i = entryRowCount - 1; i > -1; i--) {
                BigDecimal rate = (BigDecimal)this.getModel().getValue("rate", i);
                // compareTo treats 0, 0.0 and 0.00 alike, so every zero-valued rate row is
                // removed.
                if (rate.compareTo(BigDecimal.ZERO) == 0) {
                    this.getModel().deleteEntryRow("entry", i);
                }
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();

        for (int i = 0; i < valueSet.length; i++) {
            Object newValue = valueSet[i].getNewValue();
            Object oldValue = valueSet[i].getOldValue();
            // A return here ends the whole handler, so later entries in the same change set are
            // not processed.
            if (newValue != null && newValue.equals(oldValue)) {
                return;
            }
            if (oldValue != null && newValue != null && oldValue instanceof DynamicObject && newValue instanceof DynamicObject && ((DynamicObject)oldValue).getPkValue().equals(((DynamicObject)newValue).getPkValue())) {
                return;
            }
            // Comparing via doubleValue makes 1.0 and 1.00 count as unchanged.
            if (oldValue != null && newValue != null && oldValue instanceof BigDecimal && newValue instanceof BigDecimal && ((BigDecimal)oldValue).doubleValue() == ((BigDecimal)newValue).doubleValue()) {
                return;
            }
            switch(propName) {
                case "basis":
                    this.changeBasis(newValue);
                    break;
                case "confirmtype":
                    this.changeConfirmType(newValue);
                    // falls through so that an emptied type also clears its detail fields
                case "confirmtypename":
                    // Reached both when confirmtypename is edited and after a confirm type change;
                    // a null or empty value resets the row's type, description and data together.
                    if(newValue == null || "".equals(newValue)){
                        // Between beginInit and endInit the model takes values without raising
                        // change events, so these resets do not re-enter this handler and each
                        // field is refreshed explicitly with updateView.
                        this.getModel().beginInit();
                        this.getModel().setValue("confirmtype",null,valueSet[i].getRowIndex());
                        this.getModel().setValue("confirmtypedesc",null,valueSet[i].getRowIndex());
                        this.getModel().setValue("confirmtypedata",null,valueSet[i].getRowIndex());
                        this.getView().updateView("confirmtype", valueSet[i].getRowIndex());
                        this.getView().updateView("confirmtypedesc", valueSet[i].getRowIndex());
                        this.getView().updateView("confirmtypedata", valueSet[i].getRowIndex());
                        this.getModel().endInit();
                    }
                    break;
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        switch(ctlSource.getKey()) {
            case "confirmtypename":
                this.showDueDateDetailForm();
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        // Returns when the dialog closed without data, for example when it was dismissed without
        // confirming, leaving the row unchanged.
        if(ObjectUtils.isEmpty(returnData)) {
            return;
        }

        String key = e.getActionId();
        // The action id is the one given to the CloseCallBack in showDueDateDetailForm.
        switch(key) {
            case CUST_CONFIRMTYPEDETAIL:
                //value of confirmtype
                Map<String, Object> data = (HashMap)returnData;
                Object confirmtype = data.get(KEY_CONFIRMTYPE);
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
                String dataStr = (String)this.getModel().getValue("confirmtypedata", rowIndex);
                // If the row has no stored data but still has a type, the type is cleared
                // silently. The next setValue then registers as a real change, propertyChanged
                // fires and the name column is filled even when the same type is chosen again.
                if(StringUtils.isEmpty(dataStr)){
                    if(this.getModel().getValue("confirmtype", rowIndex) != null){
                        this.getModel().beginInit();
                        this.getModel().setValue("confirmtype", null, rowIndex);
                        this.getModel().endInit();
                    }
                }

                // This setValue triggers propertyChanged, whose changeConfirmType sets
                // confirmtypename before the data and description are written below.
                this.getModel().setValue("confirmtype", confirmtype, rowIndex);
                // value of detail
                Map<String, Object> detail = (Map)data.get(KEY_DETAIL);
                String desc = (String)detail.get(KEY_DESC);
                // The whole returned map, type plus DETAIL, is stored as JSON so that
                // setConfirmInfo and the detail form can later rebuild from it.
                String dataJson = SerializationUtils.toJsonString(data);
                this.getModel().setValue("confirmtypedata", dataJson, rowIndex);
                this.getModel().setValue("confirmtypedesc", desc, rowIndex);
                break;
            default:
                break;
        }

    }

    private void initEntryRowData() {
        int rowCount = this.getModel().getEntryRowCount("entry");

        for (int i = 0; i < rowCount; i++) {
            this.setConfirmTypeData(i);
        }

    }

    /**
     * Writes a minimal JSON {"confirmtype": value} for one row and sets its display name from
     * ConfirmTypeEnum.
     */
    private void setConfirmTypeData(int i) {
        String confirmtype = (String)this.getModel().getValue("confirmtype", i);
        Map<String, String> map = new HashMap<String, String>() {
            {
                this.put("confirmtype", confirmtype);
            }
        };
        this.getModel().setValue("confirmtypedata", SerializationUtils.toJsonString(map), i);
        this.getModel().setValue("confirmtypename", ConfirmTypeEnum.getConfirmTypeEnumByValue(confirmtype).getName(), i);
    }

    private void showDueDateDetailForm() {
        IDataModel model = this.getModel();
        int rowIndex = model.getEntryCurrentRowIndex("entry");
        String confirmTypeData = (String)model.getValue("confirmtypedata", rowIndex);
        // The same key is both the callback action id and the custom parameter name the detail
        // form reads.
        CloseCallBack closeCallBack = new CloseCallBack(this, "CONFIRMTYPEDETAIL");
        // The row's stored JSON is passed as is; an empty row passes null and opens the form with
        // no custom parameter.
        this.showForm("bd_conditionduedatedetail", "CONFIRMTYPEDETAIL", confirmTypeData, closeCallBack, ShowType.Modal);
    }

    private void changeConfirmType(Object newValue) {
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        // Uses the grid's current row rather than the row index carried by the change data.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        ComboProp property = (ComboProp)dataEntityType.findProperty("confirmtype");
        List<ValueMapItem> comboItems = property.getComboItems();

        for (ValueMapItem item : comboItems) {
            String value = item.getValue();
            // Finds the combo item whose value equals the new type and copies its localized
            // caption into confirmtypename; a null value matches nothing.
            if (value != null && newValue != null && value.equals(newValue)) {
                this.getModel().setValue("confirmtypename", item.getName().getLocaleValue(), rowIndex);
            }
        }

    }

    private void changeBasis(Object newValue) {
        if (newValue instanceof String) {
            String basis = (String)newValue;
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            // Switching basis discards every existing row and leaves one blank row, because rate
            // and amount rows are not interchangeable.
            model.deleteEntryData("entry");
            model.createNewEntryRow("entry");
            if ("A".equals(basis)) {
                view.setVisible(true, new String[]{"rate"});
                view.setVisible(false, new String[]{"amount"});
            } else if ("B".equals(basis)) {
                view.setVisible(true, new String[]{"amount"});
                view.setVisible(false, new String[]{"rate"});
            }
        }

    }

    private void showForm(String formId, String paramName, Object params, CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        // Null params and a null callback are skipped, so the opened form sees no such parameter
        // and returns to no handler.
        if (params != null) {
            param.setCustomParam(paramName, params);
        }

        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }

        this.getView().showForm(param);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // Marks the copied record unchanged so it starts with no pending modifications.
        this.getModel().setDataChanged(false);
    }
}
