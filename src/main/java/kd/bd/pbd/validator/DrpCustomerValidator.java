/*
 * Checks distributor channel-staff records before save, submit and delete. validate picks a check
 * by the operation key. Save and submit run the same type and channel checks, delete and dodel
 * refuse enabled records, and other keys pass unchecked. Each failure is added to the record as an
 * error message rather than thrown, so one record can collect several messages.
 */
package kd.bd.pbd.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分销商渠道人员表头校验
 */
public class DrpCustomerValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(DrpCustomerValidator.class);

    @Override
    public void validate() {
        String key = this.getOperateKey();
        switch (key) {
            case "save":
                this.saveValidator(dataEntities);
                break;
            case "submit":
                this.submitValidator(dataEntities);
                break;
            case "delete":
            // Both delete keys share one check.
            case "dodel":
                this.deleteValidator(this.dataEntities);
                break;
            default:
        }
    }

    /**
     * Reports each enabled record by its 1-based position in the batch. For a batch of three where
     * only the second is enabled, the message names row 2. Disabled records pass.
     */
    private void deleteValidator(ExtendedDataEntity[] dataEntities) {
        int length = dataEntities.length;
        for (int i = 0; i < length; ++i) {
            boolean enable = dataEntities[i].getDataEntity().getBoolean("enable");
            if (enable) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString(
                        "第%s行数据启用状态，不允许删除。", "DrpCustomerValidator_0", "bd-pbd-opplugin"),
                        i + 1));
            }
        }
    }

    /**
     * Submit applies exactly the save rules, so any check added to save also gates submit.
     */
    private void submitValidator(ExtendedDataEntity[] dataEntities) {
        this.saveValidator(dataEntities);
    }

    private void saveValidator(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            String customerType = obj.getString("type");
            // The type field holds comma-separated codes. For "2,,5" the parts are "2", "" and
            // "5": the empty part is skipped and only "5" adds an error. One message is added per
            // bad part, so two bad codes give two identical messages.
            String[] customerTypes = customerType.split(",");
            for (String type : customerTypes) {
                if (!StringUtils.isEmpty(type) && !"2".equals(type) &&
                        !"4".equals(type)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString(
                            "渠道人员的类型必须为：客户-2 或 经销商-4。\n", "DrpCustomerValidator_1", "bd-pbd-opplugin"));
                }
            }
            // The channel is checked only when it is set. If the lookup finds no customer record
            // the save still passes. An error is added only when a found record has enable "0", or
            // a status other than C compared ignoring case.
            DynamicObject customerinfo = obj.getDynamicObject("customerinfo");
            if (null != customerinfo) {
                DynamicObject customer =
                        QueryServiceHelper.queryOne("mdr_customer", "status,enable",
                                new QFilter[] {new QFilter("id", "=", customerinfo.getLong("id"))});
                if (null != customer && ("0".equals(customer.getString("enable"))
                        || !"C".equalsIgnoreCase(customer.getString("status")))) {
                    this.addErrorMessage(dataEntity, ResManager
                            .loadKDString("渠道人员所属渠道，必须是审核且可用状态的数据。\n", "DrpCustomerValidator_2", "bd-pbd-opplugin"));
                }
            }
        }
    }

}
