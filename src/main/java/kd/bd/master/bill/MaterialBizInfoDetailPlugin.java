/*
 * Shows a material's business-info records in a tabbed form, with one tab and one entry grid per
 * kind of info. When a tab is selected, its key is stored in the page cache and loadData reads it
 * back. loadData turns the key into a field prefix and a unit property, loads every record of that
 * tab's entity whose masterid equals the material id passed in the custom parameters, and rebuilds
 * that tab's grid. afterCreateNewData activates the purchase tab and seeds the cache, and
 * registerListener must run first so that tab selections reach tabSelected.
 */
package kd.bd.master.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bd.master.enums.MaterialInfoEntityTypeEnum;
import kd.bd.master.helper.GenerateMaterialBizInfoHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 物料业务信息的自由表详情Form插件
 *
 */
public class MaterialBizInfoDetailPlugin extends AbstractFormPlugin implements TabSelectListener {

    /**
     * Tab keys, matched against the selected tab key in getInfoTabPrefixAndUnittag; apart from the
     * plan tab, they are also the codes passed to MaterialInfoEntityTypeEnum.getEntityTypeByCode.
     */
    public static final String TABPAGEAP_PURCHASE = "purchaseinfo";//采购信息
    public static final String TABPAGEAP_SAL = "salinfo";//销售信息
    public static final String TABPAGEAP_INVENTORY = "inventoryinfo";//库存信息
    public static final String TABPAGEAP_MFT = "mftinfo";//生产信息
    public static final String TABPAGEAP_PLAN = "planinfo";//计划信息
    public static final String TABPAGEAP_INSPECTINFO = "inspectinfo";//检验信息
    public static final String TABPAGEAP_CAL = "calinfo";// 核算信息


    /**
     * Page cache key for the selected tab: afterCreateNewData and tabSelected write it, and
     * loadData reads it.
     */
    public static final String PGCACHE_CURSELTABKEY = "curSelTabKey";
    /**
     * Suffix added to a tab prefix to build the entry entity key, e.g. "pur" + "entryentity" gives
     * "purentryentity".
     */
    public static final String ENTRYENTITY_TAG = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, tabSelected is never called and no grid is ever filled.
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The plan tab is hidden when the helper reports that the mpdm_materialplan entity is
        // absent.
        if(!GenerateMaterialBizInfoHelper.isExtistEntity("mpdm_materialplan")){
            getView().setVisible(false,TABPAGEAP_PLAN);
        }
        Tab tab = this.getView().getControl("tabap");
        tab.activeTab(TABPAGEAP_PURCHASE);
        // Seeds the cache so that it matches the tab that was just activated.
        getPageCache().put(PGCACHE_CURSELTABKEY,TABPAGEAP_PURCHASE);
    }

    public void tabSelected(final TabSelectEvent tabSelectEvent) {
        String curSelTabKey = tabSelectEvent.getTabKey();
        //缓存当前选中的tab签
        this.getPageCache().put(PGCACHE_CURSELTABKEY, curSelTabKey);
        // The key is cached first because loadData reads the current tab from the cache, not from
        // the event.
        loadData();
    }

    private void loadData() {
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //物料ID
        Object pkey = customParams.get("masterid");
        // Nothing is loaded when no "masterid" was passed or when it equals the Integer 0.
        if(pkey != null && !pkey.equals(0)) {
            //当前点击的tab
            String curTab = this.getPageCache().get(PGCACHE_CURSELTABKEY);
            // 信息tab前缀、数据路径（基本单位属性不同）
            List<String> prefixAndUnitTagList = getInfoTabPrefixAndUnittag(curTab);
            String prefix = prefixAndUnitTagList.get(0);
            String unitProperties = prefixAndUnitTagList.get(1);
            // Fields shared by all the entities; a unit property is appended when there is one,
            // e.g. the sales tab selects "...,createtime,salesunit".
            String selectPropertites = "id,createorg,status,enable,ctrlstrategy,creator,createtime";
            // 计划、检验及核算信息无基本单位
            if(StringUtils.isNotEmpty(unitProperties)){
                selectPropertites += "," + unitProperties;
            }
            //实体名称
            String entityTypeByCode = "mpdm_materialplan";
            // The plan entity name is fixed, and every other tab's entity name comes from the enum
            // lookup.
            if(!"planinfo".equals(curTab)){
                entityTypeByCode = MaterialInfoEntityTypeEnum.getEntityTypeByCode(curTab);
            }
            // Loads all records for this material as a map keyed by primary key.
            Map<Object, DynamicObject> cols = BusinessDataServiceHelper.loadFromCache(entityTypeByCode, selectPropertites, new QFilter[]{new QFilter("masterid", "=", pkey)});
            // On a null or empty result the grid is left as it was, so rows from an earlier load
            // stay visible.
            if(cols != null && !cols.isEmpty()){
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity(prefix + ENTRYENTITY_TAG);
                //清空旧分录
                entryentity.clear();
                //当前分录行
                int count = 0;
                for(DynamicObject bizInfo : cols.values()){
                    // Each row is built from the grid's own row type so that the prefixed property
                    // names, such as "purcreateorg", exist on it.
                    DynamicObject dynamicObject = new DynamicObject(entryentity.getDynamicObjectType());
                    dynamicObject.set(prefix+ "createorg", bizInfo.getDynamicObject("createorg"));
                    // 计划、检验及核算信息tab页无基本单位
                    if (!"plan".equals(prefix) && !"inspect".equals(prefix) && !"cal".equals(prefix)) {
                        // The unit is read through the tab's unit property, e.g. "purchaseunit"
                        // for the purchase tab.
                        dynamicObject.set(prefix+ "unit", bizInfo.getDynamicObject(unitProperties));
                    }
                    dynamicObject.set(prefix+ "status", bizInfo.getString("status"));
                    dynamicObject.set(prefix+ "enable", bizInfo.getString("enable"));
                    dynamicObject.set(prefix+"ctrlstrategy", bizInfo.getString("ctrlstrategy"));
                    dynamicObject.set(prefix+ "creator", bizInfo.getDynamicObject("creator"));
                    dynamicObject.set(prefix+ "createtime", bizInfo.getDate("createtime"));
                    // count is the insert position, so rows keep the order in which the map yields
                    // them.
                    entryentity.add(count, dynamicObject);
                    ++count;
                }
                // The entry cache is refreshed before the view so that the redrawn grid shows the
                // new rows.
                this.getModel().updateEntryCache(entryentity);
                this.getView().updateView(prefix + ENTRYENTITY_TAG);
            }
        }
    }
    /**
     * 根据信息tab页标识获取信息tab页前缀、数据路径（基本单位属性不同）
     * @param curSelTabKey 当前选中的tab
     * @return list(0) tab页前缀
     *         list(1) 基本单位数据路径
     */
    private List<String> getInfoTabPrefixAndUnittag(String curSelTabKey){
        // Returns a two-element list of prefix and unit property, with an empty unit property for
        // the plan, inspection and accounting tabs.
        List<String> prefixAndUnitTagList = new ArrayList<String>();

        switch (curSelTabKey){
            case TABPAGEAP_SAL:
                prefixAndUnitTagList.add("sal");
                prefixAndUnitTagList.add("salesunit");
                break;
            case TABPAGEAP_PURCHASE:
                prefixAndUnitTagList.add("pur");
                prefixAndUnitTagList.add("purchaseunit");
                break;
            case TABPAGEAP_INVENTORY:
                prefixAndUnitTagList.add("inv");
                prefixAndUnitTagList.add("inventoryunit");
                break;
            case TABPAGEAP_MFT:
                prefixAndUnitTagList.add("mft");
                prefixAndUnitTagList.add("mftunit");
                break;
            case TABPAGEAP_PLAN:
                prefixAndUnitTagList.add("plan");
                prefixAndUnitTagList.add("");
                break;
            case TABPAGEAP_INSPECTINFO:
                prefixAndUnitTagList.add("inspect");
                prefixAndUnitTagList.add("");
                break;
            case TABPAGEAP_CAL:
                prefixAndUnitTagList.add("cal");
                prefixAndUnitTagList.add("");
                break;
        }

        return prefixAndUnitTagList;
    }
}
