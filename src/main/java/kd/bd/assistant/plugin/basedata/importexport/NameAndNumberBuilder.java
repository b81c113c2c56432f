/*
 * Builds a basedata lookup filter from the "number" and "name" entries of one imported field's
 * map, and returns null when both are null or empty.
 */
package kd.bd.assistant.plugin.basedata.importexport;

import java.util.Map;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 按引入数据中的编码、名称构造条件：有编码按编码，有名称按名称，都有时同时满足
 */
public class NameAndNumberBuilder implements IImportBuilder {

    @Override
    public QFilter build(AbstractFormPlugin plugin, BeforeImportDataEventArgs e, String entryEntityName) {
        // GLImportHelper calls this only after checking that the field value is a Map.
        Map<String, Object> data = (Map) e.getSourceData().get(entryEntityName);
        Object number = data.get("number");
        Object name = data.get("name");
        QFilter filter = null;
        if (number != null && !number.toString().isEmpty()) {
            filter = new QFilter("number", "=", number);
        }
        if (name != null && !name.toString().isEmpty()) {
            QFilter nameFilter = new QFilter("name", "=", name);
            // Number "A01" with name "Cash" gives number = A01 and name = Cash; a number with a
            // blank name filters on the number alone.
            filter = filter == null ? nameFilter : filter.and(nameFilter);
        }
        return filter;
    }
}
