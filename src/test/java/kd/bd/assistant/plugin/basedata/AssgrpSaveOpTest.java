/*
 * Runs AssgrpSaveOp on save of bd_asstacttype dimensions. Setup resets the data, grants the
 * fibd/asstacttype product mode and binds the op. dimension() builds an unsaved row with flexid 2.
 * The tests cover the number format, name and number uniqueness, fields cleared on save, the
 * product-mode rule for control strategies, and the refusal to change the value type of a
 * dimension that is referenced.
 */
package kd.bd.assistant.plugin.basedata;

import static kd.host.TestData.messages;
import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.Operations;
import kd.host.ProductMode;
import kd.host.TestData;

class AssgrpSaveOpTest {
    private static final String ENTITY = "bd_asstacttype";

    @BeforeEach
    void clean() {
        TestData.reset();
        ProductMode.grant("fibd", "asstacttype");
        Operations.bind(ENTITY, "save", AssgrpSaveOp.class.getName());
    }

    private static DynamicObject dimension(String number, String name, String ctrl, String valueType) {
        return row(ENTITY, "number", number, "name", name, "ctrlstrategy", ctrl, "valuetype", valueType, "flexid", 2);
    }

    private static List<String> run(DynamicObject... rows) {
        return messages(Operations.run(ENTITY, "save", rows, null));
    }

    @Test
    void dimensionsAreCheckedForNumberAndUniquenessAndCleanedOnSave() {
        save(ENTITY, "number", "A01", "name", "项目", "ctrlstrategy", "5", "valuetype", "3", "flexid", 2);
        DynamicObject good = dimension("B01", "部门", "5", "3");
        good.set("filterdesc", "x");
        good.set("assistanttype", save("bos_assistantdatagroup", "number", "G1"));
        // B01 and C-1 are saved together. C-1 contains a hyphen and is reported, while B01 is
        // saved.
        assertEquals(List.of("核算维度的编码（C-1）不允许有任何符号和中文，只能是英文大小写和数字。"), run(good, dimension("C-1", "客户", "5", "3")));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(good.getPkValue(), ENTITY);
        // After the save, B01's filterdesc reads as empty and assistanttype as null, although both
        // were set before.
        assertEquals("", stored.getString("filterdesc"));
        assertNull(stored.get("assistanttype"));
        // D01 reuses the name of the stored A01, and the second row reuses its number A01, so each
        // row gets the same duplicate message.
        assertEquals(List.of("名称或编码值已存在，请输入其他值。", "名称或编码值已存在，请输入其他值。"),
            run(dimension("D01", "项目", "5", "3"), dimension("A01", "其他", "5", "3")));
    }

    @Test
    void restrictedProductsAndReferencedDimensionsRefuseChanges() {
        ProductMode.clear();
        // With no product mode granted, control strategy 7 is rejected.
        assertEquals(List.of("当前产品模式不支持该控制策略。"), run(dimension("E01", "员工", "7", "3")));
        ProductMode.grant("fibd", "asstacttype");
        DynamicObject used = save(ENTITY, "number", "F01", "name", "车辆", "ctrlstrategy", "5", "valuetype", "3", "flexid", 2);
        EntityMetadataCache.getDataEntityType("gl_voucher").setDisplayName(new LocaleString("凭证"));
        // A voucher referencing F01 puts the dimension in use, and the display name set above
        // appears in the message.
        save("gl_voucher", "asstype", used);
        DynamicObject edited = BusinessDataServiceHelper.loadSingle(used.getPkValue(), ENTITY);
        edited.set("valuetype", "2");
        // Changing the value type is refused while F01 is referenced, and the message names the
        // referencing entity and the dimension. Once the value type is restored, a name change
        // alone passes with no messages.
        assertEquals(List.of("凭证单据引用了车辆(F01)维度，不能修改[值类型]"), run(edited));
        edited.set("valuetype", "3");
        edited.set("name", "车辆2");
        assertEquals(List.of(), run(edited));
    }
}
