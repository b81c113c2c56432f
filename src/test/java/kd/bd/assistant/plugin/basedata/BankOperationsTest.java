/*
 * Runs four bank operations through the test operation runner on reset data, and each test binds
 * only the plug-in it exercises. Save of bd_bebank requires province and city for CN branches and
 * a city for HK branches. Confirm copies cloud province and city onto the text fields. Resourcein
 * creates or updates bd_finorginfo records for banks. Save of bd_accountbanks checks the virtual
 * account entries.
 */
package kd.bd.assistant.plugin.basedata;

import static kd.host.TestData.entry;
import static kd.host.TestData.messages;
import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.assistant.plugin.basedata.bebank.BebankConfirmOp;
import kd.bd.assistant.plugin.basedata.bebank.BebankSaveValidator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.host.Operations;
import kd.host.TestData;

class BankOperationsTest {

    @BeforeEach
    void clean() {
        TestData.reset();
    }

    private static DynamicObject bank(String country, String province, String city) {
        // Each call saves a new country with the given number, so the rule depends on the
        // country's number.
        return row("bd_bebank", "country", save("bd_country", "number", country), "provincetxt", province, "citytxt", city);
    }

    @Test
    void bankBranchesNeedProvinceAndCityInTheMainlandAndCityInHongKongMacaoTaiwan() {
        Operations.bind("bd_bebank", "save", BebankSaveValidator.class.getName());
        OperationResult r = Operations.run("bd_bebank", "save", new DynamicObject[] {bank("CN", "广东", "深圳"), bank("CN", " ", null),
            bank("HK", null, ""), bank("MO", null, "澳门"), bank("US", null, null)}, null);
        // Five banks are saved. CN with both fields passes, while CN with a blank province and a
        // null city fails twice. HK with an empty city fails, MO with a city passes, and US needs
        // neither field. That gives three successes and three messages.
        assertEquals(3, r.getSuccessPkIds().size());
        assertEquals(List.of("省份（银企）字段不允许为空，请确认。", "城市（银企）字段不允许为空，请确认。", "城市（银企）字段不允许为空，请确认。"), messages(r));
    }

    @Test
    void confirmCopiesCloudProvinceAndCityAndMarksTheBank() {
        Operations.bind("bd_bebank", "confirm", BebankConfirmOp.class.getName());
        DynamicObject both = row("bd_bebank", "provincetxt", "旧", "citytxt", "旧", "provincecloud", "浙江", "citycloud", "杭州");
        DynamicObject none = row("bd_bebank", "provincetxt", "旧", "citytxt", "旧", "isfromcloud", "0");
        Operations.run("bd_bebank", "confirm", new DynamicObject[] {both, none}, null);
        // The row with cloud values takes them and gets isfromcloud "1". The row without cloud
        // values keeps its old text and "0".
        assertEquals(List.of("浙江", "杭州", "1"), List.of(both.getString("provincetxt"), both.getString("citytxt"), both.getString("isfromcloud")));
        assertEquals(List.of("旧", "旧", "0"), List.of(none.getString("provincetxt"), none.getString("citytxt"), none.getString("isfromcloud")));
    }

    @Test
    void resourceImportCreatesOrUpdatesTheBanksFinancialInstitutions() {
        // User 8 becomes the current user, and later shows as the modifier of the updated record.
        RequestContext.getOrCreate().setCurrUserId(8L);
        DynamicObject bankType = save("bd_finorgtype", "type", "0");
        DynamicObject cate = save("bd_bankcates", "number", "102", "name", "中国工商银行", "logo", "icbc.png");
        DynamicObject icbc = save("bd_bebank", "name", "中国工商银行杭州分行", "union_number", "102331000013", "swift_code", "ICBK");
        DynamicObject other = save("bd_bebank", "name", "某某银行", "union_number", "999");
        DynamicObject old = save("bd_finorginfo", "bebank", other, "finorgtype", bankType, "creator", "3", "name", "旧名");
        DynamicObject stopped = save("bd_bebank", "name", "停用银行");
        DynamicObject disabled = save("bd_finorginfo", "bebank", stopped, "finorgtype", bankType, "name", "停用银行", "enable", "0");
        Operations.bind("bd_bebank", "resourcein", FinOrgResInOp.class.getName());
        OperationResult r = Operations.run("bd_bebank", "resourcein", new DynamicObject[] {icbc, other, stopped}, null);
        // The bank whose institution is disabled is reported and left disabled, not enabled again.
        assertEquals(List.of("禁用的停用银行"), messages(r));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(disabled.getPkValue(), "bd_finorginfo").getString("enable"));

        // The first bank gets a new institution holding the bank's name and swift code, category
        // 102 with its logo, status C and enable 1.
        DynamicObject made = BusinessDataServiceHelper.loadSingle("bd_finorginfo", "id,name,bank_cate,logo,swift_code,creator,modifier,status,enable",
            new QFilter("bebank", "=", icbc.getPkValue()).toArray());
        assertEquals(List.of("中国工商银行杭州分行", cate.getPkValue(), "icbc.png", "ICBK", "C", "1"), List.of(made.getString("name"),
            made.getDynamicObject("bank_cate").getPkValue(), made.getString("logo"), made.getString("swift_code"), made.getString("status"), made.getString("enable")));
        DynamicObject updated = BusinessDataServiceHelper.loadSingle(old.getPkValue(), "bd_finorginfo");
        // The existing institution takes the bank's name, keeps creator 3 and records 8 as its
        // modifier.
        assertEquals(List.of("某某银行", "3", "8"), List.of(updated.getString("name"), updated.getString("creator"), updated.getString("modifier")));
        // One created record plus the two pre-existing ones make three, so the updated bank did
        // not gain a second record.
        assertEquals(3, QueryServiceHelper.query("bd_finorginfo", "id", null).size());
        // The operation log description states a total of 2.
        assertTrue(QueryServiceHelper.queryOne("bos_log_operation", "opdescription", null).getString("opdescription").contains("共2条"));
    }

    /**
     * Builds an unsaved account whose virtualentity rows are given as {seq, virtual account, open
     * bank}.
     */
    private static DynamicObject account(String number, String status, Object[]... rows) {
        DynamicObject acct = row("bd_accountbanks", "bankaccountnumber", number, "acctstatus", status);
        for (Object[] r : rows) {
            entry(acct, "virtualentity", "seq", r[0], "virtualaccount", r[1], "openbank", r[2]);
        }
        return acct;
    }

    @Test
    void virtualAccountsMustBeFilledUniqueAndUnused() {
        DynamicObject bank = save("bd_bebank", "name", "招商银行");
        // Stores existing accounts directly, without the validator. Account 6222 links V1 with the
        // bank and V2 without one, and the closed account 6333 links V3.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {account("6222", "normal", new Object[] {1, "V1", bank},
            new Object[] {2, "V2", null}), account("6333", "closed", new Object[] {1, "V3", null})});
        Operations.bind("bd_accountbanks", "save", BankAcctVirtualValidator.class.getName());
        OperationResult r = Operations.run("bd_accountbanks", "save", new DynamicObject[] {
            account("7001", "normal", new Object[] {1, "V9", bank}, new Object[] {2, "V3", null}),
            account("7002", "normal", new Object[] {1, "", null}),
            account("7003", "normal", new Object[] {1, "V8", null}, new Object[] {2, "V8", null}),
            account("7004", "normal", new Object[] {1, "V1", bank}),
            account("7005", "normal", new Object[] {1, "V2", null})}, null);
        // Of the five accounts only 7001 passes, since its V3 is linked only by a closed account.
        // 7002 has an empty number, 7003 repeats V8, 7004 reuses V1 with the same bank, and 7005
        // reuses V2 without a bank.
        assertEquals(1, r.getSuccessPkIds().size());
        // The duplicate message joins the number and the bank with a hyphen, so an empty bank
        // leaves "V8-".
        assertEquals(List.of("第1行，“关联虚拟账号”为空。", "虚拟账号“V8-”存在多条记录，请检查修改。", "第1行，虚拟账号“V1-招商银行”已被银行账号“6222”关联，请检查修改。",
            "第1行，虚拟账号“V2”已被关联，建议填写开户行，系统通过“关联虚拟账号”与“开户行”组合判断唯一性。"), messages(r));
    }
}
