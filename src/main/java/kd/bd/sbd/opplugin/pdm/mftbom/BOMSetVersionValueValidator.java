/*
 * Fills in missing version references on BOMs during submit, creating them through BOMVersionUtil.
 * For each entity the header version is handled first, then ordinary entries, then co-product
 * entries. An exception on one entity is logged and becomes that entity's error without stopping
 * the others. Three collections live for one validate call and are shared by all entities: ids of
 * header versions created so far, a material-id-to-version map so one material gets one entry
 * version across the batch, and a per-org cache of the auto-generate parameters.
 */
package kd.bd.sbd.opplugin.pdm.mftbom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.utils.BOMVersionUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BOMSetVersionValueValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(BOMSetVersionValueValidator.class);

    public void validate() {
        String operate = this.getOperateKey();
        final ExtendedDataEntity[] objs = this.getDataEntities();
        if (objs == null || objs.length <= 0) {
            return;
        }

        // Assigned only for submit. Any other operation key leaves every BOM untouched.
        Map<String, Boolean> cacheDataMap;
        if ("submit".equalsIgnoreCase(operate)) {

            final Set<Long> unVersionIdSet = new HashSet<>(16);
            final Map<Long, DynamicObject> cacheEntryVersionMap = new HashMap<>(16);
            cacheDataMap = new HashMap<>(16);

            // 循环校验执行
            for (ExtendedDataEntity obj : objs) {
                try {

                    // The header comes first, so a version created here is already set when the
                    // entry steps run for the same BOM.
                    this.createBomVersion(obj.getDataEntity(), unVersionIdSet);

                    // Ordinary entries are processed before co-product entries, and both share the
                    // same material-to-version map.
                    this.createBomEntryVersion(obj.getDataEntity(), cacheEntryVersionMap, cacheDataMap, false);


                    this.createBomEntryVersion(obj.getDataEntity(), cacheEntryVersionMap, cacheDataMap, true);
                } catch (Exception e) {
                    log.error(e);
                    this.addErrorMessage(obj, e.getMessage());
                }

            }

        }
    }


    /**
     * The entity type name routes the steps: engineering change BOMs skip header versioning, and
     * only manufacturing BOMs get entry versions.
     */
    public boolean isEcoBom(DynamicObject bom) {
        return "pdm_ecobom".equals(bom.getDataEntityType().getName());
    }

    public boolean isMftBom(DynamicObject bom) {
        return "pdm_mftbom".equals(bom.getDataEntityType().getName());
    }

    /**
     * 判断是否支持版本
     */
    private boolean isVersionType(DynamicObject type) {
        final String isVersionField = "isversion";//是否支持版本
        if (!type.containsProperty(isVersionField)) {//字段未加载时从缓存读取
            // When isversion was not loaded on the type, the type is reloaded from cache with just
            // that field, so getBoolean reads a real value.
            type = BusinessDataServiceHelper.loadSingleFromCache(type.getPkValue(), type.getDataEntityType().getName(), isVersionField);
        }
        return type.getBoolean(isVersionField);
    }

    private DynamicObject getMateria(DynamicObject bom) {
        final DynamicObject material = bom.getDynamicObject("material");
        if (material != null) {
            Object masterId = material.get("masterid");
            // Returns the master material when masterid holds an object, and otherwise the
            // material itself. A null material stays null and skips versioning.
            return (DynamicObject) (masterId instanceof DynamicObject ? masterId : material);

        }
        return material;
    }
    private DynamicObject getEntryMaterial(DynamicObject material) {
        if (material != null) {
           Object masterId = material.get("masterid");
            return (DynamicObject) (masterId instanceof DynamicObject ? masterId : material);

        }
        return material;
    }

    public void createBomVersion(DynamicObject dataEntity,Set<Long> unVersionIdSet){
        if (this.isEcoBom(dataEntity)) {//工程变更BOM不处理
            return;
        }
        DynamicObject material = this.getMateria(dataEntity);
        if (material == null) {//没有物料不处理
            return;
        }

        final DynamicObject type = dataEntity.getDynamicObject("type");//bom类型
        DynamicObject version = dataEntity.getDynamicObject("version");//版本号

        // A header version is created only when none is set and either the material enables
        // versions or the type supports them. An existing version is never replaced.
        if ( version == null
                && (material.getBoolean("isenablematerialversion")
                || this.isVersionType(type))) {//是否支持版本。提交时自动生成版本号

            final DynamicObject newVersion = BOMVersionUtil.createAndGetBomVersion(dataEntity,true,unVersionIdSet);

            dataEntity.set("version", newVersion);
            // The new version's id is kept in the set passed to later BOMVersionUtil calls in this
            // batch.
            if (newVersion != null)
                unVersionIdSet.add((Long)newVersion.getPkValue());
        }
    }
    //创建分录版本
    public void createBomEntryVersion(DynamicObject dataEntity,Map<Long, DynamicObject> cacheEntryVersionMap,Map<String, Boolean> cacheDataMap, boolean isCopEntry){
        if (!this.isMftBom(dataEntity)) {//制造BOM才处理
            return;
        }
        final DynamicObject org = dataEntity.getDynamicObject("createorg");
        Long orgId = (Long)org.getPkValue();

        // The cache key combines org id and entry kind. For example, org 100 gives "100_entry" for
        // ordinary entries and "100_copentry" for co-products, so each parameter is read at most
        // once per org per call.
        String paramKeys = orgId + (isCopEntry ? "_copentry":"_entry");
        // 按组织和分录类型缓存参数值
        Boolean isSysParamVer = cacheDataMap.get(paramKeys );
        if (isSysParamVer == null){
            isSysParamVer = isCopEntry ?
                    BOMVersionUtil.isAutoGenCopEntryVersion(orgId)
                    : BOMVersionUtil.isAutoGenEntryVersion(orgId);

            cacheDataMap.put(paramKeys,isSysParamVer);
        }

        // When the org's parameter is off, entries keep whatever version they have and nothing is
        // generated.
        if (!isSysParamVer){//没有参数不处理
            return;
        }
        final String versionField = isCopEntry ? "copentryversion" : "entryversion";

        final DynamicObject type = dataEntity.getDynamicObject("type");//bom类型
        final DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection(isCopEntry ? "copentry" : "entry");//联副产品：copentry，普通bom:entry
        for (DynamicObject entry :entryColl) {
            DynamicObject materialMft = entry.getDynamicObject(isCopEntry ? "copentrymaterial" : "entrymaterial");
            DynamicObject material = this.getEntryMaterial(materialMft);
            DynamicObject version = entry.getDynamicObject(versionField);
            // Entries that already have a version, or that have no material, are left as they are.
            if(version == null && material != null){
                boolean isUnPur = this.isUnPurChaseMat(materialMft);
                boolean isTypeVer = this.isVersionType(type);
                boolean isMatVer = material.getBoolean("isenablematerialversion");

                //物料开启了版本时生成
                //普通分录在BOM分类支持版本时也生成
                if (isMatVer || (!isCopEntry && isTypeVer && isUnPur)) {
                    Long matId = (Long)material.getPkValue();
                    //相同物料版本要一致
                    DynamicObject newVersion = cacheEntryVersionMap.get(matId);
                    if (newVersion == null){
                        newVersion = BOMVersionUtil.createBomEntryVersion(dataEntity, material);
                        cacheEntryVersionMap.put(matId,newVersion);
                    }

                    entry.set(versionField, newVersion);//版本
                }

            }
        }
    }

    /**
     * 是否为：未销售产品，当前恒为满足条件
     */
    private boolean isUnPurChaseMat(DynamicObject materialMft) {
        return true;
    }

}
