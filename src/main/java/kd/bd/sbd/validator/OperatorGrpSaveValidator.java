/*
 * For each business group being saved, walks the entry rows first. It reports rows without an
 * operator and operators repeated within the group, and collects the distinct operator keys. It
 * then queries other groups of the same entity with the same group type and creating organization
 * that list any of those operators, adding one error per matching result row.
 */
package kd.bd.sbd.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务组保存校验：分录业务员必录、组内不重复，
 * 同一创建组织下同一业务组类型的其他业务组中不能已有该业务员。
 */
public class OperatorGrpSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject group = dataEntity.getDataEntity();
            DynamicObjectCollection entries = group.getDynamicObjectCollection("entryentity");
            // The set also detects duplicates, because add returns false on a repeat. If the same
            // operator is on rows 1 and 3, row 3 is reported.
            Set<Object> operatorIds = new HashSet<>(entries.size());
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject operator = entries.get(i).getDynamicObject("operator");
                if (operator == null) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行分录，请填写“业务员”。",
                            "OperatorGrpSaveValidator_0", "bd-sbd-opplugin"), i + 1));
                } else if (!operatorIds.add(operator.getPkValue())) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录，业务员“%2$s”重复。",
                            "OperatorGrpSaveValidator_1", "bd-sbd-opplugin"), i + 1, operator.getString("name")));
                }
            }
            if (operatorIds.isEmpty()) {
                // A group with no filled operator has nothing to compare, so the cross-group query
                // is skipped.
                continue;
            }
            QFilter filter = new QFilter("entryentity.operator", "in", operatorIds);
            filter.and(new QFilter("operatorgrouptype", "=", group.getString("operatorgrouptype")));
            filter.and(new QFilter("createorg", "=", group.getLong("createorg_id")));
            // Excludes the group being saved, so its own stored rows do not count as conflicts.
            filter.and(new QFilter("id", "!=", group.getPkValue()));
            for (DynamicObject other : QueryServiceHelper.query(this.entityKey,
                    "number,entryentity.operator operatorid,entryentity.operator.name operatorname", filter.toArray())) {
                // Result rows whose operator is not among this group's operators are skipped
                // before reporting.
                if (!operatorIds.contains(other.getLong("operatorid"))) {
                    continue;
                }
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("业务员“%1$s”已存在于同类型的业务组“%2$s”中。",
                        "OperatorGrpSaveValidator_2", "bd-sbd-opplugin"), other.getString("operatorname"), other.getString("number")));
            }
        }
    }
}
