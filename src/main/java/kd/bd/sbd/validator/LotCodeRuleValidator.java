/*
 * Checks lot code rule records on save, adding messages for each entity through addMessage. A
 * comma segment separator is the only check made for that entity. Otherwise every entry row must
 * have a lotprop. Serial-number rows are counted and their setting values checked. At least one
 * usage flag must be set. Then each row's required inputs are checked by item type, and every
 * missing input is listed with the row's seq. If any row lacks lotprop, the entity gets a single
 * message and the remaining checks are skipped.
 */
package kd.bd.sbd.validator;

import java.util.Iterator;
import java.util.Set;

import kd.bd.sbd.business.helper.LotCodeRuleHelper;
import kd.bd.sbd.enums.LotCodeItemTypeEnum;
import kd.bd.sbd.enums.UseModeEnum;
import kd.bd.sbd.utils.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 *
 * @desc 批号编码保存校验
 */
public class LotCodeRuleValidator extends AbstractValidator {

    /**
     * 需要预加载的字段
     */
    @Override
    public Set<String> preparePropertys() {
        // Adds splitsign to the fields loaded with each entity, so validate can read the separator
        // from the data entity.
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("splitsign");
        return preparePropertys;
    }

    @Override
    public void validate() {
        /*
         * 不能使用","做为段间分割符
         * 多条存储规则只能有一个流水号属性，不能有多个
         * 当用于序列号为是的时候，流水号只能有一个
         * 属性和值不能为空
         */
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            // 获取单据数据对象
            DynamicObject dataObj = extendedDataEntity.getDataEntity();
            // 段间分割符
            String splitSign = dataObj.getString("splitsign");
            // A null separator also takes this branch. Only an exact comma goes to the else
            // branch, which skips every other check.
            if (!",".equals(splitSign)) {
                DynamicObjectCollection entry = dataObj.getDynamicObjectCollection("entryentity");

                // 判断存储规则的设置lotprop是否为空（空的时候，类型取不到值）
                Iterator<DynamicObject> iterator = entry.iterator();
                // The first row without lotprop adds one message and stops the scan. The loop that
                // counts serial numbers calls getString on lotprop with no null check, so it
                // relies on this pass having found every lotprop set.
                boolean flagExtendedDataEntityExit = false;
                while (iterator.hasNext()) {
                    DynamicObject dd = iterator.next();
                    DynamicObject lotpropdd = dd.getDynamicObject("lotprop");
                    if (lotpropdd == null) {
                        flagExtendedDataEntityExit = true;
                        this.addMessage(extendedDataEntity,
                                ResManager.loadKDString("分录实体“编码设置”必录。", "LotCodeRuleValidator_0",
                                        "bd-sbd-opplugin"));
                        break;
                    }

                }
                if (flagExtendedDataEntityExit) {
                    continue;
                }
                // Counts the rows whose lotprop type matches the serial-number value; the checks
                // after this loop use the count.
                int sernum = 0;
                for (DynamicObject row : entry) {
                    // 检查流水号的设置值
                    String typeValue = row.getDynamicObject("lotprop").getString("type");
                    if (StringUtils.isNotEmpty(typeValue) && LotCodeItemTypeEnum.SERIALNUM.getValue().equals(typeValue)) {
                        sernum++;
                        // An empty value skips both checks below. A missing setting value is
                        // reported later, in the SERIALNUM case of the switch.
                        String value = row.getString("settingvalue").trim();
                        if (StringUtils.isNotEmpty(value)) {
                            // 不是数字
                            if (!LotCodeRuleHelper.isInteger(value)) {
                                String errorInfo = String.format(ResManager.loadKDString("第%1$s行分录，流水号的设置值必须为正整数。",
                                        "LotCodeRuleValidator_1", "bd-sbd-opplugin"), row.getInt("seq"));
                                this.addMessage(extendedDataEntity, errorInfo);
                            } else {
                                // 超过10位
                                if (value.length() > 10) {
                                    String errorInfo = String.format(ResManager.loadKDString(
                                            "第%1$s行分录，流水号的设置值长度不能超过十位。", "LotCodeRuleValidator_3",
                                            "bd-sbd-opplugin"), row.getInt("seq"));
                                    this.addMessage(extendedDataEntity, errorInfo);
                                }
                            }
                        }
                    }

                }

                // 至少勾选一个适用范围
                boolean useinserial = dataObj.getBoolean("useinserial");
                // The message is added only when useinserial, useinlot and useintracknumber are
                // all false.
                if (!useinserial && !(dataObj.getBoolean("useinlot"))
                        && !(dataObj.getBoolean("useintracknumber"))) {
                    String errorInfo =
                            ResManager.loadKDString("请至少勾选一个适用批号或适用序列号或适用跟踪号。", "LotCodeRuleValidator_4", "bd-sbd-opplugin");
                    this.addMessage(extendedDataEntity, errorInfo);
                }
                // 设置流水号位大于1
                if (sernum > 1) {
                    String errorInfo = ResManager.loadKDString("编码规则只允许设置一个流水号编码。", "LotCodeRuleValidator_5", "bd-sbd-opplugin");
                    this.addMessage(extendedDataEntity, errorInfo);
                } else if (sernum == 0 && useinserial) {
                    String errorInfo =
                            ResManager.loadKDString("勾选适用序列号时编码规则必须设置唯一的流水号。", "LotCodeRuleValidator_6", "bd-sbd-opplugin");
                    this.addMessage(extendedDataEntity, errorInfo);
                }

                // One builder is reused across rows. It is emptied after each row, so a row's
                // message never carries another row's missing items.
                StringBuilder sb = new StringBuilder();
                for (DynamicObject row : entry) {
                    DynamicObject lotprop = row.getDynamicObject("lotprop");
                    if (lotprop == null) {
                        continue;
                    }
                    LotCodeItemTypeEnum en =
                            LotCodeItemTypeEnum.getLotCodeItemTypeEnumByValue(lotprop.getString("type"));

                    switch (en) {
                        case CONST:   // 常量：设置值
                            if (StringUtils.isEmpty(row.getString("settingvalue").trim())) {
                                sb.append(ResManager.loadKDString("设置值", "LotCodeRuleValidator_7", "bd-sbd-opplugin"));
                            }
                            break;
                        case TXT:
                        case SEQ:
                            // TXT and SEQ rows without a use mode report only the use mode and
                            // stop. Format, length and padding character are required only when
                            // the mode is CUT.
                            String attusingmode = row.getString("attusingmode");
                            if (StringUtils.isEmpty(attusingmode)) {
                                sb.append(ResManager.loadKDString("使用模式", "UseModeEnum_2", "bd-sbd-opplugin"));
                                break;
                            }
                            UseModeEnum subMode = UseModeEnum.getUseModeEnumEnumByValue(row.getString("attusingmode"));
                            if (UseModeEnum.CUT == subMode) {
                                if (StringUtils.isEmpty(row.getString("format").trim())) {
                                    sb.append(ResManager.loadKDString("格式", "LotCodeRuleValidator_8", "bd-sbd-opplugin"));
                                }
                                if (0 == row.getInt("length")) {
                                    // The '，' separator goes in only when something is already
                                    // listed. For example, a CUT row with a blank format and a
                                    // zero length builds "格式，长度".
                                    if (sb.length() > 0) {
                                        sb.append('，');
                                    }
                                    sb.append(ResManager.loadKDString("长度", "LotCodeRuleValidator_9", "bd-sbd-opplugin"));
                                }
                                if (StringUtils.isEmpty(row.getString("addchar").trim())) {
                                    if (sb.length() > 0) {
                                        sb.append('，');
                                    }
                                    sb.append(ResManager.loadKDString("补位符号", "LotCodeRuleValidator_11", "bd-sbd-opplugin"));
                                }
                            }
                            break;
                        case DATE:
                            if (StringUtils.isEmpty(row.getString("format").trim())) {
                                if (sb.length() > 0) {
                                    sb.append('，');
                                }
                                sb.append(ResManager.loadKDString("格式", "LotCodeRuleValidator_8", "bd-sbd-opplugin"));
                            }
                            break;
                        case SERIALNUM:
                            if (StringUtils.isEmpty(row.getString("settingvalue").trim())) {
                                sb.append(ResManager.loadKDString("设置值", "LotCodeRuleValidator_7", "bd-sbd-opplugin"));
                            }

                            if (0 == row.getInt("length")) {
                                if (sb.length() > 0) {
                                    sb.append('，');
                                }
                                sb.append(ResManager.loadKDString("长度", "LotCodeRuleValidator_9", "bd-sbd-opplugin"));
                            }
                            if (0 == row.getInt("step")) {
                                if (sb.length() > 0) {
                                    sb.append('，');
                                }
                                sb.append(ResManager.loadKDString("步长", "LotCodeRuleValidator_10", "bd-sbd-opplugin"));
                            }
                            break;
                        default:

                    }
                    // The row's message is getEntrySeqMsg's prefix, then the missing items, then
                    // '。'. For a row with seq 3, the prefix names row 3 and the item type's name.
                    if (sb.length() > 0) {
                        sb.append('。');
                        // 分录有错误信息时按行提示缺失的录入项
                        this.addMessage(extendedDataEntity, getEntrySeqMsg(row, en) + sb.toString());
                    }

                    sb.setLength(0);
                }
            } else {
                // 提示“段间分割符不允许使用“,”，请修改后重试。”
                String errorInfo = ResManager.loadKDString("段间分割符不允许使用“,”，请修改后重试。", "SBS-E-132020",
                        "bd-sbd-opplugin");
                this.addMessage(extendedDataEntity, errorInfo);
            }
        }
    }

    /**
     * Formats the row's seq and the enum's getName into the localized "must be entered" template.
     */
    private String getEntrySeqMsg(DynamicObject row, LotCodeItemTypeEnum en) {
        // 第%1$s行分录，%2$s元素必须录入
        return String.format(
                ResManager.loadKDString("第%1$s行分录，%2$s元素必须录入", "LotCodeRuleValidator_2", "bd-sbd-opplugin"),
                row.getInt("seq"), en.getName());
    }

}
