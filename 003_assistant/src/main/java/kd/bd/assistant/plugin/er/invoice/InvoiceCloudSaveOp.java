package kd.bd.assistant.plugin.er.invoice;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 发票云设置保存：校验组织标识、客户端标识、接入标识
 */
public class InvoiceCloudSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("client_id");
        fieldKeys.add("clients");
        fieldKeys.add("clientkey");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InvoiceCloudSaveOp$1(this));
    }
}
