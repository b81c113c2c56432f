/*
 * This list plugin serves cost type records ("cad_costtype"). It narrows the list rows and adjusts
 * the columns according to the app id. It also runs the "relation" operation: it checks that
 * exactly one row is selected, then opens a modal settings form seeded with that record's current
 * links. When that form closes, it rewrites the link entries ("costtypeentry") of every record
 * involved. The page cache key "useorg" is written by the filter search and read when the form is
 * opened. On close, the edited record's old links are cleared first, then non-"1" records get new
 * entries, then type "1" records are rebuilt from whoever references them, and the list is
 * refreshed.
 */
package kd.bd.macc.formplugin.costtype;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.macc.common.constant.CommonConstant;
import kd.bd.macc.common.helper.CostTypeHelper;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bd.macc.common.utils.ListViewUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 成本类型列表插件
 */
public class CostTypeListEditPlugin extends AbstractListPlugin {

    /**
     * The app-number filter from CostTypeHelper is added for every app; the extra filters below
     * depend only on the app id, and other apps get no extra filter.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(CostTypeHelper.getCostTypeByAppNum(this.getView()));


        // 模拟成本应用下去掉会计成本类型数据
        if ("sca".equals(this.getView().getFormShowParameter().getAppId())){
            // In "sca" the single fixed accounting cost type id from CommonConstant is removed
            // from the list.
            e.getQFilters().add(new QFilter("id", "!=", CommonConstant.ACA_COST_TYPE_ID));
        }else if ("aca".equals(this.getView().getFormShowParameter().getAppId()))
        {
            // 计划成本只需要展示计划成本或者模拟成本（模拟成本只展示核算成本类型对应的默认模拟成本类型）
            QFilter planFilter = new QFilter("costtypeentry.costtypeattr","=", "2"); // 计划
            QFilter filter = new QFilter("costtypeentry.costtypeattr","=", "1"); // 模拟
            filter.and(new QFilter("costtypeentry.default","=",Boolean.TRUE));
            QFilter entryFilter = new QFilter("costtypeentry.costtypeattr","is null", null);
            // For "aca" a row passes if one of its entries has attribute "2", or attribute "1"
            // with default set, or no attribute at all.
            e.getQFilters().add(planFilter.or(filter).or(entryFilter));
        }
    }

    /**
     * Only a non-null use org is cached, so clearing that filter keeps the previously cached
     * value; showCostTypeSetting passes this value to the settings form.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Object filterValue = args.getFilterValue("useorg.id");
        if (filterValue != null) {
            this.getPageCache().put("useorg",String.valueOf(filterValue));
        }
    }
    /**
     * In "sca" the columns stay as defined; in every other app the "type" column loses sorting and
     * filtering and "isupdate" is hidden.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        if ("sca".equals(this.getView().getFormShowParameter().getAppId())){
            return;
        }
        List<IListColumn> listColumns = args.getListColumns();
        listColumns.forEach(e->{
            String fieldKey = e.getListFieldKey();
            if ("type".equals(fieldKey))
            {
                e.setColumnOrderAndFilter(false);
            }
        });
        // 隐藏是否更新列
        ListViewUtils.hiddenListColumn(args, Sets.newHashSet("isupdate"));
    }

    public void afterCreateNewData(EventObject e) {
        this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        // Selected keys go into a set, so several rows with the same key count as one id; zero or
        // more than one distinct id cancels the operation with a tip.
        if ("relation".equals(operateKey))
        {
            // 成本类型关联
            Set<Long> ids = new HashSet<>(10);
             // 获取选中行成本类型id
            ListSelectedRowCollection listSelectedData = e.getListSelectedData();
            for (ListSelectedRow listSelectedDatum : listSelectedData) {
                // The primary key is turned into a long through its string form, so a non-numeric
                // key throws NumberFormatException here.
                ids.add(Long.parseLong(String.valueOf(listSelectedDatum.getPrimaryKeyValue())));
            }
            if (ids.size()!=1)
            {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("仅支持选中一条数据进行关联操作。", "CostTypeListEditPlugin_0", "bd-macc-formplugin", new Object[0]));
                return;
            }

            for (Long id : ids) {
                // The loop body runs once, since the set holds exactly one id. A type "1" record
                // is refused in "sca" and "aca" with different messages; in any other app it goes
                // on to showCostTypeSetting.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "cad_costtype");
                // 选中模拟成本进行关联
                if ("1".equals(dynamicObject.getString("type")) && "sca".equals(this.getView().getFormShowParameter().getAppId()))
                {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("模拟成本不支持关联操作，请选择核算成本关联对应的模拟成本。", "CostTypeListEditPlugin_1", "bd-macc-formplugin", new Object[0]));
                    return ;
                }
                // 选中模拟成本，计划成本不支持关联操作
                else if ("1".equals(dynamicObject.getString("type")) && "aca".equals(this.getView().getFormShowParameter().getAppId()))
                {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("模拟成本不支持关联操作，请选择计划成本关联对应的模拟成本。", "CostTypeListEditPlugin_2", "bd-macc-formplugin", new Object[0]));
                    return ;
                }
                // 成本类型关联
                showCostTypeSetting(id);
            }

        }
    }


    /**
     * 显示成本类型关联设置页面
     * @param id
     */
    private void showCostTypeSetting(Long id) {

        // The record is loaded again here, because only its id is passed in.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "cad_costtype");
        FormShowParameter parameter = new FormShowParameter();
        // "aca" uses its own settings form; every other app uses the shared one.
        if ("aca".equals(this.getView().getFormShowParameter().getAppId()))
        {
            parameter.setFormId("cad_costtypesettingforaca");
        }else {
            parameter.setFormId("cad_costtypesetting");
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> map = new HashMap<>();
        // This may be null when no filter search has cached a use org.
        map.put("useorg", this.getPageCache().get("useorg"));
        map.put("type",dynamicObject.getString("type"));
        map.put("id",dynamicObject.getLong("id"));
        map.put("currey",dynamicObject.getLong("currency.id"));

        // 获取会计成本，模拟成本，计划成本
        DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("costtypeentry");
        // Attributes "0" and "2" fill single keys, so the last matching entry wins. Every
        // attribute "1" entry goes into the list, and the ones flagged default also set
        // "simulationcost".
        List<Long> mulSimulationCostIds = new ArrayList<>(10);
        for (DynamicObject dyn : dynamicObjects) {
            String type = dyn.getString("costtypeattr");
            Long costId = dyn.getLong("costtype.id");
            Boolean defaultSimulationCost = dyn.getBoolean("default");
            // Entries without a linked cost type are skipped and sent nowhere.
            if (CadEmptyUtils.isEmpty(costId))
            {
                continue;
            }
            if ("0".equals(type))
            {
                map.put("accountcost",costId);
            }

            if("1".equals(type))
            {
                if (defaultSimulationCost)
                {
                    map.put("simulationcost",costId);
                }
                mulSimulationCostIds.add(costId);
            }
            if ("2".equals(type))
            {
                map.put("plancost",costId);
            }
        }
        map.put("mulsimulationcost",mulSimulationCostIds);
        parameter.setCustomParams(map);
        // The action id must match the one checked in closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "costTypeRelationBack"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("costTypeRelationBack".equals(e.getActionId()))
        {
            // A null result means nothing is changed and the list is not refreshed.
            Map<String,Object> returnData = (Map<String,Object>) e.getReturnData();
            if (returnData!=null)
            {
                Long defaultId = 0L;
                Set<Long> idSet = new HashSet<>(5);
                // Every key except "mulsimulationCost" is parsed as a long, including "id" for the
                // edited record itself, so that record joins idSet. For example, id 10, another
                // key 20, simulationCost 30 and mulsimulationCost [30,31] give idSet {10,20,30,31}
                // and defaultId 30.
                for (Map.Entry<String, Object> entry : returnData.entrySet()) {
                    if ("mulsimulationCost".equals(entry.getKey()))
                    {
                        List<Long> value = (List<Long>) entry.getValue();
                        idSet.addAll(value);
                        continue;
                    }
                    Long value = Long.parseLong(String.valueOf(entry.getValue()));
                    if ("simulationCost".equals(entry.getKey()))
                    {
                        defaultId = value;
                    }
                    if (CadEmptyUtils.isEmpty(value))
                    {
                        continue;
                    }
                    idSet.add(value);
                }
                // 收集需单独处理的模拟成本类型id
                Set<Long> simulationCostSet = new HashSet<>(2);
                // 先清除当前行以前关联关系
                clearRelationType(Long.parseLong(String.valueOf(returnData.get("id"))),simulationCostSet);
                // 遍历所有成本类型id，获取对应类型值
                Map<Long, String> attrMap = getAttrMap(idSet);
                // Each id in idSet is linked to every other id. With {10,20,30,31}, record 20 gets
                // entries for 10, 30 and 31, and 30 is marked default. clearRelationType has
                // already saved the cleared entries of the edited record and its old non-"1"
                // partners. Records that were not linked before keep their existing entries and
                // have the new ones appended.
                for (Long id : idSet) {
                    Set<Long> ids = new HashSet<>(5);
                    for (Long relationId : idSet) {
                        if (id.longValue() == relationId.longValue())
                        {
                            continue;
                        }
                        ids.add(relationId);
                    }
                    // This is empty only when idSet holds a single id, and then nothing is linked
                    // for it.
                    if (ids.isEmpty())
                    {
                        continue;
                    }
                    // Loading after clearRelationType has saved makes this see the cleared entries
                    // rather than the old ones.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "cad_costtype");
                    // 模拟成本关联成本类型放入最后定义处理
                    if ("1".equals(dynamicObject.getString("type")))
                    {
                        // Type "1" records are skipped here and rebuilt by dealSimulationCostType
                        // after all other saves.
                        simulationCostSet.add(id);
                        continue;
                    }
                    DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("costtypeentry");
                    for (Long reId : ids) {
                        DynamicObject reObj = entry.addNew();
                        reObj.set("costtype",reId);
                        // The link's attribute is the linked record's own "type" value from
                        // getAttrMap; an id missing from that map gives null.
                        reObj.set("costtypeattr",attrMap.get(reId));
                        if (reId.equals(defaultId))
                        {
                            reObj.set("default",Boolean.TRUE);
                        }
                    }
                    // 保存
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                }

                // 处理模拟成本类型数据，按引用它的成本类型重建其关联
                dealSimulationCostType(simulationCostSet);
                // The list is refreshed so the saved links show.
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 处理模拟成本类型数据，按引用它的成本类型重建其关联
     * @param simulationCostSet
     */
    private void dealSimulationCostType(Set<Long> simulationCostSet) {
        // Each collected record's entries are replaced by reverse links. Every cost type whose
        // entries point to it becomes one entry carrying that cost type's "type". It runs after
        // the saves in closedCallBack, so the query sees the new links.
        if (!CadEmptyUtils.isEmpty(simulationCostSet))
        {
            for (Long simulationCostId : simulationCostSet) {
                QFilter qFilter = new QFilter("costtypeentry.costtype", "=", simulationCostId); // 查询关联了该模拟成本的成本类型
                DynamicObject simulationCostDy = BusinessDataServiceHelper.loadSingle(simulationCostId, "cad_costtype");
                DynamicObjectCollection entry = simulationCostDy.getDynamicObjectCollection("costtypeentry");
                // 删除原有数据
                entry.clear();
                // When nothing references the record, its entries stay cleared and it is saved
                // empty.
                DynamicObjectCollection costTypeDc = QueryServiceHelper.query("cad_costtype", "id,type", qFilter.toArray());
                if (!CadEmptyUtils.isEmpty(costTypeDc))
                {
                    for (DynamicObject reDy : costTypeDc) {
                        DynamicObject reObj = entry.addNew();
                        reObj.set("costtype",reDy.getLong("id"));
                        reObj.set("costtypeattr",reDy.getString("type"));
                    }
                }
                // 保存模拟成本类型
                SaveServiceHelper.save(new DynamicObject[]{simulationCostDy});

            }
        }
    }

    /**
     * 获取成本类型类别数据
     * @param idSet
     * @return
     */
    private Map<Long, String> getAttrMap(Set<Long> idSet) {
        Map<Long, String> map = new HashMap<>(5);
        // One query fetches the types of all ids at once; ids with no matching record are simply
        // absent from the map.
        QFilter filter = new QFilter("id", "in", idSet);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costtype", "id,type", new QFilter[]{filter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            map.put(dynamicObject.getLong("id"),dynamicObject.getString("type"));
        }
        return map;
    }

    /**
     * 清除关联数据
     * @param id
     */
    private void clearRelationType(Long id, Set<Long> simulationCostSet) {
        // The edited record is reloaded from storage, so any unsaved view state is not used.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "cad_costtype");
        DynamicObjectCollection relationTypes = dynamicObject.getDynamicObjectCollection("costtypeentry");
        // Every non-"1" partner has all its entries cleared and saved, including links to records
        // outside this group. Type "1" partners are only collected, and dealSimulationCostType
        // rebuilds them later.
        for (DynamicObject relationType : relationTypes) {
            long reId = relationType.getLong("costtype.id");
            // An entry with an empty link has no partner to clear.
            if (CadEmptyUtils.isEmpty(Long.valueOf(reId)))
            {
                continue;
            }
            // 拿到reId自己身上存在的关联，对其进行清空
            DynamicObject dyn = BusinessDataServiceHelper.loadSingle(Long.valueOf(reId), "cad_costtype");
            DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("costtypeentry");
            // 对模拟成本类型关联记录处理
            if ("1".equals(dyn.getString("type")))
            {
                // 收集模拟成本id
                simulationCostSet.add(reId);
                continue;
            }
            entryCol.clear();
            SaveServiceHelper.save(new DynamicObject[]{dyn});
        }
        // 清空当前成本类型的关联
        relationTypes.clear();
        // The edited record is saved with an empty entry list before closedCallBack writes its new
        // links.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

    }
}
