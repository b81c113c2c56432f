/*
 * Validates customer and supplier master data during save and submit, adding errors to the shared
 * entity list instead of throwing. checkDefault checks contact and bank entries of one record: a
 * single default row, consistent delete and invalid flags, and a matching associated address; it
 * also trims bank account fields in place. The internal business unit checks first find duplicates
 * inside the batch and then query the entity's table for conflicts. checkTaxCertificate checks tax
 * certificates against the tax registration place, and validate requires a business partner under
 * one helper condition. Results depend on the inherited dataEntities, getEntityKey() and
 * getOperateKey().
 */
package kd.bd.master.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.master.enums.EnableEnum;
import kd.bd.master.enums.StatusEnum;
import kd.bd.master.helper.BizpartnerHelper;
import kd.bd.master.helper.MasterDataHelper;
import kd.bd.master.helper.MasterValidatorCfgHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * Entity-specific branches match only "bd_customer" and "bd_supplier"; with any other entity key
 * those branches add no errors.
 */
public abstract class CustomerAndSupplierSaveValidator extends MasterDataSaveValidator{
    /**
     * The entity name is appended to this prefix to form the table name, so "bd_customer" queries
     * t_bd_customer; checkInternalCompany reads all four selected columns.
     */
    private static final String SQL_SELECT_FROM = "select fid, fmasterid, fnumber, finternalcompanyid from t_";
    /**
     * The leading spaces keep the table name apart from the where keyword when the two strings are
     * concatenated.
     */
    private static final String SQL_WHERE = "  where ";

    /**
     * Makes one pass over the contact rows and one over the bank rows to build counts. The
     * operation and entity blocks below then judge those counts, and each block runs only when its
     * configuration switch is on.
     */
    public void checkDefault(ExtendedDataEntity dataEntity) {

        DynamicObjectCollection entryLinkMan = dataEntity.getDataEntity().getDynamicObjectCollection("entry_linkman");
        DynamicObjectCollection entryBank = dataEntity.getDataEntity().getDynamicObjectCollection("entry_bank");
        int linkManDefCount = 0;
        int realLinkManCount = 0;
        int bankDefCount = 0;
        for (DynamicObject linkman : entryLinkMan) {
            // A row that is default but flagged invalid is not counted, so it cannot meet the
            // one-default rule. Example: three contacts, one deleted, two valid defaults gives
            // realLinkManCount 2 and linkManDefCount 2.
            if (!linkman.getBoolean("deleteidentity")) {// 未标记删除的行视为真实分录
                realLinkManCount++;
                if (linkman.getBoolean("isdefault_linkman") && !linkman.getBoolean("invalid")) {
                    linkManDefCount++;
                }
            }

            // This check covers every contact row, deleted ones included. The address must point
            // back to this record: its customerid or supplierid string is compared with the
            // record's id.
            if (linkman.getDynamicObject("associatedaddress") != null) {
                DynamicObject address = linkman.getDynamicObject("associatedaddress");

                if ("bd_customer".equals(this.getEntityKey())
                    && !address.getString("customerid").equals(dataEntity.getDataEntity().getString("id"))) {
                    // The first placeholder is filled with an empty string and the second with a
                    // filter text such as number = A01 and name = 'Main'.
                    this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("%1$s “关联地址”数据不存在或者不符合字段筛选条件：%2$s。", "CustomerAndSupplierSaveValidator_5", "bd-master-opplugin",
                            new Object[0]),
                            "",
                            String.format("%s = %s and %s = '%s'", "number", address.getString("number"),
                                "name", address.getString("name"))));
                } else if ("bd_supplier".equals(this.getEntityKey())
                    && !address.getString("supplierid").equals(dataEntity.getDataEntity().getString("id"))) {
                    this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("%1$s “关联地址”数据不存在或者不符合字段筛选条件：%2$s。", "CustomerAndSupplierSaveValidator_5", "bd-master-opplugin",
                            new Object[0]),
                            "",
                            String.format("%s = %s and %s = '%s'", "number", address.getString("number"),
                                "name", address.getString("name"))));
                }

            }

            // A deleted contact must also be invalid, while an invalid contact may stay undeleted.
            // Each offending row adds its own error, so the same message can appear several times.
            if (!linkman.getBoolean("invalid") && linkman.getBoolean("deleteidentity")) {
                this.addErrorMessage(dataEntity,  ResManager.loadKDString("删除标识与失效标识必须同时开启。", "CustomerAndSupplierSaveValidator_14", "bd-master-opplugin",
                    new Object[0]));
            }
        }

        // Bank rows have no deletion filter, so every row counts toward the total and the default
        // count.
        for (DynamicObject bank : entryBank) {
            if (!StringUtils.isEmpty(bank.getString("bankaccount"))) {
                // Trimming changes the data entity itself, so the value that is saved has no
                // surrounding whitespace; null or empty values are left as they are.
                bank.set("bankaccount", bank.getString("bankaccount").trim());
            }
            if (!StringUtils.isEmpty(bank.getString("iban"))) {
                bank.set("iban", bank.getString("iban").trim());
            }
            if (bank.getBoolean("isdefault_bank")) {
                bankDefCount++;
            }
        }

        // Each of the four blocks handles one operation and entity pair and asks
        // MasterValidatorCfgHelper about its own rule key, so every rule can be turned off on its
        // own.
        if("save".equals(this.getOperateKey()) && "bd_supplier".equals(this.getEntityKey())) {
            if (MasterValidatorCfgHelper.getValidatorResult(this.getEntityKey(), "sup_linkdefault_save", this.getOperateKey())){
                // With no real contacts both branches are skipped, so a record without contacts
                // passes. Zero defaults and more than one default produce the same text under
                // different resource keys.
                if (realLinkManCount > 0 && linkManDefCount == 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("联系人信息中必须有且只能有一条默认的分录。", "CustomerAndSupplierSaveValidator_1", "bd-master-opplugin", new Object[0]));
                } else if (realLinkManCount > 0 && linkManDefCount > 1) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("联系人信息中必须有且只能有一条默认的分录。", "CustomerAndSupplierSaveValidator_2", "bd-master-opplugin", new Object[0]));
                }
            }


            if (MasterValidatorCfgHelper.getValidatorResult(this.getEntityKey(),"sup_bankdefault_save",this.getOperateKey())){
                // Uses the full bank row count. For example, two rows with both marked default
                // gives bankDefCount 2 and the _4 message.
                if (entryBank.size() > 0 && bankDefCount == 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("银行信息中必须有且只能有一条默认的分录。", "CustomerAndSupplierSaveValidator_3", "bd-master-opplugin", new Object[0]));
                } else if (entryBank.size() > 0 && bankDefCount > 1) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("银行信息中必须有且只能有一条默认的分录。", "CustomerAndSupplierSaveValidator_4", "bd-master-opplugin", new Object[0]));
                }
            }
        }

        // Same rules as the supplier save block, switched by the customer rule keys.
        if("save".equals(this.getOperateKey()) && "bd_customer".equals(this.getEntityKey())) {
            if (MasterValidatorCfgHelper.getValidatorResult(this.getEntityKey(), "cus_linkdefault_save", this.getOperateKey())){
                if (realLinkManCount > 0 && linkManDefCount == 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("联系人信息中必须有且只能有一条默认的分录。", "CustomerAndSupplierSaveValidator_1", "bd-master-opplugin", new Object[0]));
                } else if (realLinkManCount > 0 && linkManDefCount > 1) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("联系人信息中必须有且只能有一条默认的分录。", "CustomerAndSupplierSaveValidator_2", "bd-master-opplugin", new Object[0]));
                }
            }

            if (MasterValidatorCfgHelper.getValidatorResult(this.getEntityKey(),"cus_bankdefault_save",this.getOperateKey())){
                if (entryBank.size() > 0 && bankDefCount == 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("银行信息中必须有且只能有一条默认的分录。", "CustomerAndSupplierSaveValidator_3", "bd-master-opplugin", new Object[0]));
                } else if (entryBank.size() > 0 && bankDefCount > 1) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("银行信息中必须有且只能有一条默认的分录。", "CustomerAndSupplierSaveValidator_4", "bd-master-opplugin", new Object[0]));
                }
            }
        }

        // Submit repeats the save checks under separate switches, so a rule can apply on save but
        // not on submit.
        if("submit".equals(this.getOperateKey()) && "bd_supplier".equals(this.getEntityKey())) {
            if (MasterValidatorCfgHelper.getValidatorResult(this.getEntityKey(), "sup_linkdefault_submit", this.getOperateKey())){
                if (realLinkManCount > 0 && linkManDefCount == 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("联系人信息中必须有且只能有一条默认的分录。", "CustomerAndSupplierSaveValidator_1", "bd-master-opplugin", new Object[0]));
                } else if (realLinkManCount > 0 && linkManDefCount > 1) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("联系人信息中必须有且只能有一条默认的分录。", "CustomerAndSupplierSaveValidator_2", "bd-master-opplugin", new Object[0]));
                }
            }

            if (MasterValidatorCfgHelper.getValidatorResult(this.getEntityKey(),"sup_bankdefault_submit",this.getOperateKey())){
                if (entryBank.size() > 0 && bankDefCount == 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("银行信息中必须有且只能有一条默认的分录。", "CustomerAndSupplierSaveValidator_3", "bd-master-opplugin", new Object[0]));
                } else if (entryBank.size() > 0 && bankDefCount > 1) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("银行信息中必须有且只能有一条默认的分录。", "CustomerAndSupplierSaveValidator_4", "bd-master-opplugin", new Object[0]));
                }
            }
        }

        // Customer submit block, switched by cus_linkdefault_submit and cus_bankdefault_submit.
        if("submit".equals(this.getOperateKey()) && "bd_customer".equals(this.getEntityKey())) {
            if (MasterValidatorCfgHelper.getValidatorResult(this.getEntityKey(), "cus_linkdefault_submit", this.getOperateKey())){
                if (realLinkManCount > 0 && linkManDefCount == 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("联系人信息中必须有且只能有一条默认的分录。", "CustomerAndSupplierSaveValidator_1", "bd-master-opplugin", new Object[0]));
                } else if (realLinkManCount > 0 && linkManDefCount > 1) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("联系人信息中必须有且只能有一条默认的分录。", "CustomerAndSupplierSaveValidator_2", "bd-master-opplugin", new Object[0]));
                }
            }

            if (MasterValidatorCfgHelper.getValidatorResult(this.getEntityKey(),"cus_bankdefault_submit",this.getOperateKey())){
                if (entryBank.size() > 0 && bankDefCount == 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("银行信息中必须有且只能有一条默认的分录。", "CustomerAndSupplierSaveValidator_3", "bd-master-opplugin", new Object[0]));
                } else if (entryBank.size() > 0 && bankDefCount > 1) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("银行信息中必须有且只能有一条默认的分录。", "CustomerAndSupplierSaveValidator_4", "bd-master-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 按主数据参数（是否启用内部业务单元）校验内部业务单元的唯一性
     * @param entityName 主数据实体，bd_customer 或 bd_supplier
     */
    protected void checkInternalCompanyByParam(String entityName) {
        // Counts the entities that carry an internal business unit; checkInternalCompany returns
        // at once when this count is zero.
        Long num = Arrays.asList(this.dataEntities).stream().filter(de -> de.getDataEntity().getDynamicObject("internal_company") != null).count();
        Map<String, Object> paramMap = MasterDataHelper.loadAppParameterFromCache("15");
        if (paramMap != null && !paramMap.isEmpty()) {
            // A null or empty parameter map skips the check. Otherwise it runs when
            // enableinternalcompany is absent or parses as true, and any other value skips it.
            if ((paramMap.get("enableinternalcompany") != null && Boolean.parseBoolean(paramMap.get("enableinternalcompany").toString())) || paramMap.get("enableinternalcompany") == null) {
                checkInternalCompany(this.dataEntities, num, entityName);
            }
        }
    }

    /**
     * 校验内部业务单元的唯一性
     * @param dataEntities 数据包
     */
    public void checkInternalCompany(ExtendedDataEntity[] dataEntities, Long num, String entityName){//1 只检查数据里的唯一性 2.检查数据和数据库里的唯一性
        // Returning early means no query is built with an empty IN list.
        if (num == 0) {
            return;
        }
        // Only entities with an internal unit take part; the rest are not checked in the batch or
        // against the database.
        List<ExtendedDataEntity> internalCompanyExs = Arrays.asList(dataEntities).stream()
            .filter(de -> de.getDataEntity().getDynamicObject("internal_company") != null)
            .collect(Collectors.toList());

        Set<Long> internalCompanyPks = null;

        //用于过滤掉已经抛了（1）异常的数据，这部分不需要再拉库校验了
        List<ExtendedDataEntity> noRepeatDatas = new ArrayList<>();
        //判断是否有重复的内部业务单元
        if (internalCompanyExs != null && internalCompanyExs.size() > 0) {
            internalCompanyPks = new HashSet<>(internalCompanyExs.size());
            Map<Long, DynamicObject> map = new HashMap<>(internalCompanyExs.size());
            String number = "";
            // A unit id seen before is reported as an in-batch duplicate (type "1"). The map is
            // overwritten on each row, so the message names the previous holder. Example: A, B and
            // C all use unit 5; B reports A's number, C reports B's number, and only A goes into
            // noRepeatDatas.
            for (ExtendedDataEntity ex : internalCompanyExs) {
                if (internalCompanyPks.contains(ex.getDataEntity().getDynamicObject("internal_company").getLong("id"))) {
                    number = map.get(ex.getDataEntity().getDynamicObject("internal_company").getLong("id")).getString("number");
                    getInternalCompanyError(entityName, ex, number, "1");
                }else {
                    noRepeatDatas.add(ex);//不重复的数据
                }
                internalCompanyPks.add(ex.getDataEntity().getDynamicObject("internal_company").getLong("id"));
                map.put(ex.getDataEntity().getDynamicObject("internal_company").getLong("id"), ex.getDataEntity());
            }
        }

        //判断数据和数据库里的数据是否有唯一性问题
        if (internalCompanyPks != null && internalCompanyPks.size() > 0) {
            SqlBuilder sql = new SqlBuilder();
            // Loads every stored row of the entity's table whose internal unit id is in the
            // batch's id set.
            sql.append(SQL_SELECT_FROM + entityName).append(SQL_WHERE).appendIn("finternalcompanyid", new ArrayList<>(internalCompanyPks));
            try(DataSet ds = DB.queryDataSet("queryInternalCompany", DBRoute.basedata, sql)){
                // Entities already reported as in-batch duplicates are not compared with the
                // database.
                if (ds != null && ds.hasNext()) {// 从数据库里查出了至少一条相同内部单元的数据
                    if (noRepeatDatas.size() > 0) {
                        for (ExtendedDataEntity ex : noRepeatDatas) {
                            // ds.copy() is taken on each pass, so every entity is compared with
                            // the full result set rather than with whatever an earlier loop left
                            // unread.
                            for (Row row : ds.copy()) {
                                //不是同一条数据（id、masterid均不同）且内部单元相同
                                if (!row.getLong("fid").equals(ex.getDataEntity().getLong("id")) && !row.getLong("fmasterid").equals(ex.getDataEntity().getLong("masterid"))) {
                                    if (ex.getDataEntity().getDynamicObject("internal_company") != null && row.getLong("finternalcompanyid").equals(ex.getDataEntity().getDynamicObject("internal_company").getLong("id"))) {
                                        getInternalCompanyError(entityName, ex, row.getString("fnumber"), "2");
                                        // Stops at the first conflicting row, so each entity gets
                                        // at most one database-conflict error.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Type "1" means a duplicate within the batch, and any other type means a clash with stored
     * data. An entity name other than the two handled adds no message.
     */
    private void getInternalCompanyError( String entityName, ExtendedDataEntity ex, String number, String type){
        switch(entityName){
            case "bd_customer":
                if ("1".equals(type)) {
                    String cuserror = String.format(ResManager.loadKDString("导入文件中客户编码为%s的内部业务单元重复。", "CustomerAndSupplierSaveValidator_9", "bd-master-opplugin", new Object[0]),number);
                    this.addErrorMessage(ex, cuserror);
                } else {
                    String cuserror = String.format(ResManager.loadKDString("与客户编码为%s的内部业务单元重复。", "CustomerAndSupplierSaveValidator_7", "bd-master-opplugin", new Object[0]),number);
                    this.addErrorMessage(ex, cuserror);
                }
                break;
            case "bd_supplier":
                if ("1".equals(type)) {// 数据包里的重复
                    String superror = String.format(ResManager.loadKDString("导入文件中供应商编码为%s的内部业务单元重复。", "CustomerAndSupplierSaveValidator_10", "bd-master-opplugin", new Object[0]),number);
                    this.addErrorMessage(ex, superror);
                } else {// 数据库里的重复
                    String superror = String.format(ResManager.loadKDString("与供应商编码为%s的内部业务单元重复。", "CustomerAndSupplierSaveValidator_8", "bd-master-opplugin", new Object[0]),number);
                    this.addErrorMessage(ex, superror);
                }
                break;
            default: break;
        }
    }

    /**
     * 校验注册地与税务资质信息是否矛盾
     */
    protected void checkTaxCertificate() {
        // Records with no tax entries pass without any check.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject masterData = dataEntity.getDataEntity();
            DynamicObject taxRegistPlace = masterData.getDynamicObject("taxregistplace");

            DynamicObjectCollection taxEntry = masterData.getDynamicObjectCollection("entry_tax");
            if (!taxEntry.isEmpty() && taxRegistPlace == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请先维护税务注册地。",  "CustomerAndSupplierSaveValidator_11", "bd-master-opplugin", new Object[0]));
                // When the registration place is missing, only that error is added and the
                // certificate check is skipped for this record.
                continue;
            }

            if (!taxEntry.isEmpty() && taxRegistPlace != null) {
                String invalidTaxCertificateNames = getInvalidTaxCertificateNames(taxRegistPlace, taxEntry);
                if (StringUtils.isNotBlank(invalidTaxCertificateNames)) {
                    String errorMsg = String.format(ResManager.loadKDString("税务资质%1$s不合法，请检查数据。",  "CustomerAndSupplierSaveValidator_12",
                                    "bd-master-opplugin", new Object[0]),
                            invalidTaxCertificateNames);
                    this.addErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }

    /**
     * 返回非法的税务资质名称集合。可用的税务资质条件为，税务资质可用且已审核，其所属国家与注册地所属国家相同
     * @param taxRegistPlace 注册地
     * @param taxEntry 税务资质信息集合
     * @return 非法税务资质名称集合
     */
    private String getInvalidTaxCertificateNames(DynamicObject taxRegistPlace, DynamicObjectCollection taxEntry) {
        // The set removes repeated names. Its size is only an initial capacity.
        Set<String> taxCertificateNames = new HashSet<>(16);
        // Certificates are matched on the registration place's own id, not on a country field of
        // it.
        Long taxRegistPlaceId = taxRegistPlace.getLong("id");

        for (DynamicObject tax : taxEntry) {
            DynamicObject taxCertificate = tax.getDynamicObject("taxcertificate");
            // Tax rows without a certificate are ignored and never reported.
            if (taxCertificate == null) {
                continue;
            }
            DynamicObject taxCertificateCountry = taxCertificate.getDynamicObject("country");
            // A certificate without a country is given 0, which matches only a registration place
            // id of 0.
            Long taxCertificateCountryId = taxCertificateCountry == null ? 0L : taxCertificateCountry.getLong("id");
            String taxCertificateName = taxCertificate.getLocaleString("name").getLocaleValue();
            String taxCertificateEnable = taxCertificate.getString("enable");
            String taxCertificateStatus = taxCertificate.getString("status");
            // A certificate is valid only if all three conditions hold: enabled, audited, and the
            // same id as the place. Failing any one adds its localized name.
            if (EnableEnum.ENABLE.getCode().equals(taxCertificateEnable)
                    && StatusEnum.AUDIT.getCode().equals(taxCertificateStatus)
                    && taxRegistPlaceId.equals(taxCertificateCountryId)) {
                continue;
            }
            taxCertificateNames.add(taxCertificateName);
        }

        // Returns "" when every certificate is valid; otherwise Set.toString, for example "[VAT,
        // GST]", in no fixed order.
        return taxCertificateNames.isEmpty() ? "" : taxCertificateNames.toString();
    }


    @Override
    @SdkDeprecated
    public void validate() {
        // The base class validation runs first, and this check adds its errors after it.
        super.validate();
        // When BizpartnerHelper.isEnablepartner() returns false, every entity must have a
        // bizpartner reference, and each one missing it gets its own error.
        if(!BizpartnerHelper.isEnablepartner()){
            for (ExtendedDataEntity dataEntity : dataEntities) {
                if(dataEntity.getDataEntity().getDynamicObject("bizpartner")==null)
                    this.addErrorMessage(
                        dataEntity, ResManager.loadKDString("保存客商商务伙伴必须录入，请检查。", "CustomerAndSupplierSaveValidator_13", "bd-master-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Adds an error only when chkisinternalcompany is true and internal_company is empty. A type
     * other than the two entity keys adds nothing.
     */
    public void checkChkisInternalCompany(ExtendedDataEntity dataEntity, String type) {

        boolean chkisinternalcompany = dataEntity.getDataEntity().getBoolean("chkisinternalcompany");
        DynamicObject internalCompany = dataEntity.getDataEntity().getDynamicObject("internal_company");
        if(chkisinternalcompany && internalCompany == null)
        {
            if ("bd_supplier".equals(type)) {
                this.addErrorMessage(
                        dataEntity, ResManager.loadKDString("内部供应商属性开启时，供应商的内部业务单元属性需要维护。", "BASEDATA-W-105431", "bd-master-opplugin", new Object[0]));
            } else if ("bd_customer".equals(type)) {
                this.addErrorMessage(
                        dataEntity, ResManager.loadKDString("内部客户属性开启时，客户的内部业务单元属性需要维护。", "BASEDATA-W-737735", "bd-master-opplugin", new Object[0]));
            }
        }
    }
}
