// Stands in for the host platform's class of that name: one imported record before it enters the model.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class BeforeImportDataEventArgs extends ImportDataEventArgs {
    public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
        super(sourceData);
    }
}
