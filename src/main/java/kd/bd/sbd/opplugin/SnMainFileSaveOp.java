/*
 * On save, fills the stock-fluctuation fields on serial number master records that are new rather
 * than loaded from the database, based on each record's snstatus, and marks those records
 * isimport. Two validators are attached to the save. onPreparePropertys loads snstatus and
 * sbillinvfluctuation so the transaction step can read and set them. Records that already exist
 * are left unchanged.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.SnMainFileSaveValidator;
import kd.bd.sbd.validator.SnWarehouseValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 序列号编码主档-保存
 */
public class SnMainFileSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(SnMainFileSaveOp.class);

    /**
     * 准备属性
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        //添加序列号单据当前状态
        e.getFieldKeys().add("snstatus");
        //添加库存数量异动
        e.getFieldKeys().add("sbillinvfluctuation");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        SnMainFileSaveValidator snMainFileSaveValidator = new SnMainFileSaveValidator();
        e.addValidator(snMainFileSaveValidator);
        SnWarehouseValidator snWarehouseValidator = new SnWarehouseValidator();
        e.addValidator(snWarehouseValidator);
    }

    /**
     * 保存新建的序列号编码主档时，按序列号状态设置库存异动相关字段，并标记isimport
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        // The record count is logged before processing; a null entity array is logged as the text
        // null.
        log.info("SnMainFileSaveOp.beginOperationTransaction, record num:" + (e.getDataEntities() == null ? "null" : Integer.valueOf(e.getDataEntities().length)));

        try (TraceSpan span = Tracer.create("MaterialInvInfoSaveOp", "beginOperationTransaction")){

            DynamicObject[] data = e.getDataEntities();

            for (DynamicObject obj : data) {
                boolean fromDatabase = obj.getDataEntityState().getFromDatabase();
                // Records that already exist are skipped entirely, so their fields are not
                // recalculated on later saves.
                if (!fromDatabase) {
                    String snstatus = (String) obj.get("snstatus");

                    // Example: status B sets sbillinvfluctuation to 1 and increaseinvcounter to 1,
                    // while status C sets only sbillinvfluctuation to 2. Other status values match
                    // no case and leave these fields as they are. A null status makes the switch
                    // throw NullPointerException.
                    switch (snstatus) {
                        case "A":
                            obj.set("sbillinvfluctuation", "1");
                            break;
                        case "C":
                            obj.set("sbillinvfluctuation", "2");
                            break;
                        case "B":
                            obj.set("sbillinvfluctuation", "1");
                            obj.set("increaseinvcounter", "1");
                            break;
                        case "D":
                            obj.set("sbillinvfluctuation", "2");
                            obj.set("substractinvcounter", "1");
                            break;
                    }

                    // Set on every new record, whatever its status.
                    obj.set("isimport", Boolean.TRUE);
                }
            }

        }

    }

}
