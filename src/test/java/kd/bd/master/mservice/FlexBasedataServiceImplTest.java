/*
 * Tests that FlexBasedataServiceImpl narrows the F7 picker of a flex auxiliary item on ia_flexbill
 * to detail values that are in the item's group and enabled for the chosen material, and that it
 * then applies filters from registered extensions. data() empties the store and extension registry
 * and adds the flex and assistant properties to the ia_flexbill metadata before each test. open()
 * builds the form, sets the material and hooks the service into the edit's F7 event, and ids()
 * reads back the rows the picker would list. When the material has no enabled value, the picker
 * lists nothing and a tip is added to the view's messages.
 */
package kd.bd.master.mservice;

import static kd.host.TestData.entry;
import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static kd.host.TestData.withEntry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.field.AssistantFlexEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.host.Extensions;
import kd.host.Forms;
import kd.sdk.bd.basedata.service.IFlexBasedataServiceExpand;

class FlexBasedataServiceImplTest {
    /**
     * Key used both for the assistant property added in data() and for the edit control, so the F7
     * opened through it reaches that property.
     */
    private static final String ITEM = "$$auxpty__f001";

    /** An extension of another application: hides the value numbered D4. */
    public static class HideD4 implements IFlexBasedataServiceExpand {
        @Override
        public void beforeFlexItemF7(BeforeF7SelectEvent e) {
            e.addCustomQFilter(new QFilter("number", "!=", "D4"));
        }
    }

    /**
     * Group id handed to the AssistantProp; details saved in any other group, such as D2 in group
     * 5, must not be listed.
     */
    private long group;

    /**
     * Returns the saved detail's primary key, which is what ids() yields and the assertions
     * compare against.
     */
    private Object detail(String number, long inGroup) {
        return save("bos_assistantdata_detail", "number", number, "group", inGroup).getPkValue();
    }

    @BeforeEach
    void data() {
        // Both the store and the extension registry are cleared, so rows and registrations from
        // one test cannot reach the next.
        MemoryStore.clear();
        Extensions.clear();
        group = 77L;
        MainEntityType type = EntityMetadataCache.getDataEntityType("ia_flexbill");
        // Flex property tied to the material field; the service reads the material from the model
        // to find its value range.
        type.addProperty(new FlexProp("auxpty", "bd_flexauxprop", "material"));
        AssistantProp item = new AssistantProp(ITEM, String.valueOf(group));
        // The alias is what bd_auxproperty.flexfield must match in the tests, and the display name
        // is what the tip quotes.
        item.setAlias("fcolor");
        item.setDisplayName(new LocaleString("颜色"));
        type.addProperty(item);
    }

    private FormView open(BasedataEdit edit, DynamicObject material) {
        FormView view = Forms.form("ia_flexbill").header("material:bd_material").controls(edit).open();
        // The material is set before the listener is added, and the service reads it from the
        // model when F7 opens.
        view.getModel().setValue("material", material);
        edit.addBeforeF7SelectListener(e -> new FlexBasedataServiceImpl().beforeFlexItemF7(e));
        return view;
    }

    private static List<Object> ids(BeforeF7SelectEvent e) {
        // Sorted so the comparison does not depend on the order the picker returns rows in.
        return Arrays.stream(Forms.f7Rows(e)).map(DynamicObject::getPkValue).sorted().collect(Collectors.toList());
    }

    @Test
    void f7ListsTheMaterialsEnabledValuesOfTheGroupAndRunsExtensions() {
        Object d1 = detail("D1", group);
        Object d2 = detail("D2", 5L);
        Object d3 = detail("D3", group);
        Object d4 = detail("D4", group);
        detail("D5", group);
        DynamicObject material = save("bd_material", "number", "M1", "masterid", 900L);
        DynamicObject auxProperty = save("bd_auxproperty", "flexfield", "fcolor");
        DynamicObject values = row("bd_auxptyvalue", "material", 900L, "auxpty", auxProperty.getPkValue());
        // Expected result traced: d1 is enabled and in group 77, so it is kept; d2 is enabled but
        // in group 5; d3 is in the group but disabled; d4 passes the service but is removed by
        // HideD4; D5 has no value row. Only d1 is left.
        for (Object[] v : new Object[][] {{d1, true}, {d2, true}, {d3, false}, {d4, true}}) {
            entry(values, "entryentity", "auxptyvalueid", v[0], "isenable", v[1]);
        }
        save(values);
        Extensions.register("SYS_BASEDATA_FLEX_QFILTER", HideD4.class.getName());

        AssistantFlexEdit edit = new AssistantFlexEdit(ITEM, "bos_assistantdata_detail");
        FormView view = open(edit, material);
        assertEquals(List.of(d1), ids(Forms.f7(view, ITEM)));
        // No tip is shown when at least one value is enabled.
        assertTrue(view.getMessages().isEmpty());
    }

    @Test
    void aBaseDataItemWithoutEnabledValuesShowsATipAndListsNothing() {
        Object d1 = detail("D1", group);
        // The value row below is keyed by whatever the material's masterid holds, here another
        // saved material.
        DynamicObject material = save("bd_material", "number", "M2", "masterid", save("bd_material", "number", "M2"));
        DynamicObject auxProperty = save("bd_auxproperty", "flexfield", "fcolor");
        save(withEntry(row("bd_auxptyvalue", "material", material.get("masterid"), "auxpty", auxProperty.getPkValue()),
                "entryentity", "auxptyvalueid", d1, "isenable", false));

        // A plain BasedataEdit is used here, and the service still filters its picker and adds the
        // tip.
        FormView view = open(new BasedataEdit(ITEM, "bos_assistantdata_detail"), material);
        assertEquals(List.of(), ids(Forms.f7(view, ITEM)));
        // The tip quotes the item's display name set in data().
        assertEquals(List.of("未设置物料的辅助属性“颜色”值范围"), view.getMessages());
    }
}
