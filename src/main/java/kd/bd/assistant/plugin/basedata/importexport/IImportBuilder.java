/*
 * Contract for building the query that finds an existing basedata record from one field's imported
 * values; GLImportHelper skips the field when this returns null.
 */
package kd.bd.assistant.plugin.basedata.importexport;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 引入时按引入数据构造基础资料的查询条件
 */
public interface IImportBuilder {
    QFilter build(AbstractFormPlugin plugin, BeforeImportDataEventArgs e, String entryEntityName);
}
