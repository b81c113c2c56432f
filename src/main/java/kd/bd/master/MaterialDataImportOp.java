/*
 * Guards material imports that update existing records by number. A row that turns a business-info
 * switch from on to off is dropped from the import and logged as failed when that business-info
 * entity already holds records for the stored material. Imports of type "new" return right after
 * the parent check. getValidateBizInfo picks the entities to check for each row, and
 * gengerateErrorMsg builds the localized failure line for each blocking entity.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bd.master.enums.MaterialEnableBizInfoTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class MaterialDataImportOp extends MasterDataImportOp {
    /**
     * Runs the parent hook first, then filters rowdatas in place: rows removed here are not
     * imported, and each removal is paired with a failed log entry at the row's start index.
     */
    @Override
    protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
        super.beforeImportBill(rowdatas, logger);
        Map<String, Object> importParamMap = ctx.getOption();
        // Expects the importtype option to be present; any value other than "new" is handled as an
        // update of stored materials matched by number.
        String importType = importParamMap.get("importtype").toString();
        // 新增导入，直接返回
        if ("new".equals(importType)) {
            return;
        }
        // 存量导入
        List<String> numbers = new ArrayList<>(16);
        // Numbers from every row are gathered and sent in one IN query rather than one query per
        // row.
        for (ImportBillData rowdata : rowdatas) {
            numbers.add(rowdata.getData().getString("number"));
        }
        // 存量导入，优先按照编码更新
        DynamicObjectCollection updateDatas = QueryServiceHelper.query("bd_material", "id,number,createorg," +
                        "enablepur,enablesale,enableinv,enableproduct,enableinspect",
                new QFilter("number", "in", numbers).toArray());
        // Collectors.toMap throws IllegalStateException on a repeated key, so this lookup needs
        // each number to appear only once in the query result.
        Map<String, DynamicObject> updateDataMap = updateDatas.stream()
                .collect(Collectors.toMap(obj -> obj.getString("number"), Function.identity()));
        // 2. 校验所有行，收集需要校验的业务信息
        Map<ImportBillData, List<String>> validateBizInfoMap = new HashMap<>(16);
        try (TraceSpan span = Tracer.create("MaterialDataImportOp", "validateSwitchCheckBizInfo")) {
            for (ImportBillData rowdata : rowdatas) {
                // A row whose number matches no stored material has no switches to compare and is
                // not checked.
                DynamicObject material = updateDataMap.get(rowdata.getData().getString("number"));
                if (material == null) {
                    continue;
                }
                // Only switches being turned off come back: a stored sales switch of true with an
                // imported false yields the sales-info entity, while an imported true or an
                // unchanged value yields nothing.
                List<String> validateBizInfo = getValidateBizInfo(rowdata, material);
                // 计算需要检查的业务信息
                if (!validateBizInfo.isEmpty()) {
                    validateBizInfoMap.put(rowdata, validateBizInfo);
                }
            }
            // 4.循环生效的导入执行数据，执行检查
            Iterator<ImportBillData> iterator = rowdatas.iterator();
            // An explicit Iterator lets failing rows be removed while rowdatas is being traversed;
            // removing through the list itself would make the loop throw
            // ConcurrentModificationException.
            while (iterator.hasNext()) {
                ImportBillData billData = iterator.next();
                String number = billData.getData().getString("number");
                // 物料存在
                DynamicObject importMaterial = updateDataMap.get(number);
                if (importMaterial == null) {
                    continue;
                }
                // The material id is the masterid value that business-info records are searched
                // by.
                Long pkey = updateDataMap.get(number).getLong("id");
                List<String> errorList = new ArrayList<>(4);
                // 指定的检查的业务信息
                List<String> checkBizeInfo = validateBizInfoMap.get(billData);
                StringBuilder errorMsg = new StringBuilder();
                // Rows with no switch being turned off keep their place in the import.
                if (checkBizeInfo == null || checkBizeInfo.isEmpty()) {
                    // 检查的业务信息为空,跳过循环
                    continue;
                }
                checkBizeInfo.forEach(bizInfo -> {
                    // One exists query per entity for this row; every entity that already has a
                    // record for the material adds its own line, so a row turning off two switches
                    // reports both in one message.
                    boolean exists = QueryServiceHelper.exists(bizInfo, new QFilter[] { new QFilter("masterid", "=", pkey) });
                    if (exists) {
                        errorMsg.append(gengerateErrorMsg(bizInfo)).append("\n");
                        errorList.add(bizInfo);
                    }
                });
                // A single blocking entity is enough to drop the whole row, not just the offending
                // switch.
                if (!errorList.isEmpty()) {
                    iterator.remove();
                    logger.log(billData.getStartIndex(), errorMsg.toString()).fail();
                }
            }

        }
    }

    /**
     * Compares each switch declared in MaterialEnableBizInfoTypeEnum between the imported row and
     * the stored material and returns the business-info entity names of switches going from true
     * to false; a null imported value leaves that switch unchecked.
     */
    private List<String> getValidateBizInfo(ImportBillData rowdata, DynamicObject material) {
        List<String> enableBizInfoList = new ArrayList<>(4);
        for (MaterialEnableBizInfoTypeEnum value : MaterialEnableBizInfoTypeEnum.values()) {
            Boolean enableBizFlg = rowdata.getData().getBoolean(value.getEnableTag());
            // 开关状态有变更且导入数据是否为关闭
            if (enableBizFlg != null && material.getBoolean(value.getEnableTag()) != enableBizFlg && !enableBizFlg) {
                enableBizInfoList.add(value.getBizInfoTag());
            }
        }
        return enableBizInfoList;
    }

    /**
     * Builds the message from two metadata display names in the current locale: the business-info
     * entity and the bd_material switch property it depends on.
     */
    private String gengerateErrorMsg(String bizInfo) {
        String errorMsg = "";
        String enableFlg = "";
        MainEntityType bizInfoEntityType = EntityMetadataCache.getDataEntityType(bizInfo);
        MainEntityType materialEntityType = EntityMetadataCache.getDataEntityType("bd_material");
        String bizInfoNameStr = bizInfoEntityType.getDisplayName().getLocaleValue();
        // Each case pairs one entity with its switch: purchase info with ENABLEPUR, sales with
        // ENABLESALE, inventory with ENABLEINV, manufacturing with ENABLEPRODUCT and inspection
        // config with ENABLEINSPECT, all with the same message template.
        switch (bizInfo) {
            case "bd_materialpurchaseinfo":
                enableFlg =
                        materialEntityType.findProperty(MaterialEnableBizInfoTypeEnum.ENABLEPUR.getEnableTag())
                                .getDisplayName().getLocaleValue();
                errorMsg = ResManager.loadKDString("物料已生成{0}，不允许关闭“{1}”。", "BASEDATA-W-242421",
                        "bd-master-opplugin", bizInfoNameStr, enableFlg);
                break;
            case "bd_materialsalinfo":
                enableFlg =
                        materialEntityType.findProperty(MaterialEnableBizInfoTypeEnum.ENABLESALE.getEnableTag())
                                .getDisplayName().getLocaleValue();
                errorMsg = ResManager.loadKDString("物料已生成{0}，不允许关闭“{1}”。", "BASEDATA-W-242421",
                        "bd-master-opplugin", bizInfoNameStr, enableFlg);
                break;
            case "bd_materialinventoryinfo":
                enableFlg =
                        materialEntityType.findProperty(MaterialEnableBizInfoTypeEnum.ENABLEINV.getEnableTag())
                                .getDisplayName().getLocaleValue();
                errorMsg = ResManager.loadKDString("物料已生成{0}，不允许关闭“{1}”。", "BASEDATA-W-242421",
                        "bd-master-opplugin", bizInfoNameStr, enableFlg);
                break;
            case "bd_materialmftinfo":
                enableFlg =
                        materialEntityType
                                .findProperty(MaterialEnableBizInfoTypeEnum.ENABLEPRODUCT.getEnableTag())
                                .getDisplayName().getLocaleValue();
                errorMsg = ResManager.loadKDString("物料已生成{0}，不允许关闭“{1}”。", "BASEDATA-W-242421",
                        "bd-master-opplugin", bizInfoNameStr, enableFlg);
                break;
            case "bd_inspect_cfg":
                enableFlg =
                        materialEntityType
                                .findProperty(MaterialEnableBizInfoTypeEnum.ENABLEINSPECT.getEnableTag())
                                .getDisplayName().getLocaleValue();
                errorMsg = ResManager.loadKDString("物料已生成{0}，不允许关闭“{1}”。", "BASEDATA-W-242421",
                        "bd-master-opplugin", bizInfoNameStr, enableFlg);
                break;
            // An entity name outside these five yields an empty string, so its logged line carries
            // no text.
            default:
                break;
        }
        return errorMsg;
    }
}
