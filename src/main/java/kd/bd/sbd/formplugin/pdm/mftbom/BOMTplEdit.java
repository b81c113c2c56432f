/*
 * Keeps a BOM bill's edit form consistent by reacting to platform events: rows being added, field
 * changes, operations, tab switches, pickers opening and dialogs closing.
 * propertyChanged(PropertyChangedArgs) drops values that did not really change and passes each
 * remaining field to a handler. These handlers derive units, quantities and versions, enforce
 * date, range and total rules, and put rejected input back through ControlUtil.setOldValue. The
 * bind and reload paths (afterBindData, loadData) set enablement, required flags and visibility
 * from the bill type, material and status. On percent bills, insertMainMaterial keeps co-product
 * row 0 aligned with the header. State shared between calls sits in the page cache: the "replace"
 * flag that locks header fields, and the "isIgnoreChangeListener" switch that this class only
 * reads.
 */
package kd.bd.sbd.formplugin.pdm.mftbom;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bd.sbd.business.pdm.helper.MaterialHelper;
import kd.bd.sbd.business.pdm.helper.PageCacheHelper;
import kd.bd.sbd.business.pdm.service.MFTBomValidateBusiness;
import kd.bd.sbd.utils.BOMVersionUtil;
import kd.bd.sbd.utils.pdm.mftbom.BOMEntryQtyTypeEnum;
import kd.bd.sbd.utils.pdm.mftbom.BOMEntryTypeEnum;
import kd.bd.sbd.utils.pdm.mftbom.BomVersionQueryHelper;
import kd.bd.sbd.utils.pdm.mftbom.ControlUtil;
import kd.bd.sbd.utils.pdm.mftbom.DynamicObjDataUtil;
import kd.bd.sbd.utils.pdm.mftbom.StatusEnum;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Edit-form plugin for a BOM bill. It keeps the header, the component grid "entry", the co-product
 * grid "copentry" and the two sub-grids "qtyentry" and "setupentry" consistent while the user
 * edits. On a bill whose type has ispercent set, copentry row 0 is the row typed "10740" and
 * mirrors the header material, version, auxiliary property and output percent.
 */
public class BOMTplEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, TabSelectListener {


    /**
     * Property that holds a material record's master material. Unit lookups, picker filters and
     * version checks use the master's key or baseunit when this is set, and fall back to the
     * record's own key or baseunit when it is absent.
     */
    private static final String KEY_MASTERID = "masterid";
    /**
     * Header field for the product material. It is also used as the filter column name when
     * version and configured-code pickers are limited to one material.
     */
    private static final String KEY_MATERIAL = "material";
    /**
     * Property read from a material or its master to get the unit written into a co-product or
     * component row.
     */
    private static final String KEY_BASEUNIT = "baseunit";

    /**
     * Entity number of replace-number records. setReplaceNewData always writes it as
     * replaceentity, and setRepalceNoinfo links replaceno only when the dialog returns exactly
     * this entity number.
     */
    private static final String MPDM_REPLACENO = "mpdm_replaceno";

    /**
     * Gives every row added to the qtyentry sub-grid a batch range that continues above the
     * highest existing end. Rows added to other grids are left untouched. A null event, a missing
     * view or model, an unnamed entry or an empty row array returns before anything is read.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs event) {
        super.afterAddRow(event);
        if (event == null) {
            return;
        }
        if (!checkViewNotNull()) {
            return;
        }
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        EntryProp ep = event.getEntryProp();
        String epName = (ep == null) ? "" : ep.getName();
        if (DynamicObjDataUtil.isEmptyString(epName)) {
            return;
        }
        RowDataEntity[] rdes = event.getRowDataEntities();
        if (DynamicObjDataUtil.isEmptyArray(rdes)) {
            return;
        }
        int rdesSize = rdes.length;
        int qtyEntryRowCount = dm.getEntryRowCount("qtyentry");
        // With no earlier rows the maximum stays 0, so a single added row gets the range 0 to 1. A
        // later edit can still raise the start, because batchQtyChanged accepts a start of 0 or
        // more.
        BigDecimal maxQtyEntryBatchEndQty = BigDecimal.ZERO;
        // Only rows before the last rdesSize rows count toward the maximum, because the added rows
        // are taken to be the last ones in the grid. Example: existing ends 10 and 25 with two
        // rows added give the new rows 25–26 and 26–27.
        for (int qtyRowIndex = 0; qtyRowIndex < qtyEntryRowCount; qtyRowIndex++) {
            if (qtyRowIndex < qtyEntryRowCount - rdesSize) {
                BigDecimal qtyEntryBatchEndQty = DynamicObjDataUtil.getDataModelBigDecimalData(dm, "qtyentrybatchendqty",
                    qtyRowIndex, BigDecimal.ZERO);
                if (qtyEntryBatchEndQty.compareTo(maxQtyEntryBatchEndQty) > 0) {
                    maxQtyEntryBatchEndQty = qtyEntryBatchEndQty;
                }
            }
        }
        for (int index = 0; index < rdesSize; index++) {
            RowDataEntity rde = rdes[index];
            if (rde != null) {
                DynamicObject rowDO = rde.getDataEntity();
                int rowIndex = rde.getRowIndex();
                // Rows without a data entity or with a negative index are skipped and keep
                // whatever values the platform gave them.
                if (rowDO != null && rowIndex >= 0) {
                    if (epName.equalsIgnoreCase("qtyentry")) {
                        // The start and end values are written between beginInit and endInit, so
                        // the updateView calls below are what push them to the grid. Each new row
                        // starts where the previous range ends, which batchQtyChanged accepts
                        // because touching ranges do not count as overlap.
                        dm.beginInit();
                        rowDO.beginInit();
                        BigDecimal newQtyEntryBatchStartQty = maxQtyEntryBatchEndQty.add(BigDecimal.ZERO);
                        dm.setValue("qtyentrybatchstartqty", newQtyEntryBatchStartQty, rowIndex);
                        BigDecimal newQtyEntryBatchEndQty = newQtyEntryBatchStartQty.add(BigDecimal.ONE);
                        dm.setValue("qtyentrybatchendqty", newQtyEntryBatchEndQty, rowIndex);
                        // The maximum advances to this row's end, so the next added row chains
                        // onto it. Without this, every added row would get the same range and
                        // batchQtyChanged would report them as overlapping once edited.
                        maxQtyEntryBatchEndQty = newQtyEntryBatchEndQty;
                        rowDO.endInit();
                        dm.endInit();
                        fv.updateView("qtyentrybatchstartqty", rowIndex);
                        fv.updateView("qtyentrybatchendqty", rowIndex);
                    }
                }
            }
        }
    }

    /**
     * Does the follow-up work for a finished operation. Depending on the key, it refreshes the
     * open sub-page after row navigation, reloads field states, sets or clears the replace lock,
     * refreshes versions after submit, or recomputes iscoproduct after co-product row changes.
     * Operations that return any error or validation info, or that have no key, stop before any of
     * this.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        if (event == null) {
            return;
        }
        OperationResult or = event.getOperationResult();
        // Any error or validation message from the operation skips all follow-up handling below.
        List evInfoList = (or == null) ? null : or.getAllErrorOrValidateInfo();
        if (!DynamicObjDataUtil.isEmptyList(evInfoList)) {
            return;
        }
        String opKey = event.getOperateKey();
        if (DynamicObjDataUtil.isEmptyString(opKey)) {
            return;
        }
        // The current tab and the focused component row decide whether a sub-page needs
        // refreshing. With no grid or grid state the row is -1, and the refresh step is skipped.
        Tab entryTab = (Tab)this.getControl("tab_entry");
        String tabPageKey = (entryTab == null) ? null : entryTab.getCurrentTab();
        EntryGrid entryGrid = (EntryGrid)this.getControl("entry");
        AbstractGrid.GridState entryGS = (entryGrid == null) ? null : entryGrid.getEntryState();
        int entryRowIndex = (entryGS == null) ? -1 : entryGS.getFocusRow();
        // Next or previous component navigation refreshes the open sub-page for the newly focused
        // row.
        if (("tabpage_qtyentry".equalsIgnoreCase(tabPageKey) || "tabpage_setupentry".equalsIgnoreCase(tabPageKey)) &&
            entryRowIndex >= 0) {
            String pageFlex = null;
            if ("tabpage_qtyentry".equalsIgnoreCase(tabPageKey)) {
                pageFlex = "flex_qtyentry";
            } else if ("tabpage_setupentry".equalsIgnoreCase(tabPageKey)) {
                pageFlex = "flex_setupentry";
            }
            if (opKey.equalsIgnoreCase("nextentry") || opKey.equalsIgnoreCase("preventry")) {
                updateChildPage(pageFlex, true);
            }
        }
        // loadData recomputes button visibility from the current status and re-applies the replace
        // lock. For replace, the lock is then set explicitly and recorded in the page cache.
        if (opKey.equalsIgnoreCase("unsubmit") || opKey.equalsIgnoreCase("unaudit") || opKey.equalsIgnoreCase("replace")) {
            loadData();
            if (opKey.equalsIgnoreCase("replace")) {
                // replacenonum is opened for editing while the header fields that identify the BOM
                // are closed. replaceLockFields applies the same pair of calls when the flag is
                // found later.
                this.getView().setEnable(Boolean.TRUE, new String[] {"replacenonum"});
                this.getView().setEnable(Boolean.FALSE, new String[] {"createorg", "type", "group", "material", "version",
                    "yieldrate", "auxproperty", "iscoproduct"});
                // The "replace" = "1" flag is read back by replaceLockFields after later loads and
                // saves, so the locked header fields stay locked.
                getPageCache().put("replace", "1");
            }
        }else if(opKey.equalsIgnoreCase("submit")){
            updateVersionField();
        }else if(opKey.equalsIgnoreCase("save")){
            replaceLockFields();
        }else if (opKey.equalsIgnoreCase("delete")) {
            this.getView().setEnable(Boolean.TRUE, new String[] {"createorg", "type", "group", "material", "version",
                "yieldrate", "auxproperty", "iscoproduct"});
            // The flag is cleared in both this page and the parent page, because replaceLockFields
            // checks both.
            this.getPageCache().remove("replace");
            // The parent view is looked up by the parent page id in this form's show parameter.
            // Its cache entry is removed only when a view is found.
            IFormView pView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            if (pView != null){
                pView.getPageCache().remove("replace");
            }
        }else if("newcopentry".equals(opKey) || "deletecopentry".equals(opKey) || "insertentry_cop".equals(opKey)) {
            isCopProduct(getModel());
        }
        // Runs after every successful operation that reaches this point, re-asserting row 0 of a
        // percent bill.
        insertMainMaterial(true);
    }

    /**
     * After submit, the header version and each row's version cell are refreshed so the values
     * stored by the submit are shown.
     */
    private void updateVersionField() {
        // The header version is refreshed first, then every version cell in the component grid and
        // the co-product grid.
        this.getView().updateView("version");
        updateVersionField(this.getModel().getEntryEntity("entry"), "entryversion");
        updateVersionField(this.getModel().getEntryEntity("copentry"), "copentryversion");
    }

    /**
     * Refreshes the named version cell once for each row index from 0 to size - 1. A null or empty
     * collection refreshes nothing.
     */
    private void updateVersionField(DynamicObjectCollection coll, String versionField) {

        if (coll == null || coll.isEmpty()) {return;}
        IFormView view = this.getView();
        int size = coll.size();
        for (int i = 0; i < size; i++) {
            view.updateView(versionField, i);
        }

    }

    /**
     * For a new bill only the percent-dependent column visibility is set here. A null event or a
     * missing view or model returns before that.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        if (event == null) {
            return;
        }
        if (!checkViewNotNull()) {
            return;
        }

        // Shows outputpercent or copentryqty and copentryecnno according to the type now in the
        // model.
        setOutputpercentControl();

    }

    @Override
    public void afterCopyData(EventObject event) {
        super.afterCopyData(event);
    }

    @Override
    public void afterLoadData(EventObject event) {
        super.afterLoadData(event);
        if (event == null) {
            return;
        }
        if (!checkViewNotNull()) {
            return;
        }
    }

    /**
     * Rebuilds every UI state derived from the bound data: field states, the configured-code rule,
     * column visibility, row 0 of a percent bill, and row 0's version and auxiliary property.
     */
    @Override
    public void afterBindData(EventObject e) {

        DynamicObject bom = this.getModel().getDataEntity();
        bom.getDynamicObjectCollection("entry");

        if (!checkViewNotNull()) {
            return;
        }
        // Order matters: loadData sets field states first. Then the configured-code rule, the
        // percent-column visibility and the row 0 refresh run, before version and auxiliary
        // property are copied into row 0.
        loadData();
        // showConfigCode clears configuredcode on every bind of a bill whose type purpose is not
        // "C", and makes it mandatory when the purpose is "C".
        showConfigCode(this.getModel());

        setOutputpercentControl();
        insertMainMaterial(true);

        // Copies the header version and auxiliary property into row 0. setMainProductInfo writes
        // nothing unless row 0 is typed "10740".
        if(isPercentBill()) {
            // insertMainMaterial copies version and auxiliary property only when the header has a
            // material, so these two calls also cover a percent bill whose header material is
            // still empty.
            setMainProductInfo("copentryversion", getModel().getValue("version"));
            setMainProductInfo("copentryauxproperty", getModel().getValue("auxproperty"));
        }

    }

    /**
     * Checks operations before they run. Replace is checked against the use org and the creating
     * org. Save and submit recompute iscoproduct. On percent bills the main-product row is
     * protected, and the header output percent must be positive. A refusal shows a notification
     * and cancels through args.setCancel(true).
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        if (StringUtils.equalsIgnoreCase(operate.getOperateKey(), "replace")) {
            String userOrg = (String) this.getView().getFormShowParameter().getCustomParam("useorgId");
            // The use-org id comes from the "useorgId" show parameter as a string, falling back to
            // the model's useorg. Replace is refused when neither yields an id above 0.
            Long useOrgId = userOrg == null ? 0L : Long.parseLong(userOrg);
            if (useOrgId <= 0) {
                DynamicObject useOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "useorg");
                useOrgId = DynamicObjDataUtil.getDynamicObjectPK(useOrg);
            }
            if (useOrgId <= 0){
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4f7f\u7528\u7ec4\u7ec7\u3002","BOMTplEdit_27", "bd-mpdm-formplugin",new Object[0]));
                args.setCancel(true);
                return;
            }
            // createorg may be held as a DynamicObject or as a raw Long. Any other form leaves the
            // id at 0, which never equals a use-org id above 0, so replace is refused.
            Object createOrg = this.getModel().getValue("createorg");
            Long createOrgId = 0L;
            if (createOrg instanceof DynamicObject) {
                createOrgId = Long.parseLong(((DynamicObject)createOrg).getPkValue().toString());
            } else if (createOrg instanceof Long) {
                createOrgId = (Long)createOrg;
            }
            // The parent page cache holds "createOrg" as a string, and it is compared with the
            // bill's createorg id as text. Example: createorg 100 with a cached "100" and use org
            // 100 passes, while a cached "200" is refused.
            Map<String, String> map = PageCacheHelper.getParentPageCache(this.getView());
            String useOrgListId = "";
            if (map != null) {
                useOrgListId = map.getOrDefault("createOrg",  "");
            }
            // Replace needs createorg to equal the use org and also to match "createOrg" in the
            // parent page cache. A missing parent cache entry compares as "" and therefore fails.
            if(!createOrgId.equals(useOrgId) || !StringUtils.equals(useOrgListId, createOrgId.toString())){
                this.getView().showErrorNotification(ResManager.loadKDString("\u4e0d\u662f\u5f53\u524d\u7ec4\u7ec7\u521b\u5efa\u7684\u6570\u636e\uff0c\u65e0\u6cd5\u8fdb\u884cBOM\u66ff\u4ee3\u3002","BOMTplEdit_47", "bd-mpdm-formplugin",new Object[0]));
                args.setCancel(true);
                return;
            }
        }else if("save".equals(operate.getOperateKey()) || "submit".equals(operate.getOperateKey())) {
            // Recomputed just before save or submit, so the stored iscoproduct matches the
            // co-product rows being saved.
            isCopProduct(getModel());
        }else if(isPercentBill() && ("deletecopentry".equalsIgnoreCase(operate.getOperateKey())
                || ("insertentry_cop".equalsIgnoreCase(operate.getOperateKey())) )) {
            EntryGrid entryGrid = (EntryGrid)this.getControl("copentry");
            // Only the rows selected in the co-product grid are checked. The loop does not stop at
            // a match, so each selected row typed "10740" shows its own tip, and the operation
            // stays cancelled.
            int[] selectRows = entryGrid.getSelectRows();
            // Any selected row typed "10740" cancels the whole delete or insert, keeping that row
            // at index 0.
            for (int index: selectRows) {
                String bomtype = (String)this.getModel().getValue("copentrytype", index);
                if("10740".equals(bomtype)) {
                    if("deletecopentry".equals(operate.getOperateKey())) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u4e3b\u4ea7\u54c1\u4e0d\u5141\u8bb8\u5220\u9664\u3002","BOMTplEdit_88", "bd-sbd-formplugin",new Object[0]));
                    }else {
                        this.getView().showTipNotification(ResManager.loadKDString("\u4e3b\u4ea7\u54c1\u524d\u4e0d\u5141\u8bb8\u63d2\u5165\u884c\u3002","BOMTplEdit_89", "bd-sbd-formplugin",new Object[0]));
                    }
                    args.setCancel(true);
                }
            }
        }
        // A separate if placed after the chain above, so save and submit on a percent bill get
        // both the iscoproduct recompute and this output-percent check. Audit gets only this
        // check.
        if(isPercentBill() && ("save".equalsIgnoreCase(operate.getOperateKey())
                ||"audit".equalsIgnoreCase(operate.getOperateKey())
                || "submit".equalsIgnoreCase(operate.getOperateKey()))){
            // A percent bill cannot be saved, submitted or audited unless the header output
            // percent is above 0.
            BigDecimal headoutputpercent = (BigDecimal)this.getModel().getValue("headoutputpercent");
            if(headoutputpercent.compareTo(BigDecimal.ZERO) <= 0){
                this.getView().showTipNotification(ResManager.loadKDString("\u4e3b\u4ea7\u54c1\u4ea7\u51fa\u6bd4\u4f8b\u5fc5\u987b\u5927\u4e8e0\u3002","BOMTplEdit_87", "bd-sbd-formplugin",new Object[0]));
                args.setCancel(true);
                return ;
            }

        }
    }

    /**
     * Copies row 0's outputpercent into headoutputpercent. A null row value leaves the header
     * unchanged. It is called only from propertyChanged, after an outputpercent edit on row 0 of a
     * percent bill.
     */
    private void updateOutputpercent() {

        BigDecimal entryvalue = (BigDecimal)this.getModel().getValue("outputpercent", 0);
        if(entryvalue != null) {
            this.getModel().setValue("headoutputpercent", entryvalue);
        }
    }

    /**
     * True only when the bill type has ispercent set. A missing type or any exception reading it
     * gives false.
     */
    private boolean isPercentBill() {
        // Reads the type from the model and its ispercent flag. Every caller depends on this to
        // switch between percent and quantity behaviour.
        try {
            DynamicObject type = (DynamicObject)this.getModel().getValue("type");
            if(type != null) {
                if(type.getBoolean("ispercent")) {
                    return true;
                }
            }
        }catch(Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Called with isView true after binding and after every successful operation, and with false
     * when the header material or type changes. It does nothing on bills whose type is not
     * percent.
     */
    private void insertMainMaterial(boolean isView) {

        // Only on a bill whose type has ispercent set. This guarantees copentry row 0 is typed
        // "10740", inserting a new row at 0 when the grid is empty or row 0 has another type.
        if(isPercentBill()) {
            this.getView().updateView("copentry");
            // The full bill entity is read, so the header material, the copentry collection and
            // headoutputpercent come from one object.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject matobj = dataEntity.getDynamicObject("material");
            DynamicObjectCollection copentryentry = dataEntity.getDynamicObjectCollection("copentry");
            if (copentryentry != null && copentryentry.size() > 0) {
                DynamicObject copentryitem = copentryentry.get(0);
                if(copentryitem != null) {
                    if(!"10740".equals(copentryitem.getString("copentrytype"))) {
                        // A new row is inserted at index 0 instead of retyping row 0, so existing
                        // co-product rows keep their data and move down by one.
                        this.getModel().insertEntryRow("copentry", 0);
                    }
                }
            } else {
                this.getModel().insertEntryRow("copentry", 0);
            }

            
            DynamicObject typeObj = this.getModel().getValue("type") == null ? null :(DynamicObject) this.getModel().getValue("type");
            DynamicObject createOrgObj = this.getModel().getValue("createorg") == null ? null : (DynamicObject)this.getModel().getValue("createorg");
            
            // Re-read after the possible insertEntryRow so the loop sees the inserted row. Row 0
            // is typed at once, so a bill without material yet keeps a single row 0.
            copentryentry = dataEntity.getDynamicObjectCollection("copentry");
            this.getModel().setValue("copentrytype", "10740", 0);
            // Auxiliary-property enablement and the required flag are set for each co-product row
            // that has a material, with stored values kept. Rows without a material keep their
            // current state.
            for(int index = 0; index < copentryentry.size(); index++) {
                DynamicObject copEntryDO = copentryentry.get(index);
                if (copEntryDO != null) {
                    DynamicObject copEntryMaterialDO =
                        DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copEntryDO, "copentrymaterial");
                    if (copEntryMaterialDO != null) {
                        boolean isAuxpEnable = MFTBomValidateBusiness.isAuxpEnable(copEntryMaterialDO, typeObj, createOrgObj);
                        setAuxpEnble(this.getView(), this.getModel(), isAuxpEnable, index, "copentryauxproperty");
                        boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(copEntryMaterialDO, typeObj, createOrgObj);
                        setAuxpMustInput(this.getView(), this.getModel(), isAuxpMustInput, index, "copentryauxproperty", false);
                    }
                }


            }
            if(matobj != null) {
                // Row 0 always gets the fixed validity 2000-01-01 to 2999-12-31, taken at the
                // start of day in the server's default time zone.
                LocalDate localDate = LocalDate.of(2000,1,1);
                Date dates = Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
                localDate = LocalDate.of(2999,12,31);
                Date datee = Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());

                // Row 0 takes the header material object. Header material changes reach here
                // through propertyChanged, which keeps the two equal.
                this.getModel().setValue("copentrymaterial", matobj, 0);
                // isView true (after binding or an operation) copies headoutputpercent into row 0.
                // false (header material or type changed) resets row 0 to 100.
                if(isView) {
                    this.getModel().setValue("outputpercent", dataEntity.getBigDecimal("headoutputpercent"), 0);
                }else {
                    this.getModel().setValue("outputpercent", BigDecimal.valueOf(100L), 0);
                }
                this.getModel().setValue("copentryvaliddate", dates, 0);
                this.getModel().setValue("copentryinvaliddate", datee, 0);
                // Version and auxiliary property of row 0 follow the header. setMainProductInfo
                // writes them because row 0 was typed "10740" a few lines above.
                setMainProductInfo("copentryversion", getModel().getValue("version"));
                setMainProductInfo("copentryauxproperty", getModel().getValue("auxproperty"));

                // Row 0 is derived from the header, so its cells are locked against editing.
                this.getView().setEnable(false,0, new String[]{"copentrytype"});
                this.getView().setEnable(false,0, new String[]{"copentrymaterial"});
                this.getView().setEnable(false,0, new String[]{"copentryprocessseq"});
                this.getView().setEnable(false,0, new String[]{"copentryoperationnum"});
                this.getView().setEnable(false,0, new String[]{"copentryversion"});
                this.getView().setEnable(false,0, new String[]{"copentryremark"});
                this.getView().setEnable(false,0, new String[]{"copentryoperation"});
                this.getView().setEnable(false,0, new String[]{"copentryauxproperty"});
                this.getView().setEnable(false,0, new String[]{"copentryvaliddate"});
                this.getView().setEnable(false,0, new String[]{"copentryinvaliddate"});
                // On a view refresh the writes above must not mark the bill as modified, or
                // closing it would prompt to save.
                if(isView) {
                    // Runs only after the locking calls, so every write made during this refresh
                    // counts as unchanged. For isView false the bill stays marked as changed.
                    this.getModel().setDataChanged(false);
                }
            }

        }
    }

    /**
     * Percent bills show outputpercent in the co-product grid and hide quantity and ECN number.
     * Other bills do the reverse.
     */
    private void setOutputpercentControl() {
        // Visibility follows isPercentBill at the moment of the call. A type change therefore
        // calls this again before row 0 is rebuilt.
        if(isPercentBill()) {
            this.getView().setVisible(true, new String[]{"outputpercent"});
            this.getView().setVisible(false, new String[]{"copentryqty"});
            this.getView().setVisible(false, new String[]{"copentryecnno"});
        }else {
            this.getView().setVisible(false, new String[]{"outputpercent"});
            this.getView().setVisible(true, new String[]{"copentryqty"});
            this.getView().setVisible(true, new String[]{"copentryecnno"});
        }
    }

    /**
     * Recomputes field states from the bill's current data. It covers header auxiliary property,
     * grid button visibility, the replace lock, the version requirement, iscoproduct, and the
     * auxiliary-property rules of each row. It passes isResetVal false throughout, so stored
     * auxiliary values are kept while their controls change.
     */
    private void loadData() {
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();

        DynamicObject typeObj = dm.getValue("type") == null ? null :(DynamicObject) dm.getValue("type");
        DynamicObject createOrgObj = dm.getValue("createorg") == null ? null : (DynamicObject)dm.getValue("createorg");
        // The header material is cast straight from the model. With no material,
        // MFTBomValidateBusiness receives null for it.
        boolean isAuxpEnable = MFTBomValidateBusiness.isAuxpEnable(((DynamicObject) dm.getValue(KEY_MATERIAL)), typeObj, createOrgObj);
        setAuxpEnble(fv, dm, isAuxpEnable, -1, "auxproperty");
        boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(((DynamicObject) dm.getValue(KEY_MATERIAL)), typeObj, createOrgObj);
        setAuxpMustInput(fv, dm, isAuxpMustInput, -1, "auxproperty", false);

        // A missing status counts as saved. Submitted and audited bills hide the grid add, insert
        // and delete buttons. Other bills show them and re-apply the replace lock.
        String status = DynamicObjDataUtil.getDataModelStringData(dm, "status", StatusEnum.SAVED.value);
        // Status is compared with the StatusEnum values. Any status other than submitted or
        // audited, including the default for a missing status, shows the grid buttons.
        if(status.equals(StatusEnum.SUBMITED.value) || status.equals(StatusEnum.AUDITED.value)) {
            fv.setVisible(Boolean.FALSE, new String[] {"acptbi_entry_new", "acptbi_entry_delete",
                               "acptbi_copentry_new", "acptbi_copentry_insert", "acptbi_copentry_delete"});
        } else {
            fv.setVisible(Boolean.TRUE, new String[] {"acptbi_entry_new", "acptbi_entry_delete",
                "acptbi_copentry_new", "acptbi_copentry_insert", "acptbi_copentry_delete"});
            replaceLockFields();
        }


        // The version requirement is recomputed from the stored material and type. Unlike
        // proMaterialChanged, this path neither creates nor clears a version.
        setBOMVersionMustInput(DynamicObjDataUtil.getDataModelDynamicObjectData(dm, KEY_MATERIAL), DynamicObjDataUtil.getDataModelDynamicObjectData(dm, "type"));

        // iscoproduct is rewritten from the loaded co-product rows, or, for pdm_ecobom bills,
        // possibly from the referenced pdm_mftbom record.
        isCopProduct(dm);

        // Behaves as if the component tab was selected, so the sub-grid state is recomputed on
        // load.
        TabSelectEvent tseEntry = new TabSelectEvent(this.getControl("tab_entry"), "tabpage_entry");
        tabSelected(tseEntry);

        DynamicObjectCollection copEntryDOC = dm.getEntryEntity("copentry");
        int copEntryDOCSize = DynamicObjDataUtil.isEmptyList(copEntryDOC) ? 0 : copEntryDOC.size();
        for (int index = 0; index < copEntryDOCSize; index++) {
            // Percent bills skip this loop, since insertMainMaterial sets auxiliary rules for
            // their co-product rows.
            if(isPercentBill()) {
                break;
            }
            DynamicObject copEntryDO = copEntryDOC.get(index);
            if (copEntryDO != null) {
                DynamicObject copEntryMaterialDO =
                    DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copEntryDO, "copentrymaterial");
                isAuxpEnable = MFTBomValidateBusiness.isAuxpEnable(copEntryMaterialDO, typeObj, createOrgObj);
                setAuxpEnble(fv, dm, isAuxpEnable, index, "copentryauxproperty");
                isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(copEntryMaterialDO, typeObj, createOrgObj);
                setAuxpMustInput(fv, dm, isAuxpMustInput, index, "copentryauxproperty", false);
            }
        }

        // Each component row gets its own auxiliary-property rules from its material. Unlike the
        // co-product loop above, this loop also runs on percent bills.
        DynamicObjectCollection entryDOC = dm.getEntryEntity("entry");
        int entryDOCSize = DynamicObjDataUtil.isEmptyList(entryDOC) ? 0 : entryDOC.size();
        for (int index = 0; index < entryDOCSize; index++) {
            DynamicObject entryDO = entryDOC.get(index);
            if (entryDO != null) {
                DynamicObject entryMaterialDO =
                    DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryDO, "entrymaterial");
                isAuxpEnable = MFTBomValidateBusiness.isAuxpEnable(entryMaterialDO, typeObj, createOrgObj);
                setAuxpEnble(fv, dm, isAuxpEnable, index, "entryauxproperty");
                isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(entryMaterialDO, typeObj, createOrgObj);
                setAuxpMustInput(fv, dm, isAuxpMustInput, index, "entryauxproperty", false);

                DynamicObjectCollection qtyEntryCol = entryDO.getDynamicObjectCollection("qtyentry");
                if (qtyEntryCol != null) {
                    for (int i = 0; i < qtyEntryCol.size(); i++) {
                        DynamicObject qtyEntry = qtyEntryCol.get(i);
                        if (qtyEntry != null) {
                            IDataEntityType type = qtyEntry.getDataEntityType();
                            if (type != null) {
                                String property = type.getProperties().toString();
                                if(StringUtils.isNotBlank(property) && property.contains("qtyentrykey")) {

                                }
                            }
                        }
                    }
                }

                DynamicObjectCollection setupEntryCol = entryDO.getDynamicObjectCollection("setupentry");
                if (setupEntryCol != null) {
                    for (int i = 0; i < setupEntryCol.size(); i++) {
                        DynamicObject setupEntry = setupEntryCol.get(i);
                        if (setupEntry != null) {
                            setupEntry.getDataEntityType();
                        }
                    }
                }

            }
        }
    }

    /**
     * Lock state is driven by "replace" = "1" in either the parent page cache or this page's
     * cache.
     */
    private void replaceLockFields() {
        // Called from loadData for editable statuses and after save. It reads the parent page
        // cache through PageCacheHelper and this page's own cache.
        IFormView fv = this.getView();
        Map<String, String> map = PageCacheHelper.getParentPageCache(fv);
        String replaceStr = "0";
        if (map != null) {
            replaceStr = map.getOrDefault("replace",  "0");
        }
        // This page's cache is checked too, because the replace branch of afterDoOperation writes
        // the flag there. When neither cache has "1", nothing is re-enabled here; unlocking
        // happens only in the delete branch of afterDoOperation.
        String localKey = getPageCache().get("replace");
        if ("1".equalsIgnoreCase(replaceStr) || StringUtils.equalsIgnoreCase(localKey, "1")) {
            fv.setEnable(Boolean.TRUE, new String[] {"replacenonum"});
            fv.setEnable(Boolean.FALSE, new String[] {"createorg", "type", "group", "material", "version",
                "yieldrate", "auxproperty", "iscoproduct"});
            BasedataEdit createorgEdit = (BasedataEdit) this.getControl("createorg");
            if (createorgEdit != null) {
                // The createorg basedata edit is also disabled through its own control, in
                // addition to the field-level setEnable above.
                createorgEdit.setEnable("createorg", Boolean.FALSE, 0);
            }
        }
    }

    /**
     * iscoproduct is true when any co-product row has a material and a type other than "10740", so
     * row 0 alone never sets it.
     */
    private void isCopProduct(IDataModel dm) {
        // Called while loading, after co-product row operations, before save and submit, and after
        // a co-product material change. The result is always written to iscoproduct, including
        // false.
        boolean isProduct = false;
        DynamicObjectCollection copEntryCol = dm.getEntryEntity("copentry");
        if (!copEntryCol.isEmpty()) {
            // Example: rows [typed "10740" with material X, another type with material Y] give
            // true at the second row. Rows [typed "10740" with X, another type without material]
            // give false, because only row 0 has a material.
            for (int i = 0; i < copEntryCol.size(); i++) {
                DynamicObject copEntryObj = copEntryCol.get(i);
                DynamicObject copEntryMaterial = copEntryObj.getDynamicObject("copentrymaterial");
                String protype = copEntryObj.getString("copentrytype");
                if (copEntryMaterial != null && !"10740".equals(protype)) {
                    isProduct = true;
                    break;
                }
            }
        }

        // Only for pdm_ecobom bills with a bomid, when no co-product row qualified. The flag is
        // then taken from the pdm_mftbom record with that id.
        if(!isProduct && isEcoBom()) {
            // bomid is read as a String. A null or empty value skips the lookup and leaves the
            // flag false.
            String bomid = (String)dm.getValue("bomid");
            if (bomid != null && !"".equals(bomid)) {
                isProduct = isBomProductJoin(bomid);
            }
        }

        dm.setValue("iscoproduct", Boolean.valueOf(isProduct));
    }

    /**
     * Compares the model's data entity name with pdm_ecobom, ignoring case. Only such bills fall
     * back to the referenced BOM's iscoproduct.
     */
    private boolean isEcoBom() {
        return "pdm_ecobom".equalsIgnoreCase(getModel().getDataEntityType().getName());
    }

    /**
     * Entry point for model field changes. After the base handling, each changed value is passed
     * to the string-keyed overload. On percent bills, the header and row 0 are then kept in step
     * once per event, whether or not any ChangeData differed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        if (event == null) {
            return;
        }
        super.propertyChanged(event);
        IDataEntityProperty dataEntityProperty = event.getProperty();
        String propertyName = (dataEntityProperty == null) ? null : dataEntityProperty.getName();
        if (DynamicObjDataUtil.isEmptyString(propertyName)) {
            return;
        }

        ChangeData[] changeDatas = event.getChangeSet();
        // The detailed handler runs only when old and new differ ignoring case after toString, or
        // when either side is null. A change between null and null is therefore still dispatched.
        for (ChangeData changeData : changeDatas) {
            Object oldObject = changeData.getOldValue();
            Object newObject = changeData.getNewValue();
            if(oldObject != null && newObject != null) {
                if(!oldObject.toString().equalsIgnoreCase(newObject.toString())) {
                    propertyChanged(propertyName, changeData);
                }
            }else {
                propertyChanged(propertyName, changeData);
            }

        }
        // This runs after the per-field handlers, so a header material change first sets version
        // and auxiliary rules and only then rebuilds row 0 from them.
        if(isPercentBill()) {
            if(KEY_MATERIAL.equalsIgnoreCase(propertyName)) {
                // On a percent bill, a header material change rebuilds row 0 and resets its output
                // percent to 100.
                insertMainMaterial(false);
            } else if("version".equalsIgnoreCase(propertyName)) {
                setMainProductInfo("copentryversion", getModel().getValue("version"));
            } else if ("auxproperty".equalsIgnoreCase(propertyName)) {
                setMainProductInfo("copentryauxproperty", getModel().getValue("auxproperty"));
            }else if("type".equalsIgnoreCase(propertyName)) {
                // A new type can switch the percent mode, so column visibility is redone before
                // row 0.
                setOutputpercentControl();
                insertMainMaterial(false);
            }else {
                // Only a change on row 0 flows back to headoutputpercent. Together with
                // insertMainMaterial(true), this keeps the header and row 0 equal.
                if("outputpercent".equalsIgnoreCase(propertyName) && changeDatas != null && changeDatas.length > 0){
                    // Row index 0 is the main-product row typed "10740" on percent bills. Edits to
                    // outputpercent on other rows leave the header unchanged.
                    int rowIndex = changeDatas[0].getRowIndex();
                    if(rowIndex == 0) {
                        updateOutputpercent();
                    }
                }
            }
        }
    }

    /**
     * Writes a value into row 0 only when row 0 is typed "10740". When the main-product row is
     * missing or has been moved off index 0, nothing changes. It is used for version and auxiliary
     * property.
     */
    private void setMainProductInfo(String propkey, Object propvalue) {
        String copentrytype = (String)getModel().getValue("copentrytype",0);
        if("10740".equals(copentrytype)) {
            getModel().setValue(propkey, propvalue, 0);
        }
    }

    /**
     * Handles a new header material. It recomputes auxiliary-property enablement and the required
     * flag with the value reset, re-evaluates whether a version is required, and then sets or
     * clears version to match.
     */
    private void proMaterialChanged(IFormView Fv, IDataModel Dm, Long propertyOldValuePK, Long propertyValuePK
        , DynamicObject propertyValueDO) {

        DynamicObject createOrgObj = Dm.getValue("createorg") == null ? null : (DynamicObject)Dm.getValue("createorg");
        boolean isAuxpEnable = MFTBomValidateBusiness.isAuxpEnable(propertyValueDO, (DynamicObject)Dm.getValue("type"), createOrgObj);
        setAuxpEnble(Fv, Dm, isAuxpEnable, -1, "auxproperty");
        boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(propertyValueDO, (DynamicObject)Dm.getValue("type"), createOrgObj);
        setAuxpMustInput(Fv, Dm, isAuxpMustInput, -1, "auxproperty", true);
        // The BOM type is read again from the model. When no version is required,
        // setBOMVersionMustInput also makes the version control optional before returning false.
        boolean isVersion = setBOMVersionMustInput(propertyValueDO, DynamicObjDataUtil.getDataModelDynamicObjectData(Dm, "type"));
        // A version is created or fetched only when the new material has a key above 0, version is
        // required by type or material, and the material carries a master DynamicObject. Otherwise
        // version becomes 0 or null.
        if (propertyValuePK > 0 && isVersion) {
            Object masterid = DynamicObjDataUtil.getDynamicObjectData(propertyValueDO, KEY_MASTERID);
            DynamicObject initVersion = null;
            if (masterid instanceof DynamicObject) {
                // createAndGetBomVersion receives the full bill entity, false and null, and the id
                // of the record it returns becomes the header version.
                initVersion = BOMVersionUtil.createAndGetBomVersion(Dm.getDataEntity(true), false, null);
            }
            // Written inside beginInit/endInit, so setting version does not trigger another round
            // of change handling. The updateView call then refreshes the field.
            Dm.beginInit();
            // Example: a master is present but no version comes back, so version is set to 0
            // rather than null. With no master DynamicObject, initVersion stays null and 0 is
            // written as well.
            Dm.setValue("version", initVersion == null ? Long.valueOf(0L) : initVersion.get("id"));
            Dm.endInit();
            Fv.updateView("version");
        } else {
            // Reached when no version is needed or the material was cleared, which gives key -1.
            // Version is then cleared.
            Dm.setValue("version", null);
        }
    }

    /**
     * For a co-product row's new material, it sets the unit, recomputes the auxiliary-property
     * rules with reset, and clears the row's version when the material key changed. A negative row
     * index returns before any write.
     */
    private void copMaterialChanged(IFormView Fv, IDataModel Dm, Integer rowIndex, Long propertyOldValuePK, Long propertyValuePK
        , DynamicObject propertyValueDO) {
        if (rowIndex < 0) {
            return;
        }

        DynamicObject materialDO = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(propertyValueDO, KEY_MASTERID);
        // The unit comes from the master material's baseunit, or from the value's own baseunit
        // when there is no masterid. No unit id gives 0.
        DynamicObject mftUnitDO = materialDO == null ?
                                      DynamicObjDataUtil.getDynamicObjectDynamicObjectData(propertyValueDO, KEY_BASEUNIT) :
                                      DynamicObjDataUtil.getDynamicObjectDynamicObjectData(materialDO, KEY_BASEUNIT);
        String mftUnitIDStr = DynamicObjDataUtil.getDynamicObjectStringData(mftUnitDO, "id");
        // Example: a unit id string "12" writes 12 into copentryunit, and an empty id string
        // writes 0. The unit is written for every row type.
        Long mftUnitID = DynamicObjDataUtil.isEmptyString(mftUnitIDStr) ? 0 : Long.parseLong(mftUnitIDStr);
        Dm.setValue("copentryunit", mftUnitID, rowIndex);
        Object typeObj = Dm.getValue("type");
        DynamicObject type = typeObj == null ? null :(DynamicObject) typeObj;
        DynamicObject createOrgObj = Dm.getValue("createorg") == null ? null : (DynamicObject)Dm.getValue("createorg");
        boolean isAuxpEnable = MFTBomValidateBusiness.isAuxpEnable(propertyValueDO, type, createOrgObj);
        setAuxpEnble(Fv, Dm, isAuxpEnable, rowIndex, "copentryauxproperty");
        boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(propertyValueDO, type, createOrgObj);
        setAuxpMustInput(Fv, Dm, isAuxpMustInput, rowIndex, "copentryauxproperty", true);

        // A different co-product material always clears that row's version.
        if (!propertyValuePK.equals(propertyOldValuePK)) {
            Dm.setValue("copentryversion", null, rowIndex);
        }
    }

    /**
     * Checks a co-product row's valid and invalid dates after either one changes. The edited date
     * comes from the change and the other from the model, so the pair is checked as it will be
     * stored. Each failure shows a tip, focuses the edited cell and restores a value.
     */
    private void copDataChanged(IFormView Fv, IDataModel Dm, Integer rowIndex, String propertyName, Date propertyValueDate
        , EntryGrid copEntryGrid, DynamicObject propertyValueCDDE, Object propertyOldValueObj) {
        Date copEntryValidDate = propertyName.equalsIgnoreCase("copentryvaliddate") ? propertyValueDate :
                                     DynamicObjDataUtil.getDataModelDateData(Dm, "copentryvaliddate", rowIndex);
        Date copEntryInvalidDate = propertyName.equalsIgnoreCase("copentryinvaliddate") ? propertyValueDate :
                                       DynamicObjDataUtil.getDataModelDateData(Dm, "copentryinvaliddate", rowIndex);
        // An empty valid date reverts to the old value, or to today when there was none.
        if (copEntryValidDate == null) {
            // The tip shows the row number counted from 1, so row index 2 is shown as 3.
            Fv.showTipNotification(String.format(ResManager.loadKDString("\u4ea7\u8054\u5173\u7cfb\u5206\u5f55\u7b2c%1$s\u884c\u201c\u751f\u6548\u65e5\u671f\u201d\u4e0d\u80fd\u4e3a\u7a7a\u3002","BOMTplEdit_49",
                "bd-mpdm-formplugin",new Object[0]), (rowIndex + 1)));
            copEntryGrid.focusCell(rowIndex, propertyName);
            if (propertyOldValueObj != null) {
                ControlUtil.setOldValue(Fv, Dm, propertyValueCDDE, "copentryvaliddate", propertyOldValueObj, rowIndex);
            } else {
                ControlUtil.setOldValue(Fv, Dm, propertyValueCDDE, "copentryvaliddate", new Date(), rowIndex);
            }
            return;
        }
        if (copEntryInvalidDate == null) {
            Fv.showTipNotification(String.format(ResManager.loadKDString("\u4ea7\u8054\u5173\u7cfb\u5206\u5f55\u7b2c%1$s\u884c\u201c\u5931\u6548\u65e5\u671f\u201d\u4e0d\u80fd\u4e3a\u7a7a\u3002","BOMTplEdit_50",
                "bd-mpdm-formplugin",new Object[0]), (rowIndex + 1)));
            copEntryGrid.focusCell(rowIndex, propertyName);
            if (propertyOldValueObj != null) {
                ControlUtil.setOldValue(Fv, Dm, propertyValueCDDE, "copentryinvaliddate", propertyOldValueObj, rowIndex);
            } else {
                // An empty invalid date reverts to the old value, or to the fixed 2029-01-01 when
                // there was none.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // The pattern and literal always match, so the catch only wraps an unexpected
                // ParseException in a KDBizException with a dateParseException error code.
                try {
                    ControlUtil.setOldValue(Fv, Dm, propertyValueCDDE, "copentryinvaliddate", simpleDateFormat.parse("2029-01-01"), rowIndex);
                } catch (ParseException e) {
                    throw new KDBizException(e, new ErrorCode("dateParseException",ResManager.loadKDString("\u65e5\u671f\u8f6c\u6362\u9519\u8bef","BOMTplEdit_48", "bd-mpdm-formplugin", new Object[0])), new Object[] {""});
                }
            }
            return;
        }
        // Equal valid and invalid dates pass, because after() is strict. Only a valid date later
        // than the invalid date is reverted.
        if (copEntryValidDate.after(copEntryInvalidDate)) {
            Fv.showTipNotification(String.format(ResManager.loadKDString("\u4ea7\u8054\u5173\u7cfb\u5206\u5f55\u7b2c%1$s\u884c\u201c\u5931\u6548\u65e5\u671f\u201d\u5fc5\u987b\u5927\u4e8e\u201c\u751f\u6548\u65e5\u671f\u201d\u3002","BOMTplEdit_51",
                "bd-mpdm-formplugin",new Object[0]), (rowIndex + 1)));
            copEntryGrid.focusCell(rowIndex, propertyName);
            ControlUtil.setOldValue(Fv, Dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
        }
    }

    /**
     * Handles a component row's new material. It sets the auxiliary-property rules with reset,
     * writes the unit for storage-type rows, and keeps the version only when it belongs to the new
     * master material. A negative row or a cleared material returns at once, so clearing the
     * material leaves unit, auxiliary state and version as they were.
     */
    private void entryMaterialChanged(IFormView Fv, IDataModel Dm, Integer rowIndex, Long propertyOldValuePK
        , Long propertyValuePK, DynamicObject propertyValueDO) {
        if (rowIndex < 0) {
            return;
        }

        if (propertyValueDO == null) {
            return;
        }

        DynamicObject entryMFTInfoMasterDO =
            DynamicObjDataUtil.getDynamicObjectDynamicObjectData(propertyValueDO, KEY_MASTERID);
        DynamicObject mftUnitDO = entryMFTInfoMasterDO == null ?
                                      DynamicObjDataUtil.getDynamicObjectDynamicObjectData(propertyValueDO, KEY_BASEUNIT) :
                                      DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryMFTInfoMasterDO, KEY_BASEUNIT);
        String mftUnitIDStr = DynamicObjDataUtil.getDynamicObjectStringData(mftUnitDO, "id");
        Long mftUnitID = DynamicObjDataUtil.isEmptyString(mftUnitIDStr) ? 0 : Long.parseLong(mftUnitIDStr);

        // The row's entrytype decides whether a unit is written. It is compared with
        // BOMEntryTypeEnum.STORAGE ignoring case, and a null type never matches.
        Object entryTypeObject = DynamicObjDataUtil.getDataModelStringData(Dm, "entrytype", rowIndex);
        String entryType = (entryTypeObject == null) ? null : entryTypeObject.toString();
        Object typeObj = Dm.getValue("type");
        DynamicObject type = typeObj == null ? null :(DynamicObject) typeObj;
        DynamicObject createOrgObj = Dm.getValue("createorg") == null ? null : (DynamicObject)Dm.getValue("createorg");
        boolean isAuxpEnable = MFTBomValidateBusiness.isAuxpEnable(propertyValueDO, type, createOrgObj);
        setAuxpEnble(Fv, Dm, isAuxpEnable, rowIndex, "entryauxproperty");
        boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(propertyValueDO, type, createOrgObj);
        setAuxpMustInput(Fv, Dm, isAuxpMustInput, rowIndex, "entryauxproperty", true);
        // The component unit is written only for storage-type rows. An id of 0 clears it.
        if (BOMEntryTypeEnum.STORAGE.value.equalsIgnoreCase(entryType)) {
            Dm.setValue("entryunit", mftUnitID > 0 ? mftUnitID : null, rowIndex);
        }

        // On a material change the row's version is kept only if the cached version belongs to the
        // same master material.
        if (!propertyValuePK.equals(propertyOldValuePK)) {
            DynamicObject  entryversion = DynamicObjDataUtil.getDataModelDynamicObjectData(Dm, "entryversion", rowIndex);

            if(entryversion != null) {
                // Reloaded from cache by key, since the grid value may not carry its material.
                entryversion = BomVersionQueryHelper.getDataCacheByID(entryversion.getPkValue());
                DynamicObject mater = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryversion, KEY_MATERIAL);
                // Example: the cached version's material key 500 with a new master key 500 keeps
                // the version, while 500 against 600 clears entryversion for that row.
                Long vMaterId = DynamicObjDataUtil.getDynamicObjectPK(mater);
                Long entryMasterId = DynamicObjDataUtil.getDynamicObjectPK(entryMFTInfoMasterDO);

                if (!vMaterId.equals(entryMasterId)) {
                    Dm.setValue("entryversion", null, rowIndex);
                }
            }
        }
    }

    /**
     * Checks a component row's valid and invalid dates. The edited date comes from the change and
     * the other date from the model row. Any failure focuses the cell in the component grid and
     * restores a value through ControlUtil.setOldValue.
     */
    private void entryDataChanged(IFormView Fv, IDataModel Dm, Integer rowIndex, String propertyName, Date propertyValueDate
        , EntryGrid entryGrid, DynamicObject propertyValueCDDE, Object propertyOldValueObj) {
        Date entryValidDate = propertyName.equalsIgnoreCase("entryvaliddate") ? propertyValueDate :
                                  DynamicObjDataUtil.getDataModelDateData(Dm, "entryvaliddate", rowIndex);
        Date entryInvalidDate = propertyName.equalsIgnoreCase("entryinvaliddate") ? propertyValueDate :
                                    DynamicObjDataUtil.getDataModelDateData(Dm, "entryinvaliddate", rowIndex);
        // Same date rules as copDataChanged, applied to the component grid.
        if (entryValidDate == null) {
            Fv.showTipNotification(
                String.format(ResManager.loadKDString("\u7ec4\u4ef6\u5206\u5f55\u7b2c%1$s\u884c\u201c\u751f\u6548\u65e5\u671f\u201d\u4e0d\u80fd\u4e3a\u7a7a\u3002", "BOMTplEdit_52", "bd-mpdm-formplugin", new Object[0])
                              , rowIndex + 1));
            entryGrid.focusCell(rowIndex, propertyName);
            if (propertyOldValueObj != null) {
                ControlUtil.setOldValue(Fv, Dm, propertyValueCDDE, "entryvaliddate", propertyOldValueObj, rowIndex);
            } else {
                ControlUtil.setOldValue(Fv, Dm, propertyValueCDDE, "entryvaliddate", new Date(), rowIndex);
            }
            return;
        }
        if (entryInvalidDate == null) {
            Fv.showTipNotification(
                String.format(ResManager.loadKDString("\u7ec4\u4ef6\u5206\u5f55\u7b2c%1$s\u884c\u201c\u5931\u6548\u65e5\u671f\u201d\u4e0d\u80fd\u4e3a\u7a7a\u3002", "BOMTplEdit_53", "bd-mpdm-formplugin", new Object[0])
                              , rowIndex + 1));
            entryGrid.focusCell(rowIndex, propertyName);
            if (propertyOldValueObj != null) {
                ControlUtil.setOldValue(Fv, Dm, propertyValueCDDE, "entryinvaliddate", propertyOldValueObj, rowIndex);
            } else {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    ControlUtil.setOldValue(Fv, Dm, propertyValueCDDE, "entryinvaliddate", simpleDateFormat.parse("2029-01-01"), rowIndex);
                } catch (ParseException e) {
                    throw new KDBizException(e, new ErrorCode("dateParseException",ResManager.loadKDString("\u65e5\u671f\u8f6c\u6362\u9519\u8bef","BOMTplEdit_48", "bd-mpdm-formplugin", new Object[0])),
                        new Object[] {""});
                }
            }
            return;
        }
        // Equal dates pass here as well, because after() is strict.
        if (entryValidDate.after(entryInvalidDate)) {
            Fv.showTipNotification(String.format(
                ResManager.loadKDString("\u7ec4\u4ef6\u5206\u5f55\u7b2c%1$s\u884c\u201c\u5931\u6548\u65e5\u671f\u201d\u5fc5\u987b\u5927\u4e8e\u201c\u751f\u6548\u65e5\u671f\u201d\u3002", "BOMTplEdit_54", "bd-mpdm-formplugin",
                    new Object[0]), rowIndex + 1));
            entryGrid.focusCell(rowIndex, propertyName);
            ControlUtil.setOldValue(Fv, Dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
        }
    }

    /**
     * When a component row's quantity type changes, the sub-grid that no longer applies is emptied
     * in the row entity and refreshed. Any value other than the STEP value, including null, clears
     * qtyentry.
     */
    private void qtyTypeChanged(IFormView Fv, IDataModel Dm, Integer rowIndex, String propertyValueStr) {
        if (rowIndex < 0) {
            return;
        }

        DynamicObject entry = Dm.getEntryRowEntity("entry", rowIndex);
        if (entry == null) {return;}

        DynamicObjectCollection setupEntryCol = entry.getDynamicObjectCollection("setupentry");
        if (setupEntryCol == null) {return;}

        DynamicObjectCollection qtyEntryCol = entry.getDynamicObjectCollection("qtyentry");
        if (qtyEntryCol == null) {return;}

        // The two sub-grids are exclusive. Switching to STEP empties setupentry, and any other
        // type empties qtyentry. Nothing is cleared when either collection is missing.
        if (BOMEntryQtyTypeEnum.STEP.value.equalsIgnoreCase(propertyValueStr)) {
            setupEntryCol.clear();
            Fv.updateView("setupentry");
        } else {
            qtyEntryCol.clear();
            Fv.updateView("qtyentry");
        }
    }

    /**
     * Derives entryqty whenever the numerator or denominator changes. The edited side comes from
     * the change, and the other side from the model row with 0 as the default.
     */
    private void entryQtyChanged(IFormView Fv, IDataModel Dm, Integer rowIndex, String propertyName,
        BigDecimal propertyValueBigDecimal) {
        if (rowIndex < 0) {
            return;
        }
        BigDecimal entryQtyNumerator = propertyName.equalsIgnoreCase("entryqtynumerator") ? propertyValueBigDecimal :
                                           DynamicObjDataUtil.getDataModelBigDecimalData(Dm, "entryqtynumerator", rowIndex,
                                               BigDecimal.ZERO);
        BigDecimal entryQtyDenominator = propertyName.equalsIgnoreCase("entryqtydenominator") ? propertyValueBigDecimal :
                                             DynamicObjDataUtil.getDataModelBigDecimalData(Dm, "entryqtydenominator", rowIndex,
                                                 BigDecimal.ZERO);
        // Example: numerator 5 with denominator 0 sets entryqty to 0 instead of dividing, and a
        // negative numerator also gives 0.
        if (entryQtyNumerator == null || entryQtyDenominator == null
                || BigDecimal.ZERO.compareTo(entryQtyNumerator) >= 0
                || BigDecimal.ZERO.compareTo(entryQtyDenominator) >= 0) {
            Dm.setValue("entryqty", BigDecimal.ZERO, rowIndex);
        } else {
            // Rounded up at the numerator's scale. Example: 1.000 / 3 gives 0.334, and 2 / 3 gives
            // 1. A missing or non-positive numerator or denominator gives 0.
            BigDecimal entryQty = entryQtyNumerator.divide(entryQtyDenominator, RoundingMode.UP);
            Dm.setValue("entryqty", entryQty, rowIndex);
        }
    }

    /**
     * Checks a qtyentry range after its start or end changes. The start must be 0 or more, the end
     * above 0, the start below the end, and the range must not overlap any other row. Each failure
     * shows a tip, focuses the edited cell, restores the old value and stops at the first rule
     * broken.
     */
    private void batchQtyChanged(IFormView Fv, IDataModel Dm, Integer rowIndex, String propertyName,
        BigDecimal propertyValueBigDecimal, EntryGrid qtyEntryEG, DynamicObject propertyValueCDDE, Object propertyOldValueObj) {
        BigDecimal qtyEntryBatchStartQty = propertyName.equalsIgnoreCase("qtyentrybatchstartqty") ? propertyValueBigDecimal :
                                               DynamicObjDataUtil.getDataModelBigDecimalData(Dm, "qtyentrybatchstartqty",
                                                   BigDecimal.ZERO);
        BigDecimal qtyEntryBatchEndQty = propertyName.equalsIgnoreCase("qtyentrybatchendqty") ? propertyValueBigDecimal :
                                             DynamicObjDataUtil.getDataModelBigDecimalData(Dm, "qtyentrybatchendqty", BigDecimal.ZERO);
        // A start of 0 is allowed here, but an end of 0 is not (next check), and start must then
        // be strictly below end.
        if (qtyEntryBatchStartQty == null || BigDecimal.ZERO.compareTo(qtyEntryBatchStartQty) > 0) {
            Fv.showTipNotification(String.format(
                ResManager.loadKDString("\u7b2c%1$s\u884c\u201c\u6279\u91cf\u5f00\u59cb\u201d\u5fc5\u987b\u5927\u4e8e\u7b49\u4e8e0\u3002", "BOMTplEdit_55", "bd-mpdm-formplugin", new Object[0]),
                rowIndex + 1));
            qtyEntryEG.focusCell(rowIndex, propertyName);
            ControlUtil.setOldValue(Fv, Dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
            return;
        }
        if (qtyEntryBatchEndQty == null || BigDecimal.ZERO.compareTo(qtyEntryBatchEndQty) >= 0) {
            Fv.showTipNotification(String.format(
                ResManager.loadKDString("\u7b2c%1$s\u884c\u201c\u6279\u91cf\u622a\u6b62\u201d\u5fc5\u987b\u5927\u4e8e0\u3002", "BOMTplEdit_56", "bd-mpdm-formplugin", new Object[0]), rowIndex + 1));
            qtyEntryEG.focusCell(rowIndex, propertyName);
            ControlUtil.setOldValue(Fv, Dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
            return;
        }
        if (qtyEntryBatchStartQty.compareTo(qtyEntryBatchEndQty) >= 0) {
            Fv.showTipNotification(String.format(
                ResManager.loadKDString("\u7b2c%1$s\u884c\u201c\u6279\u91cf\u622a\u6b62\u201d\u5fc5\u987b\u5927\u4e8e\u201c\u6279\u91cf\u5f00\u59cb\u201d\u3002", "BOMTplEdit_57", "bd-mpdm-formplugin",
                    new Object[0]), rowIndex + 1));
            qtyEntryEG.focusCell(rowIndex, propertyName);
            ControlUtil.setOldValue(Fv, Dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
            return;
        }
        // Every other qtyentry row's stored range is compared with the edited one, and the first
        // overlap found stops the check.
        int qtyEntryRowCount = Dm.getEntryRowCount("qtyentry");
        for (int index = 0; index < qtyEntryRowCount; index++) {
            if (index != rowIndex) {
                BigDecimal tmpBatchStartQty = DynamicObjDataUtil.getDataModelBigDecimalData(Dm, "qtyentrybatchstartqty", index,
                    BigDecimal.ZERO);
                BigDecimal tmpBatchEndQty = DynamicObjDataUtil.getDataModelBigDecimalData(Dm, "qtyentrybatchendqty", index,
                    BigDecimal.ZERO);
                if (tmpBatchStartQty == null || tmpBatchEndQty == null) {
                    continue;
                }
                // Ranges are compared as half-open [start, end). 10–20 and 20–30 pass, while 10–20
                // and 15–30 are rejected and the edited cell reverts to its old value.
                if (qtyEntryBatchStartQty.compareTo(tmpBatchEndQty) < 0 &&
                        qtyEntryBatchEndQty.compareTo(tmpBatchStartQty) > 0) {
                    Fv.showTipNotification(String.format(
                        ResManager.loadKDString("\u7b2c%1$s\u884c\u7684\u201c\u6279\u91cf\u5f00\u59cb\u201d\u548c\u201c\u6279\u91cf\u622a\u6b62\u201d\u4e0e\u7b2c%2$s\u884c\u91cd\u53e0\u3002", "BOMTplEdit_58",
                            "bd-mpdm-formplugin", new Object[0]), rowIndex + 1, index + 1));
                    qtyEntryEG.focusCell(rowIndex, propertyName);
                    ControlUtil.setOldValue(Fv, Dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
                    return;
                }
            }
        }

    }

    /**
     * Rejects an empty setup location. The new value may come as an ORM locale value or as a
     * locale collection. Whichever converts to a non-empty LocaleString is used, and its value for
     * the current locale is what gets checked.
     */
    private void setupChanged(IFormView Fv, IDataModel Dm, Integer rowIndex, String propertyName, Object propertyValueObj,
        Object propertyOldValueObj, EntryGrid setupEntryEG, DynamicObject propertyValueCDDE) {
        if (rowIndex < 0) {
            return;
        }
        String curLocaleValue;
        LocaleString olvLS = DynamicObjDataUtil.OrmLocaleValueToLocaleString(propertyValueObj);
        LocaleString ldocLS = DynamicObjDataUtil.LocaleDynamicObjectCollectionToLocaleString(propertyValueObj, propertyName);
        // olvLS takes priority, and ldocLS is used only when olvLS is null. An empty result from
        // either becomes a fresh empty LocaleString, which makes curLocaleValue null and triggers
        // the tip.
        LocaleString ls = (olvLS == null) ? (ldocLS == null ? new LocaleString() : (ldocLS.size() == 0 ? new LocaleString() : ldocLS)) :
                              (olvLS.size() == 0 ? new LocaleString() : olvLS);
        curLocaleValue = (ls.size() == 0) ? null : ls.getLocaleValue();
        // An empty setup location in the current locale is rejected.
        if (DynamicObjDataUtil.isEmptyString(curLocaleValue)) {
            Fv.showTipNotification(
                String.format(ResManager.loadKDString("\u7b2c%1$s\u884c\u201c\u5b89\u88c5\u4f4d\u7f6e\u201d\u4e0d\u80fd\u4e3a\u7a7a\u3002", "BOMTplEdit_59", "bd-mpdm-formplugin", new Object[0]),
                              rowIndex + 1));
            setupEntryEG.focusCell(rowIndex, propertyName);
            // The old value is written straight into the row entity inside init, so the revert
            // does not re-enter this handler. updateView then shows it.
            Dm.beginInit();
            if (propertyValueCDDE != null) {
                propertyValueCDDE.beginInit();
                LocaleString oldcLS = DynamicObjDataUtil.LocaleDynamicObjectCollectionToLocaleString(propertyOldValueObj, propertyName);
                propertyValueCDDE.set(propertyName, oldcLS);
                propertyValueCDDE.endInit();
            }
            Dm.endInit();
            Fv.updateView(propertyName, rowIndex);
        }
    }

    /**
     * Adds setupentryqty over all setup rows and restores the edited quantity when the total would
     * exceed entryqty_set. A negative row index returns before the total is built.
     */
    private void setUpQtyChanged(IFormView Fv, IDataModel Dm, Integer rowIndex, String propertyName,
        Object propertyOldValueObj, BigDecimal propertyValueBigDecimal, EntryGrid setupEntryEG, DynamicObject propertyValueCDDE) {
        if (rowIndex < 0) {
            return;
        }
        // The setup total must not exceed entryqty_set, which updateChildPage fills when the setup
        // tab opens.
        BigDecimal entryQty = DynamicObjDataUtil.getDataModelBigDecimalData(Dm, "entryqty_set", BigDecimal.ZERO);
        int setupEntryRowCount = Dm.getEntryRowCount("setupentry");
        BigDecimal setupEntryQtySum = BigDecimal.ZERO;
        for (int index = 0; index < setupEntryRowCount; index++) {
            if (index == rowIndex) {
                // The edited row counts with its new value, and a null or non-positive new value
                // counts as 0. Other rows count as stored.
                setupEntryQtySum =
                    setupEntryQtySum.add(propertyValueBigDecimal != null && BigDecimal.ZERO.compareTo(propertyValueBigDecimal) < 0 ?
                        propertyValueBigDecimal : BigDecimal.ZERO);
            } else {
                BigDecimal tmpSetupEntryQty = DynamicObjDataUtil.getDataModelBigDecimalData(Dm, "setupentryqty", index,
                    BigDecimal.ZERO);
                setupEntryQtySum = setupEntryQtySum.add(tmpSetupEntryQty);
            }
        }
        // Example: entryqty_set 10, other rows 4 and 3, and a new value of 5 give 12, which is
        // over 10 and reverted. A new value of 3 gives exactly 10 and is kept, because the
        // comparison is strict.
        if (entryQty.compareTo(setupEntryQtySum) < 0) {
            Fv.showTipNotification(
                ResManager.loadKDString("\u201c\u7ec4\u4ef6\u6570\u91cf\u201d\u4e4b\u548c\u4e0d\u80fd\u5927\u4e8e\u201c\u603b\u6570\u91cf\u201d\u3002", "BOMTplEdit_42", "bd-mpdm-formplugin", new Object[0]));
            setupEntryEG.focusCell(rowIndex, propertyName);
            ControlUtil.setOldValue(Fv, Dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
        }
    }

    /**
     * Handles one changed field. It unpacks the ChangeData into row index, row entity, old and new
     * values, old and new keys, and typed forms of the new value, then calls the handler that
     * matches the field name. Only one branch of the chain below runs per call.
     */
    protected void propertyChanged(String propertyName, Object propertyValue) {
        if (DynamicObjDataUtil.isEmptyString(propertyName)) {
            return;
        }
        if (!checkViewNotNull()) {
            return;
        }
        // When the page cache holds "isIgnoreChangeListener" = "true", every field handler below
        // is skipped.
        if ("true".equals(getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }

        IFormView fv = this.getView();
        IDataModel dm = this.getModel();

        // A caller that passes a plain value instead of ChangeData gets row -1 and no old value.
        // The row handlers then return at once.
        ChangeData propertyValueCD = propertyValue instanceof ChangeData ? (ChangeData)propertyValue : null;
        int rowIndex = (propertyValueCD == null ? -1 : propertyValueCD.getRowIndex());
        DynamicObject propertyValueCDDE = (propertyValueCD == null ? null : propertyValueCD.getDataEntity());
        Object propertyOldValueObj = (propertyValueCD == null ? null : propertyValueCD.getOldValue());
        DynamicObject propertyOldValueDO = propertyOldValueObj instanceof DynamicObject ? (DynamicObject)propertyOldValueObj : null;
        Object propertyOldValuePKObj = (propertyOldValueDO == null ? null : propertyOldValueDO.getPkValue());
        Long propertyOldValuePK;
        // Old value key convention: -1 means no old DynamicObject and 0 means a non-numeric key.
        // Otherwise it is the parsed key. copMaterialChanged and entryMaterialChanged compare this
        // against the new key to decide whether the version is reset.
        if(propertyOldValuePKObj == null)
            propertyOldValuePK = -1L;
        else if(Pattern.matches("^[0-9]*$",propertyOldValuePKObj.toString()))
            propertyOldValuePK = Long.parseLong(propertyOldValuePKObj.toString());
        else
            propertyOldValuePK = 0L;
        Object propertyValueObj = (propertyValueCD == null ? propertyValue : propertyValueCD.getNewValue());
        // Values of the wrong type fall back to false, zero or null. Example: clearing
        // entryqtynumerator passes BigDecimal.ZERO, and entryQtyChanged then sets entryqty to 0.
        Boolean propertyValueBoolean = propertyValueObj instanceof Boolean ? (Boolean)propertyValueObj : Boolean.valueOf(false);
        BigDecimal propertyValueBigDecimal = propertyValueObj instanceof BigDecimal ? (BigDecimal)propertyValueObj : BigDecimal.ZERO;
        DynamicObject propertyValueDO = propertyValueObj instanceof DynamicObject ? (DynamicObject)propertyValueObj : null;
        Object propertyValuePKObj = (propertyValueDO == null ? null : propertyValueDO.getPkValue());
        Long propertyValuePK;
        // Same convention for the new value. A cleared field gives -1, so clearing an already
        // empty field counts as no change.
        if(propertyValuePKObj == null)
            propertyValuePK = -1L;
        else if(Pattern.matches("^[0-9]*$",propertyValuePKObj.toString()))
            propertyValuePK = Long.parseLong(propertyValuePKObj.toString());
        else
            propertyValuePK = 0L;
        String propertyValueStr = (propertyValueObj == null ? null : propertyValueObj.toString());
        Date propertyValueDate = propertyValueObj instanceof Date ? (Date)propertyValueObj : null;
        // Grid controls are fetched once per change so handlers can focus the rejected cell. The
        // two sub-grids are cast to SubEntryGrid.
        EntryGrid entryGrid = (EntryGrid)this.getControl("entry");
        EntryGrid copEntryGrid = (EntryGrid)this.getControl("copentry");
        SubEntryGrid qtyEntryEG = (SubEntryGrid)this.getControl("qtyentry");
        SubEntryGrid setupEntryEG = (SubEntryGrid)this.getControl("setupentry");

        if (propertyName.equalsIgnoreCase(KEY_MATERIAL)) {
            proMaterialChanged(fv, dm, propertyOldValuePK, propertyValuePK, propertyValueDO);
            // A new header material always clears the configured code.
            dm.setValue("configuredcode", null);
        }else if(propertyName.equalsIgnoreCase("type")) {
            DynamicObject product = DynamicObjDataUtil.getDataModelDynamicObjectData(dm, "material");
            DynamicObject typeObj = dm.getValue("type") == null ? null :(DynamicObject) dm.getValue("type");
            DynamicObject createOrgObj = dm.getValue("createorg") == null ? null : (DynamicObject)dm.getValue("createorg");
            boolean isAuxpEnable = MFTBomValidateBusiness.isAuxpEnable(product, typeObj, createOrgObj);
            setAuxpEnble(fv, dm, isAuxpEnable, -1, "auxproperty");
            boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(product, typeObj, createOrgObj);
            setAuxpMustInput(fv, dm, isAuxpMustInput, -1, "auxproperty", true);
            // The version rule uses the changed value from the event, while the auxiliary-property
            // rules read the type back from the model.
            DynamicObject type = propertyValueDO;
            // Changing the type re-evaluates auxiliary-property rules on every co-product and
            // component row and resets their values.
            setEntryColAuxpMustImput(fv, dm, "copentry", typeObj, "copentrymaterial", "copentryauxproperty");
            setEntryColAuxpMustImput(fv, dm, "entry", typeObj, "entrymaterial", "entryauxproperty");

            setBOMVersionMustInput(product, type);

            showConfigCode(dm);
            // A new type also drops any chosen replace number.
            clearReplaceNoInfo();
        }else if (propertyName.equalsIgnoreCase("copentrymaterial")) {
            copMaterialChanged(fv, dm, rowIndex, propertyOldValuePK, propertyValuePK, propertyValueDO);
            isCopProduct(dm);
        }else if (propertyName.equalsIgnoreCase("copentryvaliddate") || propertyName.equalsIgnoreCase("copentryinvaliddate")) {
            copDataChanged(fv, dm, rowIndex, propertyName, propertyValueDate, copEntryGrid, propertyValueCDDE, propertyOldValueObj);
        }else if (propertyName.equalsIgnoreCase("entrymaterial")) {
            entryMaterialChanged(fv, dm, rowIndex, propertyOldValuePK, propertyValuePK, propertyValueDO);
            // A new component material always clears that row's configured code.
            dm.setValue("entryconfiguredcode", null, rowIndex);
        }else if (propertyName.equalsIgnoreCase("entryvaliddate") || propertyName.equalsIgnoreCase("entryinvaliddate")) {
            entryDataChanged(fv, dm, rowIndex, propertyName, propertyValueDate, entryGrid, propertyValueCDDE, propertyOldValueObj);
        }else if (propertyName.equalsIgnoreCase("entryqtytype")) {
            qtyTypeChanged(fv, dm, rowIndex, propertyValueStr);
        }else if (propertyName.equalsIgnoreCase("entryqtynumerator") || propertyName.equalsIgnoreCase("entryqtydenominator")) {
            entryQtyChanged(fv, dm, rowIndex, propertyName, propertyValueBigDecimal);
        }else if (propertyName.equalsIgnoreCase("qtyentrybatchstartqty") || propertyName.equalsIgnoreCase("qtyentrybatchendqty")) {
            batchQtyChanged(fv, dm, rowIndex, propertyName, propertyValueBigDecimal, qtyEntryEG, propertyValueCDDE, propertyOldValueObj);
        }else if (propertyName.equalsIgnoreCase("setupentrysetuplocation")) {
            setupChanged(fv, dm, rowIndex, propertyName, propertyValueObj, propertyOldValueObj, setupEntryEG, propertyValueCDDE);
        }else if (propertyName.equalsIgnoreCase("setupentryqty")) {
            setUpQtyChanged(fv, dm, rowIndex, propertyName, propertyOldValueObj, propertyValueBigDecimal, setupEntryEG, propertyValueCDDE);
        } else if ("replacenonum".equals(propertyName)) {
            // Blanking the typed number clears every replace-number field.
            if (StringUtils.isBlank(propertyValueObj)) {
                clearReplaceNoInfo();
            }
        }else if ("replaceno".equals(propertyName)) {
            // A cleared replaceno clears every replace-number field. A picked record has its id,
            // number and name copied into the other fields.
            if (propertyValueObj == null) {
                clearReplaceNoInfo();
            } else {
                setReplaceNewData(propertyValueObj);
            }
        }
        

    }

    /**
     * Fills the replace-number fields from a record picked in replaceno. Values are written
     * between beginInit and endInit, then each field is refreshed with updateView. A value that is
     * not a DynamicObject is ignored.
     */
    private void setReplaceNewData(Object propertyValueObj) {
        IDataModel model = this.getModel();
        // Forms without a newreplaceno property skip all replace-number handling.
        if (model.getProperty("newreplaceno") == null) {
            return;
        }
        DynamicObject  replaceNo = propertyValueObj instanceof  DynamicObject ? (DynamicObject) propertyValueObj : null;
        if (replaceNo == null) {return;}
        IFormView view = this.getView();
        Long replacePk = replaceNo.getLong("id");
        String replaceNumber = replaceNo.getString("number");
        String replaceName = replaceNo.getString("name");
        model.beginInit();
        // A value picked through the replaceno field always belongs to mpdm_replaceno.
        model.setValue("replaceentity", MPDM_REPLACENO);
        model.setValue("newreplaceno", replacePk);
        model.setValue("replacenonum", replaceNumber);
        model.setValue("replacenoname", replaceName);
        model.endInit();
        view.updateView("replaceentity");
        view.updateView("newreplaceno");
        view.updateView("replacenonum");
        view.updateView("replacenoname");
    }

    /**
     * Resets every replace-number field. Forms without a newreplaceno property return before any
     * write, just as in setReplaceNewData.
     */
    private void clearReplaceNoInfo() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if (model.getProperty("newreplaceno") == null) {
            return;
        }
        model.beginInit();
        model.setValue("replaceentity", "");
        model.setValue("replacenonum", "");
        model.setValue("replacenoname", "");
        // Clearing resets newreplaceno to 0 and replaceno to null, while the text fields become
        // empty strings.
        model.setValue("newreplaceno", 0L);
        model.setValue("replaceno", null);
        view.updateView("replacenonum");
        view.updateView("replacenoname");
        view.updateView("replaceno");
        view.updateView("newreplaceno");
        model.endInit();
    }

    /**
     * Registers this plugin as a tab-select listener on tab_entry, as an F7 listener on the
     * version, type, configured-code and material pickers, and as a click listener on
     * replacenonum. A control the form lacks is skipped.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        if (event == null) {
            return;
        }
        Tab tab = (Tab)this.getControl("tab_entry");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }

        BasedataEdit versionBE = (BasedataEdit)this.getControl("version");
        if (versionBE != null) {
            versionBE.addBeforeF7SelectListener(this);
        }
        
        BasedataEdit typeBE = (BasedataEdit)this.getControl("type");
        if (typeBE != null) {
            typeBE.addBeforeF7SelectListener(this);
        }
        
        BasedataEdit configuredcodeBE = (BasedataEdit)this.getControl("configuredcode");
        if (configuredcodeBE != null) {
            configuredcodeBE.addBeforeF7SelectListener(this);
        }

        BasedataEdit entryconfiguredcodeBE = (BasedataEdit)this.getControl("entryconfiguredcode");
        if (entryconfiguredcodeBE != null) {
            entryconfiguredcodeBE.addBeforeF7SelectListener(this);
        }

        TextEdit replaceNoNum = (TextEdit)this.getControl("replacenonum");
        if (replaceNoNum != null) {
            // Clicking the replace-number text opens the replace-number dialog (see click).
            replaceNoNum.addClickListener(this);
        }

        BasedataEdit copEntryMaterialBE = (BasedataEdit)this.getControl("copentrymaterial");
        if (copEntryMaterialBE != null) {
            copEntryMaterialBE.addBeforeF7SelectListener(this);
        }

        BasedataEdit entryMaterialBE = (BasedataEdit)this.getControl("entrymaterial");
        if (entryMaterialBE != null) {
            entryMaterialBE.addBeforeF7SelectListener(this);
        }

        BasedataEdit materialBE = (BasedataEdit)this.getControl("material");
        if (materialBE != null) {
            materialBE.addBeforeF7SelectListener(this);
        }

        BasedataEdit entryVersionBE = (BasedataEdit)this.getControl("entryversion");
        if (entryVersionBE != null) {
            entryVersionBE.addBeforeF7SelectListener(this);
        }

        BasedataEdit copEntryVersionBE = (BasedataEdit)this.getControl("copentryversion");
        if (copEntryVersionBE != null) {
            copEntryVersionBE.addBeforeF7SelectListener(this);
        }
    }


    /**
     * Only a click on replacenonum opens anything. Clicks on other controls reach only the base
     * class.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String clickKey = source.getKey();
        if("replacenonum".equals(clickKey)) {
            showBomReplaceNo();
        }
    }

    /**
     * Builds the parameters for the replace-number dialog: the entity id, its name and model type
     * read from bos_entityobject, and the creating org id, which is 0 when there is no creating
     * org.
     */
    private void showBomReplaceNo() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObject createOrg = dataEntity.getDynamicObject("createorg");
        Long createOrgPk = createOrg != null ? createOrg.getLong("id") : 0L;

        DynamicObject bomType = dataEntity.getDynamicObject("type");
        String entityNum = "";
        String entityName = "";
        if (bomType != null) {
            // The target entity comes from the BOM type's replaceobj. Only when there is no type
            // is it read from replaceentity, and forms lacking that property open nothing.
            DynamicObject replaceObj = bomType.getDynamicObject("replaceobj");
            if (replaceObj != null) {
                entityNum = replaceObj.getString("id");
            }
        }else {
            if (model.getProperty("replaceentity") == null) {
                return;
            }
            entityNum = dataEntity.getString("replaceentity");
        }

        // A single bos_entityobject record is queried by id, selecting only id, number, name and
        // modeltype.
        DynamicObject entityObject = QueryServiceHelper.queryOne("bos_entityobject", "id,number,name,modeltype",
            new QFilter[] {new QFilter("id", "=", entityNum)});
        // With no matching entity object, modeltype and entityname are passed as empty strings,
        // while the entity id is still passed.
        String modeltype = entityObject != null ? entityObject.getString("modeltype") : "";
        entityName = entityObject != null ? entityObject.getString("name") : "";
        Map<String, Object> params = new HashMap<>(4);
        params.put("entity", entityNum);
        params.put("entityname", entityName);
        params.put("createorgid", createOrgPk);
        params.put("modeltype", modeltype);

        showPage(params);
    }

    /**
     * Opens mpdm_bomreplaceno_f7 modally with the given custom params. The close callback returns
     * its result to this plugin.
     */
    private void showPage(Map<String, Object> customParams) {
        IFormView view = this.getView();
        FormShowParameter listShowParameter = new FormShowParameter();
        listShowParameter.setFormId("mpdm_bomreplaceno_f7");
        listShowParameter.setCaption(ResManager.loadKDString("BOM\u66ff\u4ee3\u53f7\u7ef4\u62a4","BOMTplEdit_62", "bd-mpdm-formplugin", new Object[0]));
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setCustomParams(customParams);
        // The action id here must match the one checked in closedCallBack.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "mpdmbomreplacenof7"));
        view.showForm(listShowParameter);
    }

    /**
     * Handles only the replace-number dialog. Callbacks with other action ids reach only the base
     * class.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        if ("mpdmbomreplacenof7".equals(actionId)) {
            // A dialog closed without a selection returns null and leaves the fields unchanged.
            if (returnData != null) {
                setRepalceNoinfo(returnData);
            }

        }
    }

    /**
     * Writes the dialog's selection into the replace-number fields between beginInit and endInit,
     * then refreshes all five fields. The return data is cast to a fastjson JSONArray.
     */
    private void setRepalceNoinfo(Object returnData) {
        IDataModel model = this.getModel();
        if (model.getProperty("newreplaceno") == null) {
            return;
        }
        IFormView view = this.getView();
        JSONArray replaceNoDatas = (JSONArray) returnData;
        // Only the first returned row is used.
        JSONObject replaceNoData = replaceNoDatas.getJSONObject(0);
        // entitytypenum decides whether replaceno is linked, and dataid becomes newreplaceno in
        // every case.
        String entityTypeNum = replaceNoData.getString("entitytypenum");
        Long dataPK = replaceNoData.getLong("dataid");
        model.beginInit();
        model.setValue("replaceentity", entityTypeNum);
        model.setValue("replacenonum", replaceNoData.getString("datanumber"));
        model.setValue("replacenoname", replaceNoData.getString("dataname"));
        model.setValue("newreplaceno", dataPK);
        // replaceno is linked only when the picked entity is mpdm_replaceno. Other entities leave
        // it at 0 and keep the pick in newreplaceno.
        if (StringUtils.isNotEmpty(entityTypeNum) && MPDM_REPLACENO.equals(entityTypeNum)) {
            // Example: entitytypenum mpdm_replaceno with dataid 55 sets replaceno to 55. Any other
            // entity sets replaceno to 0, while newreplaceno still holds 55.
            model.setItemValueByID("replaceno", dataPK);
        } else {
            model.setItemValueByID("replaceno", 0L);
        }
        model.endInit();
        view.updateView("replaceentity");
        view.updateView("replacenonum");
        view.updateView("replacenoname");
        view.updateView("newreplaceno");
        view.updateView("replaceno");
    }

    /**
     * Adds list filters to a picker before it opens, based on the field that opened it. Only
     * list-style pickers with a filter parameter are touched, and each branch returns without a
     * filter when the material it needs is missing.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if (event == null) {
            return;
        }
        if (!checkViewNotNull()) {
            return;
        }
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();

        FormShowParameter fsp = event.getFormShowParameter();
        if (fsp == null) {
            return;
        }
        ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter)fsp : null;
        ListFilterParameter lfp = (lsp == null ? null : lsp.getListFilterParameter());
        if (lfp == null) {
            return;
        }

        int rowIndex = event.getRow();

        IDataEntityProperty srcDEP = event.getProperty();
        String srcDEPName = (srcDEP == null ? null : srcDEP.getName());
        if (DynamicObjDataUtil.isEmptyString(srcDEPName)) {
            return;
        }

        // The current user id is checked only for presence. It does not enter any filter.
        RequestContext rc = RequestContext.getOrCreate();
        String curUserID = (RequestContext.getOrCreate() == null ? null : rc.getUserId());

        // Without a current user id the picker opens with no extra filter, after the tip is shown.
        if (DynamicObjDataUtil.isEmptyString(curUserID)) {
            fv.showTipNotification(ResManager.loadKDString("\u83b7\u53d6\u5f53\u524d\u7528\u6237ID\u5931\u8d25\u3002","BOMTplEdit_43", "bd-mpdm-formplugin",new Object[0]));
            return;
        }

        // Collects this call's filters. They are merged into the picker's filter only at the end.
        List qFilterList = new ArrayList();
        // The version picker lists only versions of the header material's master, or of the header
        // value itself when it has no masterid.
        if ("version".equalsIgnoreCase(srcDEPName)) {
            DynamicObject mftInfoDO = DynamicObjDataUtil.getDataModelDynamicObjectData(dm, KEY_MATERIAL);
            if (mftInfoDO == null) {
                return;
            }
            DynamicObject materialDO = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(mftInfoDO, KEY_MASTERID);
            // Example: a header value with key 7 and masterid 42 filters versions on material 42.
            // Without a masterid the filter uses 7.
            Object materialIDObj = (materialDO == null ? mftInfoDO.getPkValue() : materialDO.getPkValue());
            Long materialID = (materialIDObj == null ? 0L : Long.parseLong(materialIDObj.toString()));
            qFilterList.add(new QFilter(KEY_MATERIAL, "=", materialID));
        }
        else if (("entrymaterial".equalsIgnoreCase(srcDEPName)
            || KEY_MATERIAL.equalsIgnoreCase(srcDEPName)
            || "copentrymaterial".equalsIgnoreCase(srcDEPName)) && rowIndex >= 0) {
            DynamicObject mftInfoDO = DynamicObjDataUtil.getDataModelDynamicObjectData(dm, KEY_MATERIAL);
            if (mftInfoDO == null) {
                return;
            }
            DynamicObject mftInfoMasterDO = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(mftInfoDO, KEY_MASTERID);
            String materialIDStr =
                (mftInfoMasterDO == null ? mftInfoDO.getPkValue().toString() : mftInfoMasterDO.getPkValue().toString());
            Long materialID = (DynamicObjDataUtil.isEmptyString(materialIDStr) ? 0L : Long.parseLong(materialIDStr));

            // Example, with no co-product row holding the header material: header master 100,
            // component 200, co-product 300. copentrymaterial excludes 100, 200 and 300;
            // entrymaterial excludes 100 and 300; material excludes 200 and 300. On a percent
            // bill, row 0 holds the header material, so 100 is excluded for material too.
            DynamicObjectCollection entryDOC = dm.getEntryEntity("entry");
            int entryDOCSize = (DynamicObjDataUtil.isEmptyList(entryDOC) ? 0 : entryDOC.size());
            List materialIDList = new ArrayList();
            // The header material is excluded from every material picker except its own, so a
            // component or co-product cannot repeat the product.
            if (materialID > 0 && !materialIDList.contains(materialID) && !KEY_MATERIAL.equalsIgnoreCase(srcDEPName)) {
                materialIDList.add(materialID);
            }
            for (int index = 0; index < entryDOCSize; index++) {
                // When picking entrymaterial, the loop breaks at once, so other component
                // materials stay selectable. Header and co-product materials are still excluded.
                if ("entrymaterial".equalsIgnoreCase(srcDEPName)) {
                    break;
                }
                DynamicObject entryDO = entryDOC.get(index);
                if (entryDO != null) {
                    DynamicObject entryMFTInfoDO =
                        DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryDO, "entrymaterial");
                    if (entryMFTInfoDO == null) {
                        continue;
                    }
                    DynamicObject entryMFTInfoMasterDO =
                        DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryMFTInfoDO, KEY_MASTERID);
                    String entryMaterialIDStr = (entryMFTInfoMasterDO == null ?
                                                     entryMFTInfoDO.getPkValue().toString() :
                                                     entryMFTInfoMasterDO.getPkValue().toString());
                    Long entryMaterialID = DynamicObjDataUtil.isEmptyString(entryMaterialIDStr) ?
                                               0L :
                                               Long.parseLong(entryMaterialIDStr);
                    if (entryMaterialID > 0 && !materialIDList.contains(entryMaterialID)) {
                        materialIDList.add(entryMaterialID);
                    }
                }
            }
            DynamicObjectCollection copEntryDOC = dm.getEntryEntity("copentry");
            int copEntryDOCSize = (DynamicObjDataUtil.isEmptyList(copEntryDOC) ? 0 : copEntryDOC.size());
            // Co-product materials, including row 0 of a percent bill, are excluded from every
            // material picker handled by this branch.
            for (int index = 0; index < copEntryDOCSize; index++) {
                DynamicObject copEntryDO = copEntryDOC.get(index);
                if (copEntryDO != null) {
                    DynamicObject copEntryMFTInfoDO =
                        DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copEntryDO, "copentrymaterial");
                    if (copEntryMFTInfoDO == null) {
                        continue;
                    }
                    DynamicObject copEntryMFTInfoMasterDO =
                        DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copEntryMFTInfoDO, KEY_MASTERID);
                    String copEntryMaterialIDStr = (copEntryMFTInfoMasterDO == null ?
                                                        copEntryMFTInfoDO.getPkValue().toString() :
                                                        copEntryMFTInfoMasterDO.getPkValue().toString());
                    Long copEntryMaterialID = DynamicObjDataUtil.isEmptyString(copEntryMaterialIDStr) ?
                                                  0L :
                                                  Long.parseLong(copEntryMaterialIDStr);
                    if (copEntryMaterialID > 0 && !materialIDList.contains(copEntryMaterialID)) {
                        materialIDList.add(copEntryMaterialID);
                    }
                }
            }
            if (!DynamicObjDataUtil.isEmptyList(materialIDList)) {
                // Exclusion uses the master material id (masterid), so every record sharing a
                // master with a used material is filtered out too. Nothing is added when no
                // material is in use.
                qFilterList.add(new QFilter(KEY_MASTERID, "not in", materialIDList));
            }
        }
        else if ("entryversion".equalsIgnoreCase(srcDEPName)) {
            // The component version picker lists only versions whose material equals the row
            // material's master key, or the row value's own key when it has no master.
            DynamicObject entryMFTInfoDO =
                DynamicObjDataUtil.getDataModelDynamicObjectData(dm, "entrymaterial", rowIndex);
            if (entryMFTInfoDO == null) {
                return;
            }
            DynamicObject entryMaterialDO =
                DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryMFTInfoDO, KEY_MASTERID);
            String entryMaterialIDStr =
                (entryMaterialDO == null ? entryMFTInfoDO.getPkValue().toString() : entryMaterialDO.getPkValue().toString());
            Long entryMaterialID = (DynamicObjDataUtil.isEmptyString(entryMaterialIDStr) ? 0L : Long.parseLong(entryMaterialIDStr));
            qFilterList.add(new QFilter("material", "=", entryMaterialID));
        }
        else if ("copentryversion".equalsIgnoreCase(srcDEPName)) {
            DynamicObject copEntryMFTInfoDO =
                DynamicObjDataUtil.getDataModelDynamicObjectData(dm, "copentrymaterial", rowIndex);
            if (copEntryMFTInfoDO == null) {
                return;
            }
            DynamicObject copEntryMaterialDO =
                DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copEntryMFTInfoDO, KEY_MASTERID);
            String entryMaterialIDStr =
                (copEntryMaterialDO == null ?
                     copEntryMFTInfoDO.getPkValue().toString() :
                     copEntryMaterialDO.getPkValue().toString());
            Long entryMaterialID = (DynamicObjDataUtil.isEmptyString(entryMaterialIDStr) ? 0L : Long.parseLong(entryMaterialIDStr));
            qFilterList.add(new QFilter("material", "=", entryMaterialID));
        }else if("replaceno".equalsIgnoreCase(srcDEPName)){
        }else if("configuredcode".equalsIgnoreCase(srcDEPName)){
            // Configured codes are limited to the header material. The id comes from the masterid
            // of a bd_materialmftinfo value or from a bd_material value itself, and any other
            // entity leaves -1 in the filter.
            DynamicObject matInfo = DynamicObjDataUtil.getDataModelDynamicObjectData(dm, "material");
            if(matInfo == null){
                return;
            }

            DynamicObject matObj;
            String entityName = matInfo.getDynamicObjectType().getName();
            Long matId = -1L;
            if("bd_materialmftinfo".equals(entityName)){
                matObj = matInfo.getDynamicObject("masterid");
                matId = matObj.getLong("id");
            }else if("bd_material".equals(entityName)){
                matId = matInfo.getLong("id");
            }
            qFilterList.add(new QFilter(KEY_MATERIAL, "=", matId));

        }else if("entryconfiguredcode".equalsIgnoreCase(srcDEPName)){
            DynamicObject entryMatInfo = DynamicObjDataUtil.getDataModelDynamicObjectData(dm, "entrymaterial");
            if(entryMatInfo == null){
                return;
            }

            long entryMatId = -1L;
            DynamicObject entryMatObj;
            String entityName = entryMatInfo.getDynamicObjectType().getName();
            if("bd_materialmftinfo".equals(entityName)){
                entryMatObj = entryMatInfo.getDynamicObject("masterid");
                entryMatId = entryMatObj.getLong("id");
            }else if("bd_material".equals(entityName)){
                entryMatId = entryMatInfo.getLong("id");
            }
            qFilterList.add(new QFilter(KEY_MATERIAL, "=", entryMatId));

        }

        // Filters are appended to the picker's existing list filter. They are applied only when
        // this call produced at least one.
        if (!DynamicObjDataUtil.isEmptyList(qFilterList)) {
            lfp.getQFilters().addAll(qFilterList);
            if (lsp != null) {
                lsp.setListFilterParameter(lfp);
            }
            // lsp cannot be null here, because lfp was read from it and checked as non-null above.
            event.setFormShowParameter((FormShowParameter)lsp);
        }
    }

    /**
     * Shows or hides the quantity and setup sub-pages for the focused component row, then fills
     * the sub-page header through updateChildPage. Any other tab key leaves the view unchanged.
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        if (event == null) {
            return;
        }
        if (!checkViewNotNull()) {
            return;
        }
        IFormView fv = this.getView();

        String tabPageKey = event.getTabKey();
        if (DynamicObjDataUtil.isEmptyString(tabPageKey)) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid)this.getControl("entry");
        AbstractGrid.GridState entryGS = (entryGrid == null) ? null : entryGrid.getEntryState();
        int entryRowIndex = (entryGS == null) ? -1 : entryGS.getFocusRow();
        // The quantity and setup tabs need a focused component row. Without one, both sub-pages
        // are hidden.
        if (tabPageKey.equalsIgnoreCase("tabpage_qtyentry") || tabPageKey.equalsIgnoreCase("tabpage_setupentry")) {
            if (entryRowIndex < 0) {
                fv.setVisible(Boolean.FALSE, new String[] {"flex_qtyentry", "flex_setupentry"});
                fv.showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u7ec4\u4ef6\u3002","BOMTplEdit_44", "bd-mpdm-formplugin",new Object[0]));
                return;
            } else {
                fv.setVisible(Boolean.TRUE, new String[] {"flex_qtyentry", "flex_setupentry"});
            }
            String pageFlex = null;
            if (tabPageKey.equalsIgnoreCase("tabpage_qtyentry")) {
                pageFlex = "flex_qtyentry";
            } else if (tabPageKey.equalsIgnoreCase("tabpage_setupentry")) {
                if(entryGrid == null){
                    pageFlex = "flex_setupentry";
                    return;
                }
                // The row entity is read from the grid's own entry data at the focused index.
                DynamicObject entryObj = entryGrid.getEntryData().getDataEntitys()[entryRowIndex];
                if(entryObj == null){
                    pageFlex = "flex_setupentry";
                    return;
                }

                String entryqtytype = entryObj.getString("entryqtytype");
                // An entryqtytype of "C" hides the setup toolbar, so rows cannot be added or
                // removed there.
                if ("C".equals(entryqtytype)) {
                    fv.setVisible(Boolean.FALSE, new String[] {"acpp_setupentry", "acptb_setupentry"});
                }else{
                    fv.setVisible(Boolean.TRUE, new String[] {"acpp_setupentry", "acptb_setupentry"});
                }
                pageFlex = "flex_setupentry";

            }
            updateChildPage(pageFlex, true);
        }
    }

    /**
     * Checks the focused row's quantity type against the requested sub-page, then copies sequence,
     * material and unit into that sub-page's header fields with the suffix _qty or _set. The setup
     * page also gets entryqty_set, which setUpQtyChanged uses as its limit.
     */
    private void updateChildPage(String pageFlex, boolean isUpdateSubEntry) {
        if (!checkViewNotNull()) {
            return;
        }
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        IPageCache pc = getPageCache();
        if (pc == null) {return;}

        EntryGrid entryGrid = (EntryGrid)this.getControl("entry");
        AbstractGrid.GridState entryGS = (entryGrid == null) ? null : entryGrid.getEntryState();
        int entryRowIndex = (entryGS == null) ? -1 : entryGS.getFocusRow();
        if (entryRowIndex < 0) {
            return;
        }
        DynamicObject entryDO = dm.getEntryRowEntity("entry",entryRowIndex);
        if(entryDO == null){
            return;
        }
        String entryQtyType = DynamicObjDataUtil.getDynamicObjectStringData(entryDO,"entryqtytype");
        // The quantity sub-page is only for STEP rows, and the setup sub-page only for non-STEP
        // rows. The wrong one is hidden with a tip.
        if ("flex_qtyentry".equalsIgnoreCase(pageFlex) && !BOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(entryQtyType)) {
            fv.showTipNotification(String.format(
                ResManager.loadKDString("\u7b2c%1$s\u884c\u7ec4\u4ef6\u7684\u201c\u7528\u91cf\u7c7b\u578b\u201d\u2260\u9636\u68af\uff0c\u4e0d\u80fd\u8bbe\u7f6e\u9636\u68af\u7528\u91cf\u3002", "BOMTplEdit_60", "bd-mpdm-formplugin", new Object[0]),
                (entryRowIndex + 1)));
            fv.setVisible(Boolean.FALSE, new String[] {"flex_qtyentry"});
            return;
        }else if("flex_qtyentry".equalsIgnoreCase(pageFlex) && BOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(entryQtyType)) {
            fv.setVisible(Boolean.TRUE, new String[] {"flex_qtyentry"});
        }

        if ("flex_setupentry".equalsIgnoreCase(pageFlex) && BOMEntryQtyTypeEnum.STEP.value.equals(entryQtyType)) {
            fv.showTipNotification(String.format(
                ResManager.loadKDString("\u7b2c%1$s\u884c\u7ec4\u4ef6\u7684\u201c\u7528\u91cf\u7c7b\u578b\u201d\u4e3a\u9636\u68af\uff0c\u4e0d\u5141\u8bb8\u8bbe\u7f6e\u201c\u5b89\u88c5\u4f4d\u7f6e\u201d\u3002", "BOMTplEdit_61", "bd-mpdm-formplugin", new Object[0]),
                (entryRowIndex + 1)));
            fv.setVisible(Boolean.FALSE, new String[] {"flex_setupentry"});
            return;
        }else if("flex_setupentry".equalsIgnoreCase(pageFlex) && !BOMEntryQtyTypeEnum.STEP.value.equals(entryQtyType)) {
            fv.setVisible(Boolean.TRUE, new String[] {"flex_setupentry"});
        }

        // Nothing else is written unless pageFlex names one of the two known sub-pages.
        if (pageFlex == null) {
            return;
        }
        String suffix = null;
        if (pageFlex.equalsIgnoreCase("flex_qtyentry")) {
            suffix = "_qty";
        } else if (pageFlex.equalsIgnoreCase("flex_setupentry")) {
            suffix = "_set";
        } else {
            return;
        }

        // Sequence shown to the user is 1-based.
        dm.setValue("entryseq" + suffix, Integer.valueOf(entryRowIndex + 1));
        DynamicObject entryMFTInfoDO = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryDO,"entrymaterial");
        Object entryMFTInfoPKObj = (entryMFTInfoDO == null ? null : entryMFTInfoDO.getPkValue());
        Long entryMFTInfoPK;
        if(entryMFTInfoPKObj == null)
            entryMFTInfoPK = 0L;
        else
            entryMFTInfoPK = Long.parseLong(entryMFTInfoPKObj.toString());
        // Keys of 0 or below, including a missing material, are stored as null so the sub-page
        // field shows empty.
        dm.setValue("entrymaterial" + suffix, entryMFTInfoPK <= 0 ? null : entryMFTInfoPK);
        DynamicObject entryMFTUnitDO = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryDO,"entryunit");
        Object entryMFTUnitPKObj = (entryMFTUnitDO == null ? null : entryMFTUnitDO.getPkValue());
        Long entryMFTUnitPK;
        if(entryMFTUnitPKObj == null)
            entryMFTUnitPK = 0L;
        else
            entryMFTUnitPK = Long.parseLong(entryMFTUnitPKObj.toString());
        dm.setValue("entryunit" + suffix, entryMFTUnitPK <= 0 ? null : entryMFTUnitPK);

        if(pageFlex.equalsIgnoreCase("flex_setupentry")){
            // entryqty_set is recomputed from the row's numerator and denominator, not copied from
            // entryqty. It uses the rounding set by the unit instead of the round-up in
            // entryQtyChanged.
            BigDecimal entryQtyNumerator = DynamicObjDataUtil.getDynamicObjectBigDecimalData(entryDO,"entryqtynumerator",BigDecimal.ZERO);
            BigDecimal entryQtyDenominator = DynamicObjDataUtil.getDynamicObjectBigDecimalData(entryDO,"entryqtydenominator",BigDecimal.ZERO);
            if (entryQtyNumerator == null || entryQtyDenominator == null || BigDecimal.ZERO.compareTo(entryQtyNumerator) >= 0
                || BigDecimal.ZERO.compareTo(entryQtyDenominator) >= 0) {
                dm.setValue("entryqty" + suffix, BigDecimal.ZERO);
            } else {
                // Rounding follows the unit's precisionaccount: "2" is floor, "3" is ceiling,
                // anything else half-up. With no unit, the scale defaults to 10. Example: 1 / 3 at
                // precision 2 gives 0.33 half-up and 0.34 ceiling.
                String precisionaccount =
                    DynamicObjDataUtil.getDynamicObjectStringData(entryMFTUnitDO, "precisionaccount", "1");
                Integer precision = DynamicObjDataUtil.getDynamicObjectIntegerData(entryMFTUnitDO, "precision", 10);
                RoundingMode roundingMode = RoundingMode.HALF_UP;
                if (precisionaccount.equalsIgnoreCase("2")) {
                    roundingMode = RoundingMode.FLOOR;
                } else if (precisionaccount.equalsIgnoreCase("3")) {
                    roundingMode = RoundingMode.CEILING;
                }
                BigDecimal entryQty = entryQtyNumerator.divide(entryQtyDenominator, precision, roundingMode);
                dm.setValue("entryqty" + suffix, entryQty);
            }
        }
    }

    /**
     * On each close, the framework's unsaved-data check is switched on or off according to the
     * bill status read from the model.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (!checkViewNotNull()) {return;}
        IDataModel dm = this.getModel();
        String billStatus = DynamicObjDataUtil.getDataModelStringData(dm, "status");
        // Only status "A" bills are checked for unsaved changes on close.
        if (StringUtils.equals(billStatus, "A")) {
            e.setCheckDataChange(true);
        } else {
            e.setCheckDataChange(false);
        }

    }

    /**
     * Returns true when either the BOM type's isversion flag or the material's version setting
     * requires a version. Only the false case changes the control, making version optional.
     */
    private boolean setBOMVersionMustInput(DynamicObject product, DynamicObject bomType) {
        // With no view or model it returns false and leaves the version control unchanged.
        if(!checkViewNotNull()) {
            return false;
        }
        IFormView fv = this.getView();
        // The material's own version setting is read first. A null product is passed to
        // MaterialHelper unchanged.
        Boolean isenablematerialversion = MaterialHelper.isEnableMaterialVersion(product);
        if(bomType != null) {
            // The type is reloaded from cache with only isversion, because the value on the form
            // may not carry that field.
            bomType = BusinessDataServiceHelper.loadSingleFromCache(bomType.getPkValue(), bomType.getDataEntityType().getName(), "isversion");
        }
        Boolean isVersion = DynamicObjDataUtil.getDynamicObjectBooleanData(bomType, "isversion");
        // Example: isversion false and material versioning off make version optional and return
        // false. Either flag true returns true, leaving the control's required state as it was.
        if(!isVersion && !isenablematerialversion) {
            ControlUtil.setControlMustInput(fv, "version", "", false);
            return false;
        }

        return true;
    }

    /**
     * Sets the required flag and its tip on a header field (rowIndex below 0) or on one grid cell,
     * and clears the value when isResetVal is true. Grid cells are refreshed with updateView,
     * header fields are not.
     */
    private void setAuxpMustInput(IFormView fv, IDataModel dm, boolean isAuxpMustInput, int rowIndex, String fieldName,
                                  boolean isResetVal) {
        // isResetVal clears the value in both branches. Change handlers pass true because the old
        // auxiliary value belonged to the previous material, and loading passes false to keep
        // stored values.
        if (!isAuxpMustInput) {
            if (rowIndex >= 0) {
                ControlUtil.setControlMustInput(fv, fieldName, "", false, rowIndex);
                if (isResetVal) {
                    dm.setValue(fieldName, null, rowIndex);
                }
                fv.updateView(fieldName, rowIndex);
            } else {
                ControlUtil.setControlMustInput(fv, fieldName, "", false);
                if (isResetVal) {
                    dm.setValue(fieldName, null);
                }
            }
        } else {
            if (rowIndex >= 0) {
                ControlUtil.setControlMustInput(fv, fieldName,
                        ResManager.loadKDString("\u8bf7\u586b\u5199\u8f85\u52a9\u5c5e\u6027\u3002", "BOMTplEdit_29", "bd-mpdm-formplugin",
                                new Object[0]),
                        true, rowIndex);
                if (isResetVal) {
                    dm.setValue(fieldName, null, rowIndex);
                }
                fv.updateView(fieldName, rowIndex);
            } else {
                ControlUtil.setControlMustInput(fv, fieldName,
                        ResManager.loadKDString("\u8bf7\u586b\u5199\u8f85\u52a9\u5c5e\u6027\u3002", "BOMTplEdit_29", "bd-mpdm-formplugin",
                                new Object[0]),
                        true);
                if (isResetVal) {
                    dm.setValue(fieldName, null);
                }
            }
        }
    }

    /**
     * Switches an auxiliary-property field or grid cell between editable and read-only. Grid cells
     * are refreshed after the change.
     */
    private void setAuxpEnble(IFormView fv, IDataModel dm, boolean isAuxpEnable, int rowIndex, String fieldName) {
        // Header fields (rowIndex < 0) are also hidden when disabled and shown when enabled. Grid
        // cells are only enabled or disabled.
        if (!isAuxpEnable) {
            if (rowIndex >= 0) {
                fv.setEnable(Boolean.FALSE, rowIndex, new String[] {fieldName});
                fv.updateView(fieldName, rowIndex);
            } else {
                fv.setEnable(Boolean.FALSE, new String[] {fieldName});
                fv.setVisible(Boolean.FALSE, new String[] {fieldName});
            }
        } else {
            if (rowIndex >= 0) {
                fv.setEnable(Boolean.TRUE, rowIndex, new String[] {fieldName});
                fv.updateView(fieldName, rowIndex);
            } else {
                fv.setEnable(Boolean.TRUE, new String[] {fieldName});
                fv.setVisible(Boolean.TRUE, new String[] {fieldName});
            }
        }
    }

    /**
     * Used when the BOM type changes. typeObj is the header type read from the model, and an empty
     * grid returns before any row is touched.
     */
    private void setEntryColAuxpMustImput(IFormView fv, IDataModel dm, String entryName, DynamicObject typeObj, String matfieldName, String fieldName) {
        DynamicObjectCollection entryCol = dm.getEntryEntity(entryName);
        if (entryCol.isEmpty()) {
            return;
        }
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entryObj = entryCol.get(i);
            // Every row is re-evaluated and its auxiliary value reset.
            DynamicObject entryMatObj = entryObj.getDynamicObject(matfieldName);
            // createorg is read again from the model for each row, and the same header value
            // applies to every row.
            DynamicObject createOrgObj = dm.getValue("createorg") == null ? null : (DynamicObject)dm.getValue("createorg");
            boolean isAuxpEnable = MFTBomValidateBusiness.isAuxpEnable(entryMatObj, typeObj, createOrgObj);
            setAuxpEnble(fv, dm, isAuxpEnable, i, fieldName);
            boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(entryMatObj, typeObj, createOrgObj);
            setAuxpMustInput(fv, dm, isAuxpMustInput, i, fieldName, true);
        }
    }

    /**
     * True when both view and model exist. Most handlers return early otherwise.
     */
    private boolean checkViewNotNull() {
        // Most event handlers call this first and return early when it is false.
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        if (fv == null || dm == null) {
            return false;
        }
        return true;
    }

    /**
     * Called on bind and when the type changes. It reads purpose from the type held in the model,
     * and a null type returns before the control is touched.
     */
    public void showConfigCode(IDataModel dm) {
        BasedataEdit configcodeEdit = (BasedataEdit)this.getControl("configuredcode");
        DynamicObject typeObj = (DynamicObject)dm.getValue("type");
        if (typeObj == null)
            return;
        String purpose = typeObj.getString("purpose");
        // Purpose "C" makes the configured code mandatory. Any other purpose makes it optional and
        // clears it. A null type leaves both untouched.
        if ("C".equals(purpose)) {
            configcodeEdit.setMustInput(true);
        } else {
            configcodeEdit.setMustInput(false);
            dm.setValue("configuredcode", null);
        }
    }


    /**
     * Reads iscoproduct from the pdm_mftbom record with this id, and gives false when no record is
     * found.
     */
    private boolean isBomProductJoin(String bomId) {
        // Only iscoproduct is selected, and the id string is parsed to long for the filter.
        // Example: "123" queries the pdm_mftbom record with id 123.
        DynamicObject bom = QueryServiceHelper.queryOne("pdm_mftbom", "iscoproduct", new QFilter[] {new QFilter("id", "=", Long.parseLong(bomId))});
        if (bom != null) {
            return bom.getBoolean("iscoproduct");
        }
        return false;
    }
}
