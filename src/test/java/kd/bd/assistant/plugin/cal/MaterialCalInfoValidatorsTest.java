/*
 * Checks the unaudit and save validators of material accounting info against in-memory balance and
 * info rows. data() resets the store and creates one org and three materials before each test, and
 * info() builds an unsaved info row created by that org for a given material and ctrlstrategy.
 */
package kd.bd.assistant.plugin.cal;

import static kd.host.TestData.messages;
import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.host.Operations;
import kd.host.TestData;

class MaterialCalInfoValidatorsTest {
    private static final String ENTITY = "bd_materialcalinfo";
    private DynamicObject org;
    private DynamicObject m1;
    private DynamicObject m2;
    private DynamicObject m3;

    @BeforeEach
    void data() {
        TestData.reset();
        org = save("bos_org", "number", "O1");
        m1 = save("bd_material", "number", "M1");
        m2 = save("bd_material", "number", "M2");
        m3 = save("bd_material", "number", "M3");
    }

    private DynamicObject info(DynamicObject material, String ctrl) {
        return row(ENTITY, "masterid", material, "ctrlstrategy", ctrl, "createorg", org);
    }

    private static List<String> run(String op, DynamicObject... rows) {
        return messages(Operations.run(ENTITY, op, rows, null));
    }

    @Test
    void unauditIsRefusedForMaterialsWithBalancesUnlessTheCheckIsOff() {
        // m1 has a nonzero opening quantity in O1, m2 has an incoming quantity only in another
        // org, O2, and m3's opening quantity is zero.
        save("cal_balance", "calorg", org, "material", m1, "periodbeginqty", new BigDecimal("3"));
        save("cal_balance", "calorg", save("bos_org", "number", "O2"), "material", m2, "periodinqty", new BigDecimal("1"));
        save("cal_balance", "calorg", org, "material", m3, "periodbeginqty", BigDecimal.ZERO);
        Operations.bind(ENTITY, "unaudit", MaterialCalInfoUnAuditValidator.class.getName());
        DynamicObject[] infos = {info(m1, "7"), info(m2, "7"), info(m2, "5"), info(m3, "5")};
        // Of the four rows only one M1 and one M2 message come back: m2's balance in O2 still
        // refuses one of its two rows, while m3's zero balance refuses nothing.
        assertEquals(List.of("M1：物料有期初数据或者当期已发生业务，不允许修改。", "M2：物料有期初数据或者当期已发生业务，不允许修改。"), run("unaudit", infos));
        // With calinfo_unaudit_check stored as "false" in cal_dbparam, the same four rows pass
        // without any message.
        save("cal_dbparam", "key", "calinfo_unaudit_check", "value", "false");
        assertEquals(List.of(), run("unaudit", infos));
    }

    @Test
    void aPrivateInfoIsRefusedWhenASharedOneExists() {
        save(ENTITY, "masterid", m1, "ctrlstrategy", "5");
        save(ENTITY, "masterid", m2, "ctrlstrategy", "7");
        Operations.bind(ENTITY, "save", MaterialCalInfoUniqueValidator.class.getName());
        // m1 is stored with ctrlstrategy 5 and m2 with 7, so only the new m1 row with 7 is
        // refused; the rows m2/7 and m1/5 pass.
        assertEquals(List.of("已经存在全局共享的物料核算信息。"), run("save", info(m1, "7"), info(m2, "7"), info(m1, "5")));
    }
}
