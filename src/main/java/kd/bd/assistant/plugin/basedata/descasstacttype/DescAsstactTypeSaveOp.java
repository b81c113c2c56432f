/*
 * Validates and normalizes descriptive dimension records on save, then clears cached flex metadata
 * after a save. The validator added in onAddValidators runs several checks. It checks the product
 * mode. It rejects bill value sources with a string-typed key. For control strategies 5 and 6 it
 * also checks the value source's code and name fields, blocks changes to locked fields of
 * referenced records, enforces an alphanumeric number and checks that name and number are unique.
 * Inside the transaction, beginOperationTransaction blanks the fields that do not belong to a
 * record's value type before the record is stored.
 */
package kd.bd.assistant.plugin.basedata.descasstacttype;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.flex.FlexFormMetaUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;

public class DescAsstactTypeSaveOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(DescAsstactTypeSaveOp.class);

    /**
     * This is the field key read in beginOperationTransaction, and the three Key_ValueType_*
     * constants are its codes.
     */
    private static final String valueType = "valuetype";
    private static final String Key_ValueType_BaseData = "1";

    /**
     * These fields are used only by value type 1. They are cleared for value types 2 and 3.
     */
    private static final String[] inBaseData = { "filterdesc", "filtercondition" };

    private static final String Key_ValueType_AssistantData = "2";

    /**
     * This field is used only by value type 2. It is cleared for value types 1 and 3.
     */
    private static final String[] inAssistantBaseData = { "assistanttype" };

    private static final String Key_ValueType_Other = "3";

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                // When the asstacttype feature is blacked out for fibd, every record whose control
                // strategy is not "5" gets an error. Later checks still run for those records.
                if (ProductSettingServiceHelper.hasBlackFeature("fibd", "asstacttype")) {
                    Stream.of(this.dataEntities).filter(v -> !v.getDataEntity().getString("ctrlstrategy").equals("5"))
                            .forEach(v -> this.addErrorMessage(v, ResManager.loadKDString("当前产品模式不支持该控制策略。",
                                    "DescAsstactTypeSaveOp_0", "bd-assistant-opplugin", new Object[0])));
                }

                // Only value type 1 records with a value source are inspected. A source that is a
                // bill entity whose primary key has DB type code 12 is reported with the
                // string-primary-key message.
                Arrays.stream(this.dataEntities).filter((extEntity) -> {
                    DynamicObject entity = extEntity.getDataEntity();
                    if ("1".equals(entity.getString("valuetype"))) {
                        if (null == entity.getDynamicObject("valuesource")) {
                            return false;
                        }
                        MainEntityType sourceEntityType = MetadataServiceHelper
                                .getDataEntityType(entity.getDynamicObject("valuesource").getPkValue().toString());
                        return sourceEntityType instanceof BillEntityType
                                && 12 == sourceEntityType.getPrimaryKey().getDbType();
                    }

                    return false;
                }).forEach((entity) -> this.addErrorMessage(entity,
                        ResManager.loadKDString("不支持设置主键为字符串类型的值来源。", "DescAsstactTypeSaveOp_1",
                                "bd-assistant-opplugin", new Object[0])));

                // This runs even for records that already failed above, so one record can collect
                // several messages.
                this.businessValidate();
            }

            private void businessValidate() {
                // Only control strategies "5" and "6" go through the business checks in the loop
                // below.
                List<String> shareCtrls = Arrays.asList("5", "6");
                // 存在数据库中并且被修改的数据，如果被引用不能修改，所以这里需要检验被修改的数据
                Map<Object, DynamicObject> modifyAssistDys = Arrays.stream(dataEntities)
                        .filter(x -> x.getDataEntity().getDataEntityState().getFromDatabase())
                        .collect(Collectors.toMap(x -> x.getDataEntity().getPkValue(), y -> y.getDataEntity()));

                // Both maps stay empty when no record came from the database, so the lookups by pk
                // below then return null.
                Map<Object, BaseDataCheckRefrenceResult> checkRefrenced = new HashMap<>(8);
                Map<Object, DynamicObject> dbAssistInfoMap = new HashMap<>(8);
                if (!CollectionUtils.isEmpty(modifyAssistDys)) {
                    // 查询时候被引用，如果被引用则不能修改的验证
                    Set<Object> modifyPks = modifyAssistDys.keySet();
                    // A single batch reference check covers all stored ids, and its results are
                    // keyed by pk for checkReferenced.
                    checkRefrenced = BaseDataRefrenceHelper.checkRefrenced("bd_desc_asstacttype", modifyPks.toArray(),
                            null, null, null);

                    // Loads the stored copies with exactly the fields that checkPropertyChange
                    // compares, so edits can be diffed against the database.
                    DynamicObject[] dbAssistDys = BusinessDataServiceHelper.load("bd_desc_asstacttype",
                            "id,number,valuetype,valuesource,createorg.id,ctrlstrategy,assistanttype",
                            new QFilter("id", "in", modifyPks).toArray());
                    dbAssistInfoMap = Arrays.stream(dbAssistDys).collect(Collectors.toMap(x -> x.getPkValue(), y -> y));
                }
                // 遍历所有的单据
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject asst = dataEntity.getDataEntity();

                    String ctrlStrategy = asst.getString("ctrlstrategy");
                    if (!shareCtrls.contains(ctrlStrategy)) {
                        // 非共享的情况不需要校验
                        continue;
                    }

                    // 是否已经存在数据库中的
                    Boolean fromDatabase = asst.getDataEntityState().getFromDatabase();
                    String number = asst.getString("number");

                    // 值来源验证，如果取实体属性，来源实体必须定义了编码和名称字段
                    Optional<String> checkMasterIdProp = this.checkValueSource(asst);
                    // A value-source error skips the remaining checks for this record.
                    if (checkMasterIdProp.isPresent()) {
                        this.addErrorMessage(dataEntity, checkMasterIdProp.get());
                        continue;
                    }
                    Object pkValue = asst.getPkValue();

                    // 被修改，并且被引用的验证
                    if (fromDatabase) {
                        // This is the stored copy loaded above, used to diff the locked fields in
                        // checkReferenced.
                        DynamicObject dbAssist = dbAssistInfoMap.get(pkValue);
                        Optional<String> checkReferenced = this.checkReferenced(checkRefrenced, asst, dbAssist);
                        if (checkReferenced.isPresent()) {
                            this.addErrorMessage(dataEntity, checkReferenced.get());
                            continue;
                        }
                        // Clearing the local flag makes the number format check below apply to a
                        // stored record whose number changed. For example, renaming ABC to A-B
                        // fails, while an unchanged stored number is never rechecked.
                        if (Objects.nonNull(dbAssist) && !number.equals(dbAssist.getString("number"))) {
                            // 没被其他地方引用但是编码被修改了
                            fromDatabase = false;
                        }
                    }

                    // 编码校验
                    String regex = "^[a-z0-9A-Z]+$";

                    // The pattern allows only ASCII letters and digits, with at least one
                    // character. A1b passes, while A_1 or an empty number fails.
                    if (!fromDatabase && !Pattern.matches(regex, number)) {
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString(
                                        "说明性维度的编码（%s）不允许有任何符号和中文，只能是英文大小写和数字。",
                                        "DescAsstactTypeSaveOp_2", "bd-assistant-opplugin", new Object[0]),
                                        number));
                        continue;
                    }

                    // 唯一性校验
                    String asstName = asst.getString("name");
                    long createorgId = asst.getLong("createorg_id");

                    // This stays empty when no duplicate is found. Otherwise it holds "name" or
                    // "number" as returned by checkUniqueNameOrName.
                    String existField = "";
                    // This reads the real database state, not the local flag reset above. A
                    // renumbered stored row therefore still excludes its own id from the
                    // uniqueness query. The query runs only when name, number, control strategy or
                    // create org differ from the stored row.
                    if (asst.getDataEntityState().getFromDatabase()) {
                        // 更新
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_desc_asstacttype",
                                "createorg,name,ctrlstrategy,number",
                                new QFilter("id", "=", asst.getLong("id")).toArray());
                        if (!asstName.equals(dynamicObject.getString("name"))
                                || !number.equals(dynamicObject.getString("number"))
                                || !ctrlStrategy.equals(dynamicObject.getString("ctrlStrategy"))
                                || createorgId != dynamicObject.getLong("createorg")) {
                            Optional<String> checkRes = this.checkUniqueNameOrName(true, dataEntity, ctrlStrategy,
                                    asstName);
                            if (checkRes.isPresent()) {
                                existField = checkRes.get();
                            }
                        }
                    } else {
                        // 新增
                        Optional<String> checkRes = this.checkUniqueNameOrName(false, dataEntity, ctrlStrategy,
                                asstName);
                        if (checkRes.isPresent()) {
                            existField = checkRes.get();
                        }
                    }

                    // At most one uniqueness message is added per record, because name and number
                    // collisions are reported as alternatives.
                    if (existField.equals("number")) {
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("“编码” 值 “%s” 已存在，请输入其他值。",
                                        "DescAsstactTypeSaveOp_10", "bd-assistant-opplugin", new Object[0]), number));
                        continue;

                    } else if (existField.equals("name")) {
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("“名称” 值 “%s” 已存在，请输入其他值。",
                                        "DescAsstactTypeSaveOp_3", "bd-assistant-opplugin", new Object[0]), asstName));
                        continue;
                    }

                }
            }

            // Only value type 1 with a chosen source is checked. Every other case passes with an
            // empty result.
            private Optional<String> checkValueSource(DynamicObject asst) {
                String valueType = asst.getString("valuetype");
                DynamicObject valueSource = asst.getDynamicObject("valuesource");

                if ("1".equals(valueType) && !Objects.isNull(valueSource)) {
                    // The source's pk serves as the form id used to fetch its entity metadata.
                    String formId = valueSource.getPkValue().toString();
                    return this.checkEntityProp(formId);
                }

                return Optional.empty();
            }

            private Optional<String> checkEntityProp(String formId) {
                MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType(formId);
                // The source is treated as base data. The number property is checked before the
                // name property, so only the first missing one is reported.
                BasedataEntityType basedataEntityType = (BasedataEntityType) sourceEntityType;

                if (StringUtils.isBlank(basedataEntityType.getNumberProperty())) {
                    return Optional.of(ResManager.loadKDString("值来源对应的基础资料未定义编码字段，不能作为值来源。",
                            "DescAsstactTypeSaveOp_14", "bd-assistant-opplugin", new Object[0]));
                }
                if (StringUtils.isBlank(basedataEntityType.getNameProperty())) {
                    return Optional.of(ResManager.loadKDString("值来源对应的基础资料未定义名称字段，不能作为值来源。",
                            "DescAsstactTypeSaveOp_15", "bd-assistant-opplugin", new Object[0]));
                }

                return Optional.empty();
            }

            /**
             * 校验被引用的数据是否修改了不允许修改的字段
             * 
             * @param checkRefrenced
             * @param asst
             * @param dbAssist
             * @return
             */
            private Optional<String> checkReferenced(Map<Object, BaseDataCheckRefrenceResult> checkRefrenced,
                    DynamicObject asst, DynamicObject dbAssist) {
                Object pkValue = asst.getPkValue();

                // A pk absent from the map, as for records not in the batch reference check,
                // counts as unreferenced and passes.
                BaseDataCheckRefrenceResult refrenceResult = checkRefrenced.get(pkValue);
                // 有些说明性维度可能并没有被引用，需要校验
                if (refrenceResult != null && refrenceResult.isRefence()) {
                    if (refrenceResult.isRefence()) {
                        // Only a referenced record whose locked field changed yields a message.
                        // The message names the referencing entity, this record's name and the
                        // changed field.
                        Optional<String> checkResult = checkPropertyChange(asst, dbAssist);
                        if (!checkResult.isPresent()) {
                            // 未变化不需要校验
                            return Optional.empty();
                        } else {
                            // The referencing entity's key is resolved to its metadata, whose
                            // localized display name fills the first placeholder.
                            String refEntityKey = refrenceResult.getRefenceKey().getRefEntityKey();
                            MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refEntityKey);
                            String billName = refMainType.getDisplayName().getLocaleValue();
                            String msg = String
                                    .format(ResManager.loadKDString("%1$s单据引用了%2$s维度，不能修改%3$s。",
                                            "DescAsstactTypeSaveOp_4", "bd-assistant-opplugin", new Object[0]),
                                            billName, asst.getString("name"), checkResult.get());
                            return Optional.of(msg);
                        }
                    }
                }

                return Optional.empty();
            }

            /**
             * 校验在变更之时是否修改了某些字段，更改了这些字段就报错
             * 
             * @param asst
             * @param dbAssist
             * @return
             */
            private Optional<String> checkPropertyChange(DynamicObject asst, DynamicObject dbAssist) {

                // The fields are compared in a fixed order and the first difference wins. For
                // example, changing both the value type and the value source reports only the
                // value type.
                String dbValuetype = dbAssist.getString("valuetype");
                String dbCtrlStrategy = dbAssist.getString("ctrlStrategy");
                String dbValuesource = dbAssist.getString("valuesource");
                // The org ids are read as long values, and Objects.equals compares the boxed
                // values, so equal ids match.
                long dbCreateorg = dbAssist.getLong("createorg.id");
                String dbAssistanttype = dbAssist.getString("assistanttype");

                String valuetype = asst.getString("valuetype");
                String ctrlStrategy = asst.getString("ctrlStrategy");
                String valuesource = asst.getString("valuesource");
                long createorg = asst.getLong("createorg.id");
                String assistanttype = asst.getString("assistanttype");

                if (!Objects.equals(dbValuetype, valuetype)) {
                    return Optional.of(ResManager.loadKDString("值类型", "DescAsstactTypeSaveOp_5",
                            "bd-assistant-opplugin", new Object[0]));

                } else if (!Objects.equals(dbCtrlStrategy, ctrlStrategy)) {
                    return Optional.of(ResManager.loadKDString("控制策略", "DescAsstactTypeSaveOp_6",
                            "bd-assistant-opplugin", new Object[0]));

                } else if (!Objects.equals(dbValuesource, valuesource)) {
                    return Optional.of(ResManager.loadKDString("值来源", "DescAsstactTypeSaveOp_11",
                            "bd-assistant-opplugin", new Object[0]));

                } else if (!Objects.equals(dbCreateorg, createorg)) {
                    return Optional.of(ResManager.loadKDString("创建组织", "DescAsstactTypeSaveOp_8",
                            "bd-assistant-opplugin", new Object[0]));

                } else if (!Objects.equals(dbAssistanttype, assistanttype)) {
                    return Optional.of(ResManager.loadKDString("辅助值来源", "DescAsstactTypeSaveOp_9",
                            "bd-assistant-opplugin", new Object[0]));

                } else {
                    return Optional.empty();

                }

            }

            /**
             * 校验名称和编码的唯一性
             * 
             * @param fromDB
             * @param dataEntity
             * @param ctrlStrategy
             * @param asstName
             * @return
             */
            private Optional<String> checkUniqueNameOrName(boolean fromDB, ExtendedDataEntity dataEntity,
                    String ctrlStrategy, String asstName) {
                // Uniqueness is checked only under control strategy "5". Strategy "6" records
                // always pass here.
                if ("5".equals(ctrlStrategy)) {

                    List<QFilter> filters = new ArrayList<>(8);
                    // Both queries keep this flexid filter, so only rows with that flexid value
                    // are compared.
                    QFilter flexFilter = new QFilter("flexid", "=", 101);
                    filters.add(flexFilter);

                    QFilter nameFilter = new QFilter("name", "=", asstName);
                    filters.add(nameFilter);
                    // A stored record excludes its own id, so it never counts as a duplicate of
                    // itself.
                    if (fromDB) {
                        filters.add(new QFilter("id", "!=", dataEntity.getDataEntity().getLong("id")));
                    }
                    // Name is queried first, so a record that duplicates both its name and its
                    // number is reported as a name clash.
                    boolean exists = QueryServiceHelper.exists("bd_desc_asstacttype", filters.toArray(new QFilter[0]));
                    if (exists) {
                        return Optional.of("name");
                    } else {
                        // The name query found nothing, so the list is rebuilt for the number
                        // query, reusing the same flexid filter.
                        filters.clear();
                        filters.add(flexFilter);
                        if (fromDB) {
                            filters.add(new QFilter("id", "!=", dataEntity.getDataEntity().getLong("id")));
                        }
                        filters.add(new QFilter("number", "=", dataEntity.getDataEntity().getString("number")));
                        exists = QueryServiceHelper.exists("bd_desc_asstacttype", filters.toArray(new QFilter[0]));
                        if (exists) {
                            return Optional.of("number");
                        }
                    }

                }

                return Optional.empty();
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        final String baseData = Key_ValueType_BaseData;
        final String assistantBaseData = Key_ValueType_AssistantData;
        final String other = Key_ValueType_Other;

        for (DynamicObject entity : e.getDataEntities()) {
            // The value type decides which foreign fields are blanked. Type 2 clears filterdesc
            // and filtercondition, type 1 clears assistanttype, and type 3 clears all three. Any
            // other code leaves the record unchanged.
            String type = (String) entity.get(valueType);

            switch (type) {
            case assistantBaseData:
                this.repairInvalidData(entity, inBaseData);
                break;
            case baseData:
                this.repairInvalidData(entity, inAssistantBaseData);
                break;
            case other:
                // ArrayUtils.addAll joins the two key arrays, so type 3 clears the type 1 fields
                // and the type 2 field together.
                this.repairInvalidData(entity, (String[]) ArrayUtils.addAll(inBaseData, inAssistantBaseData));
                break;
            default:
                break;
            }

        }
    }

    /**
     * Non-empty strings become empty strings and other non-null values become null, while null
     * values are left untouched. For example, "x" becomes "", and an already empty "" becomes
     * null.
     */
    private void repairInvalidData(DynamicObject entity, String[] array) {
        for (String key : array) {
            Object object = entity.get(key);
            if (object != null) {
                // 字符文本字段
                if (object instanceof String && !"".equals(object.toString())) {
                    entity.set(key, "");
                } else {
                    entity.set(key, null);
                }

            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Only the save operation clears the flex entity and flex form metadata caches, after its
        // transaction has run.
        if (e.getOperationKey().equals("save")) {
            FlexEntityMetaUtils.clearFlexEntityMeta();
            FlexFormMetaUtils.clearFlexFormMeta();
        }
    }

}
