/*
 * Backs the cost type edit form: when data is bound it fills the element entry with the elements
 * of element type ET001, sets a default currency and locks or hides fields by status, usage,
 * system flag, type and opening app. Toolbar saves and submits are checked so that type "0" always
 * has "isupdate" ticked. After a save of a type other than "1" that has no relation rows, a modal
 * dialog collects related cost types. Its close callback first clears old relations and then
 * writes mutual relation rows across every returned cost type. Type "1" records skip that step and
 * are rebuilt last from the records that point at them.
 */
package kd.bd.macc.formplugin.costtype;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 
 * 功能描述：成本项目单据插件
 * 
 */
@SuppressWarnings("unchecked")
public class CostTypeEditPlugin extends AbstractBasePlugIn {


    private static final String COLUMN_TYPE = "type";

    private static final String COLUMN_ELEMENTTYPE = "elementtype";

    private static final String TABLE_CAD_ELEMENTTYPE = "cad_elementtype";

    private static final String TABLE_CAD_ELEMENT = "cad_element";

    private static final String BAR_SAVE = "bar_save";

    private static final String BAR_SAVEANDNEW = "bar_saveandnew";

    private static final String COLUMN_NUMBER = "number";

    private static final String COLUMN_ISUPDATE = "isupdate";

    private static final String BAR_SUBMIT = "bar_submit";

    private static final String BAR_UNAUDIT = "bar_unaudit";

    private static final String BAR_UNSUBMIT = "bar_unsubmit";







    /**
     * 
     * 功能描述：表单在数据模型加载数据后事件
     * 
     * @param e 参数
     * 
     * @see kd.bos.base.AbstractBasePlugIn#afterBindData(java.util.EventObject)
     */
    @Override
    public void afterBindData(EventObject e) {
        // The order matters: initData and defualtCurreny write model values, and the later steps
        // lock or hide fields based on values that are already loaded.
        super.afterBindData(e);
        // 初始化核算要素
        initData();
        // 设置单据默认会计主体的基本币
        defualtCurreny();
        // 已使用的将不能修改币别、核算成本属性
        setEnableByUsed();

        // 系统自带的成本项目，不能修改币别，核算成本属性
        setEnableBySysData();

        // 根据从不同的appid重初始化核算成本属性
        resetComBoEditValByAppNum();
        // 根据appid进行隐藏相应的组件
        setVisibleByAppNum();
        // Type "1" is the simulated-cost value, as the aca combo items show, so "default" is
        // hidden here whatever app opened the form.
        String type = (String) this.getModel().getValue(COLUMN_TYPE);
        if ("1".equals(type)) {
            // 模拟成本时隐藏default
            this.getView().setVisible(false, new String[] { "default" });
        }

        // Clears the dirty flag once more because defualtCurreny set the currency after initData
        // had already cleared it; otherwise a freshly opened record would count as edited.
        this.getModel().setDataChanged(false);

        bindCostTypeEntryInfo();
    }


    /**
     * 
     * 功能描述：根据appid对成本项目进行显示控制
     * 
     */
    private void setVisibleByAppNum() {
        // 成本中心(aca)打开时隐藏default
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            // Type "default" is hidden for every record opened from aca, even when the type check
            // above left it visible.
            this.getView().setVisible(false, new String[] { "default" });

        }
    }


    /**
     * 
     * 功能描述：根据携带的appid对控组件的值进行重新复制
     * 
     */
    private void resetComBoEditValByAppNum() {
        // 当前appid=aca
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            // 类型下拉框重新复制为模拟成本、计划成本
            ComboEdit typeEdit = (ComboEdit) this.getControl(COLUMN_TYPE);
            // Replaces the type options with only "1" and "2" when opened from aca, so "0" cannot
            // be picked there; beginInit and endInit bracket the change.
            List<ComboItem> propertyItems = new ArrayList<>(10);
            this.getModel().beginInit();
            ComboItem comboItem = new ComboItem();
            comboItem.setValue("1");
            comboItem.setCaption(new LocaleString(
                    ResManager.loadKDString("模拟成本", "CostTypeEditPlugin_1", "bd-macc-formplugin", new Object[0])));
            propertyItems.add(comboItem);
            comboItem = new ComboItem();
            comboItem.setValue("2");
            comboItem.setCaption(new LocaleString(
                    ResManager.loadKDString("计划成本", "CostTypeEditPlugin_2", "bd-macc-formplugin", new Object[0])));
            propertyItems.add(comboItem);
            typeEdit.setComboItems(propertyItems);
            this.getModel().endInit();
        }
    }

    /**
     * 
     * 功能描述：使用中的成本项目不允许修改币别、成本项目类别、核算成本属性
     * 
     */
    private void setEnableByUsed() {
        // The status check comes first, so the up to seven existence queries in isUsed run only
        // for records in status "A".
        String status = (String) this.getModel().getValue("status");
        if ("A".equals(status) && this.isUsed()) {
            this.getView().setEnable(false, new String[] { "currency" });
            this.getView().setEnable(false, new String[] { COLUMN_TYPE });
            this.getView().setEnable(false, new String[] { COLUMN_ISUPDATE });
            this.getView().setEnable(false, new String[] { "isuseversion" });
        }
    }

    /**
     * 
     * 功能描述：判断成本项目是否使用中
     * 
     * @return 成本项目是否使用
     * 
     */
    private boolean isUsed() {
        // An id of 0 means the record has never been saved, so nothing can reference it and no
        // query is run.
        long costTypeId = (Long) this.getModel().getValue("id");
        if (costTypeId == 0) {
            return false;
        }
        // 1.物料成本
        QFilter qfCostType = new QFilter("costtype", "=", costTypeId);
        // Each check asks whether any row of one entity has this cost type; the first hit returns
        // true, and the last query's answer is the result when none of the earlier ones matched.
        if (QueryServiceHelper.exists("cad_matcostinfo", new QFilter[] { qfCostType })) {
            return true;
        }
        // 2.材料定额
        if (QueryServiceHelper.exists("cad_subelement_material", new QFilter[] { qfCostType })) {
            return true;
        }
        // 3.标准委外
        if (QueryServiceHelper.exists("cad_outsourceprice", new QFilter[] { qfCostType })) {
            return true;
        }
        // 4.采购价格
        if (QueryServiceHelper.exists("cad_purprices", new QFilter[] { qfCostType })) {
            return true;
        }
        // 5.资源费率
        if (QueryServiceHelper.exists("cad_resourcerate", new QFilter[] { qfCostType })) {
            return true;
        }
        // 6.BOM核算配置
        if (QueryServiceHelper.exists("cad_bomsetting", new QFilter[] { qfCostType })) {
            return true;
        }
        // 7.路线核算配置
        return QueryServiceHelper.exists("cad_routersetting", new QFilter[] { qfCostType });

    }

    /**
     * 
     * 功能描述：成本项目系统初始化数据不能修改币别、类型、核算成本属性
     * 
     */
    private void setEnableBySysData() {
        Boolean issystem = (Boolean) this.getModel().getValue("issystem");
        // System records lock currency, type and isupdate, but unlike setEnableByUsed they leave
        // "isuseversion" editable.
        if (issystem) {
            this.getView().setEnable(false, new String[] { "currency" });
            this.getView().setEnable(false, new String[] { COLUMN_TYPE });
            this.getView().setEnable(false, new String[] { COLUMN_ISUPDATE });
        }
    }

    /**
     * 
     * 功能描述：控件事件注册
     * 
     * @param evt 参数
     * 
     * @see kd.bos.form.plugin.AbstractFormPlugin#registerListener(java.util.EventObject)
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Registration has to happen here so that the toolbar's itemClick and beforeItemClick
        // reach this plugin.
        addListener();
    }

    /**
     * 
     * 功能描述：绑定成本类型关联信息设置
     * 
     */
    private void bindCostTypeEntryInfo() {
        // 仅成本中心(aca)打开时处理
        if (!"aca".equals(this.getView().getFormShowParameter().getAppId())) {
            return;
        }
        // Add-new forms have no stored relations yet, so there is nothing to trim.
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        // 新增不需要绑定信息
        if (OperationStatus.ADDNEW.equals(os)) {
            return;
        }
        // 删除核算成本及非默认模拟成本的关联信息
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("costtypeentry");
        // Walks backwards so that removing a row does not shift rows not yet visited. Example:
        // attrs [0, 1 default, 1, 2] leave [1 default, 2], because all "0" rows and every
        // non-default "1" row are removed.
        for (int index = entrys.size() - 1; index >= 0; index--) {
            String costtypeattr = entrys.get(index).getString("costtypeattr");
            if ("0".equals(costtypeattr)) {
                entrys.remove(index);
            }
            else if ("1".equals(costtypeattr) && !entrys.get(index).getBoolean("default")) {
                entrys.remove(index);
            }
        }
        // Rows were removed from the collection directly, so the grid is refreshed by hand to show
        // the result.
        this.getView().updateView("costtypeentry");
    }


    /**
     * 
     * 功能描述：字段值改变触发事件
     * 
     * @param e 参数
     * 
     * @see kd.bos.form.plugin.AbstractFormPlugin#propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs)
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is read, which assumes a single-row change.
        Object newValue = e.getChangeSet()[0].getNewValue();

        switch (name) {
            // 设置单据新增时默认取会计主体的基本币
            case "createorg":
                // Only new records take the org's base currency; on existing records a change of
                // org leaves the currency alone.
                OperationStatus os = this.getView().getFormShowParameter().getStatus();
                if (OperationStatus.ADDNEW.equals(os)) {
                    Object currencyId = null;
                    if (newValue != null) {
                        DynamicObject object = (DynamicObject) newValue;
                        QFilter filter = new QFilter("baseacctorg", "=", object.getPkValue());

                        DynamicObject acctBaseOrg = QueryServiceHelper.queryOne("bd_accountingsys_base",
                                "basecurrrency", new QFilter[] { filter });
                        if (acctBaseOrg != null) {
                            currencyId = acctBaseOrg.get("basecurrrency");
                        }
                    }
                    // If the org is cleared or has no accounting-system base row, currency is set
                    // to null rather than left at its old value.
                    this.getModel().setValue("currency", currencyId);
                }
                break;

            case COLUMN_TYPE:
                // 类型为"核算成本"时，核算成本属性自动勾选
                Object typeValue = this.getModel().getValue(COLUMN_TYPE);
                // Selecting "0" ticks isupdate and any other type unticks it, so the rule checked
                // in beforeItemClick is met by default.
                if (typeValue.equals("0")) {
                    this.getModel().setValue(COLUMN_ISUPDATE, true);
                }
                else {
                    this.getModel().setValue(COLUMN_ISUPDATE, false);
                }
                break;
            default:
                break;
        }
    }




    /**
     * 
     * 功能描述：功能性点击事件
     * 
     * @param evt 参数
     * 
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case BAR_SAVE:
            case BAR_SAVEANDNEW:
                // Runs the element fill again before saving; because initData stops when the entry
                // already has rows, this adds rows only when the entry is empty.
                initData();
                OperationStatus os = this.getView().getFormShowParameter().getStatus();
                if (OperationStatus.ADDNEW.equals(os)) {
                    // Saves from add-new status leave the flag "isFirstSave" = "1" in the page
                    // cache.
                    this.getPageCache().put("isFirstSave", "1");
                }
                break;
            case BAR_SUBMIT:
                // 已提交，使用中的成本项目将不能修改相关属性
                setEnableByUsed();
                this.initData();
                break;
            case BAR_UNSUBMIT:
                // 已提交，使用中的成本项目将不能修改相关属性
                setEnableByUsed();
                break;

            case BAR_UNAUDIT:
                // 已审核，使用中的成本项目将不能修改相关属性
                setEnableByUsed();
                break;

            default:
                break;
        }
    }

    /**
     * 
     * 功能描述：点击之前触发事件
     * 
     * @param evt evt
     * 
     * @see kd.bos.form.plugin.AbstractFormPlugin#beforeItemClick(kd.bos.form.control.events.BeforeItemClickEvent)
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case BAR_SUBMIT:
            case BAR_SAVE:
            case BAR_SAVEANDNEW:
                // 类型为核算成本，核算成本属性必须为已勾选
                Object typeId = this.getModel().getValue(COLUMN_TYPE);
                // Only type "0" is checked; cancelling the event stops save, save-and-new or
                // submit and shows the tip instead.
                if ("0".equals(typeId)) {
                    Boolean isupdate = (Boolean) this.getModel().getValue(COLUMN_ISUPDATE);
                    if (isupdate) {
                        break;
                    }

                    this.getView().showTipNotification(ResManager.loadKDString("核算成本属性下必须勾选“允许更新”。",
                            "CostTypeEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // A successful audit triggers a refresh so the form shows the stored state after the
        // audit.
        if (afterDoOperationEventArgs.getOperateKey().equals("audit")
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
        
        
        // Runs whenever the operation key is "save"; the type and the relation rows decide whether
        // the dialog opens.
        if (afterDoOperationEventArgs.getOperateKey().equals("save")) {
            String type = (String) this.getModel().getValue("type");
            if (StringUtils.isBlank(type) || "1".equals(type)) {//模拟成本类型，不用维护关联关系
                return;
            }
            DynamicObjectCollection costtypeEntrys = this.getModel().getDataEntity()
                    .getDynamicObjectCollection("costtypeentry");
            // Records that already have relation rows are left as they are; only a record with
            // none gets the setup dialog.
            if (!CadEmptyUtils.isEmpty(costtypeEntrys)) {//已维护关联关系，则直接返回
                return;
            }
            // 若不存在关联关系时，弹窗设置关联关系
            this.showCostTypeSetting(this.getModel().getDataEntity().getLong("id"));
            
        }
        
    }
    
    /**
     * 弹窗设置关联关系
     * 
     * @param id 成本类型id
     */
    private void showCostTypeSetting(Long id) {
        // Reloads the record from storage by id, so the parameters reflect the saved relation rows
        // and currency, not unsaved form edits.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "cad_costtype");
        FormShowParameter parameter = new FormShowParameter();
        
        // The aca app gets its own dialog form; every other app uses the general setting form.
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            parameter.setFormId("cad_costtypesettingforaca");
        }else {
            parameter.setFormId("cad_costtypesetting");
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> map = new HashMap<>();
        // Passes the page-cache value "useorg" through as it stands.
        map.put("useorg", this.getPageCache().get("useorg"));
        map.put("type", dynamicObject.getString("type"));
        map.put("id", dynamicObject.getLong("id"));
        map.put("currey", dynamicObject.getLong("currency.id"));
        DynamicObjectCollection dynamicObjects = dynamicObject
                .getDynamicObjectCollection("costtypeentry");
        List<Long> mulSimulationCostIds = new ArrayList<>(10);
        // Sorts existing rows by attr: "0" gives accountcost, "2" gives plancost, every "1" goes
        // into the list and a default "1" also gives simulationcost; rows with an empty id are
        // skipped, and a later row of the same attr overwrites an earlier one.
        for (DynamicObject dyn : dynamicObjects) {
            String type = dyn.getString("costtypeattr");
            Long costId = dyn.getLong("costtype.id");
            Boolean defaultSimulationCost = dyn.getBoolean("default");
            if (!CadEmptyUtils.isEmpty(costId)) {
                if ("0".equals(type)) {//核算成本
                    map.put("accountcost", costId);
                }
                if ("1".equals(type)) {//模拟成本
                    if (defaultSimulationCost) {//默认模拟成本
                        map.put("simulationcost", costId);
                    }
                    mulSimulationCostIds.add(costId);//多模拟成本
                }
                if ("2".equals(type)) {
                    map.put("plancost", costId);
                }
            }
        }
        
        map.put("mulsimulationcost",mulSimulationCostIds);
        
        parameter.setCustomParams(map);
        // The action id "costTypeRelationBack" is what closedCallBack matches to handle the
        // dialog's result.
        parameter.setCloseCallBack(new CloseCallBack(this, "costTypeRelationBack"));
        this.getView().showForm(parameter);
    }
    
    
    @SuppressWarnings("rawtypes")
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("costTypeRelationBack".equals(e.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if (returnData != null) {
                // Stays 0 unless the dialog returns "simulationCost", in which case the rows that
                // point at that id get default = true.
                Long defaultId = 0L;//默认成本
                Set<Long> idSet = new HashSet<>(5);
                for (Map.Entry<String, Object> entry : returnData.entrySet()) {
                   
                    // The list under "mulsimulationCost" is added whole; every other value, "id"
                    // included, is parsed as a long from its text, so each must be numeric or
                    // parseLong throws. Non-empty values join idSet, so the edited record's own id
                    // takes part in the mutual linking below.
                    if ("mulsimulationCost".equals(entry.getKey())) {
                        List<Long> value = (List<Long>) entry.getValue();
                        idSet.addAll(value);
                    }else {
                      Long value = Long.parseLong(String.valueOf(entry.getValue()));
                      if ("simulationCost".equals(entry.getKey())) {
                          defaultId = value;
                      }
                      if (!CadEmptyUtils.isEmpty(value)) {
                       idSet.add(value);
                      }
                    }
                    
                }
                
                //清理关联关系
                Set<Long> simulationCostSet = new HashSet<>(2);
                // Old relations are removed before new ones are written; this also seeds
                // simulationCostSet with related type "1" records, whose rows are rebuilt at the
                // end.
                this.clearRelationType(Long.parseLong(String.valueOf(returnData.get("id"))),simulationCostSet);
                //处理关联关系
                Map<Long, String> attrMap = this.getAttrMap(idSet);
                // Links every id to every other id. Example: idSet {A, B, C} gives A rows for B
                // and C, B rows for A and C, and C rows for A and B. A set with one id writes
                // nothing.
                for (Long id : idSet) {
                    Set<Long> ids = new HashSet<>(5);
                    for (Long relationId : idSet) {
                       if (id.longValue() == relationId.longValue()) {
                           continue;
                       }
                       ids.add(relationId);
                    }
                    if (!ids.isEmpty()) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "cad_costtype");
                        // Type "1" records get no rows here; they are collected and rebuilt later
                        // from the records that reference them.
                        if ("1".equals(dynamicObject.getString("type"))) {//模拟成本暂不不维护关联关系
                            simulationCostSet.add(id);
                            continue;
                        }
                        DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("costtypeentry");
                        for (Long reId : ids) {
                            DynamicObject reObj = entry.addNew();
                            reObj.set("costtype", reId);
                            reObj.set("costtypeattr", attrMap.get(reId));
                            if (reId.equals(defaultId)) {
                                reObj.set("default", true);
                            }
                        }
                        // Each record is saved on its own, so a failure midway leaves the earlier
                        // records already saved.
                        SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
                    }
                }
                //处理模拟成本关联成本类型
                this.dealSimulationCostType(simulationCostSet);
                // Reloads the form so it shows the relation rows written straight to storage.
                this.getView().invokeOperation("refresh");
            }
        }
    }


    /**
     * 
     * 功能描述：控件事件注册
     * 
     */
    protected void addListener() {
        addItemClickListeners("tbmain");

    }

    /**
     * 
     * 功能描述：初始化核算要素
     * 
     */
    private void initData() {
        // 获取原材料核算要素id
        QFilter elementTypeFilter = new QFilter(COLUMN_NUMBER, "=", "ET001");
        // Looks up the element type numbered ET001 and writes its id to the header before filling
        // rows.
        DynamicObject material = QueryServiceHelper.queryOne(TABLE_CAD_ELEMENTTYPE, "id",
                new QFilter[] { elementTypeFilter });
        long elementTypeId = material.getLong("id");
        // 设置类型
        this.getModel().setValue(COLUMN_ELEMENTTYPE, elementTypeId);

        // 获取要素id
        QFilter elementFilter = new QFilter(COLUMN_ELEMENTTYPE, "=", elementTypeId);
        // Elements of that type come back sorted by number, which sets the row order.
        DynamicObjectCollection element = QueryServiceHelper.query(TABLE_CAD_ELEMENT, "id",
                new QFilter[] { elementFilter }, COLUMN_NUMBER);
        Boolean isfrist = true;
        // 清空核算要素自动添加原材料要素
        for (DynamicObject ele : element) {
            // If the first new row's index is not 0, the entry already had rows, so that new row
            // is deleted and the fill stops. Example: an empty entry with elements [E1, E2] gives
            // rows 0:E1 and 1:E2; an entry with 2 rows gets index 2, which is deleted, so its rows
            // are kept.
            int index = this.getModel().createNewEntryRow("elemententry");
            if (index != 0 && isfrist) {
                this.getModel().deleteEntryRow("elemententry", index);
                break;
            }
            isfrist = false;
            this.getModel().setValue("element", ele.getLong("id"), index);
        }
        // The fill is done by code, so the form is not marked as changed by it.
        this.getModel().setDataChanged(false);
    }

    /**
     * 
     * 功能描述：默认取会计主体的基本币
     * 
     */
    private void defualtCurreny() {
        // Does on load what propertyChanged does for "createorg", so a new form starts with the
        // base currency of its initial org.
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(os)) {
            Object corg = this.getModel().getValue("createorg");
            Object currencyId = null;
            if (corg != null) {
                DynamicObject object = (DynamicObject) corg;
                QFilter filter = new QFilter("baseacctorg", "=", object.getPkValue());

                DynamicObject acctBaseOrg = QueryServiceHelper.queryOne("bd_accountingsys_base",
                        "basecurrrency", new QFilter[] { filter });
                if (acctBaseOrg != null) {
                    currencyId = acctBaseOrg.get("basecurrrency");
                }
            }
            this.getModel().setValue("currency", currencyId);
        }
    }

    /**
     * 
     * 功能描述：处理模拟成本-关联成本项目关系
     * 
     */
    private void dealSimulationCostType(Set<Long> simulationCostSet) {
        if (!CadEmptyUtils.isEmpty(simulationCostSet)) {
            for (Long simulationCostId : simulationCostSet) {
                // Finds every cost type whose relation rows contain this simulation id, meaning
                // the reverse of the links written in closedCallBack.
                QFilter qFilter = new QFilter("costtypeentry.costtype", "=", simulationCostId);
                DynamicObject simulationCostDy = BusinessDataServiceHelper.loadSingle(simulationCostId,
                        "cad_costtype");
                DynamicObjectCollection entry = simulationCostDy.getDynamicObjectCollection("costtypeentry");
                // The simulation record's rows are cleared and rebuilt only from the reverse
                // references, with each row's attr taken from the referring record's type; no row
                // is marked default.
                entry.clear();
                DynamicObjectCollection costTypeDc = QueryServiceHelper.query("cad_costtype", "id,type",
                        qFilter.toArray());
                if (!CadEmptyUtils.isEmpty(costTypeDc)) {
                    for (DynamicObject reDy : costTypeDc) {
                        DynamicObject reObj = entry.addNew();
                        reObj.set("costtype", reDy.getLong("id"));
                        reObj.set("costtypeattr", reDy.getString("type"));
                    }
                }

                SaveServiceHelper.save(new DynamicObject[] { simulationCostDy });

            }
        }
    }

    /**
     * 
     * 功能描述：获取成本项目-类型映射
     * 
     */
    private Map<Long, String> getAttrMap(Set<Long> idSet) {
        Map<Long, String> map = new HashMap<>(5);
        // Ids that match no cost type are missing from the map, so their rows get a null attr.
        QFilter filter = new QFilter("id", "in", idSet);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costtype", "id,type",
                new QFilter[] { filter });
        for (DynamicObject dynamicObject : dynamicObjects) {
            map.put(dynamicObject.getLong("id"), dynamicObject.getString("type"));
        }

        return map;
    }

    /**
     * 
     * 功能描述：清除关联关系
     * 
     * @param id  成本类型id
     */
    private void clearRelationType(Long id,Set<Long> simulationCostSet) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "cad_costtype");
        DynamicObjectCollection relationTypes = dynamicObject.getDynamicObjectCollection("costtypeentry");
        for (DynamicObject relationType : relationTypes) {
            // Rows with an empty related id are skipped.
            long reId = relationType.getLong("costtype.id");
            if (!CadEmptyUtils.isEmpty(Long.valueOf(reId))) {
                DynamicObject dyn = BusinessDataServiceHelper.loadSingle(Long.valueOf(reId), "cad_costtype");
                DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("costtypeentry");
                // Related type "1" records keep their rows here and are passed on so
                // dealSimulationCostType rebuilds them later.
                if ("1".equals(dyn.getString("type"))) {//模拟成本暂不清除
                    simulationCostSet.add(reId);
                    continue;
                }
                // All of the related record's relation rows are cleared, not only those that point
                // back at this record.
                entryCol.clear();
                SaveServiceHelper.save(new DynamicObject[] { dyn });
            }
        }
        // The edited record's own rows are cleared last and saved, so the callback then starts
        // from no relations.
        relationTypes.clear();
        SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
    }


}
