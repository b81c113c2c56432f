// Stands in for the host platform's class of that name: pushes source rows to target rows by a bound rule.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.host.ConvertRule;

public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        ConvertRule rule = ConvertRule.get(args.getRuleId());
        if (rule == null || !rule.source.equals(args.getSourceEntityNumber())
                || !rule.target.equals(args.getTargetEntityNumber())) {
            result.getBillReports().add(new SourceBillReport(null, "没有可用的转换规则：" + args.getRuleId()));
            return result;
        }
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            pks.add(row.getPrimaryKeyValue());
        }
        Map<Object, DynamicObject> sources = BusinessDataServiceHelper.loadFromCache(pks.toArray(), rule.source);
        List<ExtendedDataEntity> targets = new ArrayList<>();
        List<Object> made = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject source = findById(sources, pk);
            if (source == null) {
                result.getBillReports().add(new SourceBillReport(pk, "源单不存在：" + pk));
            } else if (rule.pushed.contains(source.getPkValue()) || made.contains(source.getPkValue())) {
                result.getBillReports().add(new SourceBillReport(pk, "源单" + pk + "已下推生成目标单，请勿重复下推。"));
            } else {
                DynamicObject target = BusinessDataServiceHelper.newDynamicObject(rule.target);
                rule.fields.forEach((t, s) -> target.set(t, source.get(s)));
                targets.add(new ExtendedDataEntity(target, targets.size(), 0));
                made.add(source.getPkValue());
            }
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.AddExtendedDataEntities(rule.target, targets);
        // Only afterConvert reaches the rule's convert plug-ins here, once, with all the finished
        // targets. The host platform's push also raises earlier events to these plug-ins, such as
        // afterCreateTarget and afterFieldMapping, and this stub never calls them.
        for (String plugIn : rule.plugIns) {
            ((AbstractConvertPlugIn) TypesContainer.createInstance(plugIn)).afterConvert(new AfterConvertEventArgs(set));
        }
        if (args.isAutoSave() && !targets.isEmpty()) {
            DynamicObject[] rows = targets.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
            SaveServiceHelper.save(rows);
            rule.pushed.addAll(made);
        }
        return result;
    }

    private static DynamicObject findById(Map<Object, DynamicObject> rows, Object pk) {
        for (Map.Entry<Object, DynamicObject> e : rows.entrySet()) {
            if (DynamicObject.sameId(e.getKey(), pk)) {
                return e.getValue();
            }
        }
        return null;
    }
}
