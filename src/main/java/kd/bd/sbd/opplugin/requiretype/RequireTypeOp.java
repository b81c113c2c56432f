/*
 * Before the save transaction, rebuilds each entity's noupdateinvdim collection as the complement
 * of its invisolation collection. Every bd_manustrategydim record whose inventorydim is "A" and
 * that is not already referenced in invisolation is added to noupdateinvdim. onPreparePropertys
 * registers id and both collections, because the transaction step reads and rewrites them.
 */
package kd.bd.sbd.opplugin.requiretype;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RequireTypeOp extends AbstractOperationServicePlugIn {
    private static final String BD_MANUSTRATEGYDIM = "bd_manustrategydim";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Registers the fields that beginOperationTransaction reads and rewrites, so that they are
        // loaded on the entities handed to it.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("invisolation");
        e.getFieldKeys().add("noupdateinvdim");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject ms : entities) {
            // The candidate query depends only on inventorydim and not on ms, so each entity in
            // the loop gets the same candidate set.
            QFilter[] qFilters = new QFilter[]{new QFilter("inventorydim", "=", "A")};
            DynamicObject[] allDatas = BusinessDataServiceHelper.load(BD_MANUSTRATEGYDIM, "id,inventorydim", qFilters);
            DynamicObjectCollection invisolations = ms.getDynamicObjectCollection("invisolation");
            DynamicObjectCollection noupdateinvdim = ms.getDynamicObjectCollection("noupdateinvdim");
            // Clearing first makes the result a full replacement: rows left from an earlier save
            // are dropped rather than added to.
            noupdateinvdim.clear();
            for (DynamicObject data : allDatas) {
                long id = data.getLong("id");
                boolean isExist = false;
                // This is a linear search for each candidate, comparing the candidate id with each
                // row's fbasedataid.id.
                for (DynamicObject invSolation : invisolations) {
                    long existId = invSolation.getLong("fbasedataid.id");
                    if (existId == id) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    DynamicObject noUpdateInv = noupdateinvdim.addNew();
                    // For example, candidates 1, 2 and 3 with invisolation holding 2 produce new
                    // rows for 1 and 3.
                    noUpdateInv.set("fbasedataid", data);
                    noUpdateInv.set("fbasedataid.id", id);
                }
            }
        }
    }
}
