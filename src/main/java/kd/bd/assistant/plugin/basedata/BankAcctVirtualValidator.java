/*
 * Validates the virtual-account entry rows of each bank-account record. It flags a row whose
 * virtual account is empty, a row that repeats an (account, opening bank) pair already seen in the
 * same record, and a pair already linked to another non-closed account in "bd_accountbanks". For
 * the "am_changeapply" entity key, the id excluded from the database query comes from each row's
 * virtualbankaccount rather than from the record's own id.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 银行账号 虚拟账号校验
 */
public class BankAcctVirtualValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntity = getDataEntities();
        String entityKey = getEntityKey();
        for (ExtendedDataEntity bankAcctEntitity : dataEntity) {
            // 数据包存在的分录虚拟账号。
            Set<Pair<String, Long>> exsitEntry = new HashSet<>(16);
            DynamicObject bankAcct = bankAcctEntitity.getDataEntity();
            // 当前银行账号id，变更申请单改取分录关联的银行账号id
            Long checkBankAcctId = bankAcct.getLong("id");
            DynamicObjectCollection virtualEntity = bankAcct.getDynamicObjectCollection("virtualentity");
            for (DynamicObject virtualEntry : virtualEntity) {
                int seq = virtualEntry.getInt("seq");
                String virtualAccount = virtualEntry.getString("virtualaccount");
                // A row with an empty account is reported and is not added to the set, so it never
                // counts as a duplicate.
                if (StringUtils.isEmpty(virtualAccount)) {
                    addErrorMessage(bankAcctEntitity, String.format(
                        ResManager.loadKDString("第%s行，“关联虚拟账号”为空。", "BankAcctVirtualValidator_01", "bd-assistant-opplugin", new Object[] {}),
                        seq));
                    continue;
                }
                // 校验当前银行账号下的虚拟户号是否重复
                DynamicObject openBank = virtualEntry.getDynamicObject("openbank");
                Pair<String, Long> entryMap =
                    Pair.of(virtualAccount, null == openBank ? null : openBank.getLong("id"));
                if (exsitEntry.contains(entryMap)) {
                    addErrorMessage(bankAcctEntitity,
                        String.format(
                            ResManager.loadKDString("虚拟账号“%1$s-%2$s”存在多条记录，请检查修改。",
                                "BankAcctVirtualValidator_02", "bd-assistant-opplugin", new Object[] {}),
                            virtualAccount, null == openBank ? "" : openBank.getString("name")));
                    continue;
                }
                exsitEntry.add(entryMap);
                if ("am_changeapply".equals(entityKey)) {
                    checkBankAcctId = virtualEntry.getDynamicObject("virtualbankaccount").getLong("id");
                }
                // 数据库中是否存在
                QFilter filter = new QFilter("acctstatus", "!=", "closed");
                filter.and("id", "!=", checkBankAcctId).and("virtualentity.virtualaccount", "=", virtualAccount);
                if (null != openBank) {
                    filter.and("virtualentity.openbank", "=", openBank.getPkValue());
                    DynamicObject exsitAcct =
                        QueryServiceHelper.queryOne("bd_accountbanks", "bankaccountnumber", new QFilter[] {filter});
                    // 数据库存在，检验不通过
                    if (null != exsitAcct) {
                        addErrorMessage(bankAcctEntitity, String.format(ResManager.loadKDString(
                            "第%1$s行，虚拟账号“%2$s-%3$s”已被银行账号“%4$s”关联，请检查修改。", "BankAcctVirtualValidator_03",
                            "bd-assistant-opplugin", new Object[] {}), seq, virtualAccount, openBank.getString("name"),
                            exsitAcct.getString("bankaccountnumber")));
                    }
                    // Stops here so the bank-less query below runs only for rows that have no
                    // opening bank.
                    continue;
                }
                // 开户行为空，校验虚拟账号
                DynamicObject exsitAcct =
                    QueryServiceHelper.queryOne("bd_accountbanks", "bankaccountnumber", new QFilter[] {filter});
                // 数据库存在，检验不通过
                if (null != exsitAcct) {
                    addErrorMessage(bankAcctEntitity, String.format(ResManager.loadKDString(
                        "第%1$s行，虚拟账号“%2$s”已被关联，建议填写开户行，系统通过“关联虚拟账号”与“开户行”组合判断唯一性。",
                        "BankAcctVirtualValidator_04", "bd-assistant-opplugin", new Object[] {}), seq, virtualAccount));
                }
            }
        }
    }
}
