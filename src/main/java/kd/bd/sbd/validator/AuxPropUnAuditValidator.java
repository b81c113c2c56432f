/*
 * Blocks unaudit of records that other data still references. validate wraps the work in a trace
 * span. checkReferences gathers the primary keys of the entities and asks BaseDataRefrenceHelper
 * once for the whole batch. It then walks the entities again, and for each referenced one it
 * resolves the display names of the referencing entity and of the referencing field to build the
 * error. Both the collected ids and the per-entity results are written to the log.
 */
package kd.bd.sbd.validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class AuxPropUnAuditValidator extends AbstractValidator {

    private Log log = LogFactory.getLog(AuxPropUnAuditValidator.class);

    @Override
    public void validate() {

        try (TraceSpan span = Tracer.create("AuxPropUnAuditValidator","checkReferences")) {
            checkReferences(this.dataEntities);
        }
    }

    private void checkReferences(ExtendedDataEntity[] dataEntities){
        Set<Object> auxPropIdSet = new HashSet<>(dataEntities.length);
        // Every id is checked under this one name, which is taken from the first entity in the
        // batch.
        String entityNumber = "";
        for(ExtendedDataEntity dataEntity : dataEntities){
            if(StringUtils.isBlank(entityNumber)){
                entityNumber = dataEntity.getDataEntity().getDataEntityType().getName();
            }
            Object auxPropId = dataEntity.getDataEntity().getPkValue();
            // Blank keys are skipped; if every key is blank, the method returns below without
            // querying.
            if(!StringUtils.isBlank(auxPropId)){
                auxPropIdSet.add(auxPropId);
            }
        }

        log.info("[AuxPropUnAuditValidator.checkReferences]:entityNumber=" + entityNumber + ",auxPropIdSet=" + auxPropIdSet);

        if(auxPropIdSet.isEmpty()){
            return;
        }
        // One call covers the whole batch, and the result is looked up by primary key.
        Map<Object, BaseDataCheckRefrenceResult> checkReferenceResult = BaseDataRefrenceHelper.checkRefrenced(entityNumber,auxPropIdSet.toArray(new Object[0]),null,null,null);
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("[AuxPropUnAuditValidator.checkReferences]:checkReferenceResult=");
        for(ExtendedDataEntity dataEntity : dataEntities){
            Object auxPropId = dataEntity.getDataEntity().getPkValue();

            // An entity with a blank key looks up null here, so it is only logged and never
            // flagged.
            BaseDataCheckRefrenceResult referenceResult = checkReferenceResult.get(auxPropId);
            logBuilder.append(" {auxPropId=").append(auxPropId).append(",isRefence=").append(referenceResult == null ? "null" : referenceResult.isRefence()).append('}');

            if(referenceResult!=null && referenceResult.isRefence()){
                MainEntityType refMainType =  EntityMetadataCache.getDataEntityType(referenceResult.getRefenceKey().getRefEntityKey());
                String billName = refMainType.getDisplayName().toString();//引用单据名

                // 查找引用列对应的字段名
                String fieldName = "";
                String refCol = referenceResult.getRefenceKey().getRefCol();
                // A property matches in one of two ways. It may be a plain field whose alias
                // equals the referencing column. Or, when that column is fbasedataid, it may be a
                // multi-select base data property whose alias equals the referencing table. If
                // nothing matches, fieldName stays empty and the message shows an empty field
                // name.
                for(IDataEntityProperty property : refMainType.getAllFields().values()){
                    if (property instanceof IFieldHandle && StringUtils.equalsIgnoreCase(property.getAlias(), refCol)){
                        fieldName = ((IFieldHandle)property).getDisplayName().toString();
                        break;
                    } else if(property instanceof MulBasedataProp && StringUtils.equalsIgnoreCase(refCol,"fbasedataid")
                            && StringUtils.equalsIgnoreCase(referenceResult.getRefenceKey().getRefTable(),((MulBasedataProp)property).getAlias())){
                        fieldName = ((MulBasedataProp)property).getDisplayName().toString();
                        break;
                    }
                }

                // Fills the localized template with the referencing bill name and the field name.
                String errMsg = String.format(ResManager.loadKDString("“%1$s”的字段“%2$s”引用了此数据，不能反审核。", "AuxPropUnAuditValidator_1", "bd-sbd-opplugin", new Object[0]),billName, fieldName);
                addMessage(dataEntity,errMsg);
            }
        }
        // The log line is written once after the loop and covers every entity, including those
        // that are not referenced.
        log.info(logBuilder.toString());
    }
}
