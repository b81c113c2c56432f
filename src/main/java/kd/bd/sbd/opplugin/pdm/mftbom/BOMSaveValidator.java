/*
 * Rejects a save, submit or audit of a BOM when another record of the same entity already has the
 * same key fields under the organization filter for its create org. For each entity it fills one
 * QFilter list, cleared per BOM, with these conditions: self-exclusion by id, an org filter and
 * control strategy taken from BomUtils caches, material, BOM type, configured code, version,
 * replacement number, WBS and auxiliary property. Only pdm_mftbom and pdm_ecobom records are then
 * queried. A match yields one error naming every duplicate's number and org. The BomUtils caches
 * are released in a finally block after the loop.
 */
package kd.bd.sbd.opplugin.pdm.mftbom;

import java.util.ArrayList;
import java.util.List;

import kd.bd.sbd.business.pdm.helper.MaterialHelper;
import kd.bd.sbd.utils.pdm.mftbom.BomUtils;
import kd.bd.sbd.utils.pdm.mftbom.DynamicObjDataUtil;
import kd.bd.sbd.utils.pdm.mftbom.PdmParamSetHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BOMSaveValidator extends AbstractValidator {

    /**
     * Database route used by isEcoInitVersion for its direct SQL query on the co-product entry
     * table.
     */
    public static final DBRoute scmDBRoute = new DBRoute("scm");
    private static String QUERYSQL = "select fvalue from t_pdm_paramset where fnumber = ? and fstatus = 'C' and fenable = '1' ";
    private static final Log logger = LogFactory.getLog(BOMSaveValidator.class);

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        final ExtendedDataEntity[] objs = this.getDataEntities();
        // With no entities there is nothing to compare, so validation ends before any cache is
        // touched.
        if (objs==null||objs.length<=0){
            return;
        }

        //BOM类：保存、提交、审核
        if ("save".equalsIgnoreCase(operate)
                || "submit".equalsIgnoreCase(operate)
                || "audit".equalsIgnoreCase(operate)) {
            // 判重过滤条件
            List<QFilter> qFilterList = new ArrayList<>();
            // These flags record whether the BomUtils caches were used, so the finally block
            // clears only those. Once set by one BOM they stay true for the rest of the batch.
            boolean isUseBomCtrlStrategyCache = false;
            boolean isUseBomOrgFilterCache = false;
            try {
                // 循环校验执行
                for (ExtendedDataEntity obj : objs){
                    final DynamicObject bom = obj.getDataEntity();
                    if (bom == null) {
                        continue;
                    }

                    final IDataEntityType mainEntityType = bom.getDataEntityType();
                    if (mainEntityType == null) {
                        continue;
                    }
                    String entityKey = mainEntityType.getName();
                    //每条单据重置过滤条件
                    qFilterList.clear();

                    //非新增单据：添加除当前单据外的其余范围
                    Long id = (Long) bom.getPkValue();// 主键
                    // A primary key of 0 marks an unsaved record, which cannot match itself. Any
                    // other id is excluded so a saved BOM is never reported as its own duplicate.
                    if(!"0".equalsIgnoreCase(id.toString())){
                        //ID为0的肯定是新增数据,当前数据无需添加该过滤
                        final QFilter qFilter = new QFilter("id", "!=", id);
                        qFilterList.add(qFilter);
                    }

                    //BOM维护策略为空时，从缓存中获取并回写到单据
                    String ctrlStrategy = DynamicObjDataUtil.getDynamicObjectStringData(bom, "ctrlstrategy");
                    // A blank control strategy is read from the cache keyed by entity name and
                    // written back onto the BOM, so the org filter below and the stored record use
                    // the same value.
                    if(StringUtils.isBlank(ctrlStrategy)){
                        ctrlStrategy = BomUtils.getBomCtrlStrategyCache(entityKey);
                        isUseBomCtrlStrategyCache = true;
                        bom.set("ctrlstrategy", ctrlStrategy);
                    }
                    //创建组织
                    final DynamicObject createOrg = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "createorg");
                    // Without a create org neither the org filter nor the error message can be
                    // built, so this BOM gets an error and its duplicate check is skipped.
                    if (createOrg == null ) {
                        this.addErrorMessage(obj,
                                String.format(ResManager.loadKDString("请填写“创建组织”。", "BOMSaveValidator_6", "bd-mpdm-opplugin",new Object[0])));
                        continue;
                    }

                    QFilter qFilter = null;
                    // The org filter depends on create org, entity and control strategy. A null
                    // result adds no org restriction, so the search then spans all orgs.
                    qFilter = BomUtils.getBomOrgFilterCache(createOrg,entityKey,ctrlStrategy);
                    logger.info("---BOMSaveValidator---isOrgFilterByCtrl = false,qFilter="+qFilter);
                    isUseBomOrgFilterCache = true;
                    if(qFilter != null){
                        qFilterList.add(qFilter);
                    }

                    //产品编码
                    String fieldName = "material";
                    DynamicObject material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "material");// 产品编码
                    // When the entity defines materialid, that field replaces material both as the
                    // value read and as the field name used in the filter below.
                    if(bom.getDataEntityType().getProperties().containsKey("materialid")) {
                        material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "materialid");// 产品编码
                        fieldName = "materialid";
                    }
                    if (material == null) {
                        this.addErrorMessage(obj,
                                String.format(ResManager.loadKDString("请填写“产品编码”。","BOMSaveValidator_7", "bd-mpdm-opplugin",new Object[0])));
                        continue;
                    }
                    //产品编码=当前数据
                    String entityName = material.getDynamicObjectType().getName();

                    // A manufacturing-info material is matched through its master material's id
                    // against the materialid field. Any other material object is matched by its
                    // own primary key on the field chosen above.
                    if("bd_materialmftinfo".equals(entityName)){
                        DynamicObject matObj = material.getDynamicObject("masterid");
                        QFilter qFilter1 = new QFilter("materialid", "=", matObj.getLong("id"));
                        qFilterList.add(qFilter1);
                    }else{
                        Long matId = (Long) material.getPkValue();
                        QFilter qFilter1 = new QFilter(fieldName, "=", matId);
                        qFilterList.add(qFilter1);
                    }


                    //BOM类型
                    DynamicObject type = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "type");//bom类型
                    // The type is needed both for the filter and for its purpose and isversion
                    // values, so a missing type ends this BOM's checks with an error.
                    if (type == null) {
                        this.addErrorMessage(obj,
                                String.format(ResManager.loadKDString("请填写“BOM类型”。","BOMSaveValidator_8", "bd-mpdm-opplugin",new Object[0])));
                        continue;
                    }
                    QFilter typeFilter = new QFilter("type", "=", type.getPkValue());
                    qFilterList.add(typeFilter);

                    String purpose = type.getString("purpose");


                    DynamicObject configuredcode = bom.getDynamicObject("configuredcode");//配置号

                        // Purpose C with no configured code ends this BOM's checks without an
                        // error, so no duplicate query runs. With a code, the code becomes part of
                        // the key.
                        if ("C".equals(purpose) && configuredcode==null) {
                            continue;
                        }
                        if (configuredcode != null && "C".equals(purpose)) {
                            QFilter qFilter1 = new QFilter("configuredcode", "=", configuredcode.getPkValue());
                            qFilterList.add(qFilter1);
                        }

                    //是否启用产品版本
                    Boolean isEnableMaterVersion = MaterialHelper.isEnableMaterialVersion(material);
                    //bom分类支持版本
                    Boolean isVersion = DynamicObjDataUtil.getDynamicObjectBooleanData(type, "isversion");//是否支持版本

                    DynamicObject version = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "version");//版本号
                    // A version is required when either the material has product versions enabled
                    // or the BOM type supports versions. Either one alone is enough.
                    if (version == null && (isEnableMaterVersion || isVersion )) {
                        this.addErrorMessage(obj,
                                String.format(ResManager.loadKDString("请填写“版本号”。","BOMSaveValidator_9", "bd-mpdm-opplugin",new Object[0])));
                        continue;
                    }

                    //没有版本号时取0
                    Long versionPK = 0L;
                    if (version != null) {
                        versionPK = Long.parseLong(version.getPkValue().toString());
                    }
                    QFilter qFilter2 = new QFilter("version", "=", versionPK);
                    qFilterList.add(qFilter2);

                    MaterialHelper.isUseAuxpty(material);//启用辅助属性

                    // Replacement number and WBS join the key only when the entity has those
                    // properties. A missing WBS is compared as 0, like version.
                    if(bom.containsProperty("newreplaceno")) {//替代号 newreplaceno
                        Long replacepk = bom.getLong("newreplaceno");
                        QFilter reqFilter = new QFilter("newreplaceno", "=", replacepk);
                        qFilterList.add(reqFilter);
                    }
                    if(bom.containsProperty("wbs")) {
                        DynamicObject wbs = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "wbs");//WBS wbs
                        Long wbsPk =  0L;
                        if(wbs != null){
                            wbsPk = Long.parseLong(wbs.getPkValue().toString());
                        }
                        QFilter wbsFilter = new QFilter("wbs", "=", wbsPk);
                        qFilterList.add(wbsFilter);
                    }


                    final DynamicObject auxpty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "auxproperty");//辅助属性
                    //没有辅助属性时取0
                    long auxptyId = auxpty == null ? 0 : auxpty.getLong("id");
                    QFilter auxpFilter = new QFilter("auxproperty", "=", auxptyId);
                    qFilterList.add(auxpFilter);

                    if (("pdm_ecobom".equals(entityKey) || "pdm_mftbom".equals(entityKey))
                            && !qFilterList.isEmpty()) {

                        DynamicObjectCollection exists= null;
                        //工程变更BOM只有初始版本时才判重
                        if("pdm_ecobom".equals(entityKey)){
                            // For an engineering change BOM the result starts empty, so duplicates
                            // are reported only when isEcoInitVersion finds a matching entry row.
                            exists = new DynamicObjectCollection();
                            if(this.isEcoInitVersion(bom)){
                                exists = QueryServiceHelper.query(entityKey, "id,number,createorg.name orgName", qFilterList.toArray(new QFilter[qFilterList.size()]));
                            }
                        }else{
                            exists = QueryServiceHelper.query(entityKey, "id,number,createorg.name orgName", qFilterList.toArray(new QFilter[qFilterList.size()]));
                        }

                        logger.info("---BOMSaveValidator---exists="+ (exists == null ? 0: exists.size()));
                        StringBuilder error = new StringBuilder();
                        StringBuilder msg = new StringBuilder();
                        // The message is built as a format string: %1$s is later filled with the
                        // create org name and %2$s with the list of duplicates.
                        if("pdm_ecobom".equals(entityKey)) {
                            msg.append(ResManager.loadKDString("失败：工程变更单为初始版本时,", "BOMSubmitValidator_61", "bd-sbd-opplugin", new Object[0]));
                        }else{
                            msg.append(ResManager.loadKDString("失败：", "BOMSubmitValidator_62", "bd-sbd-opplugin", new Object[0]));
                        }
                        msg.append(ResManager.loadKDString("在使用组织“%1$s”下存在“产品编码”、“BOM类型”、“版本号”、“WBS”、“替代号”、“辅助属性”", "BOMSaveValidator_17","bd-mpdm-opplugin", new Object[0]));

                        //用途为C时提示配置号
                        if("C".equals(purpose)){
                            // For purpose C, the configured code label is inserted with a
                            // separator and quotes, extending the list of fields named in the
                            // message.
                            msg.append(
                                    String.format(ResManager.loadKDString("%1$s配置号%2$s", "BOMSaveValidator_19", "bd-mpdm-opplugin",new Object[0]),"、“","”")
                            );
                        }
                        msg.append(ResManager.loadKDString("相同的BOM数据“%2$s”，请至少修改一项。", "BOMSaveValidator_18","bd-mpdm-opplugin", new Object[0]));
                        if (exists != null && !exists.isEmpty()) {
                            // Each duplicate is written as number(orgName) and joined by "、". For
                            // example, two hits give "B1(OrgA)、B2(OrgB)", while no hits leave the
                            // builder empty and add no error.
                            for (final DynamicObject o : exists) {
                                if (error.length() > 0) {
                                    error.append("、");
                                }
                                error.append(String.format("%1$s(%2$s)", o.getString("number"), o.getString("orgName")));
                            }
                        }
                        if(error.length() > 0) {
                            this.addErrorMessage(obj, String.format(msg.toString(), DynamicObjDataUtil.getDynamicObjectStringData(createOrg, "name"), error.toString()));
                        }
                    }

                }
            }finally {
                // Runs even when a check throws, so the per-operation caches filled by BomUtils do
                // not outlive this validation.
                if(isUseBomOrgFilterCache){
                    //执行完判重逻辑，移除缓存
                    BomUtils.removeBomOrgFilterCeche();
                }
                if(isUseBomCtrlStrategyCache){
                    //移除BOM维护策略缓存
                    BomUtils.removeBomCtrlStrategyCeche();
                }
            }

        }

    }

    /**
     * BOM是否为工程变更单初始版本
     */
    private boolean isEcoInitVersion(DynamicObject bom){
        // Returns true as soon as t_pdm_bomecopentry holds at least one row for this BOM's id
        // whose fentryversioncontrol is 'D'. The DataSet is closed in finally even if iteration
        // fails.
        boolean isExists = false;
        String querySql = "select fentryid from t_pdm_bomecopentry where fecobomid  = ? and fentryversioncontrol  = 'D' ";
        DataSet ds = DB.queryDataSet(BOMSaveValidator.class.getName()+"_isEcoInitVersion", scmDBRoute,
                querySql, new Object[] { bom.getPkValue() });
        try {
            for (Row row : ds) {
                isExists = true;
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return isExists;
    }
    /**
     * 是否按控制模式过滤组织
     * @return 参数IsOldBomOrgFilterMode为否时返回true
     */
    private boolean isOrgFilterByCtrlMode(){
        boolean normalMode = PdmParamSetHelper.getBooleanParamValue("IsOldBomOrgFilterMode");
        return !normalMode;
    }

}
