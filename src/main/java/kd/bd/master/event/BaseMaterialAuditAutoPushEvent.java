/*
 * Base for business-event handlers that, when materials are audited, push them through a
 * conversion rule into the target entity chosen by a subclass. handleEvent parses the event's
 * business keys as material ids, builds PushArgs with buildTaskArgs and buildTaskSelectedRows, and
 * calls autoPush, which returns the collected conversion-report text. Any non-blank text is thrown
 * as a KDBizException; otherwise the event id is returned. Subclasses supply only the target
 * entity number and the rule id.
 */
package kd.bd.master.event;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.master.enums.MaterialInfoPushTargetEntityTypeEnum;
import kd.bd.master.helper.GenerateMaterialBizInfoHelper;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.util.StringUtils;

public abstract class BaseMaterialAuditAutoPushEvent implements IEventServicePlugin {

    private static final Log log = LogFactory.getLog(BaseMaterialAuditAutoPushEvent.class);

    /**
     * Entity number of the bill to generate, used as the push target.
     */
    protected abstract String getPushTarget();

    /**
     * Id of the conversion rule used for the push.
     */
    protected abstract String getBotpId();

    public Object handleEvent(KDBizEvent evt) {
        // Each business key must parse as a long; otherwise parseLong throws NumberFormatException
        // before anything is pushed.
        List<Long> masteridList = ((EntityEvent)(Object)evt).getBusinesskeys().stream().map(Long::parseLong).collect(Collectors.toCollection(ArrayList::new));
        // 需要生成的目标单据
        String pushTarget = getPushTarget();
        // 转换规则id
        String botpId = getBotpId();
        // 排除产品计划信息
        boolean planAppExtistFlg = GenerateMaterialBizInfoHelper.isExtistEntity("mpdm_materialplan");
        // For the PLANINFO target, when the helper reports mpdm_materialplan as absent, the push
        // is skipped and the event id is still returned.
        if (MaterialInfoPushTargetEntityTypeEnum.PLANINFO.getEntityType().equals(pushTarget) && !planAppExtistFlg) {
            return evt.getEventId();
        }
        StringBuilder errorMessage = new StringBuilder();
        PushArgs args = buildTaskArgs(pushTarget, botpId, masteridList);
        String autoPushResult = this.autoPush(args);
        errorMessage.append(autoPushResult);

        // Blank or whitespace-only text counts as success; any other text fails the event with the
        // collected reports as the message.
        if (!errorMessage.toString().trim().isEmpty()) {
            throw new KDBizException(errorMessage.toString());
        }
        return evt.getEventId();
    }

    /**
     * 自动下推
     * @param pushArgs 下推参数
     * @return 错误信息
     */
    private String autoPush(PushArgs pushArgs) {
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // A failed result is scanned report by report, so only reports that carry a real error are
        // kept.
        if (!pushResult.isSuccess()) {
            StringBuilder errMessage = new StringBuilder();
            // 排除请勿重复下推的提示
            String excludeErrInfo = ResManager.loadKDString("请勿重复下推","BASEDATA-P-758417",
                    "bd-master-formplugin");
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                String reportString = billReport.toString();
                // Reports that contain the localized "do not push repeatedly" text are dropped, so
                // materials pushed before produce empty text and do not fail the event. Example:
                // one duplicate notice plus one other error returns only the second report,
                // prefixed by a newline.
                if (StringUtils.isNotEmpty(reportString)
                        && !reportString.contains(excludeErrInfo)) {
                    errMessage.append("\n").append(reportString);
                }
            }
            return errMessage.toString();
        }
        return "";
    }

    private PushArgs buildTaskArgs(String targetEntityType, String botpId,
                                   List<Long> masteridList) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("bd_material");
        pushArgs.setTargetEntityNumber(targetEntityType);
        pushArgs.setRuleId(botpId);
        pushArgs.setSelectedRows(buildTaskSelectedRows(masteridList));
        pushArgs.setHasRight(false);
        // With auto-save on, the push itself persists the generated bills; building the conversion
        // report supplies the per-bill reports that autoPush reads through getBillReports.
        pushArgs.setAutoSave(true);
        pushArgs.setBuildConvReport(true);
        return pushArgs;
    }

    private static List<ListSelectedRow> buildTaskSelectedRows(List<Long> masteridList) {
        // One row is built per id, in list order, and duplicates are kept.
        List<ListSelectedRow> selectedRowList = new ArrayList<>(masteridList.size());
        for (Long masterid : masteridList) {
            ListSelectedRow row = new ListSelectedRow(masterid, Boolean.TRUE);
            selectedRowList.add(row);
        }
        return selectedRowList;
    }

}
