/*
 * Maintains the list of allowed values of one auxiliary property for one material on a bill form.
 * The material and the property are picked through filtered F7 lookups. Changing the material
 * clears the property and the value entry, and changing the property clears the entry. Value rows
 * come from a source entity chosen by the property's value type: either the base data entity named
 * in its valuesource, or assistant data detail restricted to the property's assistant type group.
 * The reset button refills the entry with every audited, enabled value, while the add-row button
 * opens a multi-select list whose close callback appends only values not already listed.
 */
package kd.bd.sbd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.AuxPtyValueTypeEnum;
import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.ErrorType;
import kd.bd.sbd.enums.StatusEnum;
import kd.bd.sbd.errorcode.SbdBaseErrorCode;
import kd.bd.sbd.errorcode.ScmErrorCodeUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class AuxPtyValueFormPlugin extends  AbstractBillPlugIn implements ItemClickListener, RowClickEventListener {

    /**
     * Custom parameter key and value passed to the material lookup list in initMaterialF7.
     */
    private static final String ISSHOWALLNOORG="isShowAllNoOrg";
    private static final String ISSHOWALLNOORG_TRUE="true";
    /**
     * Action id that links the list opened in addRowClick to the matching branch in
     * closedCallBack.
     */
    private static final String AUXPTY_SELECTED_CALLBACK = "auxptySelectedCallBack";

    /**
     * 创建数据后事件，设置物料、辅助属性字段的可编辑状态
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // Only the exact string "1" counts as opened from a material. In that case both fields are
        // preset from the custom parameters and locked.
        if(customParams != null && customParams.get("isFromMaterial") != null && customParams.get("isFromMaterial").toString().equals("1")){
            // Material is set before auxpty because propertyChanged resets auxpty whenever the
            // material changes, so the reverse order would wipe the preset property if the change
            // event fires.
            this.getModel().setValue("material",  customParams.get("material") != null ? customParams.get("material").toString() : null);
            this.getModel().setValue("auxpty",  customParams.get("auxpty") != null ? customParams.get("auxpty").toString() : null);
            this.getView().setEnable(Boolean.FALSE, new String[]{"material", "auxpty"});
        } else {
            // Outside the material path, fields are unlocked only for a new bill; other statuses
            // keep their current enable state.
            if(OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())){
                this.getView().setEnable(Boolean.TRUE, new String[]{"material", "auxpty"});
            }
        }

    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // An existing bill opened for editing cannot switch material or property, so the value
        // rows already built stay consistent with them.
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())){
            this.getView().setEnable(Boolean.FALSE, new String[]{"material", "auxpty"});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Clears the dirty flag so that values set during creation and binding do not count as
        // unsaved changes.
        this.getModel().setDataChanged(false);
        Object modifier = this.getModel().getValue("modifier");
        // The page panel stays hidden while no modifier is recorded and is shown again by
        // afterDoOperation once one exists.
        if(modifier == null){
            this.getView().setVisible(Boolean.FALSE, new String[]{"pagepanel"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        Object status = this.getModel().getValue("modifier");
        if (status != null){
            this.getView().setVisible(Boolean.TRUE, new String[]{"pagepanel"});
        }
        // Refreshed after every operation, whether or not the visibility changed above.
        this.getView().updateView("pagepanel");
        // After a successful save-and-new, the status is switched back to ADDNEW so the next blank
        // bill takes the unlocking branch in afterCreateNewData.
        if(e.getSource() != null && e.getSource().toString().contains("SaveAndNew") && e.getOperationResult().isSuccess()){
            this.getView().getFormShowParameter().setStatus(OperationStatus.ADDNEW);
        }

    }

    /**
     * 注册事件
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 新增物料字段F7下拉列表打开前事件
        initMaterialF7();

        // 新增辅助属性字段F7下拉列表打开前事件
        initAuxPtyF7();

        //新增按钮事件
        this.addItemClickListeners("advcontoolbarap");

        // 新增辅助属性值明细表格行单击事件
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Row clicks on the value entry are delivered to this plugin as the RowClickEventListener.
        entryGrid.addRowClickListener(this);

    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        // Reset is matched by item key and add-row by operation key. The two checks are
        // independent, so one click can trigger only the branch whose key matches.
        String itemKey = e.getItemKey();
        String operationKey = e.getOperationKey();
        // 重置
        if ("btnreset".equals(itemKey)){
            // If auxpty is not a loaded object, rebuildAuxPtyEntry does nothing and the entry is
            // left empty.
            this.getModel().deleteEntryData("entryentity");
            rebuildAuxPtyEntry(this.getModel().getValue("auxpty"));
        }
        if("btn_addrow".equals(operationKey)){
            addRowClick();
        }
    }

    // 新增行，选辅助属性值
    private void addRowClick() {
        // Requires a material and then a property. Each missing one shows its own message and
        // stops before any list opens.
        Object material = this.getModel().getValue("material");
        if (material == null){
            new ScmErrorCodeUtils().showMessge(this.getView(), new SbdBaseErrorCode().getErrorInfo(ErrorType.MSG_NoMaterial));
            return;
        }
        Object auxpty = this.getModel().getValue("auxpty");
        if (auxpty == null){
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择辅助属性。", "BASEDATA-P-021562", "bd-sbd-formplugin"));
            return;
        }

        DynamicObject auxptyDO = (DynamicObject)auxpty;
        // Reloads the property from bd_auxproperty with only the fields read below: value type,
        // value source and assistant type.
        auxptyDO = BusinessDataServiceHelper.loadSingle(auxptyDO.getPkValue(), "bd_auxproperty",
                "id,number,name,valuetype,valuesource,assistanttype");

        String bdSouNumber = null;
        long assTypeId = 0;
        // Base data values come from the entity named by valuesource. Assistant data values come
        // from bos_assistantdata_detail filtered by the assistant type group. Any other value type
        // leaves bdSouNumber null.
        if (AuxPtyValueTypeEnum.BASEDATA.getValue().equals(auxptyDO.getString("valuetype"))){
            bdSouNumber = auxptyDO.getDynamicObject("valuesource").getString("number");
        } else if (AuxPtyValueTypeEnum.ASSISTDATA.getValue().equals(auxptyDO.getString("valuetype"))){
            bdSouNumber = "bos_assistantdata_detail";
            DynamicObject assistanttype = auxptyDO.getDynamicObject("assistanttype");
            // An assistant-data property without an assistant type cannot be filtered by group, so
            // no list is opened.
            if (assistanttype == null){
                return;
            }
            assTypeId = assistanttype.getLong("id");
        }

        // Any other value type, such as one entered by hand, has no source entity to pick from, so
        // nothing happens.
        if (bdSouNumber == null){
            return;
        }

        // The second argument opens the list in multi-select mode.
        ListShowParameter lsp = ShowFormHelper.createShowListForm(bdSouNumber, true);
        // 打开时选中已有的辅助属性值的行
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        // The ids already in the entry are passed as preselected rows, so the list opens with the
        // current values checked.
        Long[] muids = new Long[rowCount];
        for (int i = 0; i < rowCount; i++) {
            muids[i] = ((Long) this.getModel().getValue("auxptyvalueid", i));
        }
        lsp.setSelectedRows(muids);
        lsp.setCloseCallBack(new CloseCallBack(this, AUXPTY_SELECTED_CALLBACK));

        //过滤有效的、启用的、某分组的数据
        DynamicObjectType apValueDynObjType = EntityMetadataCache.getDataEntityType(bdSouNumber);
        Set<QFilter> qfilterset = new HashSet<>();

        // The status and enable filters are added only when the source entity actually has those
        // properties, because a filter on a missing field cannot be applied.
        if (apValueDynObjType.getProperty("status") != null){
            QFilter qfilter1 = new QFilter("status","=", StatusEnum.AUDIT.getValue());
            qfilterset.add(qfilter1);
        }

        if (apValueDynObjType.getProperty("enable") != null) {
            QFilter qfilter2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
            qfilterset.add(qfilter2);
        }

        // assTypeId stays 0 for base data, so the group filter applies only to assistant data.
        if (assTypeId > 0){
            QFilter qfilter3 = new QFilter("group", "=", assTypeId);
            qfilterset.add(qfilter3);
        }
        // The filters are added to the list's existing QFilters instead of replacing them.
        lsp.getListFilterParameter().getQFilters().addAll(qfilterset);
        this.getView().showForm(lsp);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // Callbacks with any other action id are ignored.
        if (AUXPTY_SELECTED_CALLBACK.equals(actionId)){

            // The try-with-resources block closes the trace span even if showAuxPtyEntry throws.
            try(TraceSpan span = Tracer.create("AuxPtyValueFormPlugin", "showAuxPtyEntry")){
                this.showAuxPtyEntry(e);
            }
        }
    }

    // 处理在集合中已有辅助属性值
    private void showAuxPtyEntry(ClosedCallBackEvent e) {
        //处理辅助属性值选择列表页面返回值
        ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
        // A null or empty return, for example when the list is closed without confirming, leaves
        // the entry unchanged.
        if (col != null && col.size() != 0) {
            int rowCount = this.getModel().getEntryRowCount("entryentity");
            // 存放已有的辅助属性值ID
            Set<Long> muids = new HashSet<Long>(rowCount);
            for (int i = 0; i < rowCount; i++) {
                muids.add((Long) this.getModel().getValue("auxptyvalueid", i));
            }
            List<Long> muidsToAdd = new ArrayList<>();
            for (ListSelectedRow row : col) {
                Long muid = (Long) row.getPrimaryKeyValue();

                if (!muids.contains(muid)){
                    muidsToAdd.add(muid);
                }
            }
            QFilter ids = new QFilter("id","in",muidsToAdd);

            Object auxpty = this.getModel().getValue("auxpty");


            DynamicObject auxptyDO = (DynamicObject)auxpty;
            // Reloads the property only to resolve the source entity again. No group filter is
            // needed here because the ids are already chosen.
            auxptyDO = BusinessDataServiceHelper.loadSingle(auxptyDO.getPkValue(), "bd_auxproperty",
                    "id,number,name,valuetype,valuesource,assistanttype");

            String bdSouNumber = null;
            if (AuxPtyValueTypeEnum.BASEDATA.getValue().equals(auxptyDO.getString("valuetype"))){
                bdSouNumber = auxptyDO.getDynamicObject("valuesource").getString("number");
            } else if (AuxPtyValueTypeEnum.ASSISTDATA.getValue().equals(auxptyDO.getString("valuetype"))){
                bdSouNumber = "bos_assistantdata_detail";
            }

            if (bdSouNumber == null){
                return;
            }

            //选择的辅助属性值更新到辅助属性值字段表格
            if (muidsToAdd.size() > 0 ){
                // New rows are appended after the existing rowCount rows, so loaded object i is
                // written to row i + rowCount.
                this.getModel().batchCreateNewEntryRow("entryentity", muidsToAdd.size());
                DynamicObject[] apValueDOArray = BusinessDataServiceHelper.load(bdSouNumber,
                        "id,number,name,status,enable", new QFilter[] { ids });

                // Values are written in init mode so that propertyChanged is not fired for each
                // cell. The entry must then be refreshed explicitly with updateView.
                this.getModel().beginInit();
                for (int i = 0; i < apValueDOArray.length; i++) {
                    DynamicObject apValueDO = apValueDOArray[i];
                    this.getModel().setValue("auxptyvalueid", apValueDO.get("id"), i+rowCount);
                    this.getModel().setValue("apvaluenum", apValueDO.get("number"), i+rowCount);
                    this.getModel().setValue("apvaluenames", apValueDO.get("name"), i+rowCount);
                    // Added values are always marked enabled, and their default flag is left
                    // unset.
                    this.getModel().setValue("isenable", Boolean.valueOf(true), i+rowCount);
                }
                this.getModel().endInit();
                this.getView().updateView("entryentity");
            }
        }
    }

    /**
     * 数据变化事件，设置辅助属性数据更新顺序
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change in the set is examined.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // Changes that leave the value the same, including null to null, are ignored so the entry
        // is not cleared needlessly.
        if ((newValue == null && oldValue == null) || (newValue != null && newValue.equals(oldValue))){
            return;
        }

        if ("material".equals(name)){
            // Clearing auxpty fires its own change, which also deletes the entry. Deleting it here
            // as well leaves it empty in either case.
            this.getModel().setValue("auxpty", null);
            this.getModel().deleteEntryData("entryentity");
        } else if ("auxpty".equals(name)){
            this.getModel().deleteEntryData("entryentity");
        } else if (newValue instanceof Boolean && Boolean.parseBoolean(newValue.toString())
                && "isdefault".equals(name)){
            int rowCount = this.getModel().getEntryRowCount("entryentity");
            int rowsel = this.getModel().getEntryCurrentRowIndex("entryentity");
            for (int i = 0; i < rowCount; i++) {
                if (i != rowsel){
                    this.getModel().setValue("isdefault", Boolean.FALSE, i);
                }
            }
        }
    }

    /**
     * 展示启用且审核的启用辅助属性的物料
     */
    private void initMaterialF7() {
        // The material lookup shows only enabled, audited materials that use auxiliary properties.
        // setFilter replaces any previous list filter.
        BasedataEdit materialF7 = (BasedataEdit) this.getControl("material");
        materialF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter1 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
            QFilter qFilter2 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
            QFilter qFilter3 = new QFilter("isuseauxpty", "=", true);
            showParameter.setCustomParam(ISSHOWALLNOORG, ISSHOWALLNOORG_TRUE);
            showParameter.getListFilterParameter().setFilter(qFilter1.and(qFilter2).and(qFilter3));
        });
    }

    /**
     * 展示物料上非手工录入的辅助属性
     */
    private void initAuxPtyF7() {
        BasedataEdit auxPtyF7 = (BasedataEdit) this.getControl("auxpty");
        // The allowed properties are recomputed each time the lookup opens, from the material
        // currently on the bill.
        auxPtyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject dy = this.getModel().getDataEntity();
            Set<Long> auxptyidset = new HashSet<>();

            if (dy != null) {
                DynamicObject materialDO = dy.getDynamicObject("material");
                // Without a material there is nothing to offer, so a message is shown and the
                // lookup is cancelled.
                if (materialDO == null){
                    new ScmErrorCodeUtils().showMessge(this.getView(), new SbdBaseErrorCode().getErrorInfo(ErrorType.MSG_NoMaterial));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObjectCollection materialapentrys = materialDO.getDynamicObjectCollection("auxptyentry");

                // Properties listed on the material's auxptyentry are offered unless their value
                // type is manual input. Each property is reloaded to read its value type, which
                // means one load per entry row.
                if (materialapentrys != null && materialapentrys.size() > 0){
                    for (DynamicObject mapEntry: materialapentrys){
                        DynamicObject mapDO = mapEntry.getDynamicObject("auxpty");
                        Long mapauxptyid = mapDO.getLong("id");

                        DynamicObject matauxptyDO = BusinessDataServiceHelper.loadSingle(mapDO.getPkValue(),
                                "bd_auxproperty", "id,number,name,valuetype,valuesource,assistanttype");
                        // 辅助属性值对应录入的不显示
                        if (!AuxPtyValueTypeEnum.BYHANDINPUT.getValue().equals(matauxptyDO.getString("valuetype"))
                                && !auxptyidset.contains(mapauxptyid)){
                            auxptyidset.add(mapauxptyid);
                        }
                    }
                }
            }
            // The list is restricted to the collected ids, so a material with no qualifying
            // properties offers none of its own.
            QFilter qFilter = new QFilter("id", "in", auxptyidset);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Replaces the value entry with every value from the property's source entity. Only audited
     * and enabled values are kept when the source has those fields, and assistant data is limited
     * to the property's assistant type group.
     */
    private void rebuildAuxPtyEntry(Object auxpty) {

        DynamicObject auxptyDO = null;
        // Any other argument, including null, makes this a no-op.
        if (auxpty instanceof DynamicObject){
            auxptyDO = (DynamicObject)auxpty;
            auxptyDO = BusinessDataServiceHelper.loadSingle(auxptyDO.getPkValue(), "bd_auxproperty",
                    "id,number,name,valuetype,valuesource,assistanttype");

            String bdSouNumber = null;
            long assTypeId = 0;
            if (AuxPtyValueTypeEnum.BASEDATA.getValue().equals(auxptyDO.getString("valuetype"))){
                bdSouNumber = auxptyDO.getDynamicObject("valuesource").getString("number");
            } else if (AuxPtyValueTypeEnum.ASSISTDATA.getValue().equals(auxptyDO.getString("valuetype"))){
                bdSouNumber = "bos_assistantdata_detail";
                DynamicObject assistanttype = auxptyDO.getDynamicObject("assistanttype");
                if (assistanttype == null){
                    return;
                }
                assTypeId = assistanttype.getLong("id");
            }


            if (bdSouNumber == null){
                return;
            }

            // Same filter rules as addRowClick, here passed straight to the load call as an array.
            DynamicObjectType apValueDynObjType = EntityMetadataCache.getDataEntityType(bdSouNumber);
            QFilter qfilter1 = new QFilter("status","=", StatusEnum.AUDIT.getValue());
            QFilter qfilter2 = new QFilter("enable","=", EnableStatusEnum.ENABLE.getValue());
            QFilter qfilter3 = null;
            Set<QFilter> qfilterset = new HashSet<>();
            if (apValueDynObjType.getProperty("status") != null){
                qfilterset.add(qfilter1);
            }
            if(apValueDynObjType.getProperty("enable") != null){
                qfilterset.add(qfilter2);
            }
            if (assTypeId > 0){
                qfilter3 = new QFilter("group", "=", assTypeId);
                qfilterset.add(qfilter3);
            }

            DynamicObject[] apValueDOArray = BusinessDataServiceHelper.load(bdSouNumber,"id,number,name,status,enable",
                    qfilterset.toArray(new QFilter[]{}));

            // The entry is emptied before refilling, so the result holds exactly the loaded
            // values.
            this.getModel().deleteEntryData("entryentity");

            if(apValueDOArray != null && apValueDOArray.length > 0) {
                for (int i=0; i< apValueDOArray.length; i++) {
                    // Rows are created one at a time outside init mode, unlike the batch fill in
                    // showAuxPtyEntry.
                    int newrowIndex = this.getModel().createNewEntryRow("entryentity");
                    DynamicObject entryDO = apValueDOArray[i];
                    DynamicObjectType entryDODynObjType = entryDO.getDynamicObjectType();

                    //ID
                    long id = entryDODynObjType.getProperty("id") != null ? entryDO.getLong("id") : 0;
                    this.getModel().setValue("auxptyvalueid", Long.valueOf(id), newrowIndex);

                    //编号
                    String number = entryDODynObjType.getProperty("number") != null ? entryDO.getString("number") : "";
                    this.getModel().setValue("apvaluenum", number, newrowIndex);

                    //名称
                    ILocaleString name = entryDODynObjType.getProperty("name") != null ? entryDO.getLocaleString("name") : null;
                    this.getModel().setValue("apvaluenames", name, newrowIndex);

                    //默认
                    this.getModel().setValue("isdefault", Boolean.FALSE, newrowIndex);

                    //启用
                    this.getModel().setValue("isenable", Boolean.TRUE, newrowIndex);
                }
            }

            this.getModel().getEntryEntity("entryentity");
        }
    }
}
