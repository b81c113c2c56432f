/*
 * Rejects supplier-grade entry bills whose organisation, supplier and category combination is
 * already held by another bill. validate first loads every bd_suppliergrade_enter row with bill
 * status B into a map keyed by org_supplier_category. It then checks each bill in the batch
 * against that map. The map is shared and grows as bills are checked, so a clash within the batch,
 * or within one bill, is caught as well as a clash with stored rows.
 */
package kd.bd.pbd.validator;

import java.util.ArrayList;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class PbdSupGradeEnterSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 校验 评估组织，供应商，品类 相同

        ExtendedDataEntity[] dataEntities = this.dataEntities;

        // (组织_供应商_品类) ,供应商等级分类申请信息
        HashMap<String, ArrayList<DynamicObject>> org_sup_catrgory = new HashMap<>(12);

        // Querying an entry-level field returns one row per entry line, so a bill with three
        // category lines adds up to three keys here.
        DynamicObjectCollection submitSupGraders = QueryServiceHelper.query("bd_suppliergrade_enter",
                "billno,org,bdsupplier,entryentity.category", new QFilter[] {new QFilter("billstatus", "=", "B")});
        for (DynamicObject submitSupGrader : submitSupGraders) {
            Long org = submitSupGrader.getLong("org");
            Long bdsupplier = submitSupGrader.getLong("bdsupplier");
            Long category = submitSupGrader.getLong("entryentity.category");
            String key = this.bulidKey(String.valueOf(org), String.valueOf(bdsupplier), String.valueOf(category));
            ArrayList<DynamicObject> supplierGradeModels = org_sup_catrgory.get(key);
            // Rows sharing a key are grouped in one list. Only whether a key has any row matters
            // later.
            if (CollectionUtils.isEmpty(supplierGradeModels)){
                supplierGradeModels = new ArrayList<>(12);
                supplierGradeModels.add(submitSupGrader);
                org_sup_catrgory.put(key, supplierGradeModels);
            } else {
                supplierGradeModels.add(submitSupGrader);
            }
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 校验组织和供应商和品类是否唯一
            this.validOrg_Sup_cat(dataEntity, org_sup_catrgory);
        }
    }

    /**
     * Must run after the map is filled. For org 100, supplier 200 and category 300 the key is
     * "100_200_300". If that key is present, the bill gets one error and its remaining lines are
     * skipped. Otherwise the key is added, so later lines and later bills in the batch collide
     * with it.
     */
    private void validOrg_Sup_cat(ExtendedDataEntity dataEntity, HashMap<String, ArrayList<DynamicObject>> org_sup_catrgory) {
        String billstatus = dataEntity.getDataEntity().getString("billstatus");
        // A bill already in status B was loaded by the query, so checking it would match its own
        // lines.
        if ("B".equals(billstatus)) {
            // 已提交的单据已包含在查询结果中，跳过自身校验
            return;
        }

        long orgId = dataEntity.getDataEntity().getLong("org.id");
        long bdsupplierId = dataEntity.getDataEntity().getLong("bdsupplier.id");
        DynamicObjectCollection entryentity = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
        for (DynamicObject row : entryentity) {
            long categoryId = row.getLong("category.id");
            String key = this.bulidKey(String.valueOf(orgId), String.valueOf(bdsupplierId), String.valueOf(categoryId));

            ArrayList<DynamicObject> supplierGradeModels = org_sup_catrgory.get(key);
            if (!CollectionUtils.isEmpty(supplierGradeModels)){
                supplierGradeModels.add(row);
                this.addErrorMessage(dataEntity, ResManager.loadKDString("评估组织和供应商存在相同的品类行，请处理。", "PbdSupGradeEnterSubmitValidator_0",
                        "bd-pbd-opplugin"));
                // 跳出循环
                break;
            } else {
                supplierGradeModels = new ArrayList<>(12);
                supplierGradeModels.add(row);
                org_sup_catrgory.put(key, supplierGradeModels);
            }

        }
    }

    /**
     * Joins the three ids with underscores in org, supplier, category order. The loading path and
     * the checking path must build keys the same way for lookups to match.
     */
    public String bulidKey(String org, String bdsupplier, String category){
        return org + "_" + bdsupplier + "_" + category;
    }
}
