/*
 * Registers a plug-in through the test extension registry and checks that
 * BankInfoDynamicListExtHelper lets it reorder, in place, the field lists it is given. The plug-in
 * moves bankaccount to the front for supplier banks, but only when the system is srm. It reverses
 * account-bank lists for any system.
 */
package kd.bd.assistant.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.assistant.project.sdk.bankaccount.IBankInfoDynamicListService;
import kd.host.Extensions;

class BankInfoDynamicListExtHelperTest {

    /** A plug-in of another system: shows the account number first for supplier banks and reverses account banks. */
    public static class AccountFirst implements IBankInfoDynamicListService {
        @Override
        public void setShowFieldsForSupplierBankInfo(String systemName, List<String> showFields) {
            if ("srm".equals(systemName)) {
                showFields.remove("bankaccount");
                showFields.add(0, "bankaccount");
            }
        }

        @Override
        public void setShowFieldsForAccountBank(String systemName, List<String> showFields) {
            Collections.reverse(showFields);
        }
    }

    @Test
    void pluginsChooseAndOrderTheBankFieldsShown() {
        // Clearing first keeps plug-ins registered by other tests from changing the lists.
        Extensions.clear();
        Extensions.register(IBankInfoDynamicListService.class.getName(), AccountFirst.class.getName());
        List<String> supplier = new ArrayList<>(List.of("bank", "accountname", "bankaccount"));
        BankInfoDynamicListExtHelper.setShowFieldsForSupplierBankInfo("srm", supplier);
        // remove followed by add(0) moves bankaccount from last to first, so [bank, accountname,
        // bankaccount] becomes [bankaccount, bank, accountname].
        assertEquals(List.of("bankaccount", "bank", "accountname"), supplier);
        List<String> customer = new ArrayList<>(List.of("bank", "bankaccount"));
        BankInfoDynamicListExtHelper.setShowFieldsForCustomerBankInfo("srm", customer);
        // AccountFirst does not override the customer-bank method, so this list keeps its order.
        assertEquals(List.of("bank", "bankaccount"), customer);
        List<String> account = new ArrayList<>(List.of("a", "b"));
        BankInfoDynamicListExtHelper.setShowFieldsForAccountBank("fi", account);
        assertEquals(List.of("b", "a"), account);
    }
}
