/*
 * Validates and normalizes accounting-dimension records of "bd_asstacttype" while they are saved.
 * onAddValidators registers one anonymous validator with several checks: product-mode strategy
 * limits, the key type of the value source, and, for control strategies "5" and "6", value-source
 * fields, changes to properties that are locked by references, code format, and code and name
 * uniqueness against the database. beginOperationTransaction then blanks the fields that don't
 * belong to the chosen value type. After a "save", the flex entity and form metadata caches are
 * cleared. checkPropertyChange and isModifiedCurrProp compare the stored row with the incoming one
 * for the reference check.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;

/**
 * 核算维度保存操作插件
 *
 */
public class AssgrpSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Fields that repairInvalidData blanks when valuetype is "2" or "3".
     */
    private final static String[] inBaseData = {"filterdesc", "filtercondition"};

    /**
     * Field that repairInvalidData blanks when valuetype is "1" or "3".
     */
    private final static String[] inAssistantBaseData = {"assistanttype"};

    /**
     * Errors raised by the validator added here are attached to single entities through
     * addErrorMessage, so one bad record does not stop the others from being checked.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 产品模式受限时仅支持控制策略5
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                // When the feature is blacklisted, each entity whose ctrlstrategy is not "5" gets
                // an error, and validation of that entity still continues below.
                if (ProductSettingServiceHelper.hasBlackFeature("fibd", "asstacttype")) {
                    Stream.of(dataEntities).filter(v -> !v.getDataEntity().getString("ctrlstrategy").equals("5"))
                            .forEach(v -> addErrorMessage(v, ResManager.loadKDString("当前产品模式不支持该控制策略。", "AssgrpSaveOp_0",
                                    "bd-assistant-opplugin", new Object[] {})));
                }
                // Only value type "1" with a value source is checked here. The source form id is
                // resolved to its entity type, and an error is added when that type is a bill
                // whose primary key dbType is 12, the case the message reports. Entities with no
                // value source pass.
                Arrays.stream(dataEntities).filter(extEntity -> {
                    DynamicObject entity = extEntity.getDataEntity();
                    if ("1".equals(entity.getString("valuetype"))) {
                        if (null == entity.getDynamicObject("valuesource")) {
                            return false;
                        }
                        MainEntityType sourceEntityType = MetadataServiceHelper
                                .getDataEntityType(entity.getDynamicObject("valuesource").getPkValue().toString());
                        return sourceEntityType instanceof BillEntityType
                                && 12 == ((BillEntityType)sourceEntityType).getPrimaryKey().getDbType();
                    }
                    return false;

                }).forEach(entity -> addErrorMessage(entity,
                        ResManager.loadKDString("不支持设置主键为字符串类型的值来源。", "AssgrpSaveOp_1", "bd-assistant-opplugin", new Object[0])));
                // 编码数字字母，名称唯一
                businessValidate();
            }

            // Only entities already stored (fromDatabase) enter modifyAssistDys, keyed by primary
            // key. The reference check and the reload of stored values then run once for the whole
            // batch instead of per entity. Two entities with the same key would make
            // Collectors.toMap throw IllegalStateException.
            private void businessValidate() {
                List<String> shareCtrls = Arrays.asList("5", "6");
                Map<Object, DynamicObject> modifyAssistDys =
                    Arrays.stream(dataEntities).filter(x -> x.getDataEntity().getDataEntityState().getFromDatabase())
                        .collect(Collectors.toMap(x -> x.getDataEntity().getPkValue(), y -> y.getDataEntity()));
                // Both maps stay empty when no entity is stored yet, so later lookups return null
                // and checkReferenced lets the entity pass.
                Map<Object, BaseDataCheckRefrenceResult> checkRefrenced = new HashMap<>(8);
                Map<Object, DynamicObject> dbAssistInfoMap = new HashMap<>(8);
                // 加载可修改的核算维度
                if (!CollectionUtils.isEmpty(modifyAssistDys)) {
                    Set<Object> modifyPks = modifyAssistDys.keySet();
                    checkRefrenced =
                        BaseDataRefrenceHelper.checkRefrenced("bd_asstacttype", modifyPks.toArray(), null, null, null);
                    // 加载备份的维度信息
                    DynamicObject[] dbAssistDys = BusinessDataServiceHelper.load("bd_asstacttype",
                        "id,number,valuetype,valuesource,createorg.id,ctrlstrategy,assistanttype",
                        new QFilter("id", "in", modifyPks).toArray());
                    // Maps id to the reloaded stored row, which is the baseline that
                    // checkPropertyChange compares against.
                    dbAssistInfoMap =
                        Arrays.stream(dbAssistDys).collect(Collectors.toMap(x -> x.getPkValue(), y -> y));
                }
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject asst = dataEntity.getDataEntity();
                    String ctrlStrategy = asst.getString("ctrlstrategy");
                    // 非共享核算维度跳过
                    if (!shareCtrls.contains(ctrlStrategy)) {
                        // Entities with strategies other than "5" and "6" skip every check below.
                        continue;
                    }
                    // This local copy of the stored flag is cleared when the code was edited, so
                    // an edited code also has to pass the format check. Example: stored "A01"
                    // changed to "A-01" turns the flag false, the regex fails, and the code error
                    // is raised.
                    Boolean fromDatabase = asst.getDataEntityState().getFromDatabase();
                    String number = asst.getString("number");
                    // 主属性检验
                    Optional<String> checkMasterIdProp = checkValueSource(asst);
                    // A value-source error ends checking for this entity, so no reference or
                    // uniqueness errors are added on top of it.
                    if(checkMasterIdProp.isPresent()){
                        addErrorMessage(dataEntity, checkMasterIdProp.get());
                        continue;
                    }
                    Object pkValue = asst.getPkValue();
                    // 修改数据进行引用校验
                    if (fromDatabase) {
                        // dbAssist is null when the stored row was not loaded, and the code
                        // comparison below is then skipped.
                        DynamicObject dbAssist = dbAssistInfoMap.get(pkValue);
                        Optional<String> checkReferenced = checkReferenced(checkRefrenced, asst, dbAssist);
                        if (checkReferenced.isPresent()) {
                            addErrorMessage(dataEntity, checkReferenced.get());
                            continue;
                        }
                        if (Objects.nonNull(dbAssist) && !number.equals(dbAssist.getString("number"))) {
                            fromDatabase = false;
                        }
                    }
                    boolean isExists = false;
                    // 名称编码校验
                    String regex = "^[a-z0-9A-Z]+$";
                    // Only letters and digits are allowed; an empty code also fails because the
                    // pattern needs at least one character. Stored records whose code is unchanged
                    // are not rechecked.
                    if (!fromDatabase && !Pattern.matches(regex, number)) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "核算维度的编码（%s）不允许有任何符号和中文，只能是英文大小写和数字。", "AssgrpSaveOp_3", "bd-assistant-opplugin", new Object[] {}), number));
                        continue;
                    }
                    // 名称编码唯一性校验
                    String asstName = asst.getString("name");
                    long createorgId = asst.getLong("createorg_id");
                    // This tests the entity's real state rather than the local flag, so a stored
                    // record with an edited code still excludes its own id from the duplicate
                    // queries.
                    if (asst.getDataEntityState().getFromDatabase()) {
                        // Reloads the stored code, name, strategy and creating org. The uniqueness
                        // queries run only when one of them differs, so an unchanged stored record
                        // is not queried.
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_asstacttype",
                                "number,createorg,name,ctrlstrategy", new QFilter("id", "=", asst.getLong("id")).toArray());

                        if (!number.equals(dynamicObject.getString("number"))
                                || !asstName.equals(dynamicObject.getString("name"))
                                || !ctrlStrategy.equals(dynamicObject.getString("ctrlStrategy"))
                                || createorgId != dynamicObject.getLong("createorg")) {
                            String dbCtrlStrategy = dynamicObject.getString("ctrlStrategy");
                            // 控制策略由6切换为5时，按编码或名称校验是否重复
                            if (ctrlStrategy.equals("5") && dbCtrlStrategy.equals("6")) {
                                isExists = modifyCtrlstrategyValidator(asst);
                            } else {
                                // 判断名称或编码是否重复
                                isExists = checkCurrNameExists(true, dataEntity, asstName);
                            }
                        }
                    } else {
                        // New records are checked without excluding any id.
                        isExists = checkCurrNameExists(false, dataEntity, asstName);
                    }
                    // One message covers both a code clash and a name clash.
                    if (isExists) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("名称或编码值已存在，请输入其他值。",
                            "AssgrpSaveOp_2", "bd-assistant-opplugin", new Object[] {})));
                        continue;
                    }
                }
            }

            /**
             * 控制策略切换后重新校验编码或名称是否重复，true 已存在 false 不存在
             */
            private boolean modifyCtrlstrategyValidator(DynamicObject asst) {
                // Builds (number = code OR name = name) AND flexid = 2 AND id != own id. Example:
                // code "A01", name "Cash" conflicts with any other record having either value,
                // whatever its org or strategy.
                String number = asst.getString("number");
                String asstName = asst.getString("name");
                // or name=名称 和 id!= id flex=2
                QFilter filter = new QFilter("number", "=", number);
                filter.or("name", "=", asstName);
                QFilter flexFilter = new QFilter("flexid", "=", 2);
                QFilter idFilter = new QFilter("id", "!=", asst.getPkValue());
                return QueryServiceHelper.exists("bd_asstacttype", new QFilter[] {filter, flexFilter, idFilter});
            }

            /**
             * 校验值来源
             */
            private Optional<String> checkValueSource(DynamicObject asst) {
                // Only value type "1" is inspected; other types return empty.
                String valueType = asst.getString("valuetype");
                if ("1".equals(valueType)) {
                    return checkEntityProp(asst.getDynamicObject("valuesource"));
                }
                return Optional.empty();
            }

            /**
             * 校验值来源对应的实体是否定义了编码和名称字段
             */
            private Optional<String> checkEntityProp(DynamicObject valueSource) {
                // A null value source passes. Otherwise the source's primary key is used as a form
                // id and its type is read as base data. The number property is tested before the
                // name, so only the first missing field is reported.
                if (Objects.nonNull(valueSource)) {
                    String valueSourceFormId = valueSource.getPkValue().toString();
                    // 校验值来源对应实体的属性
                    MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType(valueSourceFormId);
                    BasedataEntityType basedataEntityType = (BasedataEntityType) sourceEntityType;
                    if (StringUtils.isBlank(basedataEntityType.getNumberProperty())) {
                        return Optional.of(ResManager.loadKDString("值来源对应的基础资料未定义编码字段，不能作为值来源。", "AssgrpSaveOp_11",
                                "bos-form-business", new Object[0]));
                    }
                    if (StringUtils.isBlank(basedataEntityType.getNameProperty())) {
                        return  Optional.of(ResManager.loadKDString("值来源对应的基础资料未定义名称字段，不能作为值来源。", "AssgrpSaveOp_12",
                                "bos-form-business", new Object[0]));
                    }
                }
                return Optional.empty();
            }

            /**
             * 修改时校验已被引用
             * 
             * @param checkRefrenced 引用结果
             * @param asst 当前维度
             * @param dbAssist 原维度
             */
            private Optional<String> checkReferenced(Map<Object, BaseDataCheckRefrenceResult> checkRefrenced,
                DynamicObject asst, DynamicObject dbAssist) {
                // Entities with no reference result, or one that is not referenced, pass.
                // Referenced ones fail only if checkPropertyChange finds a locked property that
                // changed.
                Object pkValue = asst.getPkValue();
                BaseDataCheckRefrenceResult refrenceResult = checkRefrenced.get(pkValue);
                if (refrenceResult == null || !refrenceResult.isRefence()) {
                    return Optional.empty();
                }
                // 已被引用时，校验关键属性是否修改
                if (refrenceResult.isRefence()) {
                    Optional<String> checkResult = checkPropertyChange(asst, dbAssist);
                    if (!checkResult.isPresent()) {
                        return Optional.empty();
                    }
                    // The referencing entity is taken from the reference key in the result, and
                    // its localized display name fills the first placeholder of the message.
                    MainEntityType refMainType = EntityMetadataCache
                            .getDataEntityType(refrenceResult.getRefenceKey().getRefEntityKey());
                    String billName = refMainType.getDisplayName().getLocaleValue();
                    String msg = String.format(ResManager.loadKDString("%1$s单据引用了%2$s(%3$s)维度，不能修改%4$s",
                            "AssgrpSaveOp_4", "bd-assistant-opplugin", new Object[] {}), billName, asst.getString("name"),
                        asst.getString("number"), checkResult.get());
                    return Optional.of(msg);
                }
                return Optional.empty();
            }

            /**
             * 判断编码或名称是否已存在，true 存在
             */
            private boolean checkCurrNameExists(boolean fromDB, ExtendedDataEntity dataEntity, String asstName) {
                // Code uniqueness is queried first; the name query runs only when the code is
                // free.
                boolean isExists = checkNumberExists(fromDB, dataEntity);
                if (!isExists) {
                    isExists = checkNameExist(fromDB, dataEntity, asstName);
                }
                return isExists;
            }

            /**
             * 判断编码是否重复
             */
            private boolean checkNumberExists(boolean fromDB, ExtendedDataEntity dataEntity) {
                // Code uniqueness is checked across all records with flexid 2, regardless of org
                // or strategy.
                String number = dataEntity.getDataEntity().getString("number");
                // 编码存在
                QFilter filter = new QFilter("number", "=", number);
                filter.and("flexid", "=", 2);
                if (fromDB) {
                    filter.and("id", "!=", dataEntity.getDataEntity().getLong("id"));
                }
                return QueryServiceHelper.exists("bd_asstacttype", filter.toArray());
            }

            /**
             * 判断名称是否重复
             */
            private boolean checkNameExist(boolean fromDB, ExtendedDataEntity dataEntity, String asstName) {
                // How far name uniqueness reaches depends on the strategy. For "5", any flexid 2
                // record with the same name clashes. For other strategies, the name clashes with a
                // "5" record, or with a "6" record whose creating org is in the subordinate or
                // superior org lists of this record's creating org.
                String ctrlstrategy = dataEntity.getDataEntity().getString("ctrlstrategy");
                // 名称存在
                QFilter nameFilter = new QFilter("name", "=", asstName);
                if (fromDB) {
                    nameFilter.and("id", "!=", dataEntity.getDataEntity().getLong("id"));
                }
                nameFilter.and("flexid", "=", 2);
                if (ctrlstrategy.equals("5")) {
                    return QueryServiceHelper.exists("bd_asstacttype", new QFilter[] {nameFilter});
                }
                // 判断控制策略为5的维度中是否存在同名
                QFilter globalFilter = new QFilter("ctrlstrategy", "=", "5");
                if (QueryServiceHelper.exists("bd_asstacttype", new QFilter[] {nameFilter, globalFilter})) {
                    return true;
                }
                // 共享组织 自己及下级 自己及上级
                Long createOrg = dataEntity.getDataEntity().getLong("createorg_id");
                // Superior orgs are appended to the subordinate list, so a single "in" filter
                // covers both directions.
                List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("10",
                    Collections.singletonList(createOrg), true);
                List<Long> superOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs("10", createOrg);
                if (!superOrgIds.isEmpty()) {
                    orgIds.addAll(superOrgIds);
                }
                QFilter orgFilter = new QFilter("createorg", "in", orgIds);
                QFilter cuShareFilter = new QFilter("ctrlstrategy", "=", "6");
                return QueryServiceHelper.exists("bd_asstacttype", new QFilter[] {nameFilter, orgFilter, cuShareFilter});
            }
        });
    }

    /**
     * 校验维度的关键属性是否修改
     * 
     * @return 无修改时返回Optional.empty()，否则返回已修改的属性名称
     */
    protected Optional<String> checkPropertyChange(DynamicObject asst, DynamicObject dbAssist) {
        // Collects the display label of each locked property that differs. A set is used and its
        // toString result fills the last message placeholder. Example: changing value type and
        // control strategy yields a bracketed list of both labels, in hash order.
        Set<String> errPropertys = new HashSet<>(8);
        // 值类型
        if (!Objects.equals(dbAssist.getString("valuetype"), asst.getString("valuetype"))) {
            errPropertys.add(ResManager.loadKDString("值类型", "AssgrpSaveOp_9", "bd-assistant-opplugin", new Object[] {}));
        }
        // 控制策略
        if (!Objects.equals(dbAssist.getString("ctrlStrategy"), asst.getString("ctrlStrategy"))) {
            errPropertys.add(ResManager.loadKDString("控制策略", "AssgrpSaveOp_5", "bd-assistant-opplugin", new Object[] {}));
        }
        // 值来源
        if (isModifiedCurrProp(dbAssist.getDynamicObject("valuesource"), asst.getDynamicObject("valuesource"))) {
            errPropertys.add(ResManager.loadKDString("值来源", "AssgrpSaveOp_6", "bd-assistant-opplugin", new Object[] {}));
        }
        // 创建组织
        if (!Objects.equals(dbAssist.getLong("createorg.id"), asst.getLong("createorg.id"))) {
            errPropertys.add(ResManager.loadKDString("创建组织", "AssgrpSaveOp_7", "bd-assistant-opplugin", new Object[] {}));
        }
        // 辅助值来源
        if (isModifiedCurrProp(dbAssist.getDynamicObject("assistanttype"), asst.getDynamicObject("assistanttype"))) {
            errPropertys.add(ResManager.loadKDString("辅助值来源", "AssgrpSaveOp_8", "bd-assistant-opplugin", new Object[] {}));
        }
        return errPropertys.isEmpty() ? Optional.empty() : Optional.of(errPropertys.toString());
    }

    /**
     * 属性是否修改
     */
    private boolean isModifiedCurrProp(DynamicObject dbPropVal, DynamicObject curPropVal) {
        // Both null means unchanged and exactly one null means changed; otherwise the referenced
        // primary keys are compared.
        if (dbPropVal == null && curPropVal == null) {
            return false;
        }
        if (dbPropVal == null && curPropVal != null || (dbPropVal != null && curPropVal == null)) {
            return true;
        }
        return !Objects.equals(dbPropVal.getPkValue(), curPropVal.getPkValue());
    }

    /**
     * Runs inside the operation transaction before the write. Value type "1" blanks assistanttype,
     * "2" blanks filterdesc and filtercondition, and "3" blanks all three. Any other value leaves
     * the entity untouched.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        final String baseData = "1";
        final String assistantBaseData = "2";
        final String other = "3";
        for (DynamicObject entity : e.getDataEntities()) {
            String type = (String)entity.get("valuetype");
            switch (type) {
                case baseData:
                    // 设置非当前属性为空
                    repairInvalidData(entity, inAssistantBaseData);
                    break;
                case assistantBaseData:
                    repairInvalidData(entity, inBaseData);
                    break;
                case other:
                    repairInvalidData(entity, (String[]) ArrayUtils.addAll(inBaseData, inAssistantBaseData));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 处理脏数据
     */
    private void repairInvalidData(DynamicObject entity, String[] array) {
        // A non-empty String is set to "". Any other non-null value, including an already empty
        // string, is set to null. Null fields are left as they are. Example: filterdesc "abc"
        // becomes "", and then "" becomes null on a later save.
        for (String key : array) {
            Object object = entity.get(key);
            if (object != null) {
                if (object instanceof String && !"".equals(object.toString())) {
                    entity.set(key, "");
                } else {
                    entity.set(key, null);
                }
            }
        }
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Only the "save" operation key clears the cached flex entity and form metadata; other
        // operations leave the caches as they are.
        if (e.getOperationKey().equals("save")) {// 清除动态元数据
            FlexEntityMetaUtils.clearFlexEntityMeta();
            FlexFormMetaUtils.clearFlexFormMeta();
        }
    }

}
