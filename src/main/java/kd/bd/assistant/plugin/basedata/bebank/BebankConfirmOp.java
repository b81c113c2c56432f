/*
 * Inside the operation transaction, copies each bank's non-empty cloud province and city values
 * into its province and city text fields and sets isfromcloud to "1".
 */
package kd.bd.assistant.plugin.basedata.bebank;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.util.StringUtils;

/**
 * 将云端的省市值写入省市文本字段，并标记来源
 */
public class BebankConfirmOp extends AbstractOperationServicePlugIn {

    private static final String PROVINCETXT = "provincetxt";
    private static final String CITYTXT = "citytxt";
    private static final String PROVINCECLOUD = "provincecloud";
    private static final String CITYCLOUD = "citycloud";

    private static final String ISFROMCLOUD = "isfromcloud";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // All five fields are requested so the cloud values can be read and the text fields and
        // flag written.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(PROVINCETXT);
        fieldKeys.add(CITYTXT);
        fieldKeys.add(PROVINCECLOUD);
        fieldKeys.add(CITYCLOUD);
        fieldKeys.add(ISFROMCLOUD);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bebanks = e.getDataEntities();
        for (DynamicObject bebank : bebanks) {
            // An empty cloud value leaves the matching text field and the flag untouched; with
            // provincecloud set and citycloud empty, provincetxt is replaced, citytxt is kept, and
            // isfromcloud becomes "1".
            if (StringUtils.isNotEmpty(bebank.getString(PROVINCECLOUD))) {
                bebank.set(PROVINCETXT, bebank.getString(PROVINCECLOUD));
                bebank.set(ISFROMCLOUD, "1");
            }
            // Either field alone is enough to set the flag, and nothing here sets it back.
            if (StringUtils.isNotEmpty(bebank.getString(CITYCLOUD))) {
                bebank.set(CITYTXT, bebank.getString(CITYCLOUD));
                bebank.set(ISFROMCLOUD, "1");
            }
        }
    }
}
