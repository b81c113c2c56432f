/*
 * Before the save transaction commits, copies each group's number, name and type, and each chosen
 * operator's name and number, onto the group's entry rows so the rows carry these values
 * themselves. beginOperationTransaction does the copying, and onPreparePropertys makes sure every
 * field it reads or writes is loaded. onAddValidators attaches the group save validator. After the
 * loop, one bd_operator object, filled from the first entry that has an operator, is passed to
 * SaveServiceHelper.update.
 */
package kd.bd.sbd.opplugin;

import java.util.List;

import kd.bd.sbd.validator.OperatorGrpSaveValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 操作员所在组_保存操作
 *
 */
public class OperatorGroupSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 获取操作类型
        String key = e.getOperationKey();
        // Only the save operation triggers the copying; any other operation key leaves the
        // entities untouched.
        if ("save".equals(key)) {

            DynamicObject[] entities = e.getDataEntities();
            // A single bd_operator object is shared across all groups in the batch. The flag
            // records whether it has been filled yet, so only the first entry anywhere in the
            // batch that has an operator supplies its operatorgrpid and id.
            DynamicObject operator = BusinessDataServiceHelper.newDynamicObject("bd_operator");
            boolean flag = false;
            for (DynamicObject dynamicObject : entities) {

                // 获取组实体的字段
                String number = dynamicObject.getString("number");
                String operatorgroupType = dynamicObject.getString("operatorgrouptype");
                ILocaleString name = dynamicObject.getLocaleString("name");

                // 获取集合
                DynamicObjectCollection operCol = dynamicObject.getDynamicObjectCollection("entryentity");

                // 获取分录实体
                for (DynamicObject oper : operCol) {

                    // 保存组相关信息到分录
                    oper.set("opergrpnumber", number);
                    oper.set("opergrpname", name);
                    oper.set("opergrptype", operatorgroupType);

                    // 获取操作员
                    DynamicObject user = oper.getDynamicObject("operator");
                    // Entries with no operator still get the group fields set above, but they get
                    // no operator name or number and cannot fill the shared object.
                    if (user != null) {

                        // 保存操作员名称到分录
                        ILocaleString operName = user.getLocaleString("name");
                        oper.set("operatorname", operName);

                        // 保存操作员编码到分录
                        String operNumber = user.getString("number");
                        oper.set("operatornumber", operNumber);
                        if (!flag) {
                            flag = true;
                            operator.set("operatorgrpid", dynamicObject.getPkValue());
                            operator.set("id", oper.getPkValue());
                        }

                    }

                }
            }

            // When no entry in the batch has an operator, the flag stays false and no update is
            // issued.
            if (flag) {
                SaveServiceHelper.update(operator);
            }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Both the group header fields and the entry fields written during the transaction are
        // added here, so they are present on the data entities when the save runs.
        List<String> keys = e.getFieldKeys();
        keys.add("operator");
        keys.add("createorglongid");
        keys.add("opergrpnumber");
        keys.add("opergrpname");
        keys.add("opergrptype");
        keys.add("createorg");
        keys.add("number");
        keys.add("operatorgrouptype");
        keys.add("name");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        OperatorGrpSaveValidator operatorGrpSaveValidator = new OperatorGrpSaveValidator();
        e.addValidator(operatorGrpSaveValidator);
    }

}
