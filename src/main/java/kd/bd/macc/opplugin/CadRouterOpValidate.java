/*
 * Validates router records in a batch: for each record that has a creating organization, it
 * reports a missing code or name and any fields that its process type requires. It then rejects
 * records whose identity key repeats an earlier record in the same batch. The key is built from
 * the organization, the manufacturing organization and the route version, plus fields specific to
 * the type. Main routes and replacement routes are tracked in separate sets for each process type,
 * so a main route and a replacement route never clash. Only records within this one call are
 * compared: the first record with a key is accepted and each later one gets an error.
 */
package kd.bd.macc.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 功能描述:工艺路线必录及重复校验规则
 *
 */

public class CadRouterOpValidate extends AbstractValidator {

    @Override
    public void validate() {

        // Passes the inherited batch field; the helper loops over this.dataEntities, which is the
        // same array.
        checkRepeatData(dataEntities);
    }

    /**
     * 校验数据重复
     *
     * @param dataEntities 数据源
     */
    private void checkRepeatData(ExtendedDataEntity[] dataEntities) {
        // An empty batch has nothing to compare, so no sets are built.
        if (dataEntities.length < 1) {
            return;
        }

        // 主工艺路线唯一性校验
        Set<String> mainMatKeys = new HashSet<>();
        // Each process type keeps its own set, so an A key and a B key with identical text are not
        // treated as duplicates of each other.
        Set<String> mainGroupKeys = new HashSet<>();
        Set<String> mainSubGroupKeys = new HashSet<>();
        // 替代工艺路线唯一性校验
        Set<String> replaceMatKeys = new HashSet<>();
        Set<String> replaceGroupKeys = new HashSet<>();
        Set<String> replaceSubGroupKeys = new HashSet<>();
        // Errors are added without stopping, so one record can collect several messages, such as a
        // missing code, a missing unit and a duplicate key.
        for (int i = 0; i < this.dataEntities.length; i++) {
            final DynamicObject obj = this.dataEntities[i].getDataEntity();

            // Records without a creating organization are skipped entirely: neither the
            // required-field checks nor the duplicate checks run for them.
            if (!isNull(obj.getDynamicObject("createorg"))) {

                final String number = obj.getString("number");
                // isNull treats a code that is blank after trimming as missing, while the name
                // below is checked with CadEmptyUtils instead.
                if (isNull(number)) {
                    addErrorMessage(this.dataEntities[i], ResManager.loadKDString("请填写“工艺路线编码”。",
                            "CadRouterOpValidate_18", "bd-macc-opplugin"));
                }

                String name = obj.getString("name");
                if (CadEmptyUtils.isEmpty(name)) {
                    addErrorMessage(this.dataEntities[i], ResManager.loadKDString("请填写“工艺路线名称”。",
                            "CadRouterOpValidate_19", "bd-macc-opplugin"));
                }

                // 工艺路线必录校验
                String processtype = obj.getString("processtype");
                // Type A needs material and unit, B needs material group and unit, and C needs
                // only unit; any other type value gets no required-field check here and no
                // duplicate check below.
                if ("A".equals(processtype)) {// 【按物料】
                    Long material = obj.getLong("material.id");
                    Long unit = obj.getLong("unit.id");
                    if (CadEmptyUtils.isEmpty(material)) {
                        addErrorMessage(this.dataEntities[i], ResManager.loadKDString("请填写“物料编号”",
                                "CadRouterOpValidate_12", "bd-macc-opplugin"));
                    }
                    if (CadEmptyUtils.isEmpty(unit)) {
                        addErrorMessage(this.dataEntities[i], ResManager.loadKDString("请填写“计量单位”",
                                "CadRouterOpValidate_13", "bd-macc-opplugin"));
                    }
                } else if ("B".equals(processtype)) {// 【按物料组】
                    Long materialgroup = obj.getLong("materialgroup.id");
                    Long unit = obj.getLong("unit.id");
                    if (CadEmptyUtils.isEmpty(materialgroup)) {
                        addErrorMessage(this.dataEntities[i], ResManager.loadKDString("请填写“物料控制组”",
                                "CadRouterOpValidate_14", "bd-macc-opplugin"));
                    }
                    if (CadEmptyUtils.isEmpty(unit)) {
                        addErrorMessage(this.dataEntities[i], ResManager.loadKDString("请填写“默认计量单位”。",
                                "CadRouterOpValidate_20", "bd-macc-opplugin"));
                    }
                } else if ("C".equals(processtype)) {
                    Long unit = obj.getLong("unit.id");
                    if (CadEmptyUtils.isEmpty(unit)) {
                        addErrorMessage(this.dataEntities[i], ResManager.loadKDString("请填写“默认计量单位”。",
                                "CadRouterOpValidate_20", "bd-macc-opplugin"));
                    }
                }

                // This is the shared key prefix: createorg id, manuorg id and routeversion id,
                // each followed by "@". A missing manuorg or routeversion becomes "0". For
                // createorg 100, no manuorg and routeversion 7 the prefix is "100@0@7@".
                final StringBuilder keyBuilder = new StringBuilder();
                keyBuilder.append(obj.get("createorg.id")).append("@");
                keyBuilder.append(obj.get("manuorg") == null ? "0" : obj.get("manuorg.id")).append("@");
                keyBuilder.append(obj.get("routeversion") == null ? "0" : obj.get("routeversion.id")).append("@");
                // 校验主工艺路线物料唯一性
                if (obj.getBoolean("ismainprocess")) {
                    // The builder is appended in place, and only one branch runs per record. For
                    // prefix "100@0@7@", material 5, auxiliary property 9 and sync time S, the key
                    // is "100@0@7@5@9@S", and a second record in the batch producing that string
                    // is flagged.
                    if ("A".equals(obj.getString("processtype")) && !isNull(obj.getDynamicObject("material"))) {
                        String key =
                                keyBuilder.append(obj.get("material.id")).append("@").append(obj.get("auxproperty.id"))
                                        .append("@").append(obj.get("synctime")).toString();

                        // The first record with a key wins; later records with the same key get
                        // the error and are not added to the set again.
                        if (mainMatKeys.contains(key)) {
                            addErrorMessage(this.dataEntities[i], ResManager.loadKDString(
                                            "当前版本已存在相同物料、辅助属性和同步时间的主工艺路线。",
                                    "CadRouterOpValidate_0", "bd-macc-opplugin"));
                        } else {
                            mainMatKeys.add(key);
                        }
                    } else if ("B".equals(obj.getString("processtype")) && !isNull(
                            obj.getDynamicObject("materialgroup"))) {
                        String key = keyBuilder.append(obj.get("materialgroup.id")).append("@")
                                .append(obj.get("synctime")).toString();
                        if (mainGroupKeys.contains(key)) {
                            addErrorMessage(this.dataEntities[i], ResManager.loadKDString("当前版本已存在相同物料控制组和同步时间的主工艺路线。",
                                    "CadRouterOpValidate_1", "bd-macc-opplugin"));
                        } else {
                            mainGroupKeys.add(key);
                        }
                    } else if ("C".equals(obj.getString("processtype"))) {
                        // Type C keys use the router group instead of a material, and unlike A and
                        // B they are built without first checking that the group is set.
                        String key = keyBuilder.append(obj.get("group.id")).append("@").append(obj.get("synctime"))
                                .toString();
                        if (mainSubGroupKeys.contains(key)) {
                            addErrorMessage(this.dataEntities[i], ResManager.loadKDString(
                                    "当前版本、工艺路线分组和同步时间下已存在主工艺路线。",
                                    "CadRouterOpValidate_2", "bd-macc-opplugin"));
                        } else {
                            mainSubGroupKeys.add(key);
                        }
                    }
                } else {
                    // 替代工艺路线物料唯一性校验
                    if ("A".equals(obj.getString("processtype")) && !isNull(obj.getDynamicObject("material"))) {
                        // Replacement keys also carry the replacement number, so two non-main
                        // routes for the same material, auxiliary property and sync time clash
                        // only when that number matches as well.
                        String key =
                                keyBuilder.append(obj.get("material.id")).append("@").append(obj.get("auxproperty.id"))
                                        .append("@").append(obj.get("routereplace.id")).append("@")
                                        .append(obj.get("synctime")).toString();

                        if (replaceMatKeys.contains(key)) {
                            addErrorMessage(this.dataEntities[i], ResManager.loadKDString(
                                            "当前版本已存在相同物料、辅助属性、替代号和同步时间的工艺路线。",
                                    "CadRouterOpValidate_10", "bd-macc-opplugin"));
                        } else {
                            replaceMatKeys.add(key);
                        }
                    } else if ("B".equals(obj.getString("processtype")) && !isNull(
                            obj.getDynamicObject("materialgroup"))) {
                        String key = keyBuilder.append(obj.get("materialgroup.id")).append("@")
                                .append(obj.get("routereplace.id")).append("@").append(obj.get("synctime")).toString();
                        if (replaceGroupKeys.contains(key)) {
                            addErrorMessage(this.dataEntities[i], ResManager.loadKDString(
                                            "当前版本已存在相同物料控制组、替代号和同步时间的工艺路线。",
                                    "CadRouterOpValidate_16", "bd-macc-opplugin"));
                        } else {
                            replaceGroupKeys.add(key);
                        }
                    } else if ("C".equals(obj.getString("processtype"))) {

                        String key = keyBuilder.append(obj.get("group.id")).append("@").append(obj.get("routereplace.id"))
                                .append("@").append(obj.get("synctime")).toString();
                        if (replaceSubGroupKeys.contains(key)) {
                            addErrorMessage(this.dataEntities[i], ResManager.loadKDString(
                                            "“当前版本、工艺路线分组、同步时间”已存在相同替代号的工艺路线。",
                                    "CadRouterOpValidate_21", "bd-macc-opplugin"));
                        } else {
                            replaceSubGroupKeys.add(key);
                        }
                    }
                }

            }
        }
    }

    /**
     * Strings count as null when blank after trimming; any other value, including a null reference
     * (which fails instanceof), counts as null only when it is null.
     */
    private boolean isNull(Object obj) {
        if (obj instanceof String) {
            return obj == null || obj.toString().trim().length() == 0;
        } else {
            return obj == null;
        }
    }
}
