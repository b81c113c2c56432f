/*
 * Runs at BOM audit. It declares the header, entry and co-product entry fields to load, then, at
 * the start of the transaction, hands the bills to BOMProrateDeleteMainProduct to reset the output
 * percent and remove main-product rows.
 */
package kd.bd.sbd.opplugin.pdm.mftbom;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class BOMAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // type.ispercent and the copentry fields are included because DeleteMainProduct reads the
        // BOM type, headoutputpercent, and each co-product row's type and seq.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("type.ispercent");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("ctrlstrategy");
        e.getFieldKeys().add("iscoproduct");
        e.getFieldKeys().add("yieldrate");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("replaceno");
        e.getFieldKeys().add("auxproperty");
        e.getFieldKeys().add("auxproperty");
        e.getFieldKeys().add("configuredcode");
        e.getFieldKeys().add("entryconfiguredcode");
        e.getFieldKeys().add("headoutputpercent");
        e.getFieldKeys().add("copentrytype");
        e.getFieldKeys().add("copentryvaliddate");
        e.getFieldKeys().add("copentryinvaliddate");
        e.getFieldKeys().add("copentry.seq");
        e.getFieldKeys().add("copentry");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Called after the base handler, on the same entity array that the audit processes.
        BOMProrateDeleteMainProduct.DeleteMainProduct(e.getDataEntities());
    }
}
