/*
 * Runs at BOM save. It loads the BOM type, output percent and co-product entry fields, then, at
 * the start of the transaction, applies the same percent reset and main-product row removal as the
 * audit.
 */
package kd.bd.sbd.opplugin.pdm.mftbom;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class BOMSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("configuredcode");
        e.getFieldKeys().add("entryconfiguredcode");
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("headoutputpercent");
        e.getFieldKeys().add("type.ispercent");
        e.getFieldKeys().add("copentrytype");
        e.getFieldKeys().add("copentryvaliddate");
        e.getFieldKeys().add("copentryinvaliddate");
        e.getFieldKeys().add("copentry.seq");
        e.getFieldKeys().add("copentry");
    }

    /**
     * Overridden without calling super, so this plugin contributes no validators to the save.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //不添加任何校验器
    }
    @Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
	    BOMProrateDeleteMainProduct.DeleteMainProduct(e.getDataEntities());
	}
}
