/*
 * Supplies localised message texts for the cost-accounting helpers, one static getter per message.
 * Each getter asks ResManager.loadKDString for the text under its own key in the bd-macc-common
 * resource project, with the Chinese wording as the default, so the string returned follows the
 * current language.
 */
package kd.bd.macc.common.helper;

import kd.bos.dataentity.resource.ResManager;

public class CadLangHelper {

    /**
     * 保存失败。
     */
    public static String getOpSaveErr() {
        // The key, not the default text, selects the translation, so each key must stay unique
        // within bd-macc-common and unchanged once translated. The empty array means the text
        // takes no format arguments.
        return ResManager.loadKDString("保存失败。", "CadLangHelper_0", "bd-macc-common", new Object[0]);
    }

    /**
     * 保存成功。
     */
    public static String getOpSaveOk() {
        return ResManager.loadKDString("保存成功。", "CadLangHelper_1", "bd-macc-common", new Object[0]);
    }

    /**
     * 关闭成功。
     */
    public static String getOpBizcloseOk() {
        return ResManager.loadKDString("关闭成功。", "CadLangHelper_2", "bd-macc-common", new Object[0]);
    }

    /**
     * 反关闭成功。
     */
    public static String getOpBizuncloseOk() {
        return ResManager.loadKDString("反关闭成功。", "CadLangHelper_3", "bd-macc-common", new Object[0]);
    }

    /**
     * 请选择一条数据。
     */
    public static String getListSelectOne() {
        return ResManager.loadKDString("请选择一条数据。", "CadLangHelper_4", "bd-macc-common", new Object[0]);
    }

    /**
     * 请选择要执行的数据。
     */
    public static String getListSelectAtlastOne() {
        return ResManager.loadKDString("请选择要执行的数据。", "CadLangHelper_5", "bd-macc-common", new Object[0]);
    }

    /**
     * 成本中心不能为空。
     */
    public static String getListCheckCostcenterEmpty() {
        return ResManager.loadKDString("成本中心不能为空。", "CadLangHelper_6", "bd-macc-common", new Object[0]);
    }

    /**
     * 保存失败，编号重复。
     */
    public static String getOpSaveFailBillnorepeat() {
        return ResManager.loadKDString("保存失败，编号重复。", "CadLangHelper_7", "bd-macc-common", new Object[0]);
    }


    /**
     * 没有操作权限。
     */
    public static String getNoAuthority() {
        return ResManager.loadKDString("没有操作权限。", "CadLangHelper_11", "bd-macc-common", new Object[0]);
    }

    /**
     * 审核数据才能禁用。
     */
    public static String getOpDisableMustaudit() {
        return ResManager.loadKDString("审核数据才能禁用。", "CadLangHelper_9", "bd-macc-common", new Object[0]);
    }

    /**
     * 辅助属性未填写。
     */
    public static String getAuptyMustinput() {
        // Returned by BomRouterHelper.validateAuxptyMustInput whenever a price-affecting auxiliary
        // property is not filled.
        return ResManager.loadKDString("辅助属性未填写。", "CadLangHelper_10", "bd-macc-common", new Object[0]);
    }

}
