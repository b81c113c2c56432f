/*
 * Rejects an auxiliary property whose number or name already belongs to another bd_auxproperty
 * record. For each entity it runs two existence queries, each excluding the entity's own id. It
 * adds a separate message for each clash, so one entity can receive both messages.
 */
package kd.bd.sbd.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class AuxPropUniqueValidator extends AbstractValidator {

    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("AuxPropUnAuditValidator","checkReferences")) {
            checkNumberAndNameUnique(this.dataEntities);
        }
    }

    private void checkNumberAndNameUnique(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject auxProp = dataEntity.getDataEntity();
            String number = auxProp.getString("number");
            String name = auxProp.getString("name");
            Object pkValue = auxProp.getPkValue();

            QFilter qNumber = new QFilter("number", "=", number);
            QFilter qName = new QFilter("name", "=", name);
            // Excluding its own id lets a stored record be saved again with its number and name
            // unchanged without clashing with itself.
            QFilter qPkValue = new QFilter("id", "!=", pkValue);

            // Number and name are checked independently, so a record that matches another only on
            // name fails on name alone.
            boolean existsNumber = QueryServiceHelper.exists("bd_auxproperty", new QFilter[]{qNumber, qPkValue});
            boolean existsName = QueryServiceHelper.exists("bd_auxproperty", new QFilter[]{qName, qPkValue});

            if (existsNumber) {
                String errMsg = ResManager.loadKDString("“编码”重复，请重新输入。", "AuxPropUniqueValidator_0", "bd-sbd-opplugin", new Object[0]);
                addMessage(dataEntity,errMsg);
            }
            if (existsName) {
                String errMsg = ResManager.loadKDString("“名称”重复，请重新输入。", "AuxPropUniqueValidator_1", "bd-sbd-opplugin", new Object[0]);
                addMessage(dataEntity,errMsg);
            }
        }
    }
}
