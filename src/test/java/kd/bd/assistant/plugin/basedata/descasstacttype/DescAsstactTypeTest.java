/*
 * Checks the save, delete and import plugins of the descriptive-dimension entity against the
 * in-memory TestData store, which clean() empties before each test. Operations.bind attaches a
 * plugin class to an operation before Operations.run executes that operation on some rows, and
 * messages() turns the result into the list of refusal messages that the assertions compare. The
 * import cases open a form through form(), pass one source map per row through importRow, and then
 * read back either the model values or the ImportDataEventArgs that the import produced.
 */
package kd.bd.assistant.plugin.basedata.descasstacttype;

import static kd.host.TestData.messages;
import static kd.host.TestData.row;
import static kd.host.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.Forms;
import kd.host.Operations;
import kd.host.TestData;

class DescAsstactTypeTest {
    private static final String ENTITY = "bd_desc_asstacttype";

    @BeforeEach
    void clean() {
        // Rows stored by one test would otherwise still be present in the next, where they would
        // trip the number and name uniqueness checks.
        TestData.reset();
    }

    /**
     * Builds an unsaved row in which ctrlstrategy, valuetype and flexid are fixed, so that between
     * cases only the number and the name vary.
     */
    private static DynamicObject dimension(String number, String name) {
        return row(ENTITY, "number", number, "name", name, "ctrlstrategy", "5", "valuetype", "3", "flexid", 101);
    }

    /**
     * The option may be null when the operation reads no variables; the result lists the messages
     * of the rows that the operation refused.
     */
    private static List<String> run(String op, OperateOption option, DynamicObject... rows) {
        return messages(Operations.run(ENTITY, op, rows, option));
    }

    /**
     * The binding has to come before run, otherwise the save executes without the plugin whose
     * checks are asserted here.
     */
    @Test
    void descriptiveDimensionsNeedAPlainNumberAndUniqueNumberAndName() {
        Operations.bind(ENTITY, "save", DescAsstactTypeSaveOp.class.getName());
        DynamicObject good = dimension("A01", "用途");
        good.set("assistanttype", save("bos_assistantdatagroup", "number", "G1"));
        // "A 1" contains a space, so only that row is refused with the symbol message, while good
        // with "A01" passes and is stored.
        assertEquals(List.of("说明性维度的编码（A 1）不允许有任何符号和中文，只能是英文大小写和数字。"), run("save", null, good, dimension("A 1", "备注")));
        // good was given an assistanttype before saving, yet the stored row has none, so the save
        // cleared that reference for a row built with dimension()'s fixed values.
        assertEquals(null, BusinessDataServiceHelper.loadSingle(good.getPkValue(), ENTITY).get("assistanttype"));
        // With A01/用途 now stored, the first row repeats the number and the second repeats the
        // name; each gets its own duplicate message, and the number message comes first.
        assertEquals(List.of("“编码” 值 “A01” 已存在，请输入其他值。", "“名称” 值 “用途” 已存在，请输入其他值。"),
            run("save", null, dimension("A01", "其他"), dimension("B01", "用途")));
    }

    /**
     * Reloading B01 gives a row that carries its primary key, so the save is an update and the
     * duplicate check compares it against the other stored rows as well as the batch.
     */
    @Test
    void aStoredDimensionCannotTakeAnotherOnesNumber() {
        Operations.bind(ENTITY, "save", DescAsstactTypeSaveOp.class.getName());
        save(dimension("A01", "用途"));
        DynamicObject other = BusinessDataServiceHelper.loadSingle(save(dimension("B01", "备注")).getPkValue(), ENTITY);
        other.set("number", "A01");
        assertEquals(List.of("“编码” 值 “A01” 已存在，请输入其他值。"), run("save", null, other));
    }

    /**
     * The deleteOrg variable passes org's primary key as a string; mine was created by that org
     * and is deleted, so loading it afterwards returns null, while other is refused with the
     * single message.
     */
    @Test
    void onlyTheCreatingOrgMayDelete() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject mine = save(ENTITY, "number", "M1", "createorg", org);
        DynamicObject other = save(ENTITY, "number", "M2", "createorg", save("bos_org", "number", "O2"));
        Operations.bind(ENTITY, "delete", DescAsstactTypeDeleteOp.class.getName());
        OperateOption option = OperateOption.create();
        option.setVariableValue("deleteOrg", String.valueOf(org.getPkValue()));
        assertEquals(List.of("删除失败，非本组织创建的数据。"), run("delete", option, mine, other));
        assertEquals(null, BusinessDataServiceHelper.loadSingle(mine.getPkValue(), ENTITY));
    }

    private static FormView form() {
        // The header spec lists fields with an optional type after a colon: displayproperty is a
        // combo with three items, datamaxlen is an int and assistanttype references
        // bos_assistantdatagroup.
        return Forms.form(ENTITY).plugins(DescAsstactTypeImportPlugin.class).header("number", "valuetype", "disprops", "displayproperty:combo:1=Number,2=Name,3=NumberAndName",
            "datamaxlen:int", "manuallydatatype", "valuesource", "assistanttype:bos_assistantdatagroup").open();
    }

    /**
     * kv alternates field name and value, so it needs an even length, since kv[i + 1] is read for
     * every name; element 1 of the returned array is the ImportDataEventArgs (see the cancel
     * checks).
     */
    private static Object[] importRow(FormView view, Object... kv) {
        Map<String, Object> source = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            source.put((String) kv[i], kv[i + 1]);
        }
        return Forms.importData(view, source);
    }

    @Test
    void importedDimensionsGetTheirDisplayStyleDataTypeAndValueSource() {
        FormView view = form();
        // With valuetype 1, the imported disprops JSON keeps its width of 2 and gains
        // displayProperty "2".
        importRow(view, "number", "X1", "valuetype", "1", "disprops", "{\"width\":2}");
        assertEquals(Map.of("width", 2, "displayProperty", "2"), JSON.parseObject((String) view.getModel().getValue("disprops")));
        view = form();
        // With valuetype 3, datamaxlen 50 becomes the manuallydatatype JSON {type: varchar,
        // length: 50}.
        importRow(view, "number", "X2", "valuetype", "3", "datamaxlen", 50);
        assertEquals(Map.of("type", "varchar", "length", 50), JSON.parseObject((String) view.getModel().getValue("manuallydatatype")));
        view = form();
        // Valuetype 2 without a displayproperty cancels the row; the message is keyed "5,0" even
        // though the row was imported with rowNum 9.
        Object[] args = importRow(view, "number", "X3", "valuetype", "2", "rowNum", 9);
        assertTrue(((ImportDataEventArgs) args[1]).isCancel());
        assertEquals(Map.of("5,0", List.of("请填写“显示属性”。")), ((ImportDataEventArgs) args[1]).getCancelMessages());
        assertEquals(List.of("radiofield1", "radiofield2"), new DescAsstactTypeBatchImportPlugin().getDefaultLockUIs());
    }

    @Test
    void theAssistantTypeIsFoundByBusinessCloudAndNumber() {
        // Two groups share the number G1 and differ only in fbizcloudid, so the import has to use
        // the cloud name given in the source map to pick one.
        DynamicObject fi = save("bos_devportal_bizcloud", "name", "财务云");
        DynamicObject scm = save("bos_devportal_bizcloud", "name", "供应链云");
        save("bos_assistantdatagroup", "number", "G1", "fbizcloudid", fi.getPkValue());
        DynamicObject wanted = save("bos_assistantdatagroup", "number", "G1", "fbizcloudid", scm.getPkValue());
        FormView view = form();
        Map<String, Object> group = new HashMap<>(Map.of("number", "G1", "fbizcloudid", "供应链云"));
        importRow(view, "number", "X4", "valuetype", "2", "displayproperty", "1", "assistanttype", group, "rowNum", 5);
        assertEquals(wanted.getPkValue(), ((DynamicObject) view.getModel().getValue("assistanttype")).getPkValue());
        // Resolving the group also sets valuesource to bos_assistantdata_detail and writes
        // displayproperty 1 into disprops as the only key.
        assertEquals("bos_assistantdata_detail", view.getModel().getValue("valuesource"));
        assertEquals(Map.of("displayProperty", "1"), JSON.parseObject((String) view.getModel().getValue("disprops")));
        view = form();
        // X5 names a cloud that is not stored; the only thing this case checks is that the import
        // returns without throwing.
        importRow(view, "number", "X5", "valuetype", "2", "displayproperty", "1", "assistanttype",
            new HashMap<>(Map.of("number", "G1", "fbizcloudid", "人力云")), "rowNum", 6);
    }
}
