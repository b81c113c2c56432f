/*
 * Validates material records before save, attaching error or plain messages to each entity that
 * fails. validate runs a reference and unit-conversion check only when the stored parameter row
 * allows it, then the inherited group checks, then per-material auxiliary unit, auxiliary property
 * and service-attribute checks. cacheAuxPtyEntry must run before checkAuxPtyEntry: it returns the
 * per-material map and fills the auxPty name cache that the later check reads. Most lookups and
 * reference checks are delegated to MaterialServiceHelper.
 */
package kd.bd.master.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.helper.MaterialServiceHelper;
import kd.bd.master.vo.ErrorEntity;
import kd.bd.master.vo.MaterialReturnVo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 物料保存校验类
 */
public class MaterialSaveValidator extends MasterDataSaveValidator {
    public static final String NEW_NULL_FID = "0";
    /**
     * Instance helper used for the fixed-conversion unit list, precision checks and reference
     * checks; getPrecisionProperty is called statically instead.
     */
    private MaterialServiceHelper materialServiceHelper = new MaterialServiceHelper();
    /**
     * Auxiliary property id to name, filled by cacheAuxPtyEntry and read by checkAuxPtyEntry to
     * name a missing property in its message; it is never cleared, so entries from earlier calls
     * on the same instance remain.
     */
    private Map<Long, String> auxPty = new HashMap<>();

    public MaterialSaveValidator() {
        super.setEntityKey("bd_material");
    }

    @Override
    public Set<String> preparePropertys() {
        // Adds the service attribute entry and its related entity to the inherited property set,
        // since validate reads fbasedataid.entity.number from each serviceattribute row.
        Set<String> propertys = super.preparePropertys();
        propertys.add("serviceattribute");
        propertys.add("serviceattribute.entity");
        return propertys;
    }

    @Override
    public void validate() {

        // Reads the single parameter row with id 1; when it is missing or its references flag is
        // true, checkUnitconvert is skipped entirely.
        DynamicObject param = BusinessDataServiceHelper.loadSingle("bd_materialbgparam", new QFilter[]{new QFilter("id", "=", 1L)});
        if (param != null && !param.getBoolean("references")) {
            try(TraceSpan span = Tracer.create("MaterialSaveValidator", "checkUnitconvert")){
                checkUnitconvert(dataEntities);
            }
        }
        try(TraceSpan span = Tracer.create("MaterialSaveValidator", "checkGroupNew")){
            // The group ids returned here feed checkGroupNew, so the two calls must stay in this
            // order.
            Set<Long> groupIds = checkGroupEffective(dataEntities);
            checkGroupNew(dataEntities, groupIds);
        }
        try(TraceSpan span = Tracer.create("MaterialSaveValidator", "checkAuxptyUnit")){
            // Built once for the whole batch; null when no material in it has a primary key and
            // auxiliary properties enabled, which checkAuxPtyEntry treats as nothing to compare.
            Map<Long, Set<Long>> matAuxListMap = cacheAuxPtyEntry(dataEntities);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                checkAuxptyUnit(dataEntity);
                checkAuxPtyEntry(dataEntity,matAuxListMap);
                DynamicObjectCollection serviceattributes = dataEntity.getDataEntity().getDynamicObjectCollection("serviceattribute");
                if (serviceattributes != null && serviceattributes.size() > 0) {
                    for (DynamicObject dyn : serviceattributes) {
                        DynamicObject basedata = dyn.getDynamicObject("fbasedataid");
                        // A service attribute whose related entity number is not the material
                        // entity is an error; the break stops at the first such row, so each
                        // material gets at most one of these messages.
                        if (basedata != null && basedata.getDynamicObject("entity") != null && !"bd_material".equals(basedata.getDynamicObject("entity").getString("number"))) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("导入业务属性的关联实体不是物料。", "MaterialSaveValidator_9", "bd-master-opplugin"));
                            break;
                        }
                    }
                }
            }
        }
    }
    /**
     * Collects the keys of materials that have a primary key and auxiliary properties enabled,
     * then queries all their auxiliary property value rows in one call and returns null when there
     * are none to query. Example: rows (m1,a1), (m1,a2), (m2,a1) give {m1:{a1,a2}, m2:{a1}}, and
     * auxPty gets the names of a1 and a2.
     */
    private Map<Long, Set<Long>> cacheAuxPtyEntry(ExtendedDataEntity[] dataEntities){
        List<Object> materialIdList = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject material = dataEntity.getDataEntity();
            Object pkValue = material.getPkValue();
            if (pkValue != null) {
                boolean isUseAuxpty = material.getBoolean("isuseauxpty");
                if(isUseAuxpty) {
                    materialIdList.add(pkValue);
                }
            }
        }
        if (materialIdList.isEmpty()) {
            return null;
        }
        QFilter materialQ = new QFilter("material", "in", materialIdList);
        DynamicObjectCollection auxPtyValueList = QueryServiceHelper.query("bd_auxptyvalue", "material.id, auxpty.id, auxpty.name", new QFilter[]{materialQ});
        Map<Long, Set<Long>> matAuxListMap = new HashMap<>(materialIdList.size());
        for (DynamicObject matAux : auxPtyValueList) {
            Long materialId = matAux.getLong("material.id");
            Set<Long> auxIdList = matAuxListMap.get(materialId);
            if (auxIdList == null) {
                auxIdList = new HashSet<>();
            }
            Long auxPtyId = matAux.getLong("auxpty.id");
            auxIdList.add(auxPtyId);
            matAuxListMap.put(materialId, auxIdList);
            this.auxPty.put(auxPtyId, matAux.getString("auxpty.name"));
        }
        return matAuxListMap;
    }
    /**
     * Requires at least one entry row when auxiliary properties are enabled. Then, for a material
     * with value rows, every property those rows use must appear in the entry, and each missing
     * one adds its own error with the cached name. Example: value rows use a1 and a2, the entry
     * holds a1 only, so one error names a2.
     */
    private void checkAuxPtyEntry(ExtendedDataEntity dataEntity, Map<Long, Set<Long>> matAuxListMap) {
        DynamicObject material = dataEntity.getDataEntity();
        boolean isUseAuxPty = material.getBoolean("isuseauxpty");
        DynamicObjectCollection auxPtyEntry = material.getDynamicObjectCollection("auxptyentry");
        if(isUseAuxPty && auxPtyEntry.isEmpty()) {
            addErrorMessage(dataEntity, ResManager.loadKDString("已启用辅助属性，请填写辅助属性。", "MaterialSaveValidator_8", "bd-master-opplugin"));
        }
        if(matAuxListMap == null || matAuxListMap.isEmpty()) {
            return;
        }
        // Looked up by id; a material with no value rows gets null and skips the comparison.
        Set<Long> auxPtyIdSet = matAuxListMap.get(material.getLong("id"));
        if(isUseAuxPty && auxPtyIdSet != null ) {
            Map<Long, DynamicObject> auxptyMap = new HashMap<>();
            for (DynamicObject auxPtyRow : auxPtyEntry) {
                DynamicObject auxpty = auxPtyRow.getDynamicObject("auxpty");
                // Entry rows without a property are ignored, so they cannot satisfy a reference.
                if(auxpty == null) {
                   continue;
                }
                Long auxPtyId = auxpty.getLong("id");
                auxptyMap.put(auxPtyId, auxpty);
            }
            for (Long auxPtyId : auxPtyIdSet) {
                if(!auxptyMap.containsKey(auxPtyId)) {
                    String auxPtyName = this.auxPty.get(auxPtyId);
                    addErrorMessage(dataEntity, ResManager.loadKDString("操作失败，辅助属性值范围引用了辅助属性“{0}”。", "BASEDATA-W-004237", "bd-master-formplugin", auxPtyName));
                }
            }
        }
    }
    /**
     * Rejects an auxiliary unit that is the base unit or in the fixed-conversion list from
     * MaterialServiceHelper. Either unit may be held as a loaded object or a bare Long id; any
     * other form counts as 0.
     */
    private void checkAuxptyUnit(ExtendedDataEntity dataEntity) {
        Object auxptyunit = dataEntity.getDataEntity().get("auxptyunit");
        Long auxptyunitId = 0L;
        if (auxptyunit instanceof DynamicObject) {
            auxptyunitId = Long.parseLong(((DynamicObject) auxptyunit).getPkValue().toString());
        } else if (auxptyunit instanceof Long) {
            auxptyunitId = (Long) auxptyunit;
        }
        // 0 means no auxiliary unit, so there is nothing to check.
        if (auxptyunitId == 0L) {
            return;
        }
        Long baseunitId = 0L;
        Object baseunit = dataEntity.getDataEntity().get("baseunit");
        if (baseunit instanceof DynamicObject) {
            baseunitId = Long.parseLong(((DynamicObject) baseunit).getPkValue().toString());
        } else if (baseunit instanceof Long) {
            baseunitId = (Long) baseunit;
        }
        Set<Long> desmulist = materialServiceHelper.getFixedonversionList(dataEntity.getDataEntity());
        // The base unit is added to the returned set, so a match against either the base unit or a
        // listed unit fails. Example: base 10, fixed list {20}, auxiliary 20 gives an error.
        desmulist.add(baseunitId);
        if (desmulist.contains(auxptyunitId)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("辅助单位和基本单位之间只能为浮动换算类型；和基本单位有递归固定换算关系的其他单位，与辅助单位也只能浮动换算。", "MaterialSaveValidator_6", "bd-master-opplugin"));
        }
    }

    /**
     * Only materials loaded from the database with a key that is neither blank nor "0" are
     * collected. dataModifyVerification sorts those ids into groups and each group goes to its own
     * reference check; the configured code check uses the list of entities to check, the others
     * the list to ignore.
     */
    private void checkUnitconvert(ExtendedDataEntity[] dataEntitys) {
         // 校验物料的引用关系
        List<String> ignoreRefEntityIds = new ArrayList<>();   // 不需要检验的单据
        ignoreRefEntityIds.add("bd_multimeasureunit");
        ignoreRefEntityIds.add("bd_materialgroupdetail");
        ignoreRefEntityIds.add("im_mdc_mftproorder");
        // 配置编码需要校验的单据
        List<String> checkRefEntityIds = new ArrayList<>();
        checkRefEntityIds.add("bd_configuredcode");

        boolean isOpenPrecision = MaterialServiceHelper.getPrecisionProperty();
        String entityNumber = "";
        Set<Object> materialIds = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            if (StringUtils.isBlank(entityNumber)) {
                // Taken once, from the first entity, and passed to every reference check.
                entityNumber = dataEntity.getDataEntity().getDataEntityType().getName();
            }
            if (dataEntity.getDataEntity().getDataEntityState().getFromDatabase()) { // 是从数据库查询出的
                Object materialId = dataEntity.getDataEntity().getPkValue();
                if(!StringUtils.isBlank(materialId)&&!NEW_NULL_FID.equals(materialId.toString())){ //新增可能为0
                    materialIds.add(materialId);
                    // 检验数量精度是否正确
                    if(isOpenPrecision) {
                        // Precision problems are reported with addMessage, one per returned
                        // message.
                        List<String> errormsgs = materialServiceHelper.checkUnitconvertPrecision(dataEntity);
                        for (String errormsg : errormsgs) {
                            addMessage(dataEntity, errormsg);
                        }
                    }
                }
            }
        }
        MaterialReturnVo materialReturnVo = materialServiceHelper.dataModifyVerification(materialIds,dataEntitys);
        List<ErrorEntity> errors = materialServiceHelper.checkReferences(materialReturnVo.getMaterialIds(), dataEntitys, entityNumber, ignoreRefEntityIds);
        // 配置编码
        List<ErrorEntity> configuredcodeErrors = materialServiceHelper.checkConfiguredcodeReferences(materialReturnVo.getConfiguredcodeMaterialIds(), dataEntitys, entityNumber, checkRefEntityIds);
        // 套件
        List<ErrorEntity> suiteErrors = materialServiceHelper.checkSuiteReferences(materialReturnVo.getSuitChangeMaterialIds(), materialReturnVo.getMaterialTypeIds(), dataEntitys, entityNumber, ignoreRefEntityIds);
        // 启用辅助属性
        List<ErrorEntity> IsuseauxptyErrors = materialServiceHelper.checkIsuseauxptyReferences(materialReturnVo.getIsuseauxptyChangeMaterialIds(), dataEntitys, entityNumber, ignoreRefEntityIds);
        // Errors from the configured code, suite and auxiliary property checks are appended to the
        // list from checkReferences, then every message is attached to the entity its ErrorEntity
        // names.
        if (configuredcodeErrors.size() > 0) {
            errors.addAll(configuredcodeErrors);
        }
        if (suiteErrors.size() > 0) {
            errors.addAll(suiteErrors);
        }
        if (IsuseauxptyErrors.size() > 0) {
            errors.addAll(IsuseauxptyErrors);
        }
        for (ErrorEntity error : errors) {
            List<String> errmsgs = error.getErrmsgs();
            for (String errmsg : errmsgs) {
                addMessage(error.getExtendedDataEntity(), errmsg);
            }
        }
    }
}
