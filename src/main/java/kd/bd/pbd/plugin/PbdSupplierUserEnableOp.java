/*
 * Operation plugin that enables the linked supplier salespersons after supplier-user records are
 * processed: every pbd_supbizperson record whose scpuser points at one of the processed ids is
 * enabled. The framework first calls onPreparePropertys so the listed fields are loaded, then runs
 * the validator added in onAddValidators, then afterExecuteOperationTransaction. The follow-up
 * enable is passed option variables for validation and rights, and a failed result is only logged,
 * never raised.
 */
package kd.bd.pbd.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bd.pbd.validator.PbdSupplierUserPhoneAndEmailValidator;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @Description 如果启用了供应商账号，同时启用供应商业务员
 */
public class PbdSupplierUserEnableOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(PbdSupplierUserEnableOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 增加校验字段
        e.getFieldKeys().add("bizpartner");
        // These fields are loaded into the data packages, so the validator added below can read
        // them when it runs.
        e.getFieldKeys().add("user");
        e.getFieldKeys().add("user.phone");
        e.getFieldKeys().add("user.email");
        e.getFieldKeys().add("scpuser");
        e.getFieldKeys().add("phone");
        e.getFieldKeys().add("email");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 获取数据包
        DynamicObject[] dataEntities = e.getDataEntities();
        // Collects the ids of the processed records; the capacity of 10 is only a starting size,
        // and the list grows with any number of entities.
        List<Long> idList = new ArrayList<>(10);
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            long id = dataEntity.getLong("id");
            idList.add(id);
        });
        OperateOption option = OperateOption.create();
        // 设置忽略校验
        option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        // Both variables are passed as the string "true" to the enable operation run below.
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        //启用关联的供应商业务员
        DynamicObject[] supbizperson = BusinessDataServiceHelper.load("pbd_supbizperson", "id,enable,scpuser",
                new QFilter[]{new QFilter("scpuser.id", "in", idList)});
        // If no salesperson references any processed id, the enable call is skipped entirely.
        if (supbizperson.length > 0) {
            OperationResult operationResult = OperationServiceHelper.executeOperate("enable", "pbd_supbizperson", supbizperson, option);
            if (!operationResult.isSuccess()) {
                // Reached only when the batch reports failure, and it logs the ids that succeeded:
                // if 3 of 5 loaded records were enabled, it logs 3 and those three ids. Nothing is
                // rethrown, so the outer operation's result is unchanged.
                log.info("启用供应商用户同步启用供应商业务员失败，成功条数：" + operationResult.getSuccessPkIds().size() + "成功数据id：" + operationResult.getSuccessPkIds().toString());
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // This validator checks the operation's own records, not the salesperson batch enabled
        // afterwards.
        e.addValidator(new PbdSupplierUserPhoneAndEmailValidator());
    }

}
