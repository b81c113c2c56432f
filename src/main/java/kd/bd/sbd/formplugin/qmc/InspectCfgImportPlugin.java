/*
 * Validates quality-inspection configuration rows during data import and resolves referenced base
 * data from each row's numbers. beforeImportData first checks the business-type entries and
 * supplier entries. It then finds the creating organization by number and uses it to scope the
 * lookup of the material and of each supplier. Found ids are written back into the source maps
 * under "id" so the import can bind the references. Failed checks add cancel messages and set the
 * cancel flag instead of throwing.
 */
package kd.bd.sbd.formplugin.qmc;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bd.sbd.consts.Inspect_cfgConst;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

public class InspectCfgImportPlugin extends AbstractBillPlugIn {

    /**
     * The entry check can cancel the row but does not stop it; the organization lookup, material
     * check and supplier lookup still run afterward. The material failure is the only one that
     * returns early.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        Object entryEntity = sourceData.get("entryentity");
        Object entryEntryObject = sourceData.get("entryqcp");
        if (entryEntity != null) {
            isEntryLegal(entryEntity, entryEntryObject, e);
        }
        //查询
        Map createOrg = (Map) sourceData.get("createorg");
        // A missing organization or organization number leaves orgObj null, which skips the
        // material check and the supplier id lookup entirely.
        String createOrgNumber = (createOrg == null || createOrg.get("number") == null) ? null : createOrg.get("number").toString();
        DynamicObject orgObj = getOrgObj(createOrgNumber);
        if (null == orgObj) {
            return;
        }
        Map masterid = (Map) sourceData.get("masterid");
        // Mutates the masterid map: on success its "id" is set to the matching material, so the
        // imported reference points at that record.
        boolean legal = isMaterialLegal(masterid, orgObj, "bd_material");
        if (!legal) {
            //物料不可质检或者物料配置属性为特征件
            String cancelMessage = String.format(ResManager.loadKDString("物料不可质检或者物料配置属性为特征件。", "InspectCfgImportPlugin_0", "bd-sbd-formplugin", new Object[]{}));
            e.addCancelMessage(0, 0, cancelMessage);
            e.setCancel(true);
            return;
        }
        // Each supplier row's map gets an "id" only when a matching supplier exists; unmatched
        // suppliers are left without one and are not rejected here.
        if (null != entryEntryObject) {
            List entryArray = (List) entryEntryObject;
            for (Object o : entryArray) {
                Map entry = (Map) o;
                addKeyId((Map) entry.get("supplier"), orgObj, "bd_supplier");
            }
        }

    }
    /**
     * Searches the entity's base data visible to the organization for an enabled record with the
     * given number. It accepts the first one that allows inspection and whose configproperties is
     * not "3". For example, two matches where only the second has enableinspect true give the
     * second id. If none qualify, the map is left unchanged and the result is false.
     */
    public static boolean isMaterialLegal(Map baseObj, DynamicObject orgObj, String entity) {
        QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter(entity, orgObj.getLong("id"));
        baseFilter.and("number", "=", baseObj.get("number"))
                .and("enable", "=", "1");
        Map<Object, DynamicObject> entityMap = BusinessDataServiceHelper.loadFromCache(entity,
                "id,enableinspect,configproperties", baseFilter.toArray());
        if (!CollectionUtils.isEmpty(entityMap)) {
            Optional<DynamicObject> first =
                    entityMap.values().stream().filter(x -> x.getBoolean("enableinspect") &&
                            !"3".equals(x.get("configproperties"))).findFirst();
            if (first.isPresent()) {
                baseObj.put("id", first.get().get("id"));
                return true;
            }
        }
        return false;
    }
    /**
     * Like isMaterialLegal but without the inspection test, and through getBaseFilter, which also
     * requires status "C". When several records match, the first one the map's iteration returns
     * is used.
     */
    public static void addKeyId(Map baseObj, DynamicObject orgObj, String entity) {
        QFilter baseFilter = getBaseFilter(baseObj, orgObj, entity);
        Map<Object, DynamicObject> entityMap = BusinessDataServiceHelper.loadFromCache(entity,
                "id", baseFilter.toArray());
        if (!CollectionUtils.isEmpty(entityMap)) {
            baseObj.put("id", entityMap.values().stream().findFirst().get().get("id"));
        }
    }
    /**
     * Returns null for a null or empty number without querying, which callers treat as "no
     * organization".
     */
    private static DynamicObject getOrgObj(String createOrgNumber) {
        if (StringUtils.isEmpty(createOrgNumber)) {
            return null;
        }
        //查询
        return BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter[]{new QFilter("number", "=", createOrgNumber)});
    }
    /**
     * Builds the shared filter: the organization's base-data visibility, plus the same number,
     * enabled, and status "C".
     */
    private static QFilter getBaseFilter(Map baseObj, DynamicObject orgObj, String entity) {
        QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter(entity, orgObj.getLong("id"));
        baseFilter.and("number", "=", baseObj.get("number"))
                .and("enable", "=", "1")
                .and("status", "=", "C");
        return baseFilter;
    }

    /**
     * Rejects exemption on rows that lack a business type or use one outside noCheckInspectSet,
     * and rejects duplicate business types. It also rejects supplier entries unless at least one
     * row validly sets exemption. Every problem adds its own message, so a single import can
     * report several.
     */
    private void isEntryLegal(Object entryEntity, Object entryEntryObject, BeforeImportDataEventArgs e) {
        List<Object> entryArray = (List<Object>) entryEntity;
        List<Object> entryObjArray = (List<Object>) entryEntryObject;
        //是否有免检项
        boolean flag = false;
        Set<String> bizTypeSet=new HashSet<>(16);
        for (Object obj : entryArray) {
            Map<String, Object> objectMap = (Map<String, Object>) obj;
            //业务类型
            JSONObject inspecttype = (JSONObject) objectMap.get("inspecttype");
            //是否免检
            Boolean nocheckflag = (Boolean) objectMap.get("nocheckflag");
            // Rows with no business type are skipped after the exemption test, so they neither set
            // flag nor take part in the duplicate check.
            if (inspecttype == null) {
                if (null != nocheckflag && nocheckflag) {
                    String cancelMessage = ResManager.loadKDString("业务类型为空，不能进行免检设置。",
                            "InspectCfgImportPlugin_4", "bd-sbd-formplugin", new Object[]{});
                    e.addCancelMessage(0, 0, cancelMessage);
                    e.setCancel(true);
                }
                continue;
            }
            String number = inspecttype.getString("number");
            //设置了免检，但该业务类型不支持免检
            if (!Inspect_cfgConst.noCheckInspectSet.contains(number) && null != nocheckflag && nocheckflag) {
                //该业务类型不支持免检设置
                String cancelMessage = String.format(ResManager.loadKDString("业务类型%s：不支持免检设置。", "InspectCfgImportPlugin_1", "bd-sbd-formplugin", new Object[]{}), number);
                e.addCancelMessage(0, 0, cancelMessage);
                e.setCancel(true);
            } else if (Inspect_cfgConst.noCheckInspectSet.contains(number) && null != nocheckflag && nocheckflag) {
                flag = true;
            }
            // Duplicates are checked by business-type number; for types A, B, A the second A adds
            // a message, and a third A would add another.
            if (bizTypeSet.contains(number)){
                String cancelMessage = String.format(ResManager.loadKDString("%s：存在重复的业务类型。", "InspectCfgImportPlugin_2", "bd-sbd-formplugin", new Object[]{}), number);
                e.addCancelMessage(0, 0, cancelMessage);
                e.setCancel(true);
            }
            bizTypeSet.add(number);
        }
        //供应商分录不为空且没有免检项
        if (null != entryObjArray && !flag&&!entryObjArray.isEmpty()) {
            //业务类型不支持免检或者免检设置未开启，不能引入供应商
            String cancelMessage = ResManager.loadKDString("业务类型不支持免检或者免检设置未开启，不能引入供应商。",
                    "InspectCfgImportPlugin_3", "bd-sbd-formplugin", new Object[]{});
            e.addCancelMessage(0, 0, cancelMessage);
            e.setCancel(true);
        }
    }
}
