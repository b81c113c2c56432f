/*
 * Validates bill-of-materials entities on submit and adds localized errors to each failing entity.
 * For each BOM it checks the header first (number, product material, BOM type, version, auxiliary
 * property), then the co-product rows, then the component rows. validate is the entry point: it
 * reads the operate key and data entities from the AbstractValidator base, and it uses
 * isAffectPricesForAuxpty for the header, co-product and component auxiliary-property checks.
 * Besides checking, validate writes defaults into the rows it reads: empty units, missing quantity
 * numerators and denominators, and the computed component quantity. These values stay set even
 * when a later check on the same row adds an error.
 */
package kd.bd.macc.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
 * 提交校验
 */
public class CadBomSubmitValidate extends AbstractValidator {

    /**
     * Field keys used in several reads and message arguments. Most other field keys in this class
     * are written inline as string literals.
     */
    private static final String MATERIAL = "material";
    private static final String MASTERID = "masterid";
    private static final String NUMBER = "number";
    private static final String NAME = "name";

    /**
     * Runs only for the submit operation key, matched ignoring case. Any other operation, or no
     * entities, adds no errors. Each BOM stops at its first header error, while row errors are
     * reported per row and the loop goes on.
     */
    @Override
    public void validate() {
        // The operate key is read before the entity check, but it is only compared once there is
        // at least one entity to validate.
        String operate = this.getOperateKey();
        ExtendedDataEntity[] objs = this.getDataEntities();
        if (objs == null || objs.length <= 0) {
            return;
        }
        if ("submit".equalsIgnoreCase(operate)) {
            // Each error is attached to the ExtendedDataEntity being looped over, so messages from
            // different BOMs stay separate.
            for (ExtendedDataEntity obj : objs) {
                DynamicObject bom = obj.getDataEntity();
                // A null data entity is skipped without an error, and the loop moves on to the
                // next entity.
                if (bom == null) {
                    continue;
                }
                // A blank BOM number fails before any other check on that BOM.
                String number = DynamicObjDataUtil.getDynamicObjectStringData(bom, "number");
                if (StringUtils.isBlank(number)) {
                    addErrorMessage(obj, ResManager.loadKDString("请填写“BOM编号”。", "CadBomSubmitValidate_0",
                        "bd-macc-opplugin", new Object[] {}));
                    continue;
                }
                // The product material is read as a referenced object, and a null result counts as
                // not filled in.
                DynamicObject material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, MATERIAL);
                if (material == null) {
                    // String.format is given no arguments here because the loaded message has no
                    // placeholders, so the text passes through as loaded.
                    addErrorMessage(obj,
                        String.format(
                            ResManager.loadKDString("请填写“产品编号”。", "CadBomSubmitValidate_1",
                                "bd-macc-opplugin", new Object[] {}),
                            new Object[] {}));
                    continue;
                }
                // The version is read before the type check but is only used after the type is
                // known to be present.
                DynamicObject version = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "version");
                DynamicObject type = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "type");
                if (type == null) {
                    addErrorMessage(obj,
                        String.format(
                            ResManager.loadKDString("请填写“BOM类型”。", "CadBomSubmitValidate_2",
                                "bd-macc-opplugin", new Object[] {}),
                            new Object[] {}));
                    continue;
                }
                //启用了物料版本
                Boolean isenablematerialversion = MaterialHelper.isEnableMaterialVersion(material);
                // This flag comes from the BOM type, while isenablematerialversion comes from the
                // product material; either one alone makes the version required.
                Boolean isVersion = DynamicObjDataUtil.getDynamicObjectBooleanData(type, "isversion");
                // The version is required when either the material enables versions or the BOM
                // type is versioned.
                if ((isenablematerialversion || isVersion) && version == null) {
                    addErrorMessage(obj,
                        String.format(
                            ResManager.loadKDString("请填写“版本号”。", "CadBomSubmitValidate_3",
                                "bd-macc-opplugin", new Object[] {}),
                            new Object[] {}));
                    continue;
                }
                //判断版本号和产品编号是否匹配
                DynamicObject versionMaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(version, "material");
                // Versions are matched against the material's master: when masterid holds an
                // object, its primary key is used, otherwise the material's own primary key.
                Object materialMaster = DynamicObjDataUtil.getDynamicObjectData(material, "masterid");
                // Example: if masterid holds an object with key 100, materialMaster becomes 100; a
                // version whose material key is 100 passes, and one whose material key is 200
                // fails.
                if (materialMaster instanceof DynamicObject) {
                    materialMaster = ((DynamicObject)materialMaster).getPkValue();
                }
                else {
                    materialMaster = material.getPkValue();
                }
                // The version check runs only when the chosen version names a material. With no
                // version, or a version without a material, it passes.
                if (versionMaterial != null
                    && ((materialMaster == null) || !materialMaster.equals(versionMaterial.getPkValue()))) {
                    // The positional placeholders put the product number first and the version
                    // name second, matching the %1$s and %2$s order in the message.
                    addErrorMessage(obj,
                        String.format(
                            ResManager.loadKDString("产品编号“%1$s”不存在版本号“%2$s”。",
                                "CadBomSubmitValidate_26", "bd-macc-opplugin", new Object[] {}),
                            DynamicObjDataUtil.getDynamicObjectStringData(material, NUMBER),
                            DynamicObjDataUtil.getDynamicObjectStringData(version, NAME)));
                    continue;
                }
                //如果产品编号启用辅助属性并且参与价格
                DynamicObject auxpty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "auxproperty");
                Boolean isUseAuxpty = MaterialHelper.isUseAuxpty(material);
                // On the header, both auxiliary-property flags are taken from the product material
                // itself. The co-product and component rows take them from the master object when
                // masterid holds one.
                Boolean isAffectPricesForAuxpty = isAffectPricesForAuxpty(material);
                // The product's auxiliary property is required only when the material uses
                // auxiliary properties and at least one of its auxiliary property rows affects
                // price.
                if (isUseAuxpty && isAffectPricesForAuxpty) {
                    if (auxpty == null) {
                        addErrorMessage(obj,
                            String.format(
                                ResManager.loadKDString("产品编号“%s”启用了辅助属性，影响价格的辅助属性必录。",
                                    "CadBomSubmitValidate_27", "bd-macc-opplugin", new Object[] {}),
                                DynamicObjDataUtil.getDynamicObjectStringData(material, NUMBER)));
                        continue;
                    }
                }

                boolean iscoproduct = DynamicObjDataUtil.getDynamicObjectBooleanData(bom, "iscoproduct");
                // The instanceof test leaves copentrys null when the field is missing or is not a
                // collection, and both cases count as no rows.
                Object copentryObj = DynamicObjDataUtil.getDynamicObjectData(bom, "copentry");
                DynamicObjectCollection copentrys = null;
                if (copentryObj instanceof DynamicObjectCollection) {
                    copentrys = (DynamicObjectCollection)copentryObj;
                }
                // A set flag with no rows is an error. Rows without the flag are allowed.
                if ((copentrys == null || copentrys.isEmpty()) && iscoproduct) {
                    addErrorMessage(obj, String.format(
                        ResManager.loadKDString("已勾选联副产品，联副产品分录不能为空。", "CadBomSubmitValidate_7",
                            "bd-macc-opplugin", new Object[] {}),
                        new Object[] {}));
                    continue;
                }
                // 检验bom联副产品分录
                if (copentrys != null) {
                    // Rows are checked only while the co-product flag is set. Rows kept with the
                    // flag cleared pass unchecked.
                    for (int i = 0; iscoproduct && i < copentrys.size(); i++) {
                        DynamicObject copentry = copentrys.get(i);
                        // Either date may be null, and the order check below only runs when both
                        // are present.
                        Date copentryvaliddate = DynamicObjDataUtil.getDynamicObjectDateData(copentry, "copentryvaliddate");
                        Date copentryinvaliddate =
                            DynamicObjDataUtil.getDynamicObjectDateData(copentry, "copentryinvaliddate");
                        // The pattern separates the time parts with hyphens, and this is how the
                        // dates appear in the message.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
                        // The test is strictly after, so a valid date equal to the invalid date
                        // passes. Example: valid 2 March and invalid 1 March fails; both set to 1
                        // March passes.
                        if (copentryvaliddate != null && copentryinvaliddate != null
                            && copentryvaliddate.after(copentryinvaliddate)) {
                            addErrorMessage(obj,
                                String.format(
                                    ResManager.loadKDString("联副产品分录第%1$s行，失效日期“%2$s”小于生效日期“%3$s”。",
                                        "CadBomSubmitValidate_8", "bd-macc-opplugin", new Object[] {}),
                                    i + 1, sdf.format(copentryinvaliddate), sdf.format(copentryvaliddate)));
                            // This continue moves to the next co-product row, not the next BOM.
                            // Each row reports at most one error, and errors in co-product rows do
                            // not stop the component checks below.
                            continue;
                        }
                        // Only a null product type fails here; the type text is not checked for
                        // any particular value.
                        String copentrytype =
                            DynamicObjDataUtil.getDynamicObjectStringData(copentry, "copentrytype");
                        if (copentrytype == null) {
                            addErrorMessage(obj,
                                String.format(
                                    ResManager.loadKDString("联副产品分录第%s行，请填写“产品类型”。",
                                        "CadBomSubmitValidate_28", "bd-macc-opplugin", new Object[] {}),
                                    i + 1));
                            continue;
                        }
                        DynamicObject copentrymaterial =
                            DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentry, "copentrymaterial");
                        // A row without a material stops here, before any master lookup, so the
                        // calls below always have a material to read.
                        if (copentrymaterial == null) {
                            addErrorMessage(obj,
                                String.format(
                                    ResManager.loadKDString("联副产品分录第%s行，请填写“物料编号”。",
                                        "CadBomSubmitValidate_29", "bd-macc-opplugin", new Object[] {}),
                                    i + 1));
                            continue;
                        }
                        // This compares the row's material with the product by their own primary
                        // keys, not by master ids.
                        if (copentrymaterial.getPkValue().equals(material.getPkValue())) {
                            addErrorMessage(obj,
                                String.format(
                                    ResManager.loadKDString("联副产品分录第%1$s行，物料编号“%2$s”与“产品编号”重复。",
                                        "CadBomSubmitValidate_30", "bd-macc-opplugin", new Object[] {}),
                                    i + 1,
                                    DynamicObjDataUtil.getDynamicObjectStringData(copentrymaterial, NUMBER)));
                            continue;
                        }
                        // The raw masterid value is kept here because it is converted to a primary
                        // key later, only inside the version check.
                        Object copentrymaterialMaster =
                            DynamicObjDataUtil.getDynamicObjectData(copentrymaterial, "masterid");
                        // copentrymaterialObj is the master object when masterid holds one, else
                        // the row material. The base unit, the auxiliary-property flag and the
                        // price check for this row are all read from it.
                        DynamicObject copentrymaterialObj = copentrymaterial;
                        if (copentrymaterialMaster instanceof DynamicObject) {
                            copentrymaterialObj = (DynamicObject)copentrymaterialMaster;
                        }
                        DynamicObject copunit =
                            DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentry, "copentryunit");
                        // The allowed unit for the row is the base unit of copentrymaterialObj, so
                        // it can come from the master rather than from the row material.
                        DynamicObject baseunit =
                            DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentrymaterialObj, "baseunit");
                        // An empty unit is filled with the base unit of the master material and
                        // written into the row, so the submitted data carries it. The comparison
                        // below then always holds for a defaulted row.
                        if (copunit == null) {
                            copunit = baseunit;
                            copentry.set("copentryunit", copunit);
                        }
                        // Units are compared by primary key. Example: with base unit key 5, a row
                        // unit with key 5 passes and a row unit with key 7 is reported.
                        if (!copunit.getPkValue().equals(baseunit.getPkValue())) {
                            addErrorMessage(obj,
                                String.format(
                                    ResManager.loadKDString(
                                        "联副产品分录第%1$s行，物料编号“%2$s”不存在计量单位“%3$s”。",
                                        "CadBomSubmitValidate_31", "bd-macc-opplugin", new Object[] {}),
                                    i + 1,
                                    DynamicObjDataUtil.getDynamicObjectStringData(copentrymaterial, NUMBER),
                                    DynamicObjDataUtil.getDynamicObjectStringData(copunit, NAME)));
                            continue;
                        }
                        // This flag is read straight from the field on copentrymaterialObj. The
                        // header used MaterialHelper.isUseAuxpty for the same question.
                        Boolean isuseauxpty =
                            DynamicObjDataUtil.getDynamicObjectBooleanData(copentrymaterialObj, "isuseauxpty");
                        Boolean isAffectPricesForEntryAuxpty = isAffectPricesForAuxpty(copentrymaterialObj);
                        DynamicObject copentryversion =
                            DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentry, "copentryversion");
                        // The version check for the row is skipped when no version is chosen or
                        // when the version names no material, as on the header.
                        if (copentryversion != null) {
                            DynamicObject entryversionMaterial =
                                DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentryversion, MATERIAL);
                            if (entryversionMaterial != null) {
                                // copentrymaterialMaster changes from the masterid value to a
                                // primary key only here, just before it is compared.
                                if (copentrymaterialMaster instanceof DynamicObject) {
                                    copentrymaterialMaster = ((DynamicObject)copentrymaterialMaster).getPkValue();
                                }
                                else {
                                    copentrymaterialMaster = copentrymaterial.getPkValue();
                                }
                                // Example: masterid object with key 100 and a version material
                                // with key 100 passes; a masterid that yields a null key fails
                                // whatever the version holds.
                                if ((copentrymaterialMaster == null)
                                    || !copentrymaterialMaster.equals(entryversionMaterial.getPkValue())) {
                                    addErrorMessage(obj,
                                        String.format(
                                            ResManager.loadKDString("联副产品分录第%1$s行，物料编号“%2$s”不存在版本号“%3$s”。",
                                                "CadBomSubmitValidate_32", "bd-macc-opplugin", new Object[] {}),
                                            i + 1,
                                            DynamicObjDataUtil.getDynamicObjectStringData(copentrymaterial,
                                                NUMBER),
                                            DynamicObjDataUtil.getDynamicObjectStringData(copentryversion, NAME)));
                                    continue;
                                }
                            }
                        }
                        DynamicObject copentryauxproperty =
                            DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentry, "copentryauxproperty");
                        // This is the last check for the row, so no continue is needed.
                        if (isAffectPricesForEntryAuxpty && isuseauxpty) {
                            if (copentryauxproperty == null) {
                                addErrorMessage(obj,
                                    String.format(
                                        ResManager.loadKDString("联副产品分录第%1$s行，物料编号“%2$s”启用了辅助属性，请填写“辅助属性”。",
                                            "CadBomSubmitValidate_33", "bd-macc-opplugin", new Object[] {}),
                                        i + 1,
                                        DynamicObjDataUtil.getDynamicObjectStringData(copentrymaterial, NUMBER)));
                            }
                        }
                    }
                }
                // 检验bom组件分录
                Object entryObj = DynamicObjDataUtil.getDynamicObjectData(bom, "entry");
                DynamicObjectCollection entrys = null;
                if (entryObj instanceof DynamicObjectCollection) {
                    entrys = (DynamicObjectCollection)entryObj;
                }
                // Component rows are required for every BOM, with or without co-products.
                if (entrys == null || entrys.isEmpty()) {
                    addErrorMessage(obj,
                        String.format(ResManager.loadKDString("组件分录不能为空。", "CadBomSubmitValidate_15",
                            "bd-macc-opplugin", new Object[] {}), new Object[] {}));
                    continue;
                }
                else {
                    // Unlike the co-product loop, this loop runs over every component row with no
                    // flag to gate it, and each row stops at its first error.
                    for (int i = 0; i < entrys.size(); i++) {
                        DynamicObject entry = entrys.get(i);
                        Date entryvaliddate = DynamicObjDataUtil.getDynamicObjectDateData(entry, "entryvaliddate");
                        Date entryinvaliddate =
                            DynamicObjDataUtil.getDynamicObjectDateData(entry, "entryinvaliddate");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
                        // Same date rule as the co-product rows: the test is strictly after, and
                        // it is skipped when either date is missing.
                        if (entryvaliddate != null && entryinvaliddate != null
                            && entryvaliddate.after(entryinvaliddate)) {
                            addErrorMessage(obj,
                                String.format(
                                    ResManager.loadKDString("组件分录第%1$s行，失效日期“%2$s”小于生效日期“%3$s”。",
                                        "CadBomSubmitValidate_34", "bd-macc-opplugin", new Object[] {}),
                                    i + 1, sdf.format(entryinvaliddate), sdf.format(entryvaliddate)));
                            continue;
                        }
                        DynamicObject entrymaterial =
                            DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entrymaterial");
                        if (entrymaterial == null) {
                            addErrorMessage(obj,
                                String.format(
                                    ResManager.loadKDString("组件分录第%s行，请填写“组件编号”。",
                                        "CadBomSubmitValidate_35", "bd-macc-opplugin", new Object[] {}),
                                    i + 1));
                            continue;
                        }
                        Object entrymaterialMaster =
                            DynamicObjDataUtil.getDynamicObjectData(entrymaterial, "masterid");
                        // entrymaterialObj is the master object when masterid holds one. The base
                        // unit, the auxiliary-property flag and the price check for this row are
                        // read from it.
                        DynamicObject entrymaterialObj = entrymaterial;
                        if (entrymaterialMaster instanceof DynamicObject) {
                            entrymaterialObj = (DynamicObject)entrymaterialMaster;
                        }
                        // Auxiliary property use is read from the master material when masterid
                        // holds an object, else from the row's material.
                        Boolean isuseauxpty =
                            DynamicObjDataUtil.getDynamicObjectBooleanData(entrymaterialObj, "isuseauxpty");
                        // The component is compared with the product by their own primary keys, so
                        // a component that shares only a master with the product is not reported
                        // here.
                        if (entrymaterial.getPkValue().equals(material.getPkValue())) {
                            addErrorMessage(obj,
                                String.format(
                                    ResManager.loadKDString("组件分录第%1$s行，组件编号“%2$s”与“产品编号”重复。",
                                        "CadBomSubmitValidate_25", "bd-macc-opplugin", new Object[] {}),
                                    i + 1,
                                    DynamicObjDataUtil.getDynamicObjectStringData(entrymaterial, NUMBER)));
                            continue;
                        }
                        DynamicObject entryunit =
                            DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entryunit");
                        DynamicObject baseunit =
                            DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entrymaterialObj, "baseunit");
                        // Unlike the co-product rows, an empty component unit is filled with the
                        // base unit, but a unit that is already filled is not compared with the
                        // base unit.
                        if (entryunit == null) {
                            entryunit = baseunit;
                            entry.set("entryunit", entryunit);
                        }
                        DynamicObject entryversion =
                            DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entryversion");
                        if (entryversion != null) {
                            DynamicObject entryversionMaterial =
                                DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryversion, MATERIAL);
                            if (entryversionMaterial != null) {
                                // entrymaterialMaster is converted to a primary key only here, so
                                // the raw masterid value stays in use up to this point.
                                if (entrymaterialMaster instanceof DynamicObject) {
                                    entrymaterialMaster = ((DynamicObject)entrymaterialMaster).getPkValue();
                                }
                                else {
                                    entrymaterialMaster = entrymaterial.getPkValue();
                                }
                                if ((entrymaterialMaster == null)
                                    || !entrymaterialMaster.equals(entryversionMaterial.getPkValue())) {
                                    addErrorMessage(obj,
                                        String.format(
                                            ResManager.loadKDString("组件分录第%1$s行，组件编号“%2$s”不存在版本号“%3$s”。",
                                                "CadBomSubmitValidate_36", "bd-macc-opplugin", new Object[] {}),
                                            i + 1,
                                            DynamicObjDataUtil.getDynamicObjectStringData(entrymaterial, NUMBER),
                                            DynamicObjDataUtil.getDynamicObjectStringData(entryversion, NAME)));
                                    continue;
                                }
                            }
                        }
                        entry.getDynamicObjectCollection("qtyentry");
                        // The installation position rows are used twice below: the ladder-type
                        // check rejects them, and the quantity-sum check adds them up.
                        DynamicObjectCollection setupentry = entry.getDynamicObjectCollection("setupentry");
                        String entryqtytype =
                            DynamicObjDataUtil.getDynamicObjectStringData(entry, "entryqtytype");
                        BigDecimal entryqtydenominator =
                            DynamicObjDataUtil.getDynamicObjectBigDecimalData(entry, "entryqtydenominator");
                        BigDecimal entryqtynumerator =
                            DynamicObjDataUtil.getDynamicObjectBigDecimalData(entry, "entryqtynumerator");
                        // The scrap rate may be null. Only the fixed-usage check reads it, and a
                        // null rate passes that check.
                        BigDecimal entryscraprate =
                            DynamicObjDataUtil.getDynamicObjectBigDecimalData(entry, "entryscraprate");
                        // A missing numerator or denominator defaults to 1 and is written back, so
                        // a row with neither counts as quantity 1.
                        if (entryqtydenominator == null) {
                            entryqtydenominator = new BigDecimal("1");
                            entry.set("entryqtydenominator", entryqtydenominator);
                        }
                        if (entryqtynumerator == null) {
                            entryqtynumerator = new BigDecimal("1");
                            entry.set("entryqtynumerator", entryqtynumerator);

                        }
                        // Quantity is numerator divided by denominator, rounded up at 10 decimal
                        // places: numerator 1 over denominator 3 gives 0.3333333334. A zero
                        // denominator is reported as a row error. The result is written
                        // back before the usage type checks, so it is stored even on rows that fail
                        // them.
                        if (entryqtydenominator.compareTo(BigDecimal.ZERO) == 0) {
                            addErrorMessage(obj,
                                String.format(
                                    ResManager.loadKDString("组件分录第%s行，用量：分母不能为0。",
                                        "CadBomSubmitValidate_40", "bd-macc-opplugin", new Object[] {}),
                                    i + 1));
                            continue;
                        }
                        // The denominator is not zero at this point, so the division cannot fail.
                        // Rounding up means a non-terminating quotient is never stored below its
                        // true value.
                        BigDecimal entryqty = entryqtynumerator.divide(entryqtydenominator, 10, RoundingMode.UP);
                        entry.set("entryqty", entryqty);
                        // A blank usage type skips both type checks, and the row goes straight on
                        // to the auxiliary-property and installation checks.
                        if (StringUtils.isNotBlank(entryqtytype)) {
                            if ("B".equalsIgnoreCase(entryqtytype)) {
                                // Fixed usage ("B"): the denominator must compare equal to 1, so 1
                                // and 1.00 both pass, and the scrap rate must not be above zero.
                                // The case of the type code is ignored.
                                if (entryqtydenominator.compareTo(new BigDecimal("1.0")) != 0
                                    || (entryscraprate != null && entryscraprate.compareTo(BigDecimal.ZERO) > 0)) {
                                    addErrorMessage(obj,
                                        String.format(
                                            ResManager.loadKDString(
                                                "组件分录第%s行，用量类型为固定时，用量：分母固定为1，变动损耗率固定为0。",
                                                "CadBomSubmitValidate_37", "bd-macc-opplugin",
                                                new Object[] {}),
                                            i + 1));
                                    continue;
                                }
                            }
                            else if ("C".equalsIgnoreCase(entryqtytype)) {
                                if (setupentry != null && !setupentry.isEmpty()) {
                                    addErrorMessage(obj,
                                        String.format(
                                            ResManager.loadKDString(
                                                "组件分录第%s行，用量类型为阶梯时，安装位置分录不能录入。",
                                                "CadBomSubmitValidate_22", "bd-macc-opplugin",
                                                new Object[] {}),
                                            i + 1));
                                    continue;
                                }
                            }
                        }
                        // The price check runs against entrymaterialObj, so the auxptyentry rows
                        // come from the master object when there is one.
                        Boolean isAffectPricesForEntryAuxpty = isAffectPricesForAuxpty(entrymaterialObj);
                        DynamicObject entryauxproperty =
                            DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entryauxproperty");
                        // Because of the else-if, a row that fails the auxiliary-property check
                        // does not get the installation-quantity sum check.
                        if (isAffectPricesForEntryAuxpty && isuseauxpty && entryauxproperty == null) {
                            addErrorMessage(obj,
                                String.format(
                                    ResManager.loadKDString("组件分录第%1$s行，组件编号“%2$s”启用了辅助属性，请填写“辅助属性”。",
                                        "CadBomSubmitValidate_39", "bd-macc-opplugin", new Object[] {}),
                                    i + 1,
                                    DynamicObjDataUtil.getDynamicObjectStringData(entrymaterial, NUMBER)));
                        }
                        else if (setupentry != null && !setupentry.isEmpty()) {
                            // The sum starts at zero and adds each installation row's
                            // setupentryqty.
                            BigDecimal entrySumQty = new BigDecimal("0");
                            for (DynamicObject setup : setupentry) {
                                BigDecimal qty = DynamicObjDataUtil.getDynamicObjectBigDecimalData(setup,
                                    "setupentryqty");
                                entrySumQty = entrySumQty.add(qty);
                            }
                            // A sum equal to the row quantity passes. Example: entryqty
                            // 0.3333333334 with installation quantities 0.2 and 0.2 gives 0.4,
                            // which is greater, so the row is reported.
                            if (entrySumQty.compareTo(entryqty) > 0) {
                                addErrorMessage(obj, String.format(
                                    ResManager.loadKDString("组件分录第%s行,安装位置数量之和大于总数量。",
                                        "CadBomSubmitValidate_24", "bd-macc-opplugin", new Object[] {}),
                                    i + 1));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True when any auxptyentry row has isaffectprice set. An empty collection gives false.
     */
    private Boolean isAffectPricesForAuxpty(DynamicObject material) {
        // The material passed in is either the product material or a row's master object. The loop
        // returns true at the first auxptyentry row with isaffectprice set and does not read the
        // rows after it.
        DynamicObjectCollection isaffectprices = material.getDynamicObjectCollection("auxptyentry");
        for (DynamicObject price : isaffectprices) {
            if (price.getBoolean("isaffectprice")) {
                return true;
            }
        }
        return false;
    }
}
