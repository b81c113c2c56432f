/*
 * Runs the save and submit checks for material inventory-info records, one record at a time, and
 * then checks the whole batch. For each record, validate resolves the inventory unit, the material
 * and the material's base unit. It then checks the inventory unit, the quality-inspection flags
 * (on submit only), the shelf-life fields and the stock-alert quantities, and it collects the
 * material ids as it goes. After that loop, one call to MaterialBizInfoCheckHelper returns the ids
 * whose material has the enableinv attribute, and a second pass flags every record whose material
 * is missing from that set. shelfLifeMgrFieldChecking is a separate batch check that blocks
 * changing the shelf-life or lot flags on stored records that other data references.
 */
package kd.bd.sbd.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bd.sbd.business.helper.MaterialBizInfoCheckHelper;
import kd.bd.sbd.enums.CalDirectionEnum;
import kd.bd.sbd.enums.EndDateCalTypeEnum;
import kd.bd.sbd.enums.UnitEnum;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 物料库存属性保存校验器
 *
 */
public class MaterialInvInfoSaveValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(MaterialInvInfoSaveValidator.class);
    public static final String PROP_INVENTORYUNIT="inventoryunit";
    public static final String PROP_BASEUNIT="baseunit";
    public static final String PROP_MASTERID="masterid";
    public static final String ENABLESHELFLIFEMGR = "enableshelflifemgr";
    public static final String SHELFLIFE = "shelflife";
    /**
     * Has scale 2, but compareTo ignores scale, so comparisons against it behave exactly like
     * comparisons against BigDecimal.ZERO.
     */
    private static final BigDecimal ZERO = new BigDecimal("0.00");

    public MaterialInvInfoSaveValidator(){
        // Binds the validator to the bd_materialinventoryinfo entity, so dataEntities holds
        // records of that form.
        super.setEntityKey("bd_materialinventoryinfo");
    }

    /**
     * Its checkMaterialData is called once per validate, after all material ids have been
     * gathered, to avoid a lookup per record.
     */
    private MaterialBizInfoCheckHelper materialBizInfoCheckHelper = new MaterialBizInfoCheckHelper();

    @Override
    public void validate() {
        // The try-with-resources closes the trace span on both normal exit and exceptions, so the
        // whole validation is timed as one span.
        try (final TraceSpan traceSpan = Tracer.create("MaterialInvInfoSaveValidator", "validate")) {

            // Collects every material id, including 0 when a record has no material, for the
            // single batch enableinv lookup after the loop.
            Set<Long> materialIds = new HashSet<>(dataEntities.length);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                //库存单位
                Object inventoryunit = dataEntity.getDataEntity().get(PROP_INVENTORYUNIT);
                // Stays 0 when the field is empty or has another type, and 0 disables the
                // unit-membership check below.
                Long inventoryunitId =0L;
                if (inventoryunit instanceof DynamicObject) {
                    // The primary key is converted through its string form, so a non-numeric key
                    // would throw NumberFormatException here.
                    inventoryunitId = Long.valueOf(((DynamicObject) inventoryunit).getPkValue().toString());
                } else if(inventoryunit instanceof Long){
                    inventoryunitId = (Long) inventoryunit;
                }
                //物料
                Object material = dataEntity.getDataEntity().get(PROP_MASTERID);
                Long materialId =0L;
                //基本单位
                Long baseunitId = 0L;
                // The material field may hold a loaded object, which carries its base unit and
                // inspect flag, or only an id, which needs a cache load to reach its base unit.
                if (material instanceof DynamicObject) {
                    materialId = Long.valueOf(((DynamicObject) material).getPkValue().toString());
                    Object baseunit = ((DynamicObject) material).get(PROP_BASEUNIT);
                    if (baseunit instanceof DynamicObject) {
                        baseunitId = Long.valueOf(((DynamicObject) baseunit).getPkValue().toString());
                    } else if (baseunit instanceof Long) {
                        baseunitId = (Long) baseunit;
                    }
                    // 提交校验 物料是否启用可质检标识
                    String operateKey = getOperateKey();
                    // The inspection rule applies only to the submit operation; a plain save of
                    // the same record passes this check.
                    if ("submit".equals(operateKey)) {
                        Boolean enableInspect = ((DynamicObject) material).getBoolean("enableinspect");
                        // Fails only when the material has enableinspect off while the record asks
                        // for purchase inspection or inventory inspection, e.g.
                        // enableinspect=false with isinvinspect=true.
                        Boolean invHadTrue = dataEntity.getDataEntity().getBoolean("ispurchaseinspect")
                                || dataEntity.getDataEntity().getBoolean("isinvinspect");
                        if (!enableInspect && invHadTrue) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("请先开启物料可质检标识。", "MaterialInvInfoSaveValidator_27", "bd-sbd-opplugin"));
                        }
                    }
                } else if (material instanceof Long) {
                    materialId = (Long) material;

                    // Loads only the baseunit field from the material cache, because the id branch
                    // needs nothing else from the material.
                    DynamicObject mainMaterial = BusinessDataServiceHelper.loadSingleFromCache(materialId,"bd_material",PROP_BASEUNIT);
                    Object baseunit = mainMaterial.get(PROP_BASEUNIT);
                    if (baseunit instanceof DynamicObject) {
                        baseunitId = Long.parseLong(((DynamicObject) baseunit).getPkValue().toString());
                    } else if(baseunit instanceof Long){
                        baseunitId = (Long) baseunit;
                    }
                }
                materialIds.add(materialId);
                //库存单位校验：库存单位要在物料单位信息中存在且不为通用换算关系或在通用换算关系中与基本单位存在固定换算关系。
                if (inventoryunitId != 0 && materialId != 0) {
                    //判断库存单位该物料的什么单位（单位类型）
                    List<Long> assistMuListResult = BaseDataServiceHelper.getAssistMUListResult(materialId, baseunitId, "1", Boolean.TRUE);
                    // Passes only when the helper's list of units for this material and base unit
                    // contains the inventory unit; a null list is treated as "not found".
                    if (assistMuListResult == null || !assistMuListResult.contains(inventoryunitId)) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("库存单位在物料单位信息中不存在且在通用换算关系中与基本单位不存在固定换算关系。", "MaterialInvInfoSaveValidator_0", "bd-sbd-opplugin"));
                    }
                }
                logger.info("【------------------begin enableshelflifemgr--------------------】");
                // The shelf-life flag is read here and again inside checkLifeFieldMustInput, which
                // checks the unit and direction fields while this block checks the shelf-life
                // value.
                boolean mgrBoolean = dataEntity.getDataEntity().getBoolean(ENABLESHELFLIFEMGR);
                logger.info("[enableshelflifemgr]: {mgrBoolean: " + mgrBoolean + "}");
                if (mgrBoolean) {
                    BigDecimal shelfLife = dataEntity.getDataEntity().getBigDecimal(SHELFLIFE);
                    // Zero or a negative shelf life both count as not entered, e.g. shelflife=0
                    // with enableshelflifemgr=true adds the error.
                    if (BigDecimal.ZERO.compareTo(shelfLife) >= 0) {
                        logger.info("[shelfLife]: {shelfLife: " + shelfLife + "}");
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("启用保质期管理时，保质期必录。", "MaterialShelfLifeValidator_0", "bd-sbd-opplugin"));
                    }
                }

                // 保质期相关字段校验
                checkLifeFieldMustInput(dataEntity);

                // Presence is checked before ordering, and each adds its own error, so one record
                // can get both messages.
                invQtyIsNotNullSaveValidate(dataEntity);
                invQtyRelationSaveValidate(dataEntity);
            }
            //校验物料是否启用可库存属性
            Set<Long> materialEndIds = materialBizInfoCheckHelper.checkMaterialData(materialIds,"enableinv",dataEntities);
            // Second pass: each record's material id is resolved again and checked against the ids
            // returned by the helper.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                Object material = dataEntity.getDataEntity().get(PROP_MASTERID);
                Long materialId = 0L;
                // Stays empty when the material field holds only an id, so the message then shows
                // no material number.
                String materialNumber = "";
                if (material instanceof DynamicObject) {
                    materialId = Long.valueOf(((DynamicObject) material).getPkValue().toString());
                    materialNumber=((DynamicObject) material).getString("number");
                } else if (material instanceof Long) {
                    materialId = (Long) material;
                }
                // Materials not returned by the helper, including id 0, fail with the enableinv
                // message.
                if(!materialEndIds.contains(materialId)){
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败，物料编码%s未开启可库存属性。", "MaterialInvInfoSaveValidator_15", "bd-sbd-opplugin"),materialNumber));
                }
            }
        }
    }

    /**
     * Adds an error for each stored record whose enableshelflifemgr or enablelot value differs
     * from the database and that other data references. New records and unchanged records are
     * skipped before the reference check runs.
     */
    public void shelfLifeMgrFieldChecking(ExtendedDataEntity[] dataEntities) {
        List<Object> fromDBIds = new LinkedList<>();
        int len = dataEntities.length;
        for (int i = 0; i < len; ++i) {
            // 判断是否新单据
            boolean isFromDB = dataEntities[i].getDataEntity().getDataEntityState().getFromDatabase();
            if (isFromDB) {
                fromDBIds.add(dataEntities[i].getDataEntity().getPkValue());
            }
        }
        if (fromDBIds.isEmpty()) {
            return;
        }

        List<Object> needCheckingIdList = new LinkedList<>();
        // Loads only the id and the two flags for the persisted records, keyed by primary key for
        // the lookups below.
        Map<Object, DynamicObject> dataFromDBMap = BusinessDataServiceHelper.loadFromCache(
                "bd_materialinventoryinfo",
                "id,enableshelflifemgr,enablelot",
                new QFilter[] { new QFilter("id", "in", fromDBIds) });
        if (dataFromDBMap.isEmpty()) {
            return;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject curData = dataEntity.getDataEntity();
            Object curDataId = curData.getPkValue();

            DynamicObject dataFromDB = dataFromDBMap.get(curDataId);
            // A record with no stored row cannot be compared and is left unchecked.
            if (dataFromDB == null) {
                continue;
            }

            boolean oldEnableShelfLifeMgr = dataFromDB.getBoolean(ENABLESHELFLIFEMGR);
            boolean curEnableShelfLifeMgr = curData.getBoolean(ENABLESHELFLIFEMGR);
            boolean oldEnablelot = dataFromDB.getBoolean("enablelot");
            boolean curEnablelot = curData.getBoolean("enablelot");
            // A change in either flag, in either direction, marks the record for the reference
            // check.
            if (oldEnableShelfLifeMgr != curEnableShelfLifeMgr || oldEnablelot != curEnablelot) {
                needCheckingIdList.add(curDataId);
            }
        }

        if (needCheckingIdList.isEmpty()) {
            return;
        }
        // References from the three listed entities are ignored, so only references from other
        // entities block the change.
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        checker.getIgnoreRefEntityIds().add("im_lotintrack");
        checker.getIgnoreRefEntityIds().add("im_warehousesetup");
        checker.getIgnoreRefEntityIds().add("im_invstart");
        // The entity type of the first record is used for all ids, so the batch is expected to
        // hold records of one basedata type.
        Map<Object, BaseDataCheckRefrenceResult> refrenceResultMap = checker.checkRef(
                (BasedataEntityType) dataEntities[0].getDataEntity().getDataEntityType(),
                needCheckingIdList.toArray());

        for (ExtendedDataEntity dataEntity : dataEntities) {
            Object id = dataEntity.getDataEntity().getPkValue();
            BaseDataCheckRefrenceResult refrenceResult = refrenceResultMap.get(id);
            // Only a record that has a reference gets an error, and the message names the first
            // referencing entity and column that the result reports.
            if (refrenceResult != null && refrenceResult.isRefence()) {
                MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refrenceResult.getRefenceKey().getRefEntityKey());
                // The referencing entity's display name becomes the first placeholder of the
                // message.
                String billName = refMainType.getDisplayName().toString();
                // Defaults to the raw column name, which is kept when no field below matches.
                String fieldName = refrenceResult.getRefenceKey().getRefCol();
                for (IDataEntityProperty property : refMainType.getAllFields().values()) {
                    // A plain field matches when its alias equals the referencing column,
                    // case-insensitively. A multi-basedata field matches when the column is
                    // fbasedataid and the referencing table equals the field's alias, because such
                    // a reference points at the field's own table.
                    if (property instanceof IFieldHandle && StringUtils.equalsIgnoreCase(property.getAlias(), refrenceResult.getRefenceKey().getRefCol())) {
                        fieldName =((IFieldHandle) property).getDisplayName().toString();
                        break;
                    } else if (property instanceof MulBasedataProp
                            && StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefCol(), "fbasedataid")
                            && StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefTable(), ((MulBasedataProp) property).getAlias())) {
                        fieldName = ((MulBasedataProp) property).getDisplayName().toString();
                        break;
                    }
                }
                // E.g. billName "Sales order" and fieldName "Material" fill %1$s and %2$s in the
                // localized message.
                final String msg = String.format(ResManager.loadKDString(
                        "存在引用不能修改保质期管理、启用批号管理字段：“%1$s”的字段“%2$s”引用了此数据。",
                        "MaterialInvInfoSaveValidator_16",
                        "bd-sbd-opplugin"),
                        billName, fieldName);
                this.addErrorMessage(dataEntity, msg);
            }
        }

    }

    /**
     * Checks that the unit, direction and end-date method fields agree with the shelf-life switch.
     * When it is on, the units and the calculation direction must be valid values; when it is off,
     * they must be blank. Every failing field adds its own error.
     */
    private void checkLifeFieldMustInput(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        // 提前期单位
        String leadTimeUnit = bill.getString("leadtimeunit");
        // 保质期单位
        String shelfLifeUnit = bill.getString("shelflifeunit");
        // 启用保质期管理
        boolean enableShelfLifeMgr = bill.getBoolean(ENABLESHELFLIFEMGR);
        // 计算方向
        String calDirection = bill.getString("caldirection");
        // 到期日计算方式
        String calculationForEndDate = bill.getString("calculationforenddate");

        // Cleared when the direction is invalid while management is on, or present while
        // management is off, so the end-date rule is skipped instead of reporting a second,
        // dependent error.
        boolean isValidCalDirection = true;
        if (enableShelfLifeMgr) {
            if (UnitEnum.isInvalidVal(shelfLifeUnit)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("启用保质期管理时，保质期单位必录。", "MaterialInvInfoSaveValidator_23", "bd-sbd-opplugin"));
            }
            if (UnitEnum.isInvalidVal(leadTimeUnit)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("启用保质期管理时，提前期单位必录。", "MaterialInvInfoSaveValidator_25", "bd-sbd-opplugin"));
            }
            if (CalDirectionEnum.isInvalidVal(calDirection)) {
                isValidCalDirection = false;
                this.addErrorMessage(dataEntity, ResManager.loadKDString("启用保质期管理时，计算方向必录。", "MaterialInvInfoSaveValidator_22", "bd-sbd-opplugin"));
            }
        } else {
            // With management off, any non-blank unit or direction is rejected even if it is a
            // valid enum value.
            if (StringUtils.isNotBlank(shelfLifeUnit)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("关闭保质期管理时，保质期单位必须为空。", "MaterialInvInfoSaveValidator_24", "bd-sbd-opplugin"));
            }
            if (StringUtils.isNotBlank(leadTimeUnit)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("关闭保质期管理时，提前期单位必须为空。", "MaterialInvInfoSaveValidator_26", "bd-sbd-opplugin"));
            }
            if (StringUtils.isNotBlank(calDirection)) {
                isValidCalDirection = false;
                this.addErrorMessage(dataEntity, ResManager.loadKDString("关闭保质期管理时，计算方向必须为空。", "MaterialInvInfoSaveValidator_17", "bd-sbd-opplugin"));
            }
        }

        if (!isValidCalDirection) {
            return;
        }
        // The end-date method is required only for CALENDDATE or CALBOTH; for any other direction
        // it must be blank.
        if (CalDirectionEnum.CALENDDATE.getValue().equals(calDirection)
                || CalDirectionEnum.CALBOTH.getValue().equals(calDirection)) {
            if (EndDateCalTypeEnum.isInvalidVal(calculationForEndDate)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("到期日计算方式不存在或错误。", "MaterialInvInfoSaveValidator_18", "bd-sbd-opplugin"));
            }
        } else {
            if (StringUtils.isNotBlank(calculationForEndDate)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("计算方向不等于按生产日计算到期日或相互计算，到期日计算方式不允许录入值。", "MaterialInvInfoSaveValidator_19", "bd-sbd-opplugin"));
            }
        }
    }

    /**
     * 校验启用库存预警时对应的库存数量是否大于0
     *
     * @param extendedDataEntity
     */
    private void invQtyIsNotNullSaveValidate(ExtendedDataEntity extendedDataEntity) {

        // Each alert flag is checked only against its own quantity, and a quantity of zero or less
        // counts as not entered.
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        BigDecimal minInvQty = dataEntity.getBigDecimal("mininvqty");
        BigDecimal reOrderPointQty = dataEntity.getBigDecimal("reorderpointqty");
        BigDecimal saftyInvQty = dataEntity.getBigDecimal("saftyinvqty");
        BigDecimal maxInvQty = dataEntity.getBigDecimal("maxinvqty");
        // 最小库存
        if (dataEntity.getBoolean("ismininvalert") && minInvQty.compareTo(ZERO) <= 0) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("启用最小库存预警，最小库存数量必须大于0。", "MaterialInvInfoSaveValidator_1", "bd-sbd-opplugin"));
        }
        //最大库存
        if (dataEntity.getBoolean("ismaxinvalert") && maxInvQty.compareTo(ZERO) <= 0) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("启用最大库存预警，最大库存数量必须大于0。", "MaterialInvInfoSaveValidator_2", "bd-sbd-opplugin"));
        }
        //再订货点
        if (dataEntity.getBoolean("isreorderpointalert") && reOrderPointQty.compareTo(ZERO) <= 0) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("启用再订货点预警，再订货点数量必须大于0。", "MaterialInvInfoSaveValidator_3", "bd-sbd-opplugin"));
        }
        //安全库存
        if (dataEntity.getBoolean("issaftyinvalert") && saftyInvQty.compareTo(ZERO) <= 0) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("启用安全库存预警，安全库存数量必须大于0。", "MaterialInvInfoSaveValidator_4", "bd-sbd-opplugin"));
        }
    }

    /**
     * 库存属性中，最小库存、安全库存、再订货点、最大库存录入（大于0）时需满足由小到大的关系
     *
     * @param extendedDataEntity
     */
    private void invQtyRelationSaveValidate(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // Set to false at the first pair found out of order.
        boolean isValid = true;
        BigDecimal minInvQty = dataEntity.getBigDecimal("mininvqty");
        BigDecimal reOrderPointQty = dataEntity.getBigDecimal("reorderpointqty");
        BigDecimal saftyInvQty = dataEntity.getBigDecimal("saftyinvqty");
        BigDecimal maxInvQty = dataEntity.getBigDecimal("maxinvqty");

        // Positive quantities are pushed in the fixed order min, safety, reorder point, max, so
        // the stack holds them bottom-to-top in the required ascending order. Quantities that are
        // zero, negative or null are left out of the chain, and fieldList keeps their display
        // names in the same order.
        Stack<BigDecimal> validateStack = new Stack<>();
        List<String> fieldList = new ArrayList<>();
        // 获取单据中的最小库存、安全库存、再订货点、最大库存，确定大小关系
        if (minInvQty != null && minInvQty.compareTo(ZERO) > 0) {
            validateStack.push(minInvQty);
            fieldList.add(ResManager.loadKDString("最小库存", "MaterialInvInfoSaveValidator_5", "bd-sbd-opplugin"));
        }
        if (saftyInvQty != null && saftyInvQty.compareTo(ZERO) > 0) {
            validateStack.push(saftyInvQty);
            fieldList.add(ResManager.loadKDString("安全库存", "MaterialInvInfoSaveValidator_6", "bd-sbd-opplugin"));
        }
        if (reOrderPointQty != null && reOrderPointQty.compareTo(ZERO) > 0) {
            validateStack.push(reOrderPointQty);
            fieldList.add(ResManager.loadKDString("再订货点", "MaterialInvInfoSaveValidator_7", "bd-sbd-opplugin"));
        }
        if (maxInvQty != null && maxInvQty.compareTo(ZERO) > 0) {
            validateStack.push(maxInvQty);
            fieldList.add(ResManager.loadKDString("最大库存", "MaterialInvInfoSaveValidator_8", "bd-sbd-opplugin"));
        }
        // With zero or one entered quantity there is no pair to compare, so no ordering error is
        // possible.
        if (validateStack.size() <= 1) {
            return;
        }

        // 不断比较栈顶和次栈顶元素，依次弹出，直到仅剩一个元素，或发现不符合条件的情况
        while (validateStack.size() > 1) {
            // Each popped value must be at least the value beneath it, so equal neighbours pass.
            // E.g. min=5, safety=10, reorder=8, max=20: 20 vs 8 passes, then 8 vs 10 fails and the
            // loop stops.
            BigDecimal top = validateStack.pop();
            if (top.compareTo(validateStack.peek()) < 0) {
                isValid = false;
                break;
            }
        }
        if (!isValid) {
            // 存在不符合大小关系的情况，添加错误提示信息反馈
            String fieldNameStr = String.join("]，[", fieldList);
            String fieldRelaStr = String.join("≤", fieldList);
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append('[')
                .append(fieldNameStr)
                .append(']');
            errorMsg.append(ResManager.loadKDString("必须符合大小关系：", "MaterialInvInfoSaveValidator_9", "bd-sbd-opplugin"))
                .append(fieldRelaStr)
                .append("。");
            // Only one ordering error is added per record, however many pairs are out of order.
            this.addErrorMessage(extendedDataEntity, errorMsg.toString());
        }
    }
}
