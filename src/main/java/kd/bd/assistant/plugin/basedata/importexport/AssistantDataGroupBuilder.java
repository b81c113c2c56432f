/*
 * Builds the filter that matches an imported entry row to existing data: the row's business cloud
 * name is resolved to that cloud's primary key, and the resulting id condition is combined with
 * the name-and-number condition from NameAndNumberBuilder.
 */
package kd.bd.assistant.plugin.basedata.importexport;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务云:关联业务云
 */
public class AssistantDataGroupBuilder implements IImportBuilder {
    private static final String ENTITY_BIZCLOUD = "bos_devportal_bizcloud";
    private static final String KEY_FBIZCLOUDID = "fbizcloudid";

    @Override
    public QFilter build(AbstractFormPlugin plugin, BeforeImportDataEventArgs e, String entryEntityName) {
        // The entry's source row is read as a map, and its fbizcloudid value is taken as the
        // cloud's name text, not its id.
        Map<String, Object> data = (Map) e.getSourceData().get(entryEntityName);
        String bizName = (String) data.get(KEY_FBIZCLOUDID);
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(ENTITY_BIZCLOUD, "id", new QFilter("name", "=", bizName).toArray());
        // When no cloud has that name, the condition compares fbizcloudid with null.
        QFilter bizCloudFilter = new QFilter(KEY_FBIZCLOUDID, "=", dyn == null ? null : dyn.getPkValue());
        QFilter nf = new NameAndNumberBuilder().build(plugin, e, entryEntityName);
        // The returned filter requires both conditions: same business cloud and the name/number
        // match.
        bizCloudFilter.and(nf);
        return bizCloudFilter;
    }
}
