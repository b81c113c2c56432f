/*
 * During import, resolves basedata fields to existing records and writes each record's id back
 * into the imported row. registerBuilder picks a filter builder for each field key, taking it from
 * the static table if present and otherwise using a name-and-number builder. build asks that
 * builder for a filter, loads the first matching record from the field's basedata entity, and puts
 * its primary key under "id" in the field's map.
 */
package kd.bd.assistant.plugin.basedata.importexport;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 引入基础资料字段：按字段注册的构造器查出基础资料，把 id 写回引入数据
 */
public class GLImportHelper {

    /**
     * Builders shared by every instance and keyed by field; only "assistanttype" gets a special
     * one.
     */
    private static final Map<String, IImportBuilder> BUILDERS = new HashMap<>(4);

    static {
        BUILDERS.put("assistanttype", new AssistantDataGroupBuilder());
    }

    private final AbstractFormPlugin plugin;

    private final Map<String, IImportBuilder> builders = new HashMap<>(4);

    public GLImportHelper(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public void registerBuilder(String key) {
        builders.put(key, BUILDERS.getOrDefault(key, new NameAndNumberBuilder()));
    }

    public void build(BeforeImportDataEventArgs e, String[] keys) {
        for (String key : keys) {
            Object value = e.getSourceData().get(key);
            if (!(value instanceof Map)) {
                continue;
            }
            // Keys that were never registered still get a name-and-number builder, so registering
            // matters only for keys with a special builder.
            QFilter filter = builders.getOrDefault(key, new NameAndNumberBuilder()).build(plugin, e, key);
            Object prop = plugin.getModel().getProperty(key);
            // The field is skipped when no condition can be built, for example when number and
            // name are both blank, or when the field is not a basedata property.
            if (filter == null || !(prop instanceof BasedataProp)) {
                continue;
            }
            DynamicObject data = BusinessDataServiceHelper.loadSingle(((BasedataProp) prop).getBaseEntityId(), "id", filter.toArray());
            // When no record matches, the imported map is left without an id.
            if (data != null) {
                ((Map<String, Object>) value).put("id", data.getPkValue());
            }
        }
    }
}
