/*
 * Drives the material batch copy bill, whose "billentry" rows each describe a material by base
 * unit, material type, group and template material. Changing a row's base unit, type or group
 * resolves its template through TemplateMaterialHelper, and picking a template flags the row as a
 * template row. The copyline item opens a floating "bd_insertentry" dialog, and closedCallBack
 * then adds the requested number of rows that copy the selected row's unit, type, group and
 * template. Choosing a proposer caches the user id and defaults the org to the user's first
 * department. F7 lists are filtered, and save or submit is cancelled if any listed entity uses the
 * new control-strategy model.
 */
package kd.bd.master.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bd.master.helper.TemplateMaterialHelper;
import kd.bd.master.util.FormShowParameterUtil;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 物料批量复制单插件类
 *
 */
public class MaterialReleaseBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String OP_COPYLINE = "copyline";
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";
    private static final String TBMAIN = "tbmain";
    private static final String BTN_CONFIGPROPERTIES = "configproperties";

    public void registerListener(EventObject e) {
        // The F7 listeners on org and templatematerial route both lookups through beforeF7Select.
        this.addItemClickListeners(new String[]{"advcontoolbarap", "tbmain"});
        BasedataEdit orgEdit = (BasedataEdit) this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
        BasedataEdit templatematerial = (BasedataEdit) this.getControl("templatematerial");
        templatematerial.addBeforeF7SelectListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parent page's cache may hold a "createOrg" id, used to default the create org.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        // 根据父页面，设置创建组织默认值
        if (parentView != null) {
            IPageCache parentPageCache = parentView.getService(IPageCache.class);
            if (parentPageCache.get("createOrg") != null) {
                String useOrg = parentPageCache.get("createOrg");
                this.getModel().setValue("createorg", useOrg);
            }
        }
        //设置申报日期默认值为系统当前时间
        this.getModel().setValue("filingdate", new Date());
        // 设置托底校验
        DynamicObjectCollection materialReleaseBillEntryList = (DynamicObjectCollection)this.getModel().getValue("billentry");
        int entrySize = materialReleaseBillEntryList.size();
        IPageCache pageCache = (IPageCache)this.getView().getService(IPageCache.class);
        // The proposer id is written to this page cache by propertyChanged when the proposer
        // changes; it is restored here if present.
        String userId = (String)pageCache.get("proposer");
        if (!StringUtils.isEmpty(userId)) {
            this.getModel().setValue("proposer", userId);
        }

        // The template material cell is disabled on every existing row; propertyChanged enables it
        // again on a row once a template is set there.
        for(int i = 0; i < entrySize; ++i) {
            this.getView().setEnable(Boolean.FALSE, i, new String[]{"templatematerial"});
        }

    }

    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = null;
        ChangeData cd = null;
        // Changes to baseunit, materialtype or group go to the last branch to re-resolve the
        // template; templatematerial and proposer are handled in the first branch, and all other
        // fields are ignored.
        if (!"baseunit".equals(propName) && !"materialtype".equals(propName) && !"group".equals(propName)) {
            if ("templatematerial".equals(propName)) {
                for (int i = 0; i < valueSet.length; ++i) {
                    int rowIndex = valueSet[i].getRowIndex();
                    // A row with a template material is a template row. Only such rows can be used
                    // as the source for copyline.
                    this.getModel().setValue("istempmaterial",valueSet[i].getNewValue() != null, rowIndex);
                    // 选择物料模板后，该行物料模板字段可编辑
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"templatematerial"});
                }
            } else if ("proposer".equals(propName)) {
                // Only the first change entry is read for the proposer.
                cd = valueSet[0];
                DynamicObject user = (DynamicObject)cd.getNewValue();
                if (user == null) {
                    return;
                }
                // The full user is reloaded so that its "entryentity" department rows are
                // available.
                DynamicObject userAll = BusinessDataServiceHelper.loadSingleFromCache(user.getPkValue(), user.getDynamicObjectType().getName());
                IPageCache pageCache = (IPageCache)this.getView().getService(IPageCache.class);
                pageCache.put("proposer", userAll.getString("id"));
                DynamicObjectCollection entryentitys = userAll.getDynamicObjectCollection("entryentity");
                if (entryentitys != null && entryentitys.size() > 0) {
                    DynamicObject dpt = null;
                    Iterator entryIterator = entryentitys.iterator();

                    // The first row with a department sets the org and the method returns; if rows
                    // exist but none has a department, the org is left unchanged, and if there are
                    // no rows it is cleared.
                    while(entryIterator.hasNext()) {
                        DynamicObject en = (DynamicObject)entryIterator.next();
                        dpt = en.getDynamicObject("dpt");
                        if (dpt != null) {
                            this.getModel().setValue("org", dpt.getPkValue());
                            return;
                        }
                    }
                } else {
                    this.getModel().setValue("org", (Object)null);
                }
            }
        } else {
            DynamicObject tempMaterial = null;
            for (int i = 0; i < valueSet.length; ++i) {
                newValue = valueSet[i].getNewValue();
                int rowIndex = valueSet[i].getRowIndex();
                //物料批量复制单选择物料模板
                tempMaterial = TemplateMaterialHelper.getTemplateMaterial(this.getModel(), this.getView(), newValue, rowIndex,valueSet[i]);
                // A null result clears the row's template; otherwise the template's primary key is
                // stored.
                this.getModel().setValue("templatematerial", tempMaterial == null ? null : tempMaterial.getPkValue(), rowIndex);
            }
        }
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        EntryGrid grid = (EntryGrid)this.getView().getControl("billentry");
        // Selected rows are read before the key is checked, but only the copyline branch uses
        // them.
        int[] rows = grid.getEntryState().getSelectedRows();
        if ("copyline".equals(key)) {
            // Exactly one source row must be selected.
            if (rows.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "MaterialReleaseBillPlugin_0", "bd-master-formplugin", new Object[0]));
                return;
            }
            boolean istempmaterial = false;
            DynamicObjectCollection billentry = grid.getModel().getEntryEntity("billentry");
            // The template-row check is skipped when the entry is null or empty.
            if (billentry != null && billentry.size() > 0) {
                DynamicObject dyn = billentry.get(rows[0]);
                istempmaterial = dyn.getBoolean("istempmaterial");
                if (!istempmaterial) {
                    this.getView().showTipNotification(ResManager.loadKDString("非模版物料，不允许关联复制行。", "MaterialReleaseBillPlugin_1", "bd-master-formplugin", new Object[0]));
                    return;
                }
            }

            // The callback action id "bd_insertentry" is the one closedCallBack matches before it
            // adds rows.
            FormShowParameter fsp = FormShowParameterUtil.getDynamicForm("bd_insertentry", (Map<String, Object>)null, new CloseCallBack(this, "bd_insertentry"), ShowType.Floating, "");
            this.getView().showForm(fsp);
        }

        if ("configproperties".equals(key)) {
            this.configproperties();
        }

    }

    private void configproperties() {
        ListShowParameter lsp = FormShowParameterUtil.getListShowParameter("bd_propertiesconfig", "bos_list", ShowType.MainNewTabPage, "_toolbar_");
        this.getView().showForm(lsp);
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionKey = closedCallBackEvent.getActionId();
        // The dialog is expected to return a map whose "integerfield" holds the number of rows to
        // add.
        Map<String, Integer> dataMap = (Map)closedCallBackEvent.getReturnData();
        EntryGrid grid = (EntryGrid)this.getView().getControl("billentry");
        // Rows are added only for the "bd_insertentry" callback with a positive count; a null map,
        // a missing count or a count of 0 does nothing.
        if (dataMap != null && dataMap.size() > 0 && dataMap.get("integerfield") != null && dataMap.get("integerfield") > 0 && "bd_insertentry".equals(actionKey)) {
            int[] rows = grid.getEntryState().getSelectedRows();
            DynamicObjectCollection billentry = grid.getModel().getEntryEntity("billentry");
            // The source row is whichever row is selected when the dialog closes.
            DynamicObject billEntryObject = billentry.get(rows[0]);
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // Row creation runs between beginInit and endInit on the form data model.
            model.beginInit();
            // The order of the fields fixes the value indexes: 0 applynumber, 1 materialname, 2
            // baseunit, 3 materialtype, 4 group, 5 templatematerial, 6 istempmaterial.
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("applynumber", new Object[0]);
            vs.addField("materialname", new Object[0]);
            vs.addField("baseunit", new Object[0]);
            vs.addField("materialtype", new Object[0]);
            vs.addField("group", new Object[0]);
            vs.addField("templatematerial", new Object[0]);
            vs.addField("istempmaterial", new Object[0]);

            // Runs once per requested row; for example, a count of 3 gives i = 2, 1, 0 and so
            // three identical rows, since i is not used in the values.
            for(int i = dataMap.get("integerfield") - 1; i >= 0; --i) {
                // Indexes 0 and 1 stay null, so each new row has a blank apply number and material
                // name.
                Object[] value = new Object[vs.getFields().size()];
                DynamicObject baseunit = billEntryObject.getDynamicObject("baseunit");
                // A missing base unit is written as 0 rather than null, and the same holds for
                // group and template below.
                value[2] = baseunit == null ? 0 : baseunit.getPkValue();
                value[3] = billEntryObject.get("materialtype");
                DynamicObject group = billEntryObject.getDynamicObject("group");
                value[4] = group == null ? 0 : group.getPkValue();
                DynamicObject templatematerial = billEntryObject.getDynamicObject("templatematerial");
                value[5] = templatematerial == null ? 0 : templatematerial.getPkValue();
                // The new rows are never template rows, so copyline rejects them as sources.
                value[6] = false;
                vs.addRow(value);
            }

            model.batchCreateNewEntryRow("billentry", vs);
            model.endInit();
            this.getView().updateView("billentry");
        }

    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        List<QFilter> qfs;
        if ("org".equals(fieldKey)) {
            // The org lookup is limited to the proposer's departments, and no filter is set when
            // there is no proposer.
            DynamicObject user = (DynamicObject)this.getModel().getValue("proposer");
            if (user == null) {
                return;
            }

            DynamicObject userAll = BusinessDataServiceHelper.loadSingleFromCache(user.getPkValue(), user.getDynamicObjectType().getName());
            DynamicObjectCollection entryentitys = userAll.getDynamicObjectCollection("entryentity");
            List<Long> ids = new ArrayList();
            if (entryentitys != null && entryentitys.size() > 0) {
                Iterator entryIterator = entryentitys.iterator();

                while(entryIterator.hasNext()) {
                    DynamicObject en = (DynamicObject)entryIterator.next();
                    DynamicObject dpt = en.getDynamicObject("dpt");
                    if (dpt != null) {
                        ids.add(dpt.getLong("id"));
                    }
                }
            } else {
                // A user with no department rows gets a filter of id in [0] instead of an
                // unfiltered list.
                ids.add(0L);
            }

            QFilter qf1 = new QFilter("id", "in", ids);
            qfs = new ArrayList();
            qfs.add(qf1);
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            showParameter.getListFilterParameter().setQFilters(qfs);
        } else if ("templatematerial".equals(fieldKey)) {
            // The template lookup keeps the bill's control strategy and status "C", and narrows by
            // the current row's material type and base unit when they are set.
            String ctrlstrategy = (String)this.getModel().getValue("ctrlstrategy");
            QFilter qf1 = new QFilter("ctrlstrategy", "=", ctrlstrategy);
            QFilter qf2 = new QFilter("status", "=", "C");
            qfs = new ArrayList();
            qfs.add(qf1);
            qfs.add(qf2);
            // The row is the entry's current row, not the selected rows used by copyline.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
            String materialType = (String)this.getModel().getValue("materialtype", rowIndex);
            DynamicObject baseunit = (DynamicObject)this.getModel().getValue("baseunit", rowIndex);
            if (!StringUtils.isEmpty(materialType)) {
                QFilter qf3 = new QFilter("materialtype", "=", materialType);
                qfs.add(qf3);
            }

            if (baseunit != null) {
                QFilter qf4 = new QFilter("baseunit", "=", baseunit.getPkValue());
                qfs.add(qf4);
            }

            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            showParameter.getListFilterParameter().setQFilters(qfs);
        }

    }

    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.getModel().setValue("filingdate", new Date());
        DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("billentry");
        if (entrys != null && entrys.size() > 0) {
            DynamicObject temp = null;
            Iterator entryIterator = entrys.iterator();

            while(entryIterator.hasNext()) {
                DynamicObject dyn = (DynamicObject)entryIterator.next();
                temp = dyn.getDynamicObject("templatematerial");
                // A copied template whose status is not "C" is cleared, the same status the
                // template F7 allows.
                if (temp != null && !"C".equals(temp.getString("status"))) {
                    dyn.set("templatematerial", (Object)null);
                }

                // modelnum is cleared on every copied row.
                dyn.set("modelnum", (Object)null);
            }
        }

    }

    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        RowDataEntity[] rows = e.getRowDataEntities();
        int rowCount = rows.length;

        for(int index = 0; index < rowCount; ++index) {
            RowDataEntity row = rows[index];
            // Any new row that lacks a base unit, a group or a material type gets its template
            // cell disabled.
            if (row.getDataEntity().getDynamicObject("baseunit") == null || row.getDataEntity().getDynamicObject("group") == null || StringUtils.isEmpty(row.getDataEntity().getString("materialtype"))) {
                this.getView().setEnable(Boolean.FALSE, row.getRowIndex(), new String[]{"templatematerial"});
            }
        }

    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate oper = (FormOperate)args.getSource();
        // Only save and submit are checked.
        if ("save".equals(oper.getOperateKey()) || "submit".equals(oper.getOperateKey())) {
            // If any one of these eight entities uses the new model, the operation is cancelled.
            if (BaseDataCommonService.isNewModel("bd_material") || BaseDataCommonService.isNewModel("bd_materialsalinfo") || BaseDataCommonService.isNewModel("bd_materialinventoryinfo") || BaseDataCommonService.isNewModel("bd_materialpurchaseinfo") || BaseDataCommonService.isNewModel("bd_materialmftinfo") || BaseDataCommonService.isNewModel("bd_inspect_cfg") || BaseDataCommonService.isNewModel("bd_materialcalinfo") || BaseDataCommonService.isNewModel("mpdm_materialplan")) {
                this.getView().showTipNotification(ResManager.loadKDString("物料批量复制单暂不支持新管控策略模型。", "MaterialReleaseBillPlugin_2", "bd-master-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }

    }
}
