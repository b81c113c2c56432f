/*
 * A dialog for choosing the accounting, plan, simulation and multi-simulation cost types that go
 * with one cost type, driven by custom parameters from the form that opens it. registerListener
 * wires the OK button and, when parameters exist, adds picker filters by type code, currency and
 * the organisation's base data control. beforeBindData fills the fields from the parameters and
 * locks the field for the cost type's own type. On OK, click gathers the chosen ids and runs three
 * checks in a fixed order, and it returns a map to the parent and closes only if all of them pass.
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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Implements ClickListener so that click receives the OK button event registered in
 * registerListener.
 */
public class CostTypeSettingEditPlugin extends AbstractFormPlugin implements ClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, pressing OK would never reach click, and nothing would be
        // validated or returned.
        Button confirm = this.getView().getControl("btnok");
        confirm.addClickListener(this);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // Picker filters are added only when the opener passed custom parameters. Each lambda
        // keeps the same params map and reads it when the picker opens, not when it is registered.
        if(params != null){
            //核算成本类型
            BasedataEdit accountCost = (BasedataEdit)this.getControl("accountcost");
            accountCost.addBeforeF7SelectListener((BeforeF7SelectEvent evt) ->{
                ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
                ListFilterParameter filterParameter = param.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                // The accounting picker lists only records whose type is "0". The plan picker uses
                // "2" and both simulation pickers use "1", all limited to the currency held under
                // the "currey" key.
                qFilters.add(new QFilter("type","=","0"));
                qFilters.add(new QFilter("currency","=",params.get("currey")));
                // When no base data filter comes back, only the type and currency conditions limit
                // the list.
                QFilter baseDataFilter = getCtrlBaseDataFilter(params);
                if (baseDataFilter != null) {
                    qFilters.add(baseDataFilter);
                }
            });
            //计划成本类型
            BasedataEdit planCost = (BasedataEdit)this.getControl("plancost");
            planCost.addBeforeF7SelectListener((BeforeF7SelectEvent evt) ->{
                ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
                ListFilterParameter filterParameter = param.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                qFilters.add(new QFilter("type","=","2"));
                qFilters.add(new QFilter("currency","=",params.get("currey")));
                QFilter baseDataFilter = getCtrlBaseDataFilter(params);
                if (baseDataFilter != null) {
                    qFilters.add(baseDataFilter);
                }
            });
            //模拟成本类型
            BasedataEdit simulationCost = (BasedataEdit)this.getControl("simulationcost");
            simulationCost.addBeforeF7SelectListener((BeforeF7SelectEvent evt) ->{
                ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
                ListFilterParameter filterParameter = param.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                qFilters.add(new QFilter("type","=","1"));
                qFilters.add(new QFilter("currency","=",params.get("currey")));
                QFilter baseDataFilter = getCtrlBaseDataFilter(params);
                if (baseDataFilter != null) {
                    qFilters.add(baseDataFilter);
                }
            });

            //多模拟成本类型
            MulBasedataEdit mulsimulationcost = (MulBasedataEdit)this.getControl("mulsimulationcost");
            // The multi-select picker uses the same type "1" filter as the single simulation
            // picker, so both offer the same set of records.
            mulsimulationcost.addBeforeF7SelectListener((BeforeF7SelectEvent evt) ->{
                ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
                ListFilterParameter filterParameter = param.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                qFilters.add(new QFilter("type","=","1"));
                qFilters.add(new QFilter("currency","=",params.get("currey")));
                QFilter baseDataFilter = getCtrlBaseDataFilter(params);
                if (baseDataFilter != null) {
                    qFilters.add(baseDataFilter);
                }
            });
        }
    }

    /**
     * Builds the base data control filter for cad_costtype. The organisation id comes from
     * "useorg" through its string form (for example Integer 100 becomes "100" and then 100L), or
     * from the request context's organisation when "useorg" is absent. A value that is not numeric
     * throws NumberFormatException.
     */
    private static QFilter getCtrlBaseDataFilter(Map<String, Object> params) {
        Object useOrg = params.get("useorg");
        Long currAcctOrg;
        if (useOrg != null) {
            currAcctOrg = Long.parseLong(String.valueOf(useOrg));
        } else {
            currAcctOrg = RequestContext.getOrCreate().getOrgId();
        }
        return BaseDataServiceHelper.getBaseDataFilter("cad_costtype", currAcctOrg);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        if(params!=null){
            IDataModel model = this.getModel();
            // "type" must be present in params, since toString is called on it directly.
            String type = params.get("type").toString();
            Object id = params.get("id");
            Object accountCost = params.get("accountcost");
            if(accountCost != null){
                model.setValue("accountcost",accountCost);
                // The accounting field stays editable only while no cad_calceffectiveresult row
                // references this cost type.
                this.getView().setEnable(!this.costTypeHasUsed(Long.parseLong(accountCost.toString()),"0"), "accountcost");
            }
            Object simulationCost = params.get("simulationcost");
            if(simulationCost != null){
                model.setValue("simulationcost",simulationCost);
            }
            Object planCost = params.get("plancost");
            if(planCost != null){
                model.setValue("plancost",planCost);
                // Any type argument other than "0" makes costTypeHasUsed look in the plan cost
                // calculation log, so the plan field locks once that log references the plan cost
                // type.
                this.getView().setEnable(!this.costTypeHasUsed(Long.parseLong(planCost.toString()),"1"), "plancost");
            }
            Object mulsimulationcost = params.get("mulsimulationcost");
            if(mulsimulationcost != null){
                // The parameter is cast to a list of ids and passed as an array, the form the
                // multi-basedata field is set with here.
                List<Long> mulSimulationCostIds = (List<Long>) mulsimulationcost;
                model.setValue("mulsimulationcost",mulSimulationCostIds.toArray());
            }

            //按当前成本类型回填并锁定对应字段
            if("0".equals(type)){
                model.setValue("accountcost",id);
                this.getView().setEnable(false, "accountcost");
            }else if("1".equals(type)){
                model.setValue("simulationcost",id);
                this.getView().setEnable(false, "simulationcost");
            }else{
                model.setValue("plancost",id);
                this.getView().setEnable(false, "plancost");
            }


        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Only the OK button is handled; clicks from other controls fall through and do nothing.
        if(key.equals("btnok")){
            IDataModel model = this.getModel();
            Map<String, Object> returnMap = new HashMap<>(5);
            Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
            // The opener must store "id" as a Long, or this cast fails.
            Long id = (Long)params.get("id");
            returnMap.put("accountCost",model.getDataEntity().getLong("accountcost.id"));
            returnMap.put("planCost",model.getDataEntity().getLong("plancost.id"));
            returnMap.put("simulationCost",model.getDataEntity().getLong("simulationcost.id"));
            returnMap.put("id",id);

            //多模拟成本类型
            DynamicObjectCollection mulSimulationCosts = model.getDataEntity().getDynamicObjectCollection("mulsimulationcost");
            List<Long> mulSimulationCostIds = new ArrayList<>(10);
            // Rows whose base data id CadEmptyUtils judges empty are left out of the returned
            // list.
            for (DynamicObject mulSimulationCost : mulSimulationCosts) {
                long simulationCostId = mulSimulationCost.getLong("fbasedataid_id");
                if (!CadEmptyUtils.isEmpty(simulationCostId)) {
                    mulSimulationCostIds.add(simulationCostId);
                }
            }

            // In the "aca" app, when no default simulation cost is chosen, the multi-simulation
            // list is cleared, so an empty list is returned.
            if("aca".equals(this.getView().getFormShowParameter().getAppId())
                    && CadEmptyUtils.isEmpty(model.getDataEntity().getLong("simulationcost.id"))) {
                mulSimulationCostIds.clear();
            }

            returnMap.put("mulsimulationCost", mulSimulationCostIds);
            // The list is also written into the opener's custom params, because
            // uniqueMulCostTypeCheck reads it from there. It must be stored before the checks run.
            params.put("mulsimulationCost", mulSimulationCostIds);
            // The && chain stops at the first failed check. That check has already shown its tip,
            // later checks do not run, and the dialog stays open.
            if(this.uniquenessCheck(params) && checkDefaultSimulationCost(mulSimulationCostIds
                    , model.getDataEntity().getDynamicObject("simulationcost")
                    , this.getView().getFormShowParameter().getAppId())
                    && uniqueMulCostTypeCheck(params, getView().getFormShowParameter().getAppId())){
                this.getView().returnDataToParent(returnMap);
                this.getView().close();
            }

        }
    }


    /**
     * 即时核算不校验
     * 默认模拟成本，必须是多模拟成本组里的，否则提示
     */
    private boolean checkDefaultSimulationCost(List<Long> mulSimulationCostIds, DynamicObject defaultSimulationCost, String appId) {
        // Checks are skipped for the "aca" app.
        if ("aca".equals(appId)) {
            return Boolean.TRUE;
        }
        // Fails when a default simulation cost is chosen but its id is not in the multi list. For
        // example, default id 7 with a list of [3, 5] shows its number and name in a tip and
        // returns false.
        if (defaultSimulationCost != null && !CadEmptyUtils.isEmpty(defaultSimulationCost) && !mulSimulationCostIds.contains(defaultSimulationCost.getLong("id"))) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("默认模拟成本“编码：%1$s；名称：%2$s”需包含在模拟成本中。", "CostTypeSettingEditPlugin_5", "bd-macc-formplugin"
                    , new Object[0]), defaultSimulationCost.getString("number"), defaultSimulationCost.getString("name")));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Checks whether the chosen accounting or plan cost type is already bound in the entry of some
     * other cost type. The query runs only when both ids are non-empty; otherwise the check
     * passes.
     */
    private boolean uniquenessCheck(Map<String, Object> params){
        IDataModel model = this.getModel();
        Long accountId = model.getDataEntity().getLong("accountcost.id");
        Long planId = model.getDataEntity().getLong("plancost.id");
        String type = params.get("type").toString();
        Set<Long> ids = new HashSet<>(5);
        ids.add(planId);
        ids.add(accountId);
        boolean checkPass = true;
        if (!CadEmptyUtils.isEmpty(accountId) && !CadEmptyUtils.isEmpty(planId)) {
            QFilter filter = null;
            // For type "0" it searches for the plan id, for "1" for either id, and for any other
            // type for the accounting id.
            if("0".equals(type)){
                filter = new QFilter("costtypeentry.costtype", "=", planId);
            }else if("1".equals(type)){
                filter = new QFilter("costtypeentry.costtype", "in", ids);
            }else{
                filter = new QFilter("costtypeentry.costtype", "=", accountId);
            }
            // The chosen cost types themselves are excluded, and records of type "1" are never
            // treated as conflicts.
            filter.and("id", "not in", ids);
            filter.and("type", "!=", "1");
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costtype", "id,number,name,type,costtypeentry.costtype.name costTypeName", new QFilter[]{filter});
            if (!CadEmptyUtils.isEmpty(dynamicObjects)) {
                checkPass = false;
                StringBuilder sb = new StringBuilder();
                // Each matching row adds one message naming the bound entry and its owner's number
                // and name. All messages are shown together in a single tip.
                for (DynamicObject dynamicObject : dynamicObjects) {
                    sb.append(String.format(ResManager.loadKDString("%1$s已被“%2$s/%3$s”成本类型绑定，请选择其他成本类型。", "CostTypeSettingEditPlugin_3"
                            , "bd-macc-formplugin", new Object[0])
                            , dynamicObject.getString("costTypeName")
                            , dynamicObject.getString("number")
                            , dynamicObject.getString("name")));
                }
                this.getView().showTipNotification(sb.toString());
            }
        }
        return checkPass;
    }

    /***
     * 校验所选多模拟成本类型未被其他核算成本类型引用
     * 即时核算不校验
     */
    private boolean uniqueMulCostTypeCheck(Map<String, Object> params, String appId) {
        if ("aca".equals(appId)) {
            return Boolean.TRUE;
        }
        IDataModel model = this.getModel();
        Long accountId = model.getDataEntity().getLong("accountcost.id");
        String type = params.get("type").toString();
        List<Long> mulSimulationCostIds = (List<Long>)params.get("mulsimulationCost");
        // The check applies only when an accounting cost type and at least one simulation cost
        // type are selected.
        if (!CadEmptyUtils.isEmpty(accountId) && !CadEmptyUtils.isEmpty(mulSimulationCostIds)) {
            // Only cost types of type "0" or "2" are checked; any other type passes.
            if (!"0".equals(type) && !"2".equals(type)) {
                return Boolean.TRUE;
            }
            // Finds accounting cost types (type "0"), other than the chosen one, whose entries
            // include any selected simulation id.
            QFilter filter = new QFilter("costtypeentry.costtype", "in", mulSimulationCostIds);
            filter.and("id", "!=", accountId);
            filter.and("type", "=", "0");
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costtype",
                    "id,number,name,type,costtypeentry.costtype.number costTypeNumber,costtypeentry.costtype.name costTypeName", new QFilter[]{filter});

            if (CadEmptyUtils.isEmpty(dynamicObjects)) {
                return Boolean.TRUE;
            }
            // Grouping by the accounting type's "number@name" with a set of simulation
            // "number@name" values collapses duplicate rows. For example, two rows (A01, Acct, S1)
            // yield one message.
            Map<String, Set<String>> infoMap = new HashMap<>(16); //"number@name" 核算成本类型信息 : 模拟成本类型信息集合
            for (DynamicObject dynamicObject : dynamicObjects) {
                String number = dynamicObject.getString("number");
                String name = dynamicObject.getString("name");
                String key = number + "@" + name;
                String value = dynamicObject.getString("costTypeNumber") + "@" + dynamicObject.getString("costTypeName");
                infoMap.computeIfAbsent(key, p -> new HashSet<>()).add(value);
            }
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Set<String>> info : infoMap.entrySet()) {
                String hsCostTypeStr = info.getKey();
                // The key and each value are split back on "@", with the number at index 0 and the
                // name at index 1 for the message.
                String[] hsCostType = hsCostTypeStr.split("@");
                Set<String> mnCostTypeStrs = info.getValue();
                for (String mnCostTypeStr : mnCostTypeStrs) {
                    String[] mnCostType = mnCostTypeStr.split("@");
                    sb.append(String.format(ResManager.loadKDString("模拟成本类型“编码：%1$s、名称：%2$s”在核算成本类型“编码：%3$s、名称：%4$s”下存在，请先在对应核算成本类型下删除该模拟成本类型。", "CostTypeSettingEditPlugin_4"
                            , "bd-macc-formplugin", new Object[0])
                            , mnCostType[0]
                            , mnCostType[1]
                            , hsCostType[0]
                            , hsCostType[1]));
                }
            }

            // If no message was built, the check passes without showing a tip.
            if (CadEmptyUtils.isEmpty(sb.toString())) {
                return Boolean.TRUE;
            }
            this.getView().showTipNotification(sb.toString());
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    //成本类型是否已被成本计算结果或计划成本计算日志引用
    private boolean costTypeHasUsed(long costType, String type){
        String entityNum = "";
        QFilter filter = null;
        if("0".equals(type)){
            entityNum = "cad_calceffectiveresult";
            filter = new QFilter("costtype", "=", costType);
        }else{
            entityNum = "sca_plancostcalclog";
            filter = new QFilter("plancosttype", "=", costType);
        }
        return QueryServiceHelper.exists(entityNum, new QFilter[]{filter});
    }
}
