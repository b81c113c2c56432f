/*
 * After an enable, disable or delete of operator groups, pushes the new state to the
 * purchase-group sync utility inside a separate transaction. Enable passes every entity to
 * synPurGroupStateFilter. Disable and delete pass only the primary keys of groups whose type is
 * CGZ to synPurGroupState.
 */
package kd.bd.sbd.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bd.sbd.utils.GroupSynPurStateUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * 操作员所在组_启用/禁用/删除操作后
 *
 */
public class OperatorGroupSynEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // 获取操作类型
        String key = e.getOperationKey();
        // Any other operation key returns before anything is collected or synced.
        if (!"enable".equals(key) && !"disable".equals(key)
                && !"delete".equals(key)) {
            return;
        }

        // 获取实体数组
        DynamicObject[] entities = e.getDataEntities();

        // 定义创建列表
        ArrayList<Long> groups = new ArrayList<>(entities.length);

        // 循环实体数组，获取主键
        for (DynamicObject dynamicObject : entities) {
            if ("CGZ".equals(dynamicObject.getString("operatorgrouptype"))) {
                // The key is parsed from its string form, so a primary key that does not print as
                // a whole number throws NumberFormatException here.
                groups.add(Long.parseLong(dynamicObject.getPkValue().toString()));
            }
        }
        // Delete is handled like disable, because both map to "0".
        String enable = "enable".equals(key) ? "1" : "0";
        // requiresNew gives the sync its own transaction. On any exception that transaction is
        // marked for rollback and the exception is rethrown, so the operation still fails.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                if ("1".equals(enable)) {
                    GroupSynPurStateUtil.synPurGroupStateFilter(entities, "", enable);
                } else {
                    GroupSynPurStateUtil.synPurGroupState(groups, "", enable);
                }
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("operatorgrouptype");
        keys.add("entryentity");
        keys.add("invalid");
        keys.add("operator");
        keys.add("number");
    }

}
