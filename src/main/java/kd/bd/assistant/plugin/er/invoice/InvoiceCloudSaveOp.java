/*
 * Save operation plugin for the invoice-cloud settings. It rejects a record that is missing any of
 * the three client credentials unless the invoice-cloud enable flag in er_stdconfig is "true".
 * onPreparePropertys adds the three credential fields to those loaded for the operation, so the
 * validator can read them. onAddValidators registers the nested validator, which checks every
 * record in the save batch and adds one error for each record that fails.
 */
package kd.bd.assistant.plugin.er.invoice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票云设置保存：校验组织标识、客户端标识、接入标识
 */
public class InvoiceCloudSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These are the fields the validator reads through getString, so they are requested here.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("client_id");
        fieldKeys.add("clients");
        fieldKeys.add("clientkey");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InvoiceCloudSaveValidator(this));
    }

    /**
     * Validator registered by onAddValidators; it keeps a reference to the plugin that created it.
     */
    static class InvoiceCloudSaveValidator extends AbstractValidator {
        final InvoiceCloudSaveOp saveOp;

        InvoiceCloudSaveValidator(final InvoiceCloudSaveOp saveOp) {
            super();
            this.saveOp = saveOp;
        }

        /**
         * Client credentials are required only while invoicecloud.invoicecloudxh is not "true".
         */
        public void validate() {
            // Each record in the batch is checked on its own, so only the records that fail get an
            // error.
            final ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
            for (final ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                //发票云的启用状态
                DynamicObject queryXH = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter[] { new QFilter("key", "=", "invoicecloud.invoicecloudxh") });
                String value = queryXH.getString("value");
                boolean isXHEnable = false;
                // Only the exact lowercase "true" counts as enabled; "TRUE", an empty value or null
                // leave it disabled.
                if (StringUtils.equals(value, "true"))
                    isXHEnable = true;


                // If any one of the three fields is null, empty or whitespace, a single combined error
                // is raised for the record.
                if (!isXHEnable && (StringUtils.isBlank(dataEntity.getString("client_id"))
                        || StringUtils.isBlank(dataEntity.getString("clients")) || StringUtils.isBlank(dataEntity.getString("clientkey")))) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请录入发票云“组织标识”、“客户端标识”、“接入标识”。", "InvoiceCloudSaveOp_0", "bd-assistant-opplugin",
                            new Object[0]));
                }
            }
        }
    }
}
