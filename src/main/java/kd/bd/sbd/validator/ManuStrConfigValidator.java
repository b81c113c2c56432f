/*
 * Keeps at most one usable manufacturing strategy dimension config, where usable means enable "1"
 * and status "C", and checks each config's trace-range rows. The operate key selects the path, and
 * keys other than save and enable add no errors. On save, each entity is checked against other
 * usable records, and checkEntryField then checks each entry row's sub-rows against the metadata
 * of the bill that row names. On enable, the whole batch is rejected if any usable record exists;
 * otherwise only the first selected entity may pass.
 */
package kd.bd.sbd.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @desc: 制造策略维度配置保存校验
 */
public class ManuStrConfigValidator extends AbstractValidator {

    /**
     * Records the exception when loading a bill's metadata fails in checkEntryField.
     */
    private static final Log log = LogFactory.getLog(ManuStrConfigValidator.class);

    @Override
    public void validate() {
        String opKey = this.getOperateKey();
        // The enable and status filters together define a usable record, and both operation paths
        // use them.
        QFilter enableQF = new QFilter("enable", "=", "1");
        QFilter statusQF = new QFilter("status", "=", "C");
        if ("save".equals(opKey)) {
            // Excludes each entity's own id, so an enabled record being re-saved does not conflict
            // with itself.
            String errorInfo = ResManager.loadKDString("已存在可用的制造策略维度配置,请先禁用。", "ManuStrConfigValidator_0", "bd-sbd-opplugin");
            for (ExtendedDataEntity data : this.dataEntities) {
                QFilter pkQF = new QFilter("id", "!=", data.getDataEntity().getPkValue());
                // When a conflict exists, the entity gets the error, and its entry fields are still
                // checked.
                if (QueryServiceHelper.exists("bd_manustrconfig", new QFilter[]{enableQF, statusQF, pkQF})) {
                    this.addErrorMessage(data, errorInfo);
                }
                this.checkEntryField(data);
            }
        } else if ("enable".equals(opKey)) {
            // Unlike the save path, this query does not exclude the selected entities' own ids, so
            // every selected entity gets the error.
            if (QueryServiceHelper.exists("bd_manustrconfig", new QFilter[]{enableQF, statusQF})) {
                String errorInfo = ResManager.loadKDString("已存在可用的制造策略维度配置,请先禁用。", "ManuStrConfigValidator_0", "bd-sbd-opplugin");
                for (ExtendedDataEntity data : this.dataEntities) {
                    this.addErrorMessage(data, errorInfo);
                }
            } else {
                // When no usable record exists, entities at index 1 and above are rejected.
                // Enabling three selected records leaves only the first without an error.
                int n = this.dataEntities.length;
                for (int i = 0; i < n; ++i) {
                    if (i != 0) {
                        String errorInfo = ResManager.loadKDString("已设置第一条选中数据为可用。", "ManuStrConfigValidator_1", "bd-sbd-opplugin");
                        this.addErrorMessage(this.dataEntities[i], errorInfo);
                    }
                }
            }

        }

    }

    /**
     * 单据分录字段验证
     */
    private void checkEntryField(ExtendedDataEntity data) {
        DynamicObject dataEntity = data.getDataEntity();
        DynamicObjectCollection col = dataEntity.getDynamicObjectCollection("entryentity");
        // Both sets are cleared for each entry row, so they only ever hold the names found in a
        // single row.
        Set<String> entrySet = new HashSet();
        Set<String> subEntrySet = new HashSet();
        for (DynamicObject entry : col) {
            // Rows that name no bill entity are skipped without any check.
            if (entry.getString("billentity.id") == null) {
                continue;
            }
            MainEntityType appBillMainType;
            // A metadata lookup failure is logged and reported on the entity, and then that row is
            // skipped.
            try {
                appBillMainType = MetadataServiceHelper.getDataEntityType(entry.getString("billentity.id"));
            } catch (Exception ex) {
                log.error(entry.getString("billentity.id") + "获取单据数据类型报错：", ex);
                this.addErrorMessage(data, String.format(ResManager.loadKDString("%1$s获取单据数据类型报错：%2$s", "ManuStrConfigValidator_6", "bd-sbd-opplugin"), entry.getString("billentity.id"), ex.getMessage()));
                continue;
            }
            DataEntityPropertyCollection properties = appBillMainType.getProperties();
            // Each distinct dimension number is kept only once, so a set smaller than the sub-row
            // count shows that a dimension repeats.
            Set<Object> dimensionSet = new HashSet(col.size());
            entrySet.clear();
            subEntrySet.clear();
            int n = entry.getDynamicObjectCollection("subentryentity").size();
            for (int i = 0; i < n; ++i) {
                DynamicObject subEntry = entry.getDynamicObjectCollection("subentryentity").get(i);
                dimensionSet.add(subEntry.getString("dimension.number"));
                String field = subEntry.getString("field");
                // The part of the field path before the first dot is counted only if it is an
                // entry on the bill. The next segment is counted only if it is a sub-entry of that
                // entry. For example, "e1.s1.qty" adds e1 and s1, while "e1.qty" adds only e1, and
                // a field with no dot adds nothing.
                int index = field.indexOf('.');
                if (index != -1) {
                    String name = field.substring(0, index);
                    if (properties.get(name) instanceof EntryProp) {
                        entrySet.add(name);
                        DynamicObjectType propertyType = ((EntryProp) properties.get(name)).getDynamicCollectionItemPropertyType();
                        DataEntityPropertyCollection entryProp = propertyType.getProperties();
                        if (field.length() >= index + 1) {
                            String substring = field.substring(index + 1, field.length());
                            if (substring.indexOf('.') != -1 && entryProp.get(substring.substring(0, substring.indexOf('.'))) instanceof SubEntryProp) {
                                subEntrySet.add(substring.substring(0, substring.indexOf('.')));
                            }
                        }
                    }
                }
            }

            // Dimensions A, B, A on three sub-rows give a set of size 2 against a count of 3,
            // which reports a repeated dimension for that row's seq.
            if (dimensionSet.size() != entry.getDynamicObjectCollection("subentryentity").size()) {
                this.addErrorMessage(data, String.format(ResManager.loadKDString("第%s行追溯范围存在重复的追溯维度。", "ManuStrConfigValidator_3", "bd-sbd-opplugin"), entry.get("seq")));
            }
            // Fields in the same trace-range row must all come from one entry and at most one
            // sub-entry of it. Two distinct names in either set add an error.
            if (entrySet.size() > 1) {
                this.addErrorMessage(data, String.format(ResManager.loadKDString("第%s行追溯范围内追溯维度不允许设置多个单据体。", "ManuStrConfigValidator_4", "bd-sbd-opplugin"), entry.get("seq")));
            }
            if (subEntrySet.size() > 1) {
                this.addErrorMessage(data, String.format(ResManager.loadKDString("第%s行追溯范围内追溯维度不允许设置多个子单据体。", "ManuStrConfigValidator_5", "bd-sbd-opplugin"), entry.get("seq")));
            }
        }
    }
}
