/*
 * Narrows the values offered in the F7 selection list of a flex (auxiliary property) field to
 * those enabled for the currently selected material. Before the list opens, beforeFlexItemF7 runs
 * the base class logic, picks a handler by the type of the source control, and then passes the
 * same event to the plugins registered under the extension key. Both handlers read the material
 * from the flex property's base field, find the bd_auxproperty record whose flexfield matches the
 * control's alias, and collect the enabled value ids from bd_auxptyvalue. They then install an "id
 * in" filter on the list. The assistant-data handler also intersects those ids with the detail ids
 * of the property's assistant data group.
 */
package kd.bd.master.mservice;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.field.AssistantFlexEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.flex.AbstractFlexBasedataService;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.bd.basedata.service.IFlexBasedataServiceExpand;

/**
 * @类描述: 辅助属性F7
 */
public class FlexBasedataServiceImpl extends AbstractFlexBasedataService {

    /**
     * 存储插件id
     */
    private static final String SYS_BASEDATA_FLEX_QFILTER = "SYS_BASEDATA_FLEX_QFILTER";

    @Override
    public void beforeFlexItemF7(BeforeF7SelectEvent e) {
        super.beforeFlexItemF7(e);
        if (e.getSource() instanceof AssistantFlexEdit) {
            handleAssistantFlexEdit(e);
        } else if (e.getSource() instanceof BasedataEdit) {
            handleBaseDataEditEvent(e);
        }
        // 调用扩展插件
        PluginProxy<IFlexBasedataServiceExpand> batchPluginProxy = PluginProxy.create(IFlexBasedataServiceExpand.class, SYS_BASEDATA_FLEX_QFILTER);
        List<IFlexBasedataServiceExpand> plugins = batchPluginProxy.getPlugins();
        for (IFlexBasedataServiceExpand iPlugin : plugins) {
            iPlugin.beforeFlexItemF7(e);
        }
    }

    /**
     * @see FlexBasedataServiceImpl#beforeFlexItemF7(kd.bos.form.field.events.BeforeF7SelectEvent)
     * 具体处理：AssistantFlexEdit 类型处理
     * @param e 事件参数
     */
    private void handleAssistantFlexEdit(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // The field name must have a two-character prefix before the related property key, ending
        // at "__". For example, "abcolor__x" gives "color". Without "__", indexOf returns -1 and
        // substring throws.
        String relKey = key.substring(2, key.indexOf("__"));
        AssistantFlexEdit assistantFlexEdit = (AssistantFlexEdit)e.getSource();
        // The form's data entity type name is used to get the full metadata from the cache, where
        // the flex property is looked up by relKey.
        String name = assistantFlexEdit.getView().getModel().getDataEntity(true).getDataEntityType().getName();
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType(name);
        FlexProp flexProp = (FlexProp) entitytype.findProperty(relKey);
        // The base property is the field holding the material that the flex values depend on.
        String basePropertyKey = flexProp.getBasePropertyKey();
        DynamicObject materialScmc = (DynamicObject) assistantFlexEdit.getView().getModel().getValue(basePropertyKey);
        // With no material chosen, the method returns before setting a filter, so the list opens
        // unfiltered.
        if (materialScmc == null) {
            return;
        }
        // masterid may be held as a referenced object or as a plain id, so it is reduced to the
        // primary key before filtering.
        Object materialmasterid = materialScmc.get("masterid");
        if (materialmasterid instanceof DynamicObject) {
            materialmasterid= ((DynamicObject)materialmasterid).getPkValue();
        }
        String baseDataEditAliasName = assistantFlexEdit.getProperty().getAlias();
        // The control's alias links it to the bd_auxproperty record whose flexfield holds the same
        // text; only its id is loaded.
        DynamicObject bd_auxproperty  = BusinessDataServiceHelper.loadSingle("bd_auxproperty","id",new QFilter("flexfield","=",baseDataEditAliasName).toArray());
        QFilter filter = new QFilter("material","=",materialmasterid);
        filter.and("auxpty", "=", bd_auxproperty.getPkValue());
        DynamicObject[] auxptyValues = BusinessDataServiceHelper.load("bd_auxptyvalue","entryentity.auxptyvalueid,entryentity.isenable",filter.toArray());
        // If the material has no value-range records for this property, the list is left
        // unfiltered.
        if (auxptyValues == null || auxptyValues.length == 0) {
            return;
        }
        // Only entries flagged isenable are kept. The set collapses ids that repeat across several
        // records.
        Set<Long> auxptyFilterId = new HashSet<>();
        for (DynamicObject auxptyValue : auxptyValues) {
            DynamicObjectCollection auxptyValueEntrys = auxptyValue.getDynamicObjectCollection("entryentity");
            for (DynamicObject auxptyValueEntry : auxptyValueEntrys) {
                if (auxptyValueEntry.getBoolean("isenable")) {
                    auxptyFilterId.add(auxptyValueEntry.getLong("auxptyvalueid"));
                }
            }
        }
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        AssistantProp property = (AssistantProp) e.getProperty();
        String groupId = property.getAsstTypeId();
        // The assistant type id is a numeric string naming the group whose detail records are
        // valid choices for this property.
        QFilter qFilterAssistantDataDetail = new QFilter("group", "=", Long.parseLong(groupId));
        DynamicObject[] assistantDataDetail=BusinessDataServiceHelper.load("bos_assistantdata_detail","id",qFilterAssistantDataDetail.toArray());
        Set<Long> assistantDataDetailPK = new HashSet<>(assistantDataDetail.length);
        for (DynamicObject dynamicObject : assistantDataDetail) {
            assistantDataDetailPK.add((Long) dynamicObject.getPkValue());
        }
        // Only ids both enabled for the material and in the group survive. For example, enabled
        // {1,2,3} and group details {2,3,4} give {2,3}.
        Set<Long> setFinalQFilter = new HashSet<>();
        setFinalQFilter.addAll(auxptyFilterId);
        setFinalQFilter.retainAll(assistantDataDetailPK);
        // An empty intersection shows a tip naming the list caption, but the filter below is still
        // set with the empty set.
        if (setFinalQFilter.isEmpty()) {
            assistantFlexEdit.getView().showTipNotification(String.format(ResManager.loadKDString("未设置物料的辅助属性“%1$s”值范围", "FlexBasedataServiceImpl_0", "bd-master-mservice", new Object[0]), listShowParameter.getCaption()));
        }
        QFilter auxptyFilter = new QFilter("id", "in", setFinalQFilter);
        listShowParameter.getListFilterParameter().setFilter(auxptyFilter);
    }

    /**
     * @see FlexBasedataServiceImpl#beforeFlexItemF7(kd.bos.form.field.events.BeforeF7SelectEvent)
     * 具体处理：BasedataEdit 类型处理
     * @param e 事件参数
     */
    private void handleBaseDataEditEvent(BeforeF7SelectEvent e) {
        // Same derivation as the assistant-data branch: relKey from the name, then the base
        // property, the material, the bd_auxproperty id and the enabled value ids.
        String key = e.getProperty().getName();
        String relKey = key.substring(2, key.indexOf("__"));
        BasedataEdit baseDataEdit = (BasedataEdit)e.getSource();
        String name = baseDataEdit.getView().getModel().getDataEntity(true).getDataEntityType().getName();
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType(name);
        FlexProp flexProp = (FlexProp) entitytype.findProperty(relKey);
        String basePropertyKey = flexProp.getBasePropertyKey();
        DynamicObject materialScmc = (DynamicObject) baseDataEdit.getView().getModel().getValue(basePropertyKey);
        if (materialScmc == null) {
            return;
        }
        Object materialmasterid = materialScmc.get("masterid");
        if (materialmasterid instanceof DynamicObject) {
            materialmasterid= ((DynamicObject)materialmasterid).getPkValue();
        }
        String baseDataEditAliasName = baseDataEdit.getProperty().getAlias();
        DynamicObject bd_auxproperty  = BusinessDataServiceHelper.loadSingle("bd_auxproperty","id",new QFilter("flexfield","=",baseDataEditAliasName).toArray());
        QFilter filter = new QFilter("material","=",materialmasterid);
        filter.and("auxpty", "=", bd_auxproperty.getPkValue());
        DynamicObject[] auxptyValues = BusinessDataServiceHelper.load("bd_auxptyvalue","entryentity.auxptyvalueid,entryentity.isenable",filter.toArray());
        if (auxptyValues == null || auxptyValues.length == 0) {
            return;
        }
        Set<Long> auxptyFilterId = new HashSet<>();
        for (DynamicObject auxptyValue : auxptyValues) {
            DynamicObjectCollection auxptyValueEntrys = auxptyValue.getDynamicObjectCollection("entryentity");
            for (DynamicObject auxptyValueEntry : auxptyValueEntrys) {
                if (auxptyValueEntry.getBoolean("isenable")) {
                    auxptyFilterId.add(auxptyValueEntry.getLong("auxptyvalueid"));
                }
            }
        }
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        // Unlike the assistant-data branch, there is no group intersection here; the enabled ids
        // alone form the filter. The set is empty when records exist but none of their entries is
        // enabled.
        if (auxptyFilterId.isEmpty()) {
            baseDataEdit.getView().showTipNotification(String.format(ResManager.loadKDString("未设置物料的辅助属性“%1$s”值范围", "FlexBasedataServiceImpl_0", "bd-master-mservice", new Object[0]), listShowParameter.getCaption()));
        }
        // The filter replaces the list's filter parameter with an "id in" condition over the
        // enabled value ids.
        QFilter auxptyFilter = new QFilter("id", "in", auxptyFilterId);
        listShowParameter.getListFilterParameter().setFilter(auxptyFilter);
    }

}
