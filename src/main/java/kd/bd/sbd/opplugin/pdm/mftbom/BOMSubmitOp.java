/*
 * Configures the submit operation for BOMs. It lists the header, entry, co-product entry and
 * quantity fields loaded onto each data entity, and registers the version-filling validator ahead
 * of the base validators and BOMSubmitValidator. When the operation transaction begins, it passes
 * the entities to BOMProrateDeleteMainProduct to remove main products the system generated.
 */
package kd.bd.sbd.opplugin.pdm.mftbom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class BOMSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Only fields named here are loaded for the validators and the transaction.
        // BOMSetVersionValueValidator reads type, material, version, createorg and the entry and
        // co-product material and version fields from this list.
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
        e.getFieldKeys().add("wbs");
        e.getFieldKeys().add("replaceno");
        e.getFieldKeys().add("newreplaceno");
        e.getFieldKeys().add("auxproperty");
        e.getFieldKeys().add("configuredcode");
        e.getFieldKeys().add("entryconfiguredcode");
        e.getFieldKeys().add("headoutputpercent");
        e.getFieldKeys().add("copentrytype");
        e.getFieldKeys().add("copentrymaterial");
        e.getFieldKeys().add("copentryunit");
        e.getFieldKeys().add("copentryqty");
        e.getFieldKeys().add("copentryoperation");
        e.getFieldKeys().add("copentryvaliddate");
        e.getFieldKeys().add("copentryinvaliddate");
        e.getFieldKeys().add("copentryversion");
        e.getFieldKeys().add("copentryauxproperty");
        e.getFieldKeys().add("copentry.seq");
        e.getFieldKeys().add("copentry");
        e.getFieldKeys().add("entrytype");
        e.getFieldKeys().add("entrymaterial");
        e.getFieldKeys().add("entryunit");
        e.getFieldKeys().add("entryversion");
        e.getFieldKeys().add("entryqtytype");
        e.getFieldKeys().add("entryqtynumerator");
        e.getFieldKeys().add("entryqtydenominator");
        e.getFieldKeys().add("entryfixscrap");
        e.getFieldKeys().add("entryscraprate");
        e.getFieldKeys().add("entryvaliddate");
        e.getFieldKeys().add("entryinvaliddate");
        e.getFieldKeys().add("entryauxproperty");
        e.getFieldKeys().add("entryqty");
        e.getFieldKeys().add("qtyentrybatchstartqty");
        e.getFieldKeys().add("qtyentrybatchendqty");
        e.getFieldKeys().add("qtyentryqtynumerator");
        e.getFieldKeys().add("qtyentryqtydenominator");
        e.getFieldKeys().add("qtyentryfixscrap");
        e.getFieldKeys().add("qtyentryscraprate");
        e.getFieldKeys().add("qtyentryisstepfix");
        e.getFieldKeys().add("setupentrysetuplocation");
        e.getFieldKeys().add("setupentryqty");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The version-filling validator is added first, so it comes before the base validators and
        // BOMSubmitValidator in the list.
        e.addValidator(new BOMSetVersionValueValidator());

        super.onAddValidators(e);
        e.addValidator(new BOMSubmitValidator());

    }

    public boolean isEcoBom(DynamicObject bom) {
        return "pdm_ecobom".equals(bom.getDataEntityType().getName());
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Runs after the base handling inside the operation transaction, so deleting the generated
        // main products is part of that transaction.
        super.beginOperationTransaction(e);
        //删除BOM系统生成的主产品
        BOMProrateDeleteMainProduct.DeleteMainProduct(e.getDataEntities());
    }


}
