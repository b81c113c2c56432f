/*
 * Shows, on a lot record, that lot's move-track history: after a load it copies the matching
 * bd_lotmovetrack rows into the entry "entryentity" and limits the "billlistap" list to rows whose
 * lot equals the record id. Entry filling only happens when the form's runtime metadata gives that
 * entry a non-empty visible setting. The list filter comes from two listeners. This plugin's own
 * setFilter reads the current id on each request. An anonymous listener, registered once, adds
 * whatever filter the lotTrackFilter field holds at that moment. A new record stores lot 0 in that
 * field, and each later load replaces it with the record's id.
 */
package kd.bd.sbd.formplugin.lot;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @desc 批号维护界面插件做表体的点对点关联
 */
public class LotMainFilePlugin extends AbstractBasePlugIn implements SetFilterListener {

    /**
     * Track columns copied into the entry. Each source column maps to an entry field with the same
     * name prefixed by "e", for example "qty" to "eqty". The same list builds the query's select
     * string.
     */
    private static String[] COLS = {"movedirect", "billentity", "billno", "billdate", "dseq", "qty", "unit",
            "srcsupplier", "srcbizorg", "srcdept", "srcwarehouse", "srclocation", "descustomer", "desbizorg", "desdept",
            "deswarehouse", "deslocation", "srclot", "createtime"};

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // A new record is given lot value 0 for the list filter before any load supplies a real
        // id.
        QFilter filter = new QFilter("lot", "=", 0); // 设置过滤条件
        this.setLotTrackListQueryFilter(filter);
    }

    @Override
    public void registerListener(EventObject e) {
        BillList control = (BillList) this.getControl("billlistap");
        // Adds a filter on lot equal to the current id each time the list asks for its filter,
        // independent of the lotTrackFilter listener.
        control.addSetFilterListener(this);
        super.registerListener(e);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // The same id value drives both the entry query and the list filter below.
        Object pkId = this.getModel().getValue("id");

        QFilter filters = new QFilter("lot", "=", pkId); // 设置过滤条件

        Map<String, String> entryVisibleMap = new HashMap(2);       
        
        MainEntityType mainType = this.getModel().getDataEntityType();
        // Reads the form's runtime metadata by the entity name to find how the entry control's
        // visibility is configured.
        FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);
        // 获取表格可见控制
        for (@SuppressWarnings("rawtypes")
        ControlAp item : formMeta.getItems()) {
            // Only the first control keyed "entryentity" is recorded, and the search stops there.
            if (item.getKey().equals("entryentity")) {
            	entryVisibleMap.put(item.getKey(), item.getVisible());
            	break;
            }
        }

        // 只有控制可见时才赋值
        if(StringUtils.isNotEmpty(entryVisibleMap.get("entryentity"))) {
        	// 获取批号数据
            DynamicObjectCollection dataEntities = QueryServiceHelper.query("bd_lotmovetrack", getSelectors(),
                    new QFilter[] {filters}, "id desc");

            // When the query returns nothing, the existing entry rows are left as they are.
            if (dataEntities != null && !dataEntities.isEmpty()) {

                // 删除旧的分录数据
                this.getModel().deleteEntryData("entryentity");
                // Each returned row index serves both as the entry row and as the position in the
                // query result. This only lines up because the entry was emptied just before.
                int[] sec = getModel().batchCreateNewEntryRow("entryentity", dataEntities.size());
                for (int idx : sec) {
                    DynamicObject row = dataEntities.get(idx);
                    for (String col : COLS) {
                        this.getModel().setValue("e" + col, row.get(col), idx);
                    }
                }
            }
        }
        // Runs even when the entry was not refilled, so the list always follows the loaded id.
        this.setLotTrackListQueryFilter(filters);

        // Filling the entry here is display only, so the record is marked unchanged and no
        // unsaved-change state is left behind.
        this.getModel().setDataChanged(false);

    }

    /**
     * Builds a comma-separated select list from COLS with ",id" appended:
     * "movedirect,billentity,...,createtime,id".
     */
    private String getSelectors() {
        StringBuilder sb = new StringBuilder();
        for (String col : COLS) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(col);
        }
        sb.append(",id");
        return sb.toString();
    }

    /**
     * The latest lot filter. The anonymous listener reads it when each filter event fires, not
     * when it is registered.
     */
    private QFilter lotTrackFilter;

    private void setLotTrackListQueryFilter(QFilter filter) {
        // 1. 获取 billlistap 控件
        BillList billList = (BillList)this.getControl("billlistap");

        // 2. 添加 SetFilterListener, once: a later create or load only replaces the filter it adds
        boolean added = lotTrackFilter != null;
        // Storing the filter before the early return lets the listener that is already registered
        // pick up the new value.
        lotTrackFilter = filter;
        if (added) {
            return;
        }
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent setFilterEvent) {
                setFilterEvent.addCustomQFilter(lotTrackFilter);
            }
        });
    }

    /**
     * Casts the id to Long, so the model's "id" value must be a Long or null.
     */
    public void setFilter(SetFilterEvent evt) {
        Long pkId = (Long)this.getModel().getValue("id");

        QFilter filters = new QFilter("lot", "=", pkId); // 设置过滤条件

        evt.addCustomQFilter(filters);

    }
}
