/*
 * Collects shared entity-type identifier strings for customer, supplier, bank account and
 * free-choice records.
 */
package kd.bd.assistant.plugin.constant;

public class EntityConst {

    public static final String BD_CUSTOMER = "bd_customer";
    public static final String BD_SUPPLIER = "bd_supplier";
    public static final String BD_ACCOUNT_BANKS = "bd_accountbanks";
    public static final String BD_FREE_CHOICE = "bd_freechoice";
}
