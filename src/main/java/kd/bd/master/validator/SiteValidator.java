/*
 * Checks supplier sites, customer sites and addresses before save, choosing the branch from the
 * first entity's type name; any other type gets no check. Sites are checked for a duplicate of a
 * new record and for more than one default bank row. Addresses are checked for a duplicate number
 * under the same supplier or customer and for more than one default address per owner, using
 * cached loads of saved addresses.
 */
package kd.bd.master.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SiteValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Read once, so every entity in the batch is handled as the first entity's type.
        String name = dataEntities[0].getDataEntity().getDataEntityType().getName();
        if ("bd_suppliersite".equals(name) || "bd_customersite".equals(name)) {
            Object siteNumber = null;
            Object siteName = null;
            DynamicObject createOrg = null;
            DynamicObject supplier = null;
            DynamicObject custormer = null;
            QFilter qf1 = null;
            QFilter qf2 = null;
            QFilter qf3 = null;
            QFilter qf4 = null;
            QFilter qf5 = null;
            QFilter[] qfs = null;

            List<Object> ids = null;
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                // Reset so a site without bank rows does not reuse the previous site's default
                // rows.
                ids = null;

                siteNumber = dataEntity.getDataEntity().get("number");
                siteName = dataEntity.getDataEntity().getString("name");
                createOrg = dataEntity.getDataEntity().getDynamicObject("createorg");
                qf1 = new QFilter("number", "=", siteNumber);
                qf2 = new QFilter("name", "=", siteName);
                // Cleared for each site so one without a creating organization is not filtered by
                // the previous site's organization.
                qf3 = null;
                qf4 = null;
                if (createOrg != null) {
                    qf3 = new QFilter("createorg", "=", createOrg.getPkValue());
                    qf4 = new QFilter("useorg", "=", createOrg.getPkValue());
                }

//              供应商地点
                if ("bd_suppliersite".equals(name)) {
                    supplier = dataEntity.getDataEntity().getDynamicObject("supplier");
                    // A site without its supplier gets an error and skips the duplicate and bank
                    // checks; a customer site without its customer is handled the same way below.
                    if (supplier == null) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("供应商地点绑定的供应商数据不存在。", "SiteValidator_2", "bd-master-opplugin"));
                        continue;
                    }
                    qf5 = new QFilter("supplier", "=", supplier.getPkValue());
                } else if ("bd_customersite".equals(name)) {
                    custormer = dataEntity.getDataEntity().getDynamicObject("customer");
                    if (custormer == null) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("客户地点对应的的客户不存在。", "SiteValidator_3", "bd-master-opplugin"));
                        continue;
                    }
                    qf5 = new QFilter("customer", "=", custormer.getPkValue());
                }

                qfs = new QFilter[]{qf1, qf2, qf3, qf4, qf5};

                // Only a new site, key 0, is checked for an existing site with the same number,
                // name, creating and using organization and owner; an edited site is not compared.
                if (Long.parseLong(dataEntity.getDataEntity().getPkValue().toString()) == 0
                        && QueryServiceHelper.exists(name, qfs)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("同一数据下已存在相同编码名称的地点。", "SiteValidator_0", "bd-master-opplugin"));
                }

                DynamicObjectCollection banks = dataEntity.getDataEntity().getDynamicObjectCollection("entry_bank");
                if (banks != null && banks.size() > 0) {
                    ids = new ArrayList<>(banks.size());
                    for (DynamicObject bank : banks) {
                        boolean defaultFlag = bank.getBoolean("isdefault_bank");
                        // Only rows flagged as default are counted; the error fires when two or
                        // more are flagged, e.g. three bank rows of which two are defaults.
                        if (defaultFlag) {
                            ids.add(bank);
                        }
                    }
                }
                if (ids != null && ids.size() > 1) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("银行信息中必须有且只能有一条默认的分录。", "SiteValidator_1", "bd-master-opplugin"));
                }
            }
        } else if ("bd_address".equals(name)) {
            boolean isSupplier = false;
            boolean isCustomer = false;
            DynamicObject entity = null;
            QFilter qf1 = null;
            QFilter qf2 = null;
            // Shared by every address: matches saved addresses marked default.
            QFilter qf3 = new QFilter("default", "=", '1');
            List<QFilter> qfs = null;
            List<QFilter> numberQfs = null;

            for (ExtendedDataEntity dataEntity : this.dataEntities) {

                numberQfs = new ArrayList<>();
                qfs = new ArrayList<>();
                qfs.add(qf3);
                qf2 = null;
                entity = dataEntity.getDataEntity();
                isSupplier = entity.getBoolean("issupplieradd");
                isCustomer = entity.getBoolean("iscustomeradd");
                // The owner filter uses the supplier id when both flags are set.
                if (isSupplier) {
                    qf1 = new QFilter("supplierid", "=", entity.getString("supplierid"));
                } else if (isCustomer) {
                    qf1 = new QFilter("customerid", "=", entity.getString("customerid"));
                }

                // A saved address, id not 0, is excluded from both queries so it does not match
                // itself.
                if (entity.getLong("id") != 0) {
                    qf2 = new QFilter("id", "!=", entity.getLong("id"));
                    numberQfs.add(qf2);
                }

                qfs.add(qf1);
                if (qf2 != null) {
                    qfs.add(qf2);
                }
                
                numberQfs.add(qf1);
                numberQfs.add(new QFilter("number", "=", entity.getString("number")));
                
                // Any saved address under the same owner with this number is a duplicate; the
                // message names a supplier or customer by the owner flag.
                Map<Object, DynamicObject> numberdatas = BusinessDataServiceHelper.loadFromCache("bd_address", numberQfs.toArray(new QFilter[numberQfs.size()]));
                if ((numberdatas != null && numberdatas.size() >= 1)) {
                    if (isSupplier) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("同一数据下已存在相同编码的地址。", "SiteValidator_6", "bd-master-opplugin"));
                    } else if (isCustomer) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("同一客户下已存在相同编码的地址。", "SiteValidator_7", "bd-master-opplugin"));
                    }
                }
                
                Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache("bd_address", qfs.toArray(new QFilter[qfs.size()]));

                // A default address fails when any other default exists under its owner. A
                // non-default one fails only when two or more others are already default, e.g. two
                // existing defaults give an error and one does not.
                if (entity.getBoolean("default")) {
                    if ((datas != null && datas.size() >= 1)) {
                        if (isSupplier) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("同一个供应商下的地址中只允许指定一个默认地址。", "SiteValidator_4", "bd-master-opplugin"));
                        } else if (isCustomer) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("同一个客户下的地址中只允许指定一个默认地址。", "SiteValidator_5", "bd-master-opplugin"));
                        }
                    }
                } else {
                    if (datas != null && datas.size() > 1) {
                        if (isSupplier) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("同一个供应商下的地址中只允许指定一个默认地址。", "SiteValidator_4", "bd-master-opplugin"));
                        } else if (isCustomer) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("同一个客户下的地址中只允许指定一个默认地址。", "SiteValidator_5", "bd-master-opplugin"));
                        }
                    }
                }

            }
        }
    }
}
