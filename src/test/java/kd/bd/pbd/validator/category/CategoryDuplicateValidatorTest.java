/*
 * Checks the submit validator of pbd_categorystrategy. It refuses a strategy whose create org,
 * category and material repeat a stored row or another row in the same batch. Every strategy
 * shares org O1 and the material bolt, and only type, category and status vary.
 */
package kd.bd.pbd.validator.category;

import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.host.Operations;
import kd.host.TestData;

class CategoryDuplicateValidatorTest {

    private static final String ENTITY = "pbd_categorystrategy";

    private DynamicObject org;
    private DynamicObject steel;
    private DynamicObject wood;
    private DynamicObject bolt;

    @BeforeEach
    void setUp() {
        TestData.reset();
        Operations.bind(ENTITY, "submit", CategoryDuplicateValidator.class.getName());
        org = save("bos_org", "number", "O1");
        steel = save("bd_materialgroup", "name", "钢材");
        wood = save("bd_materialgroup", "name", "木材");
        bolt = save("bd_material", "name", "螺栓");
    }

    /**
     * Builds an unsaved strategy. The caller chooses its type, category and status.
     */
    private DynamicObject strategy(String type, DynamicObject category, String status) {
        return row(ENTITY, "type", type, "createorg", org, "category", category, "material", bolt, "status", status);
    }

    @Test
    void aRepeatedOrgCategoryAndMaterialIsRefusedInTheBatchOrAgainstStoredRows() {
        // A stored type "1" row for steel in status "C". again repeats it below.
        TestData.save(ENTITY, "type", "1", "createorg", org, "category", steel, "material", bolt, "status", "C");
        DynamicObject again = strategy("1", steel, "A");
        DynamicObject first = strategy("2", wood, "A");
        // again clashes with the stored row, and the third row copies first within the batch.
        OperationResult result = TestData.run("submit", ENTITY, again, first, strategy("2", wood, "A"));

        // Only first is saved, so the earlier of two batch twins is kept.
        assertEquals(List.of(first.getPkValue()), result.getSuccessPkIds());
        List<String> messages = TestData.messages(result);
        assertEquals(2, messages.size());
        // One message names the material and the other names the steel category. Only their
        // opening text is compared.
        assertEquals(List.of(true, true), List.of(messages.get(0).startsWith("物料：“螺栓”已存在“"),
                messages.get(1).startsWith("品类：“钢材”已在“")));
    }
}
