/*
 * Keeps business partner records (bd_bizpartner) in step with the customer and supplier records
 * that point at them, through a bizpartner field and a comma-wrapped partnerrole string such as
 * ",1,2,". The save path links each incoming customer or supplier to a same-name partner with
 * matching identifiers or builds a new partner, copies the record's fields onto it and saves every
 * partner in one save operation. A two-step pair of hooks runs around an operation on customers or
 * suppliers: prepareOperParams captures the referenced partners before it, and dealWithBizPartner
 * afterwards deletes partners left with only the caller's role or strips that role. Further
 * helpers build reference-check messages, read two app parameters and move records onto another
 * partner by direct SQL, then re-add and remove roles.
 */
package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 合并同步客户、供应商数据到商务伙伴使用的帮助类
 *
 */
public class BizpartnerHelper {
    private static final Log log = LogFactory.getLog(BizpartnerHelper.class);

    private static final String PROP_ID = "id";
    private static final String PROP_BIZPARTNER = "bizpartner";
    /**
     * The partnerrole value is a list wrapped in commas, for example ",2," or ",1,2,3,", and ","
     * when no role is left; the role code is compared digit by digit in several methods below.
     */
    private static final String PROP_PARTNERROLE = "partnerrole";

    /**
     * 保存需要新增的商务伙伴以及需要更新的已存在商务伙伴
     * @param newBizPartnerdatas 需要新增的业务伙伴
     * @param oldBizPartnerdatas 需要更新的存在的业务伙伴
     * @throws KDBizException
     */
    @SdkDeprecated
    public static void saveBizPartner(List<DynamicObject> newBizPartnerdatas, List<DynamicObject> oldBizPartnerdatas) throws KDBizException {
        // Collects both the newly built partners and the updated existing partners, so that a
        // single save operation below covers them.
        List<DynamicObject> bizparners = new ArrayList<>();
        try(TraceSpan span = Tracer.create("BizpartnerHelper", "saveBizPartner")){
            if (newBizPartnerdatas.size() > 0) {
                // The private overload links each input record to a partner, either a matched
                // existing one or a freshly built one, and sets bizpartner or bizpartner_id on the
                // input record as a side effect.
                bizparners.addAll(saveBizPartner(newBizPartnerdatas));
            }

            if (oldBizPartnerdatas.size() > 0) {
                log.info("save bizpartner saveExitBizPartner");
                // The inputs here already carry a partner, which is loaded and overwritten with
                // their field values.
                bizparners.addAll(saveExitBizPartner(oldBizPartnerdatas));
            }
        }

        if (bizparners.size() > 0) {
            OperateOption operateOption = OperateOption.create();
            // 忽略权限校验
            operateOption.setVariableValue("ishasright", String.valueOf(true));
            // Partners that are newly built already hold an id from DB.genLongId, so this save
            // inserts them with the ids the input records now reference.
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "bd_bizpartner",
                    bizparners.toArray(new DynamicObject[bizparners.size()]), operateOption);
            log.info("save bizpartner result:" + operationResult.isSuccess());
            // On failure every error or validation message is joined with a space and thrown, so
            // the caller sees the full list in a single exception.
            if(!operationResult.isSuccess()){
                List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
                StringBuilder error = new StringBuilder();
                for(IOperateInfo ori: errorInfoList){
                    error.append(ori.getMessage());
                    error.append(' ');
                }

                throw new KDBizException(error.toString());
            }
        }
    }

    /**
     * Builds a map from partner id to source record, loads those partners, and passes each loaded
     * one through bizpartnerSetValue, which looks its source record up by id. Returns an empty
     * list when nothing loads.
     */
    public static List<DynamicObject> saveExitBizPartner(List<DynamicObject> oldBizPartnerdatas) {
        Map<Long, DynamicObject> map =  new HashMap<>(oldBizPartnerdatas.size());
        Long pk;
        for(DynamicObject eixtData : oldBizPartnerdatas){
            // Reset for each record, so a record whose bizpartner is neither a DynamicObject nor a
            // Long is keyed under 0.
            pk = 0L;
            if(eixtData.get("bizpartner") != null && eixtData.get("bizpartner") instanceof DynamicObject){
                DynamicObject bizparterDyn = eixtData.getDynamicObject("bizpartner");
                pk = bizparterDyn.getLong("id");
            }else if(eixtData.get("bizpartner") != null && eixtData.get("bizpartner") instanceof Long){
                pk = eixtData.getLong("bizpartner");
            }
            // Two records naming the same partner collide on one key, and the later one wins, so
            // only its field values reach that partner.
            map.put(pk,eixtData);
        }
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bd_bizpartner");
        DynamicObject[] bizpartnerDatas = BusinessDataServiceHelper.load(
                 map.keySet().toArray(new Object[map.size()]),dt);
        List<DynamicObject> bizpartners = new ArrayList<DynamicObject>();
        if(bizpartnerDatas !=null && bizpartnerDatas.length >0){
            bizpartners =  new ArrayList<DynamicObject>(bizpartnerDatas.length);
            for(DynamicObject exitBizpartner : bizpartnerDatas){
                bizpartners.add(bizpartnerSetValue(map, exitBizpartner));
            }
        }
        return bizpartners;
    }

    /**
     * Returns the partners to save: new partners for inputs with no match, followed by the
     * reloaded and updated partners for inputs that did match.
     */
    private static List<DynamicObject> saveBizPartner(List<DynamicObject> newBizPartnerdatas) {
        DynamicObject bizpartner = null;
        DynamicObject data = null;
        List<DynamicObject> bizpartners = new ArrayList<DynamicObject>();
        Map<Long, DynamicObject> map = new HashMap<Long, DynamicObject>();

        // Names are lowered with getLowerString and matched against lower(name) in the query, so
        // "ABC Ltd" and "abc ltd" find each other.
        List<String> ckVos = newBizPartnerdatas.stream().map(ex -> getLowerString(ex.getLocaleString("name").getLocaleValue())).collect(Collectors.toList());
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("lower(name)", "in", ckVos));
        Map<Object,DynamicObject> queryBizpartners = BusinessDataServiceHelper.loadFromCache("bd_bizpartner", filters.toArray(new QFilter[filters.size()]));
        // Groups the existing partners by lowercased name, since several partners may share a name
        // and differ only in their identifiers.
        Map<String,List<DynamicObject>> bizpartnerNames = new HashMap<String,List<DynamicObject>>();
        if(!queryBizpartners.isEmpty() && queryBizpartners.size()>0){
            for(Map.Entry<Object,DynamicObject> dm : queryBizpartners.entrySet()){
                String localValue = dm.getValue().getLocaleString("name").getLocaleValue();
                // Keys are already stored lowercased, so this lookup and the get by getLowerString
                // below resolve to the same entry.
                if(!caseInsensitiveContains(bizpartnerNames,localValue)){
                    List<DynamicObject> dynamicObjects = new ArrayList<>(1);
                    dynamicObjects.add(dm.getValue());
                    bizpartnerNames.put(getLowerString(localValue), dynamicObjects);
                }else{
                    List<DynamicObject> dynamicObjects = bizpartnerNames.get(getLowerString(localValue));
                    dynamicObjects.add(dm.getValue());
                    bizpartnerNames.put(getLowerString(localValue), dynamicObjects);
                }
            }
        }
        // The index i is passed into createBizpartner together with the record.
        for(int i = 0;i < newBizPartnerdatas.size();i++){
            data = newBizPartnerdatas.get(i);
            String name = getLowerString(data.getLocaleString("name").getLocaleValue());
            String type = data.getString("type");
            // Evaluated once per input record; when a code rule exists, createBizpartner leaves
            // number unset instead of copying the record's number.
            boolean enableFlag = isExistCodeRules();
            if(!bizpartnerNames.isEmpty() && bizpartnerNames.size()>0){
                if(caseInsensitiveContains(bizpartnerNames,name)){
                   List<DynamicObject> datas = bizpartnerNames.get(name);
                   if(datas!=null && datas.size()>0){
                        boolean flag = false;
                        for(DynamicObject dm : datas){
                            // Records whose type is not "4" match when societycreditcode,
                            // tx_register_no and type are all equal. Records of type "4" match on
                            // type and idno only. The first partner in the name group that matches
                            // is taken.
                            if(!"4".equals(type)
                                    && data.getString("societycreditcode").equals((dm.getString("societycreditcode")))
                                    && data.getString("tx_register_no").equals((dm.getString("tx_register_no")))
                                    && data.getString("type").equals(dm.getString("type"))){
                                // Linking only sets bizpartner_id and queues the record, so the
                                // existing partner is not yet changed; getBizpartner overwrites it
                                // later. If two inputs match one partner, the later one's values
                                // win.
                                map.put(Long.valueOf(dm.getPkValue().toString()),data);
                                data.set("bizpartner_id",Long.valueOf(dm.getPkValue().toString()));
                                flag = true;
                                break;
                            }else if("4".equals(type)
                                    && type.equals(dm.getString("type"))
                                    && data.getString("idno").equals(dm.getString("idno"))){
                                map.put(Long.valueOf(dm.getPkValue().toString()),data);
                                data.set("bizpartner_id",Long.valueOf(dm.getPkValue().toString()));
                                flag = true;
                                break;
                            }
                        }
                        if(!flag){
                            // No partner in the name group matched on identifiers, so a new
                            // partner is built even though the name is already in use.
                            bizpartner = createBizpartner(data, i, enableFlag );
                            data.set("bizpartner",bizpartner);
                            bizpartners.add(bizpartner);
                        }
                   }else{
                       bizpartner = createBizpartner(data, i, enableFlag );
                       data.set("bizpartner",bizpartner);
                       bizpartners.add(bizpartner);
                   }
                }else{
                    bizpartner = createBizpartner(data, i, enableFlag);
                    data.set("bizpartner",bizpartner);
                    bizpartners.add(bizpartner);
                }
            }else{
                bizpartner = createBizpartner(data, i, enableFlag);
                data.set("bizpartner",bizpartner);
                bizpartners.add(bizpartner);
            }
        }

        // Matched partners are reloaded and their fields overwritten from the linked input
        // records, then appended after the new ones.
        if(!map.isEmpty() && map.size()>0){
            bizpartners.addAll(getBizpartner(map));
        }
        return bizpartners;
    }

    /**
     * Same load-and-overwrite as saveExitBizPartner, but it returns null rather than an empty list
     * when no partner loads.
     */
    public static List<DynamicObject> getBizpartner(Map<Long,DynamicObject> map) {
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bd_bizpartner");
        DynamicObject[] exitBizpartners = BusinessDataServiceHelper.load(
                map.keySet().toArray(new Object[map.size()]),dt);
        List<DynamicObject> bizpartners = null;
        if(exitBizpartners !=null && exitBizpartners.length >0){
            bizpartners =  new ArrayList<DynamicObject>(exitBizpartners.length);
            for(DynamicObject exitBizpartner : exitBizpartners){
                bizpartners.add(bizpartnerSetValue(map, exitBizpartner));
            }
        }
        return bizpartners;
    }

    /**
     * The source record is looked up by the partner's own id, so the map must be keyed by partner
     * id. The address, phone and fax values come from source fields prefixed with bizpartner_.
     */
    public static DynamicObject bizpartnerSetValue(Map<Long, DynamicObject> map, DynamicObject exitBizpartner) {
        DynamicObject obj = map.get(exitBizpartner.getLong("id"));
        exitBizpartner.set("name", obj.get("name"));
        exitBizpartner.set("simplename", obj.get("simplename"));
        exitBizpartner.set("type", obj.get("type"));
        exitBizpartner.set("country", obj.get("country"));
        exitBizpartner.set("address", obj.get("bizpartner_address"));
        exitBizpartner.set("linkman", obj.get("linkman"));
        exitBizpartner.set("phone", obj.get("bizpartner_phone"));
        exitBizpartner.set("fax", obj.get("bizpartner_fax"));
        exitBizpartner.set("societycreditcode", obj.get("societycreditcode"));
        exitBizpartner.set("tx_register_no", obj.get("tx_register_no"));
        exitBizpartner.set("artificialperson", obj.get("artificialperson"));
        exitBizpartner.set("internal_company", obj.get("internal_company"));
        exitBizpartner.set("picturefield", obj.get("picturefield"));
        exitBizpartner.set("regcapital", obj.get("regcapital"));
        exitBizpartner.set("establishdate", obj.get("establishdate"));
        exitBizpartner.set("businessterm", obj.get("businessterm"));
        exitBizpartner.set("businessscope", obj.get("businessscope"));
        exitBizpartner.set("idno", obj.get("idno")); // 证件号
        exitBizpartner.set("postal_code", obj.get("postal_code")); // 邮政编码
        exitBizpartner.set("admindivision", obj.get("admindivision"));
        exitBizpartner.set("url", obj.get("url"));
        exitBizpartner.set("duns", obj.get("duns"));
        exitBizpartner.set("curegcapital", obj.get("curegcapital"));
        exitBizpartner.set("chkisinternalcompany", obj.get("chkisinternalcompany"));

        // A supplier source adds role 1 to the existing roles. Only the four exact strings listed
        // are rewritten, so ",2," becomes ",1,2," while a value already holding 1, such as
        // ",1,3,", stays as it is.
        if ("bd_supplier".equals(obj.getDataEntityType().getName())) {
            if(",2,".equals(exitBizpartner.getString("partnerrole"))){
                exitBizpartner.set(PROP_PARTNERROLE, ",1,2,");
            }
            if(",3,".equals(exitBizpartner.getString("partnerrole"))){
                exitBizpartner.set(PROP_PARTNERROLE, ",1,3,");
            }
            if(",2,3,".equals(exitBizpartner.getString("partnerrole"))){
                exitBizpartner.set(PROP_PARTNERROLE, ",1,2,3,");
            }
            // "," is the empty role list that removePartnerRole leaves when it strips the last
            // role.
            if(",".equals(exitBizpartner.getString("partnerrole"))) {
                exitBizpartner.set(PROP_PARTNERROLE, ",1,");
            }
        }
        // A customer source adds role 2 the same way. For example ",1,3," becomes ",1,2,3," and
        // "," becomes ",2,".
        if ("bd_customer".equals(obj.getDataEntityType().getName())) {
            if(",1,".equals(exitBizpartner.getString("partnerrole"))){
                exitBizpartner.set(PROP_PARTNERROLE, ",1,2,");
            }
            if(",3,".equals(exitBizpartner.getString("partnerrole"))){
                exitBizpartner.set(PROP_PARTNERROLE, ",2,3,");
            }
            if(",1,3,".equals(exitBizpartner.getString("partnerrole"))){
                exitBizpartner.set(PROP_PARTNERROLE, ",1,2,3,");
            }
            if(",".equals(exitBizpartner.getString("partnerrole"))){
                exitBizpartner.set(PROP_PARTNERROLE, ",2,");
            }
        }
        return exitBizpartner;
    }

    /**
     * Builds an unsaved partner with a fresh id from T_BD_BIZPARTNER, uses that id as masterid,
     * and copies the record's fields. Other methods depend on the id existing before the save,
     * because input records reference the partner object directly.
     */
    public static DynamicObject createBizpartner(DynamicObject data, int i,boolean enableFlag) {
        DynamicObject bizpartner = BusinessDataServiceHelper.newDynamicObject("bd_bizpartner");
        long id = DB.genLongId("T_BD_BIZPARTNER");
        bizpartner.set("id", id);
        bizpartner.set("masterid", id);
        bizpartner.set("enable", "1");
        bizpartner.set("status", "C");
        bizpartner.set("creator", data.get("creator"));
        bizpartner.set("createtime", TimeServiceHelper.now());
        // With a code rule present, number is left empty here.
        if(!enableFlag){
            bizpartner.set("number", data.getString("number"));
        }
        bizpartner.set("name", data.get("name"));
        bizpartner.set("simplename", data.get("simplename"));
        bizpartner.set("type", data.get("type"));
        bizpartner.set("country", data.get("country"));
        bizpartner.set("address", data.get("bizpartner_address"));
        bizpartner.set("linkman", data.get("linkman"));
        bizpartner.set("phone", data.get("bizpartner_phone"));
        bizpartner.set("fax", data.get("bizpartner_fax"));
        bizpartner.set("societycreditcode", data.get("societycreditcode"));
        bizpartner.set("tx_register_no", data.get("tx_register_no"));
        bizpartner.set("artificialperson", data.get("artificialperson"));
        bizpartner.set("internal_company", data.get("internal_company"));
        bizpartner.set("picturefield", data.get("picturefield"));
        bizpartner.set("postal_code", data.get("postal_code")); // 邮政编码
        bizpartner.set("regcapital", data.get("regcapital"));
        bizpartner.set("establishdate", data.get("establishdate"));
        bizpartner.set("businessterm", data.get("businessterm"));
        bizpartner.set("businessscope", data.get("businessscope"));
        bizpartner.set("idno", data.get("idno")); // 证件号
        bizpartner.set("admindivision", data.get("admindivision"));
        bizpartner.set("url", data.get("url"));
        bizpartner.set("duns", data.get("duns"));
        bizpartner.set("curegcapital", data.get("curegcapital"));
        bizpartner.set("chkisinternalcompany", data.get("chkisinternalcompany"));

        // The role and the flag follow the source entity type: bd_customer gives ",2," with
        // iscustomer, bd_supplier gives ",1," with issupplier, and any other type gets neither.
        if ("bd_customer".equals(data.getDataEntityType().getName())) {
            bizpartner.set("iscustomer", Boolean.TRUE);
            bizpartner.set(PROP_PARTNERROLE, ",2,");
        }
        if ("bd_supplier".equals(data.getDataEntityType().getName())) {
            bizpartner.set("issupplier", Boolean.TRUE);
            bizpartner.set(PROP_PARTNERROLE, ",1,");
        }
        return bizpartner;
    }

    // 判断编码规则是否存在
    private static boolean isExistCodeRules() {
        // Asks the code-rule service whether a rule exists for bd_partner numbering in the
        // organization of the current request, testing a blank new partner object.
        DynamicObject bizpartner = BusinessDataServiceHelper.newDynamicObject("bd_bizpartner");
        return CodeRuleServiceHelper.isExist("bd_bizpartner", bizpartner,(String.valueOf(RequestContext.get().getOrgId())));
    }

/**************************************************保存客户、供应商时同步处理商务伙伴代码处理**************************************************************/
    
    /**
     * 查询单据引用的商务伙伴，并以商务伙伴ID为键存入操作上下文参数中
     * @param e 操作对象
     * @return OperationContext 存放要处理的商务伙伴数据
     */
    public static OperationContext prepareOperParams(BeforeOperationArgs e,String entityName) {
        // Partners are stored in the context parameter map keyed by String.valueOf of their
        // primary key, which is the form dealWithBizPartner uses to look them up.
        OperationContext operContext = new OperationContext();
        DynamicObject[] dataEntities = e.getDataEntities();
        // With no entities the context has no parameters, and dealWithBizPartner then returns at
        // its empty-parameter check.
        if(dataEntities == null){
            return operContext;
        }
        List<Object> partnerIds = new ArrayList<>(dataEntities.length);
        for(int i = 0;i<dataEntities.length;i++){
            DynamicObject tempObj = dataEntities[i];
            DynamicObject bizPartner = tempObj.getDynamicObject("bizpartner");
            // A record with no partner adds id 0, so the list keeps one entry per entity.
            Object partnerId = bizPartner == null ? Long.valueOf(0L) : bizPartner.getPkValue();
            partnerIds.add(partnerId);
        }
        
        try(TraceSpan span = Tracer.create("BizpartnerHelper", "prepareOperParams")){
            //查询所有需要预处理的商务伙伴
            DynamicObject[] partnerArr = BusinessDataServiceHelper.load("bd_bizpartner", "id, number, partnerrole",
                    new QFilter[] { new QFilter("id", "in", partnerIds) });

            //拼装需要保存的参数信息
            Map<String, Object> operParamsMap = operContext.getParameter();
            // The parameter map is created here only when the new context does not already provide
            // one.
            if(operParamsMap == null) {
                operParamsMap = new HashMap<>(partnerArr.length);
                operContext.setParameter(operParamsMap);
            }
            for(DynamicObject partner : partnerArr){
                operParamsMap.put(String.valueOf(partner.getPkValue()), partner);
            }
        }
        return operContext;
    }

    /**
     * Must be called after the operation, with the context returned by prepareOperParams before
     * it. Roles are read from that earlier snapshot, while the still-in-use check queries
     * entityName records as they stand now. Any exception is logged and not rethrown, so a failure
     * here never fails the caller's operation.
     */
    public static void dealWithBizPartner(AfterOperationArgs afterOperArgs, OperationContext operContext, String entityName, String partnerRoleNumber){
        try{
            DynamicObject[] dataEntities = afterOperArgs.getDataEntities();
            if(dataEntities == null){
                log.info("BizpartnerHelper.dealWithBizPartner, dataEntities is null");
                return;
            }
            Map<String, Object> operParamsMap = operContext.getParameter();
            // Without the snapshot there are no partners to process, so nothing is deleted or
            // updated.
            if(operParamsMap == null || operParamsMap.isEmpty()){
                log.info("BizpartnerHelper.dealWithBizPartner, operParamsMap is null");
                return;
            }
    
    
            Set<Long> needDelBizPartnerIdSet = new HashSet<>(dataEntities.length);//待删除的商务伙伴ID清单
            Set<DynamicObject> needUpdBizPatnerEntitySet = new HashSet<>(dataEntities.length);//待更新的商务伙伴id以及顺带要重新拼装的partnerRole信息
            
            // Fills both sets: ids of partners to delete, and partner objects whose partnerrole
            // was already rewritten in memory.
            bizPartnerPreProcessing(dataEntities, operParamsMap, entityName, partnerRoleNumber, needDelBizPartnerIdSet, needUpdBizPatnerEntitySet);
            
            if(!needDelBizPartnerIdSet.isEmpty()){
                try(TraceSpan span = Tracer.create("BizpartnerHelper", "batch delete partner")){
                    int needDelBizPartnerIdSetSize = needDelBizPartnerIdSet.size();
                    log.info("BizpartnerHelper batch delete bd_bizpartner " + needDelBizPartnerIdSetSize + " record");
                    // The delete is run with no operate option; its result and any error messages
                    // are only logged.
                    OperationResult delResult = OperationServiceHelper.executeOperate("delete", "bd_bizpartner", needDelBizPartnerIdSet.toArray(), null);
                    List<String> errInfo = delResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    
                    log.info("BizpartnerHelper batch delete bd_bizpartner " + needDelBizPartnerIdSetSize + " record, result: " + delResult.isSuccess() + ":" + errInfo + ", delBizPartnerId:" + needDelBizPartnerIdSet);
                }
            }
        
            if(!needUpdBizPatnerEntitySet.isEmpty()){
                try(TraceSpan span = Tracer.create("BizpartnerHelper", "batch update partner role")){
                    int needUpdBizPatnerEntitySetSize = needUpdBizPatnerEntitySet.size();
                    log.info("BizpartnerHelper batch update BizPartner " + needUpdBizPatnerEntitySetSize + " record");
                    // Writes the partner objects from the snapshot directly, carrying the role
                    // strings that bizPartnerPreProcessing rewrote.
                    SaveServiceHelper.update(needUpdBizPatnerEntitySet.toArray(new DynamicObject[needUpdBizPatnerEntitySetSize]));
                }
            }
        }catch(Exception e){
            // Swallowed after logging, so callers cannot detect a failed delete or update.
            log.error(entityName + " BizpartnerHelper.dealWithBizPartner exception", e);
        }
    }
    
    /**
     * 数据预处理
     * @param dataEntities 操作对象
     * @param operParamsMap 商务伙伴实体Map
     * @param partnerRoleNumber 角色number, 2: 客户角色, 1: 供应商角色
     * @param needDelBizPartnerIdSet 收集需要删除的商务伙伴ID
     * @param needUpdBizPatnerEntitySet 收集需要更新角色的商务伙伴
     */
    private static void bizPartnerPreProcessing(DynamicObject[] dataEntities, Map<String, Object> operParamsMap, String entityName, String partnerRoleNumber,
                                                  Set<Long> needDelBizPartnerIdSet, Set<DynamicObject> needUpdBizPatnerEntitySet){

        // Partners that an entityName record still references are skipped entirely, so they keep
        // their roles and are never deleted.
        Map<Long, Boolean> bizPartnerInUsedMap = queryBizPartnerInUsedMap(operParamsMap,  entityName);

        for(int i = 0;i<dataEntities.length;i++){
            DynamicObject bizPartnerEntity = dataEntities[i].getDynamicObject("bizpartner");
            // A record with no partner looks up "0", which is never a key, so it is skipped.
            String bizPartnerId = bizPartnerEntity == null ? "0" : String.valueOf(bizPartnerEntity.getPkValue());
    
            Object bizPartner = operParamsMap.get(bizPartnerId);
            DynamicObject bizPartnerDyn = bizPartner instanceof DynamicObject ? (DynamicObject)bizPartner : null;
            if(bizPartnerDyn == null){
                continue;
            }
            
            String partnerRole = bizPartnerDyn.getString(PROP_PARTNERROLE);
            // An empty role string gives nothing to remove, so the partner is left alone.
            if(StringUtils.isEmpty(partnerRole)){
                continue;
            }

            Long bizPartnerIdKey = Long.valueOf(String.valueOf(bizPartnerDyn.getPkValue()));
            if(bizPartnerInUsedMap.get(bizPartnerIdKey) != null){
                continue;
            }
    
            String[] roleArr = partnerRole.split(",");//角色种类已知,用split即可
            // "," splits to an empty array, so a partner with an empty role list is skipped here.
            if(roleArr.length <= 0){
                continue;
            }
            //把所有非空, 非本实体类型的角色过滤出来
            List<String> notCurEntityRoleList = Arrays.stream(roleArr).filter(r -> !"".equals(r) && !partnerRoleNumber.equals(r)).collect(Collectors.toList());
            boolean onlyCurEntityRole = notCurEntityRoleList.size() == 0;//标记是否只有本实体类型的角色
    
            // When the caller's role is the only one, the whole partner is queued for deletion
            // rather than left with an empty role list.
            if(onlyCurEntityRole){//老角色只有本实体的, 商务伙伴删除
                needDelBizPartnerIdSet.add(bizPartnerIdKey);
                continue;
            }
    
            // Removes the role text and its trailing comma, for example ",1,2," with "2" becomes
            // ",1," and ",2,3," becomes ",3,".
            bizPartnerDyn.set(PROP_PARTNERROLE, partnerRole.replace(partnerRoleNumber + ",", ""));
            needUpdBizPatnerEntitySet.add(bizPartnerDyn);
        }
    }
    
    /**
     * Returns the partner ids that some entityName record still references; every value is TRUE,
     * so callers test only for presence.
     */
    private static Map<Long, Boolean> queryBizPartnerInUsedMap(Map<String, Object> operParamsMap, String entityName){
        List<Long> bizPartnerIdList = new ArrayList<>(operParamsMap.size());
        for(Object bizPartner : operParamsMap.values()){
            DynamicObject bizPartnerEntity = bizPartner instanceof DynamicObject ? (DynamicObject)bizPartner : null;
            if(bizPartnerEntity == null){
                continue;
            }
            // Collects ids from every snapshot partner, so one cache query covers the whole batch.
            bizPartnerIdList.add(Long.valueOf(bizPartnerEntity.getLong("id")));
        }

        Map<Long, Boolean> bizPartnerInUsedMap;
        try(TraceSpan span = Tracer.create("BizpartnerHelper", "queryBizPartnerInUsedMap-loadFromCache")){
            // Only id and bizpartner are loaded; the records matter only for which partner they
            // point at.
            Map<Object, DynamicObject> idObjMap = BusinessDataServiceHelper.loadFromCache(entityName, "id,bizpartner",
                    new QFilter[] { new QFilter("bizpartner", "in", bizPartnerIdList) });

            //收集仍用到的商务伙伴ID集合 bizPartnerInUsedMap(K:所有业务对象用到了的商务伙伴的id, V:布尔值true)
            bizPartnerInUsedMap = new HashMap<>(idObjMap.size());
            for(DynamicObject customerSupplier : idObjMap.values()){
                bizPartnerInUsedMap.put(customerSupplier.getDynamicObject("bizpartner").getLong("id"), Boolean.TRUE);
            }
        }

        return bizPartnerInUsedMap;
    }

    
/**************************************************商务伙伴引用校验通用方法**************************************************************/
    
    public static Map<Object, String> bizpartnerReferenceChecking(ExtendedDataEntity[] dataEntities) {
        // Maps each data entity's primary key to a message for those whose partner is referenced
        // elsewhere; entities without such a reference get no entry.
        Map<Object, String> result = new HashMap<>(16);

        // 整理商务伙伴编号，通过列表进行批量查询
        Set<Object> bizpartnerIds = new HashSet<Object>(dataEntities.length);
        // Partner ids are collected into a set, so entities that share a partner trigger only one
        // reference check for it.
        for (ExtendedDataEntity extDataEntity : dataEntities) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            DynamicObject bizpartner = dataEntity.getDynamicObject(PROP_BIZPARTNER);
            if(bizpartner != null){
                bizpartnerIds.add(bizpartner.getPkValue());
            }
        }

        // 查询引用情况
        List<String> ignoreRefEntityIds = new LinkedList<>();
        // References from customers, suppliers and bd_malsupplier are ignored, so the links that
        // tie those records to their partner never block the check.
        ignoreRefEntityIds.add("bd_customer");
        ignoreRefEntityIds.add("bd_supplier");
        ignoreRefEntityIds.add("bd_malsupplier");
        Map<Object, BaseDataCheckRefrenceResult> checkRefrenced = BaseDataRefrenceHelper.checkRefrenced("bd_bizpartner", bizpartnerIds.toArray(new Object[bizpartnerIds.size()]),ignoreRefEntityIds, null, null);
        // With no reference data the result is empty, which means no entity is blocked.
        if (checkRefrenced==null||checkRefrenced.isEmpty()) {
            return result;
        }

        // 对页面提供的数据逐一进行判断，有引用的记录提示信息
        for (ExtendedDataEntity extDataEntity : dataEntities) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            DynamicObject bizpartner = dataEntity.getDynamicObject(PROP_BIZPARTNER);
            // An entity without a partner looks up 0, gets no result and is skipped.
            Object bizpartnerId = bizpartner == null ? Long.valueOf(0L) : bizpartner.getPkValue();
            BaseDataCheckRefrenceResult refCheckResult = checkRefrenced.get(bizpartnerId);
        
            if (refCheckResult == null || !refCheckResult.isRefence()) {
                continue;
            }
        
            String billName = getRefBillName(refCheckResult);
            String fieldName = getRefFieldName(refCheckResult);
            // 存在引用不能被删除，“%1$s”的字段“%2$s”引用了商务伙伴。
            String checkingMsg = String.format(ResManager.loadKDString(
                            "\u5b58\u5728\u5f15\u7528\u4e0d\u80fd\u88ab\u5220\u9664\uff0c\u201c%1$s\u201d\u7684\u5b57\u6bb5\u201c%2$s\u201d\u5f15\u7528\u4e86\u5546\u52a1\u4f19\u4f34\u3002",
                            "BizpartnerHelper_1", "bd-master-business", new Object[0]),
                    billName, fieldName);
        
            // Only the first reference reported per partner is described, through the referring
            // entity's display name and field name.
            result.put(dataEntity.getPkValue(), checkingMsg);
        }
        return result;
    }

    /**
     * Resolves the referring entity's metadata and returns its display name for use in the
     * message.
     */
    private static String getRefBillName(BaseDataCheckRefrenceResult refrenceCheckResult){
        // 获取单据名称
        MainEntityType  refMainType = EntityMetadataCache.getDataEntityType(refrenceCheckResult.getRefenceKey().getRefEntityKey());
        return refMainType.getDisplayName().toString();
    }

    /**
     * Returns the display name of the referencing field, falling back to the raw column name when
     * no field matches.
     */
    private static String getRefFieldName(BaseDataCheckRefrenceResult refrenceCheckResult){
        // 获取字段名称
        MainEntityType  refMainType = EntityMetadataCache.getDataEntityType(refrenceCheckResult.getRefenceKey().getRefEntityKey());
        String fieldName = refrenceCheckResult.getRefenceKey().getRefCol();
        // Stops at the first match. A plain field matches when its alias equals the column,
        // compared without regard to case.
        for(IDataEntityProperty property : refMainType.getAllFields().values()) {
            if (property instanceof IFieldHandle) {
                if (kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(property.getAlias(), refrenceCheckResult.getRefenceKey().getRefCol())) {
                    fieldName = ((IFieldHandle) property).getDisplayName().toString();
                    break;
                }
            }
            // A multi-select base data field matches when the column is fbasedataid and the
            // reference table equals the field's alias, since its values are stored in a separate
            // table.
            if (property instanceof MulBasedataProp) {
                if (kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(refrenceCheckResult.getRefenceKey().getRefCol(),"fbasedataid") && kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(refrenceCheckResult.getRefenceKey().getRefTable(),((MulBasedataProp) property).getAlias())) {
                    fieldName = ((MulBasedataProp) property).getDisplayName().toString();
                    break;
                }
            }
        }
        return fieldName;
    }

    /**
     * 判断是否开启商务伙伴单据级引用校验
     * @return true，开启 false，不开启
     */
    public static boolean isEnablePartnerRefCheck(){
        // Yields true only when the parameter is a Boolean set to true; a missing or non-Boolean
        // value yields false.
        Map<String, Object> sysParamMap = MasterDataHelper.loadAppParameterFromCache("15");
        Object enablePartnerRefCheck = sysParamMap.get("enablepartnerrefcheck");
        log.info("isEnablePartnerRefCheck=" + enablePartnerRefCheck);
        return (enablePartnerRefCheck instanceof Boolean) && ((Boolean)enablePartnerRefCheck).booleanValue();
    }

    /**
     * 判断是否启用商务伙伴，未设置时视为启用
     * @return true，开启 false，不开启
     */
    public static boolean isEnablepartner() {

        // Unlike isEnablePartnerRefCheck, a missing parameter counts as enabled here.
        Map<String, Object> sysParamMap = MasterDataHelper.loadAppParameterFromCache("15");

        Object enablepartner = sysParamMap.get("enablepartner");
        log.info("enablepartner="+enablepartner);
        // A value that is present but not a Boolean counts as disabled.
        if(enablepartner!=null) {
            return enablepartner instanceof Boolean && ((Boolean)enablepartner).booleanValue();
        } else {
            return true;
        }
    }

    /**
     * Moves the customers with the given ids onto partner id. The SQL itself matches on masterid,
     * which excuteUpdate collects from those ids.
     */
    public void updateCustomerBizPartner(List<Long> ids, Long id) {
        log.info("\u9700\u8981\u66f4\u65b0\u7684\u5ba2\u6237id\u96c6:" + ids
                + "\u9700\u8981\u66f4\u65b0\u7684\u5546\u52a1\u4f19\u4f34id:" + id);
        // The statement is left open after "in(" so that excuteUpdate can append one placeholder
        // for each masterid.
        StringBuilder updateSql = new StringBuilder("update t_bd_customer set fbizpartnerid = ? where Fmasterid in(");
        excuteUpdate(ids, id, updateSql, "bd_customer");
    }

    /**
     * Same as updateCustomerBizPartner for suppliers; excuteUpdate uses the type argument to pick
     * the supplier roles and queries.
     */
    public void updateSupplierBizPartner(List<Long> ids, Long id) {
        log.info("\u9700\u8981\u66f4\u65b0\u7684\u4f9b\u5e94\u5546id\u96c6:" + ids
                + "\u9700\u8981\u66f4\u65b0\u7684\u5546\u52a1\u4f19\u4f34id:" + id);
        StringBuilder updateSql = new StringBuilder("update t_bd_supplier set fbizpartnerid = ? where Fmasterid in(");
        excuteUpdate(ids, id, updateSql, "bd_supplier");
    }

    /**
     * 将客户/供应商改挂到指定商务伙伴，并调整相关商务伙伴的伙伴角色
     * @param ids 客户或供应商id
     * @param id 新的商务伙伴id
     * @param updateSql 更新语句前缀
     * @param type bd_customer 或 bd_supplier
     */
    private void excuteUpdate(List<Long> ids, Long id, StringBuilder updateSql, String type){
        // Does nothing when the target partner cannot be loaded, so no record is repointed.
        DynamicObject bizpartner = BusinessDataServiceHelper.loadSingle("bd_bizpartner",
                new QFilter[] { new QFilter("id", "=", id) });
        if(bizpartner == null){
            log.info("\u4f20\u5165\u7684id\u67e5\u8be2\u6570\u636e\u5e93\u540e\uff0c\u5546\u52a1\u4f19\u4f34\u4e0d\u5b58\u5728\u3002");
            return;
        }
        List<Object> masterDatas = null;
        Set<Object> bizpaetnerIdSet = null;
        Map<Long, Long> supplierdataMap = new HashMap<>();
        Map<Long, Long> customerdataMap = new HashMap<>();
        Map<Long, DynamicObject> supBizPartnerMap = new HashMap<>();
        Map<Long, DynamicObject> cusBizPartnerMap = new HashMap<>();
        // Records with masterid 0 or with no partner are logged and left out, so they are neither
        // repointed nor used in the role cleanup.
        if("bd_supplier".equals(type)){
            DynamicObject[] supplierList = BusinessDataServiceHelper.load("bd_supplier", "id,masterid,bizpartner",
                    new QFilter[] { new QFilter("id", "in", ids) });
            masterDatas = new ArrayList<>(supplierList.length);
            bizpaetnerIdSet = new HashSet<>(supplierList.length);
            for(DynamicObject supplier : supplierList){
                Long masterid = supplier.getLong("masterid");
                DynamicObject bpn = supplier.getDynamicObject(PROP_BIZPARTNER);
                if(masterid.longValue() == 0L){
                    log.info("\u4f9b\u5e94\u5546id\uff1a" + supplier.getPkValue()
                            + "\u7684\u4f9b\u5e94\u5546\u6570\u636emasterid=0");
                }
                if(bpn == null){
                    log.info("\u4f9b\u5e94\u5546id\uff1a" + supplier.getPkValue()
                            + "\u7684\u5546\u52a1\u4f19\u4f34\u6570\u636e\u4e3a\u7a7a");
                }
                if(bpn != null && masterid.longValue() != 0L){
                    masterDatas.add(masterid);
                    bizpaetnerIdSet.add(bpn.getPkValue());
                    // Keyed by old partner id, so several records sharing one old partner keep
                    // only the last record id and one partner object.
                    supplierdataMap.put(bpn.getLong("id"), supplier.getLong("id"));
                    supBizPartnerMap.put(bpn.getLong("id"), bpn);
                }
            }
        }else if("bd_customer".equals(type)){
            DynamicObject[] customerList = BusinessDataServiceHelper.load("bd_customer", "id,masterid,bizpartner",
                    new QFilter[] { new QFilter("id", "in", ids) });
            masterDatas = new ArrayList<>(customerList.length);
            bizpaetnerIdSet = new HashSet<>(customerList.length);
            for(DynamicObject customer : customerList){
                Long masterid = customer.getLong("masterid");
                DynamicObject bpn = customer.getDynamicObject(PROP_BIZPARTNER);
                if(masterid.longValue() == 0L){
                    log.info("\u5ba2\u6237id\uff1a" + customer.getPkValue() + "\u7684\u5ba2\u6237\u6570\u636emasterid=0");
                }
                if(bpn == null){
                    log.info("\u5ba2\u6237id\uff1a" + customer.getPkValue()
                            + "\u7684\u5546\u52a1\u4f19\u4f34\u6570\u636e\u4e3a\u7a7a");
                }
                if(bpn != null && masterid.longValue() != 0L){
                    masterDatas.add(masterid);
                    bizpaetnerIdSet.add(bpn.getPkValue());
                    customerdataMap.put(bpn.getLong("id"), customer.getLong("id"));
                    cusBizPartnerMap.put(bpn.getLong("id"), bpn);
                }
            }
        }
        // A type other than bd_customer or bd_supplier leaves masterDatas null, so the method does
        // nothing.
        if(masterDatas != null && masterDatas.size() > 0){
            // The SQL runs in a required transaction; on any error it is marked for rollback and
            // the method returns before any role is changed.
            try(TXHandle h = TX.required(getClass().getName())){
                try{
                    // 第一个参数为商务伙伴id，其余为masterid
                    Object[] params = new Object[masterDatas.size() + 1];
                    params[0] = id;
                    for(int i = 0; i < masterDatas.size(); i++){
                        // Example: three masterids produce "in(?,?,?," and then, once the last
                        // comma is dropped and ")" is appended, "in(?,?,?)" with params [id, m1,
                        // m2, m3].
                        updateSql.append("?,");
                        params[i + 1] = masterDatas.get(i);
                    }
                    updateSql.deleteCharAt(updateSql.length() - 1);
                    updateSql.append(')');
                    DB.execute(DBRoute.basedata, updateSql.toString(), params);
                }catch(Throwable e){
                    h.markRollback();
                    log.error(e.getMessage());
                    return;
                }
            }
            // The check uses contains on the raw string, so a role code counts as present wherever
            // that digit appears.
            String partnerRole = bizpartner.getString(PROP_PARTNERROLE);
            if("bd_supplier".equals(type) && !partnerRole.contains("1")){
                // Example: ",2," for a supplier becomes ",1,2," through getSortString.
                bizpartner.set(PROP_PARTNERROLE, getSortString(partnerRole, "1"));
            }else if("bd_customer".equals(type) && !partnerRole.contains("2")){
                bizpartner.set(PROP_PARTNERROLE, getSortString(partnerRole, "2"));
            }
            // The new partner's role is saved first; the old partners are cleaned up only if that
            // save succeeds.
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "bd_bizpartner",
                    new DynamicObject[] { bizpartner }, OperateOption.create());
            if(!operationResult.isSuccess()){
                log.error("\u4fdd\u5b58\u5546\u52a1\u4f19\u4f34\u5931\u8d25\u3002" + operationResult.getAllErrorInfo());
            }else{
                DynamicObject[] updateBizpartnerDatas = null;
                if("bd_supplier".equals(type)){
                    // Reloads suppliers that still reference any old partner after the SQL update,
                    // to find old partners that no supplier uses any more.
                    DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "id,masterid,bizpartner",
                            new QFilter[] { new QFilter("bizpartner", "in", bizpaetnerIdSet) });
                    if(suppliers != null && suppliers.length != 0){
                        List<DynamicObject> updateBizpartners = new ArrayList<>(suppliers.length);
                        boolean flag = false;
                        // An old partner is queued when no reloaded supplier still points to it.
                        // Queued partners then lose the supplier role.
                        for(Map.Entry<Long, Long> map : supplierdataMap.entrySet()){
                            for(DynamicObject supplier : suppliers){
                                Long bizpartnerId = supplier.getDynamicObject(PROP_BIZPARTNER).getLong("id");
                                if(map.getKey().equals(bizpartnerId)){
                                    flag = true;
                                    break;
                                }
                            }
                            // The flag is reset after each old partner so that the next one is
                            // tested on its own.
                            if(!flag){
                                updateBizpartners.add(supBizPartnerMap.get(map.getKey()));
                            }
                            flag = false;
                        }
                        updateBizpartnerDatas = removePartnerRole(updateBizpartners.toArray(new DynamicObject[updateBizpartners.size()]), "1");
                    }else{
                        // No supplier points at any old partner any more, so every old partner
                        // loses role 1.
                        DynamicObject[] bizpartners = BusinessDataServiceHelper.load("bd_bizpartner", "id,partnerrole",
                                new QFilter[] { new QFilter("id", "in", bizpaetnerIdSet) });
                        updateBizpartnerDatas = removePartnerRole(bizpartners, "1");
                    }
                }else if("bd_customer".equals(type)){
                    DynamicObject[] customers = BusinessDataServiceHelper.load("bd_customer", "id,masterid,bizpartner",
                            new QFilter[] { new QFilter("bizpartner", "in", bizpaetnerIdSet) });
                    if(customers != null && customers.length != 0){
                        List<DynamicObject> updateBizpartners = new ArrayList<>(customers.length);
                        boolean flag = false;
                        for(Map.Entry<Long, Long> map : customerdataMap.entrySet()){
                            for(DynamicObject customer : customers){
                                Long bizpartnerId = customer.getDynamicObject(PROP_BIZPARTNER).getLong("id");
                                if(map.getKey().equals(bizpartnerId)){
                                    flag = true;
                                    break;
                                }
                            }
                            if(!flag){
                                updateBizpartners.add(cusBizPartnerMap.get(map.getKey()));
                            }
                            flag = false;
                        }
                        // Customers lose role 2 the same way that suppliers lose role 1 above.
                        updateBizpartnerDatas = removePartnerRole(updateBizpartners.toArray(new DynamicObject[updateBizpartners.size()]), "2");
                    }else{
                        DynamicObject[] bizpartners = BusinessDataServiceHelper.load("bd_bizpartner", "id,partnerrole",
                                new QFilter[] { new QFilter("id", "in", bizpaetnerIdSet) });
                        updateBizpartnerDatas = removePartnerRole(bizpartners, "2");
                    }
                }
                // A null value means the type matched neither branch, so no second save is made.
                if(updateBizpartnerDatas != null){
                    OperationResult op = OperationServiceHelper.executeOperate("save", "bd_bizpartner",
                            updateBizpartnerDatas, OperateOption.create());
                    if(!op.isSuccess()){
                        log.error("\u66f4\u65b0\u5546\u52a1\u4f19\u4f34\u4f19\u4f34\u89d2\u8272\u5931\u8d25\u3002"
                                + op.getAllErrorInfo());
                    }
                }
            }
        }
    }

    /**
     * 获取字符串排序
     * @param partnerRole
     * @return
     */
    private String getSortString(String partnerRole,String newStringValue){
        // Treats each character as one role code: the commas are removed, the new code is
        // appended, the characters are sorted and each one is wrapped in commas. Example: ",2,3,"
        // with "1" gives "231", sorted to "123", returned as ",1,2,3,".
        String[] arr = partnerRole.split(",");
        StringBuilder sb = new StringBuilder();
        StringBuilder newsb = new StringBuilder();
        if (arr != null && arr.length > 0) {
            for (int i = 0; i < arr.length; i++) {
                   sb.append(arr[i]);
            }
        }
        sb.append(newStringValue);
        char chars[] = sb.toString().toCharArray();
        Arrays.sort(chars);
        char newchars[] = new String(chars).toCharArray();
        newsb.append(',');
        for (int i = 0; i < newchars.length; i++) {
            newsb.append(newchars[i]);
            newsb.append(',');
        }
        return newsb.toString();
    }

    /**
     * 删除partnerrole中指定的角色
     * @param bizpartners
     * @param newStringValue
     */
    private  DynamicObject[] removePartnerRole(DynamicObject[] bizpartners,String newStringValue){
        // Drops every element equal to the given code, then rebuilds the rest sorted and
        // comma-wrapped. Example: ",1,2," without "1" becomes ",2,", and ",1," becomes ",".
        // Changes the array in place and returns it.
        log.info("removePartnerRole bizpartners:"+bizpartners.length+"newStringValue:"+newStringValue);
        for (DynamicObject bizpatner : bizpartners) {
            String partnerRole = bizpatner.getString(PROP_PARTNERROLE);
            String[] arr = partnerRole.split(",");
            StringBuilder sb = new StringBuilder();
            StringBuilder newsb = new StringBuilder();
            // "," splits to an empty array, so an empty role list is left unchanged.
            if (arr != null && arr.length > 0) {
                for (int i = 0; i < arr.length; i++) {
                    if(!arr[i].equals(newStringValue)){
                        sb.append(arr[i]);
                    }
                }
                char chars[] = sb.toString().toCharArray();
                Arrays.sort(chars);
                char newchars[] = new String(chars).toCharArray();
                newsb.append(',');
                for (int i = 0; i < newchars.length; i++) {
                    newsb.append(newchars[i]);
                    newsb.append(',');
                }
                bizpatner.set(PROP_PARTNERROLE, newsb.toString());
            }
        }
        return bizpartners;
    }
    
    /**
     * A linear scan over the keys that ignores case, so its cost grows with the number of distinct
     * names.
     */
    private static boolean caseInsensitiveContains(Map<String,List<DynamicObject>> bizpartnerNames, String searchString) {
        for (Map.Entry<String,List<DynamicObject>> entry : bizpartnerNames.entrySet()) {
            if (searchString.equalsIgnoreCase(entry.getKey())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Lowercases one character at a time through Character, so the result does not depend on the
     * default locale as String.toLowerCase() would.
     */
    private static String getLowerString(String name) {
        char[] charArray = name.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            if (Character.isUpperCase(charArray[i])) {
                charArray[i] = Character.toLowerCase(charArray[i]);
            }
        }
        String lowerCaseStr = new String(charArray);
        return lowerCaseStr;
    }
}
