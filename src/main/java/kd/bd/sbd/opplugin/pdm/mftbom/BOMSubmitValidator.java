/*
 * Validates BOMs on the submit operation only. It checks, in order, the BOM number, product, BOM
 * type, version and the version's product, then co-product entries and component entries. A
 * failing header check adds one message and moves on to the next BOM, so each BOM reports at most
 * one header error. checkRow validates date order and row material for both entry kinds. The
 * component loop applies quantity-type rules only to rows that pass checkRow. Products are
 * compared through their master records from MaterialHelper.
 */
package kd.bd.sbd.opplugin.pdm.mftbom;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bd.sbd.business.pdm.helper.MaterialHelper;
import kd.bd.sbd.utils.pdm.mftbom.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * BOM提交校验：表头必录、版本与产品匹配、联副产品分录和组件分录。
 * 表头有错时不再校验该BOM的分录；分录按行报错。
 */
public class BOMSubmitValidator extends AbstractValidator {

    private static final String PROJECT = "bd-sbd-opplugin";

    @Override
    public void validate() {
        // Ignores other operations and a null entity array; the operation key match ignores case.
        if (!"submit".equalsIgnoreCase(this.getOperateKey()) || this.getDataEntities() == null) {
            return;
        }
        for (ExtendedDataEntity obj : this.getDataEntities()) {
            DynamicObject bom = obj.getDataEntity();
            if (StringUtils.isBlank(DynamicObjDataUtil.getDynamicObjectStringData(bom, "number"))) {
                this.addErrorMessage(obj, ResManager.loadKDString("请填写“BOM编码”。", "BOMSubmitValidator_0", PROJECT));
                continue;
            }
            DynamicObject material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom,
                    bom.containsProperty("materialid") ? "materialid" : "material");
            if (material == null) {
                this.addErrorMessage(obj, ResManager.loadKDString("请填写“产品编码”。", "BOMSubmitValidator_1", PROJECT));
                continue;
            }
            DynamicObject type = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "type");
            if (type == null) {
                this.addErrorMessage(obj, ResManager.loadKDString("请填写“BOM类型”。", "BOMSubmitValidator_2", PROJECT));
                continue;
            }
            DynamicObject version = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "version");
            // A version is required only when the product's master enables material versions or
            // the BOM type has isversion set; otherwise a missing version passes.
            if (version == null && (MaterialHelper.isEnableMaterialVersion(material)
                    || DynamicObjDataUtil.getDynamicObjectBooleanData(type, "isversion"))) {
                this.addErrorMessage(obj, ResManager.loadKDString("请填写“版本号”。", "BOMSubmitValidator_3", PROJECT));
                continue;
            }
            // The version's material is compared with the master of the BOM's product. A product
            // whose masterid points to another record therefore matches a version recorded on that
            // master.
            DynamicObject versionMaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(version, "material");
            if (versionMaterial != null && !versionMaterial.getPkValue().equals(masterPk(material))) {
                this.addErrorMessage(obj, String.format(ResManager.loadKDString("产品编码“%1$s”不存在版本号“%2$s”。",
                        "BOMSubmitValidator_4", PROJECT), material.getString("number"), version.getString("name")));
                continue;
            }
            DynamicObjectCollection copentrys = bom.getDynamicObjectCollection("copentry");
            // Co-product rows are checked only when iscoproduct is set. An empty co-product list
            // then adds an error, but the component checks still run.
            if (DynamicObjDataUtil.getDynamicObjectBooleanData(bom, "iscoproduct")) {
                if (copentrys.isEmpty()) {
                    this.addErrorMessage(obj, ResManager.loadKDString("已勾选联副产品，联副产品分录不能为空。", "BOMSubmitValidator_5", PROJECT));
                }
                // The row number in messages is i + 1, the one-based position in the collection,
                // not the stored seq field.
                for (int i = 0; i < copentrys.size(); i++) {
                    checkRow(obj, material, copentrys.get(i), "copentry", i + 1,
                            ResManager.loadKDString("联副产品分录", "BOMSubmitValidator_6", PROJECT));
                }
            }
            DynamicObjectCollection entrys = bom.getDynamicObjectCollection("entry");
            // An empty component list is reported and ends the checks for this BOM.
            if (entrys.isEmpty()) {
                this.addErrorMessage(obj, ResManager.loadKDString("组件分录不能为空。", "BOMSubmitValidator_7", PROJECT));
                continue;
            }
            String entryName = ResManager.loadKDString("组件分录", "BOMSubmitValidator_8", PROJECT);
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                // A row that fails checkRow already has its message and skips the quantity checks,
                // so each component row reports at most one error.
                if (!checkRow(obj, material, entry, "entry", i + 1, entryName)) {
                    continue;
                }
                BigDecimal denominator = DynamicObjDataUtil.getDynamicObjectBigDecimalData(entry, "entryqtydenominator");
                BigDecimal scrapRate = DynamicObjDataUtil.getDynamicObjectBigDecimalData(entry, "entryscraprate");
                String qtyType = DynamicObjDataUtil.getDynamicObjectStringData(entry, "entryqtytype");
                // Quantity type B requires a denominator equal to 1 and a scrap rate not above 0;
                // null values pass. Because compareTo ignores scale, a denominator of 1.00 passes
                // and 2 fails.
                if ("B".equalsIgnoreCase(qtyType) && (denominator != null && denominator.compareTo(BigDecimal.ONE) != 0
                        || scrapRate != null && scrapRate.signum() > 0)) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("%1$s第%2$s行，用量类型为固定时，用量：分母固定为1，变动损耗率固定为0。",
                            "BOMSubmitValidator_9", PROJECT), entryName, i + 1));
                } else if ("C".equalsIgnoreCase(qtyType) && !entry.getDynamicObjectCollection("setupentry").isEmpty()) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("%1$s第%2$s行，用量类型为阶梯时，安装位置分录不能录入。",
                            "BOMSubmitValidator_10", PROJECT), entryName, i + 1));
                }
            }
        }
    }

    /**
     * 分录行：失效日期不小于生效日期，物料必录且不能是产品本身
     */
    private boolean checkRow(ExtendedDataEntity obj, DynamicObject material, DynamicObject row, String prefix, int seq, String entryName) {
        // Field keys are built from the prefix, for example "copentry" + "validdate" gives
        // copentryvaliddate.
        Date validDate = DynamicObjDataUtil.getDynamicObjectDateData(row, prefix + "validdate");
        Date invalidDate = DynamicObjDataUtil.getDynamicObjectDateData(row, prefix + "invaliddate");
        // Equal dates pass; only a valid date later than the invalid date fails.
        if (validDate != null && invalidDate != null && validDate.after(invalidDate)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            this.addErrorMessage(obj, String.format(ResManager.loadKDString("%1$s第%2$s行，失效日期“%3$s”小于生效日期“%4$s”。",
                    "BOMSubmitValidator_11", PROJECT), entryName, seq, sdf.format(invalidDate), sdf.format(validDate)));
            return false;
        }
        DynamicObject rowMaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(row, prefix + "material");
        if (rowMaterial == null) {
            this.addErrorMessage(obj, String.format(ResManager.loadKDString("%1$s第%2$s行，请填写“物料编码”。",
                    "BOMSubmitValidator_12", PROJECT), entryName, seq));
            return false;
        }
        // Compares masters, so a row material that shares the product's master is rejected, for
        // example two materials whose masterid is the same record.
        if (masterPk(rowMaterial).equals(masterPk(material))) {
            this.addErrorMessage(obj, String.format(ResManager.loadKDString("%1$s第%2$s行，物料编码“%3$s”与“产品编码”重复。",
                    "BOMSubmitValidator_13", PROJECT), entryName, seq, rowMaterial.getString("number")));
            return false;
        }
        return true;
    }

    private static Object masterPk(DynamicObject material) {
        // material must not be null. getMaster returns the material itself when masterid holds no
        // object.
        return MaterialHelper.getMaster(material).getPkValue();
    }
}
