/*
 * Validates supplier records on save after the shared customer-and-supplier checks of the parent
 * class have run. It applies internal-company checks for "bd_supplier". It then splits the batch
 * on the "type" field: records whose type equals the person partner value go to the person check,
 * and all others go to the general check. Both checks run through a MasterCheckHelper backed by a
 * SupplierCheckService and keyed by the current operation. The merged errors become per-record
 * messages, and the group and tax certificate checks end the run.
 */
package kd.bd.master.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.master.enums.PartnerType;
import kd.bd.master.helper.MasterCheckHelper;
import kd.bd.master.service.SupplierCheckService;
import kd.bd.master.vo.ErrorVo;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 供应商--保存校验器（废弃）
 **/
@SdkDeprecated
public class SupplierSaveValidator extends CustomerAndSupplierSaveValidator {

    @Override
    public void validate() {
        // Parent checks run first, so their messages are added before any supplier-specific ones.
        super.validate();
        checkInternalCompanyByParam("bd_supplier");

        // Each record gets the default check and its own internal-company check before the
        // batch-level checks below.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            checkDefault(dataEntity);
            checkChkisInternalCompany(dataEntity,"bd_supplier");
        }
        //个人校验
        List<ExtendedDataEntity> persons = Arrays.asList(this.dataEntities).stream()
                .filter(ex -> PartnerType.PERSON.getValue().equals(ex.getDataEntity().getString("type")))
                .collect(Collectors.toList());
        List<ErrorVo> personErrors = new MasterCheckHelper(new SupplierCheckService()).checkPersonData(persons, getOperateKey());
        //其他类型校验
        List<ExtendedDataEntity> otherPersons = Arrays.asList(this.dataEntities).stream()
                .filter(ex -> !PartnerType.PERSON.getValue().equals(ex.getDataEntity().getString("type")))
                .collect(Collectors.toList());
        // The second filter is the exact negation of the first, so each record lands in exactly
        // one of the two lists and is checked once.
        List<ErrorVo> otherPersonerrors = new MasterCheckHelper(new SupplierCheckService()).checkOtherData(otherPersons, getOperateKey());
        List<ErrorVo> errors = new ArrayList<>(personErrors.size() + otherPersonerrors.size());
        errors.addAll(personErrors);
        errors.addAll(otherPersonerrors);
        if(errors.size()>0){
            getSupplierErrorMSg(errors);
        }
        // The group ids returned by the effectiveness check are passed to the new-group check, so
        // these two calls must stay in this order.
        Set<Long> groupIds = checkGroupEffective(this.dataEntities);
        checkGroupNew(this.dataEntities, groupIds);
        checkTaxCertificate();
    }

    /**
     * 验证信息错误提示
     */
    private void getSupplierErrorMSg(List<ErrorVo> errors) {
        // Maps each ErrorVo's uniqueness error to a localized message on the record it carries; a
        // record named by several errors collects several messages.
        ExtendedDataEntity dataEntity = null;
        for (ErrorVo errorVo : errors) {
            dataEntity = errorVo.getExtendedDataEntity();
            switch (errorVo.getUniquenessError()) {
                case ORGNOEXIST:
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("创建组织不能为空。", "SupplierSaveValidator_7", "bd-master-opplugin", new Object[0]));
                    break;
                case ORGNUMBEREXIT:
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("同一创建组织，存在相同编码。", "SupplierSaveValidator_8", "bd-master-opplugin", new Object[0]));
                    break;
                case ORGNAMEEXIT:
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("同一创建组织，存在相同名称。", "SupplierSaveValidator_9", "bd-master-opplugin", new Object[0]));
                    break;
                case NAMEANDIDCARDEXIT:
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("存在名称和身份证号相同的供应商，禁止保存。", "SupplierSaveValidator_10", "bd-master-opplugin", new Object[0]));
                    break;
                // The SUMBIT cases reuse the code and name texts of their save counterparts under
                // separate resource keys, while the name-and-ID-card case says submission rather
                // than saving is refused.
                case ORGNUMBEREXITSUMBIT:
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("同一创建组织，存在相同编码。", "SupplierSaveValidator_11", "bd-master-opplugin", new Object[0]));
                    break;
                case ORGNAMEEXITSUMBIT:
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("同一创建组织，存在相同名称。", "SupplierSaveValidator_12", "bd-master-opplugin", new Object[0]));
                    break;
                case NAMEANDIDCARDEXITSUMBIT:
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("存在名称和身份证号相同的供应商，禁止提交。", "SupplierSaveValidator_13", "bd-master-opplugin", new Object[0]));
                    break;
                // The ID-card message uses the parent validator's resource key; an error value
                // with no case here adds no message.
                case IDCARDNOEXIST:
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("“身份证号”不能为空。", "CustomerAndSupplierSaveValidator_6", "bd-master-opplugin", new Object[0]));
                    default:
            }
        }

    }
}
