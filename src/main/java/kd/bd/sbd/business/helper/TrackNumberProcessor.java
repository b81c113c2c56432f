/*
 * Generates, renumbers and removes tracking-number records of type bd_tracknumber for a bill's
 * header or entry rows, and composes their codes from an enabled lot code rule.
 * autoGenerateTrackNumber works through each bill in turn. It loads the bill's stored records and
 * keeps the rows whose requirement type has a trace method numbered GZ001. It sorts those rows
 * into new and existing ones, gets codes through getSns and getSnCodeNum, and saves the records.
 * It returns row or bill ids mapped to records, plus a DELTRACKNUMBER set of stale entry ids.
 * Codes are assembled by buildCodeInfo, getLotPropValue, delUseMode and delString2LowUp, and
 * serial numbers are reserved in bd_lotcoderule_maxserial under a distributed lock.
 */
package kd.bd.sbd.business.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.business.pojo.LotCodeRuleEntryInfo;
import kd.bd.sbd.business.pojo.LotCodeRuleInfo;
import kd.bd.sbd.enums.LotCodeFormatEnum;
import kd.bd.sbd.enums.LotCodeItemTypeEnum;
import kd.bd.sbd.enums.UseModeEnum;
import kd.bd.sbd.utils.StringUtils;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.BasedataEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class TrackNumberProcessor {
    private static final Log log = LogFactory.getLog(TrackNumberProcessor.class);

    /**
     * Keys of the params map read by autoGenerateTrackNumber: BILLS holds a DynamicObject array of
     * bills, BILL_NUMBER the name of the bill-number field, and BILL_TYPE the bill type object
     * written to new records as sourcebilltype.
     */
    private static final String BILLS = "bills";
    private static final String BILL_NUMBER = "billNumber";
    private static final String BILL_TYPE = "billType";

    /**
     * The ENTITYNAME value is only checked for presence. An empty ENTRYNAME selects header mode;
     * otherwise it names the entry collection. When RULE is absent, the rule from
     * getRule("useintracknumber") is used.
     */
    private static final String ENTITYNAME = "entityName";
    private static final String ENTRYNAME = "entryName";
    private static final String RULE = "rule";

    /**
     * Field-path keys: a value without a dot names a header field, while a value like entry.field
     * names a field on each entry row, and only the part after the dot is read from the row.
     */
    private static final String COL_MATERIAL = "materialColName";
    private static final String COL_SEQ = "seqColName";
    private static final String COL_TRACKNUMBER = "tracknumberColName";
    private static final String COL_REQUIRETYPE = "requiretypeColName";

    //生产跟踪分派单
    public static final String ASSIGN_ENTITY = "bd_manustrassign";

    /**
     * Compared by getLotPropValue with a rule attribute's entry key and field path, to redirect
     * material fields to their master record; both start as empty strings.
     */
    private String entryEntityKey = "";
    private String materialKey = "";

    /*自动生成跟踪号：
     * 该MAP的内容见map的KEY
     */
    public Map<String, Object> autoGenerateTrackNumber(Map params) throws KDException {
        // Result map: each bill or entry-row primary key string maps to its track-number record,
        // and the key DELTRACKNUMBER maps to a Set of source entry ids whose records are no longer
        // backed by an order-driven row. Results of all bills in the call accumulate here.
        Map<String, Object> returnSN = new HashMap<>();
        // Returns null when any checked key is missing. seqColName, requiretypeColName and
        // billNumber are also read with toString below, so callers must supply those keys as well.
        if (params == null || params.get(ENTITYNAME) == null || params.get(ENTRYNAME) == null
                || params.get(COL_TRACKNUMBER) == null || params.get(COL_MATERIAL) == null
                || params.get(BILLS) == null) {
            return null;
        }

        //单据分录名称
        String entryName = params.get(ENTRYNAME).toString();
        boolean isEntry = StringUtils.isNotEmpty(entryName);
        //单据分录行号名称
        String seqColName = params.get(COL_SEQ).toString();
        //物料列名
        String materialColName = params.get(COL_MATERIAL).toString();
        // Split on literal dots. One part means the material sits on the header and is resolved
        // once per bill; two parts mean getSnCodeNum reads it per entry row using part [1].
        String[] materialCols = materialColName.split("\\.");
        //跟踪号列名
        String tracknumberColName = params.get(COL_TRACKNUMBER).toString();
        // Index [0] is used in header mode and [1] in entry mode, so an entry-mode column must
        // contain a dot.
        String[] tracknumberCols = tracknumberColName.split("\\.");
        //需求类型列名
        String requiretypeColName = params.get(COL_REQUIRETYPE).toString();
        String[] requiretypeCols = requiretypeColName.split("\\.");
        //单据编号名称
        String billNumber = params.get(BILL_NUMBER).toString();
        //实体类型
        DynamicObject billType = (DynamicObject) params.get(BILL_TYPE);

        //--生成跟踪号数据源，目前支持单目录和单分录的批量
        DynamicObject[] objects = (DynamicObject[]) params.get(BILLS);
        //编码规则
        DynamicObject rule = (DynamicObject) params.get(RULE);
        if (rule == null) {
            rule = getRule("useintracknumber");
        }

        // With no rule passed in and no enabled tracking-number rule found, nothing is generated.
        if (rule == null) {
            return null;
        }

        //查询出数据库中已有的跟踪号
        Set<String> setTrackNumbers = new HashSet<>(16);
        Set<String> setOrderTrackNumbers = new HashSet<>(16);

        DynamicObject dataEntity = null;
        DynamicObject entry = null;
        DynamicObject master = null;
        Long requiretypeId = 0L;

        Map<String, Object> param = new HashMap<>(16);
        // Each bill is handled on its own: the two sets and param are reused and cleared each
        // iteration, while returnSN is shared across bills.
        for (DynamicObject object : objects) {
            //批量处理时，每次循环清空
            setTrackNumbers.clear();
            setOrderTrackNumbers.clear();
            param.clear();

            dataEntity = object;

            //--获取分录
            DynamicObjectCollection billEntry = null;
            if (isEntry) {
                billEntry = dataEntity.getDynamicObjectCollection(entryName);
            }

            // Loads every stored track-number record pointing at this bill and indexes it by
            // source entry id and by number. In header mode the bill's own primary key serves as
            // the entry id.
            QFilter[] filters = new QFilter[]{new QFilter("sourcebillid", "=", dataEntity.getPkValue().toString())};
            DynamicObject[] trackNumbers = BusinessDataServiceHelper.load("bd_tracknumber",
                    "id,number,name,createorg,sourcebilltype,sourcebillid,sourcebillno,sourcebillentryid,"
                            + "sourcebillentryseq,trackstatus,enable",
                    filters);

            Map<Object, Object> mapByEntryId = new HashMap<>(trackNumbers.length);
            Map<Object, Object> mapByNumber = new HashMap<>(trackNumbers.length);
            if (trackNumbers.length > 0) {
                for (DynamicObject trackNumber : trackNumbers) {
                    mapByEntryId.put(trackNumber.get("sourcebillentryid"), trackNumber);
                    mapByNumber.put(trackNumber.get("number"), trackNumber);

                    setTrackNumbers.add(trackNumber.get("sourcebillentryid").toString());
                }
            }

            if (isEntry) {
                // An entry-mode bill with no rows loses all its stored records at once through
                // deleteTrackNumber and is skipped, so those ids never appear in DELTRACKNUMBER.
                if (billEntry == null || billEntry.isEmpty()) {
                    deleteTrackNumber(new ArrayList<>(setTrackNumbers));
                    continue;
                }
            }

            //--物料基本信息--在此需要判断是取单头的还是分录的
            master = null;
            // A header-level material is resolved once here; for entry-level materials master
            // stays null and getSnCodeNum fills it per row.
            if (materialCols.length == 1) {
                master = getMaterialBaseInfo(dataEntity.getDynamicObject(materialCols[0]));
            }

            requiretypeId = 0L;
            if (requiretypeCols.length == 1) {
                // getDataId yields 0 unless the header value is a DynamicObject or a Long.
                requiretypeId = getDataId(dataEntity.get(requiretypeCols[0])).longValue();
            }

            //取需求类型
            Set<Object> requiretypeIds = new HashSet<>(16);
            //缺省就是单头的需求类型id
            if (!isEntry && requiretypeId > 0) {
                requiretypeIds.add(requiretypeId);
            } else {
                //其他就需要取单据分录列的需求类型
                if (isEntry) {
                    // Entry mode gathers the requirement type of each saved row, skipping rows
                    // without a primary key or with id 0. When the column has no dot, the header
                    // id read above is reused for every row.
                    for (DynamicObject billRow : billEntry) {
                        entry = billRow;

                        if (entry.getPkValue() == null) {
                            continue;
                        }
                        if (requiretypeCols.length > 1) {
                            requiretypeId = getDataId(entry.get(requiretypeCols[1]));
                        }

                        if (requiretypeId.longValue() == 0) {
                            continue;
                        }

                        //取得需求类型的id
                        requiretypeIds.add(requiretypeId);
                    }
                } else {
                    // A header-mode bill without a requirement type is skipped entirely, including
                    // the stale-record check at the end of the loop.
                    continue;
                }
            }

            //@key需求类型ID  @value 需求类型对象
            QFilter idFilter = new QFilter("id", "in", requiretypeIds);
            // Loads the referenced requirement types, then removes every type whose trace-method
            // collection is missing, empty or lacks an entry numbered GZ001. Only rows whose type
            // survives receive a record.
            Map<Object, DynamicObject> results = BusinessDataServiceHelper.loadFromCache("bd_requiretype",
                    "traceway", new QFilter[]{idFilter});
            //如果单据上需求类型不是订单驱动的，则不生成反写
            Iterator<Map.Entry<Object, DynamicObject>> iterator = results.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Object, DynamicObject> requireTypeEntry = iterator.next();
                DynamicObject value = requireTypeEntry.getValue();
                if (value.get("traceway") != null
                        && ((DynamicObjectCollection) value.get("traceway")).size() >= 1) {
                    // 跟踪方式中包含GZ001时才保留
                    DynamicObjectCollection traceways = (DynamicObjectCollection) value.get("traceway");
                    boolean isMTO = false;
                    for (DynamicObject traceway : traceways) {
                        if (traceway.get("fbasedataid.number").equals("GZ001")) {
                            isMTO = true;
                            break;
                        }
                    }
                    if (!isMTO) {
                        iterator.remove();
                    }
                } else {
                    iterator.remove();
                }
            }

            // addTN and updateTN hold the rows needing a new or a renumbered record, with null
            // standing for the header in header mode. updateTrackNumbers holds the matching stored
            // records at the same index as updateTN.
            List<DynamicObject> addTN = new ArrayList<>(16);
            List<DynamicObject> updateTN = new ArrayList<>(16);
            List<DynamicObject> updateTrackNumbers = new ArrayList<>(16);

            entry = null;
            if (!isEntry) {
                // A header is new when no record has the bill id as entry id and the bill's track
                // field is empty. When the field names a stored record of this bill, that record
                // is repointed at the bill with sequence 0. Any other combination falls into
                // neither list.
                if (results.get(requiretypeId) != null) {
                    DynamicObject track = dataEntity.getDynamicObject(tracknumberCols[0]);
                    // The id is marked as still needing a record even when neither branch below
                    // applies, so its stored record is not reported for deletion.
                    setOrderTrackNumbers.add(dataEntity.getPkValue().toString());
                    if (mapByEntryId.get(dataEntity.getPkValue().toString()) == null
                            && track == null) {
                        // null marks the header: getSnCodeNum treats it as seq 1, and the later
                        // loops map it to the bill primary key.
                        addTN.add(entry);
                    } else if (track != null && mapByNumber.get(track.get("number")) != null) {
                        DynamicObject tn = ((DynamicObject) mapByNumber.get(track.get("number")));
                        tn.set("sourcebillid", dataEntity.getPkValue());
                        tn.set("sourcebillno", dataEntity.get(billNumber));
                        tn.set("sourcebillentryseq", 0);
                        tn.set("sourcebillentryid", dataEntity.getPkValue());
                        updateTrackNumbers.add(tn);
                        updateTN.add(entry);
                    }
                }
            } else {
                // Entry rows follow the same rule row by row. The requirement type is re-read
                // because requiretypeId may still hold a value from an earlier row, and
                // sourcebillentryseq comes from the seqColName field.
                for (DynamicObject dynamicObject : billEntry) {
                    entry = dynamicObject;

                    if (entry.getPkValue() == null) {
                        continue;
                    }

                    if (requiretypeCols.length > 1) {
                        requiretypeId = getDataId(entry.get(requiretypeCols[1]));
                    }

                    if (requiretypeId.longValue() == 0) {
                        continue;
                    }

                    if (results.get(requiretypeId) == null) {
                        continue;
                    }

                    setOrderTrackNumbers.add(entry.getPkValue().toString());
                    DynamicObject track = entry.getDynamicObject(tracknumberCols[1]);
                    if (mapByEntryId.get(entry.getPkValue().toString()) == null
                            && track == null) {
                        addTN.add(entry);
                    } else if (track != null && mapByNumber.get(track.get("number")) != null) {
                        DynamicObject tn = ((DynamicObject) mapByNumber.get(track.get("number")));
                        tn.set("sourcebillid", dataEntity.getPkValue());
                        tn.set("sourcebillno", dataEntity.get(billNumber));
                        tn.set("sourcebillentryseq", entry.get(seqColName));
                        tn.set("sourcebillentryid", entry.getPkValue().toString());
                        updateTrackNumbers.add(tn);
                        updateTN.add(entry);
                    }
                }

            }
            // Maps each code to the record that carries it. It is filled from the database by
            // findExistTrackNumber and from records handled in this bill, so duplicate codes end
            // up sharing one record.
            Map<String, DynamicObject> trackNumber2trackObj = new HashMap<>(16);
            if (updateTrackNumbers.size() > 0) {
                Map<String, Object> updateParam = new HashMap<>(4);
                // The update and add paths each pass getSnCodeNum its own parameter map with the
                // same keys; size only presizes its result list.
                updateParam.put("snrule", rule);
                updateParam.put("material", master);
                updateParam.put("size", updateTN.size());
                updateParam.put("entryName", entryName);
                updateParam.put("materialColName", materialColName);
                long startTime = System.currentTimeMillis();
                // Codes are regenerated for existing records too, one per updateTN row in the same
                // order. The list is empty if generation failed, and then the records are saved
                // with their old numbers.
                List<String> sns = getSns(dataEntity, updateTN, updateParam);
                if (sns != null && !sns.isEmpty()) {
                    Set<Object> pks = new HashSet<>(updateTrackNumbers.size());
                    long endTime = System.currentTimeMillis();
                    log.info("TrackNumberProcessor-autoGenerateTrackNumber-getSns : " + (endTime - startTime));

                    for (int i = 0; i < sns.size(); i++) {
                        String number = sns.get(i);
                        DynamicObject upTrackNumber = updateTrackNumbers.get(i);
                        if (!number.equals(upTrackNumber.getString("number"))) {
                            upTrackNumber.set("number", number);
                            upTrackNumber.set("name", number);
                        }
                        pks.add(upTrackNumber.getPkValue());
                    }
                    // Finds other records already holding any of the new codes; pks excludes the
                    // records being renumbered.
                    findExistTrackNumber(sns, pks, trackNumber2trackObj);
                }

                DynamicObject[] objs = new DynamicObject[updateTrackNumbers.size()];
                // The repointed and renumbered records are saved before code conflicts are
                // resolved below.
                SaveServiceHelper.update(updateTrackNumbers.toArray(objs));

                for (int k = 0; k < updateTN.size(); k++) {
                    DynamicObject updateEntry = updateTN.get(k);
                    DynamicObject upTrackNumber = updateTrackNumbers.get(k);
                    DynamicObject obj = trackNumber2trackObj.get(upTrackNumber.getString("number"));
                    // If another record already owns the code, the row is mapped to that record
                    // and its id leaves setOrderTrackNumbers. If that id was the entry id of a
                    // stored record of this bill, it is then reported in DELTRACKNUMBER. Otherwise
                    // the renumbered record claims the code for later rows, and the row is not
                    // added to returnSN.
                    if (obj == null || obj.getPkValue().equals(upTrackNumber.getPkValue())) {
                        if (obj == null) {
                            trackNumber2trackObj.put(upTrackNumber.getString("number"), upTrackNumber);
                        }
                        continue;
                    }
                    String pk = updateEntry == null ? dataEntity.getPkValue().toString() :
                            updateEntry.getPkValue().toString();
                    setOrderTrackNumbers.remove(pk);
                    returnSN.put(pk, obj);
                }
            }
            if (addTN.size() > 0) {
                param.put("snrule", rule);
                param.put("material", master);
                param.put("size", addTN.size());
                param.put("entryName", entryName);
                param.put("materialColName", materialColName);
                long startTime = System.currentTimeMillis();
                // New rows get codes the same way, and addTN.get(k), sns.get(k) and ids[k] are
                // paired by index.
                List<String> sns = getSns(dataEntity, addTN, param);
                if (sns != null && sns.size() > 0) {
                    long endTime = System.currentTimeMillis();
                    log.info("TrackNumberProcessor-autoGenerateTrackNumber-getSns : " + (endTime - startTime));
                    // An empty pks set adds no id exclusion, so any stored record with a matching
                    // code is reused instead of being duplicated.
                    findExistTrackNumber(sns, new HashSet<>(0), trackNumber2trackObj);

                    List<DynamicObject> objList = new ArrayList<>(sns.size());
                    // Ids are allocated in one batch for table t_bd_tracknumber; an id whose row
                    // reuses a record is left unused.
                    long[] ids = getIds(sns.size());
                    // New records are owned by the root organisation as creator, controlling and
                    // using organisation.
                    DynamicObject rootorg = BusinessDataServiceHelper.loadSingleFromCache(
                            Long.valueOf(OrgUnitServiceHelper.getRootOrgId()),
                            "bos_org", "id");

                    for (int k = 0; k < addTN.size(); k++) {
                        DynamicObject addEntry = addTN.get(k);

                        DynamicObject obj = trackNumber2trackObj.get(sns.get(k));
                        // A fresh record starts with trackstatus '0', enable '1', status 'C' and
                        // masterid equal to its id. It points at the bill and row, or at the bill
                        // itself with seq 0 in header mode, and is registered so a later row with
                        // the same code reuses it.
                        if (obj == null) {
                            obj = BusinessDataServiceHelper.newDynamicObject("bd_tracknumber");
                            obj.set("id", ids[k]);
                            obj.set("number", sns.get(k));
                            obj.set("name", sns.get(k));
                            obj.set("createorg", rootorg);
                            obj.set("org", rootorg);
                            obj.set("useorg", rootorg);
                            obj.set("sourcebilltype", billType);
                            obj.set("sourcebillid", dataEntity.getPkValue());
                            obj.set("sourcebillno", dataEntity.get(billNumber));
                            obj.set("sourcebillentryid", addEntry == null ? dataEntity.getPkValue() : addEntry.getPkValue());
                            obj.set("sourcebillentryseq", addEntry == null ? 0 : addEntry.get(seqColName));
                            Object orderId = addEntry == null ? dataEntity.getPkValue() : addEntry.getPkValue();
                            obj.set("trackstatus", '0');
                            obj.set("enable", '1');
                            obj.set("masterid", ids[k]);
                            obj.set("status", 'C');
                            objList.add(obj);

                            trackNumber2trackObj.put(sns.get(k), obj);
                        }
                        // Every new row is mapped, whether to a fresh record or a reused one.
                        returnSN.put(addEntry == null ? dataEntity.getPkValue().toString() :
                                addEntry.getPkValue().toString(), obj);
                    }
                    // Only fresh records are saved; reused ones are returned unchanged.
                    SaveServiceHelper.save(objList.toArray(new DynamicObject[0]));
                } else {
                    // sns is empty only when getSns caught a failure, so these rows get no record
                    // and stay out of returnSN.
                    log.info("TrackNumberProcessor-sns is null");
                }
            }
            // A bill's records whose entry id no longer belongs to an order-driven row, or whose
            // row was redirected to another record, are reported to the caller rather than deleted
            // here.
            setTrackNumbers.removeAll(setOrderTrackNumbers);

            if (setTrackNumbers.size() > 0) {
                @SuppressWarnings("unchecked")
                Set<String> delTrackNumbers = (Set<String>) returnSN.get("DELTRACKNUMBER");
                // The set is created by the first bill that needs it and then shared by all later
                // bills of the call.
                if (delTrackNumbers == null) {
                    delTrackNumbers = new HashSet<>(16);
                    returnSN.put("DELTRACKNUMBER", delTrackNumbers);
                }
                delTrackNumbers.addAll(setTrackNumbers);
            }
        }
        return returnSN;
    }

    /**
     * Adds to trackNumber2trackObj each stored record whose number is one of sns and not yet
     * mapped, skipping records whose id is in pks. When several records share a number, the last
     * one loaded wins. Nothing is queried if every code is already mapped.
     */
    private void findExistTrackNumber(List<String> sns, Set<Object> pks,
                                      Map<String, DynamicObject> trackNumber2trackObj) {
        Set<String> nums = new HashSet<>(sns.size());
        for (String num : sns) {
            if (!trackNumber2trackObj.containsKey(num)) {
                nums.add(num);
            }
        }
        if (!nums.isEmpty()) {
            QFilter qFilter = new QFilter("number", "in", nums);
            if (!pks.isEmpty()) {
                qFilter.and("id", "not in", pks);
            }
            Map<Object, DynamicObject> tracks = BusinessDataServiceHelper.loadFromCache(
                    "bd_tracknumber",
                    "id,number,name,createorg,sourcebilltype,sourcebillid,sourcebillno,sourcebillentryid,"
                            + "sourcebillentryseq,trackstatus,enable"
                    , new QFilter[]{qFilter});
            for (Map.Entry<Object, DynamicObject> entry : tracks.entrySet()) {
                trackNumber2trackObj.put(entry.getValue().getString("number"), entry.getValue());
            }
        }
    }

    /**
     * Returns the master record when the material's masterid field holds an object, and otherwise
     * the material itself, so rule attributes are read from the master data.
     */
    private DynamicObject getMaterialBaseInfo(DynamicObject master) {
        if (master.get("masterid") instanceof DynamicObject) {
            master = master.getDynamicObject("masterid");
        }
        return master;
    }

    /**
     * 修改跟踪号
     *
     * @param trackNumbers 修改的单据行的id、修改后的跟踪号 id,trackno
     * @throws KDException the kd exception
     */
    public void updateTrackNumber(Map<String, Map<String, Object>> trackNumbers) throws KDException {
        // Each key is a source entry id, and each value holds tnnumber and sourcebillentryreq. A
        // record is rewritten when either value differs from its stored number or from its
        // sourcebillentryseq read as a string, so a non-string value always counts as different.
        // Entry ids with no stored record are ignored.
        if (trackNumbers == null || trackNumbers.size() < 1) {
            return;
        }

        List<String> entryIds = new ArrayList<>(trackNumbers.size());
        for (Map.Entry<String, Map<String, Object>> entry : trackNumbers.entrySet()) {
            entryIds.add(entry.getKey());
        }

        QFilter[] filters = new QFilter[]{new QFilter("sourcebillentryid", "in", entryIds)};
        DynamicObject[] objects = BusinessDataServiceHelper.load("bd_tracknumber",
                "id,number,createorg,sourcebilltype,sourcebillno,sourcebillentryid,"
                        + "sourcebillentryseq,trackstatus,enable", filters);

        List<DynamicObject> tns = new ArrayList<>(16);
        Map<String, Object> tnInfo = new HashMap<>();
        for (DynamicObject obj : objects) {
            tnInfo = trackNumbers.get(obj.getString("sourcebillentryid"));
            if (tnInfo != null && (!tnInfo.get("tnnumber").equals(obj.getString("number"))
                    || !tnInfo.get("sourcebillentryreq").equals(obj.getString("sourcebillentryseq")))) {
                obj.set("number", tnInfo.get("tnnumber"));
                obj.set("sourcebillentryseq", tnInfo.get("sourcebillentryreq"));
                tns.add(obj);
            }
        }

        DynamicObject[] objs = new DynamicObject[tns.size()];
        // Runs even when no record changed, passing an empty array.
        SaveServiceHelper.update(tns.toArray(objs));
        return;
    }

    /**
     * 删除跟踪号
     *
     * @param sourceBillEntryId 删除的单据行的id
     * @throws KDException the kd exception
     */
    public String deleteTrackNumber(List<String> sourceBillEntryId) throws KDException {
        // Returns null in every case. Empty input, or no stored record for the given entry ids,
        // returns before anything is touched.
        if (sourceBillEntryId == null || sourceBillEntryId.size() < 1) {
            return null;
        }

        QFilter[] filters = new QFilter[]{new QFilter("sourcebillentryid", "in", sourceBillEntryId)};
        DynamicObject[] objects = BusinessDataServiceHelper.load("bd_tracknumber",
                "id,number,createorg,sourcebilltype,sourcebillid,sourcebillno,sourcebillentryid,"
                        + "sourcebillentryseq,trackstatus,enable", filters);

        if (objects == null || objects.length == 0) {
            return null;
        }

        List<Object> toDelPks = new ArrayList<>(objects.length);

        Map<Object, DynamicObject> mapTN = new HashMap<>(objects.length);

        for (DynamicObject obj : objects) {
            toDelPks.add(obj.getPkValue());
            mapTN.put(obj.getPkValue(), obj);
        }

        // Asks the reference checker which of the records are used elsewhere, using the entity
        // type of the first record. The keys of its result are treated as the referenced primary
        // keys.
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        List<Object> refTrackNums = new ArrayList<>(16);
        if (objects != null && toDelPks != null && objects[0] != null && toDelPks.size() > 0) {
            Map refrenceResult = checker.checkRef((BasedataEntityType) objects[0].getDataEntityType(),
                    toDelPks.toArray());
            if (refrenceResult.size() > 0) {
                for (Iterator iterator = refrenceResult.keySet().iterator(); iterator.hasNext(); ) {
                    refTrackNums.add(iterator.next());
                }
            }
        }

        // Unreferenced records are deleted, while referenced ones are kept and given trackstatus
        // '1' instead.
        toDelPks.removeAll(refTrackNums);
        DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("bd_tracknumber"), toDelPks.toArray());

        if (refTrackNums.size() > 0) {
            List<DynamicObject> updateTrackNumbers = new ArrayList<>(refTrackNums.size());
            for (int i = 0; i < refTrackNums.size(); i++) {
                DynamicObject tn = mapTN.get(refTrackNums.get(i));
                tn.set("trackstatus", '1');
                updateTrackNumbers.add(tn);
            }
            if (updateTrackNumbers.size() > 0) {
                DynamicObject[] objs = new DynamicObject[updateTrackNumbers.size()];
                SaveServiceHelper.update(updateTrackNumbers.toArray(objs));
            }
        }

        return null;

    }

    /**
     * Wraps getSnCodeNum so that any failure, including an invalid rule reported as
     * KDBizException, is logged and turns into an empty list instead of an exception.
     */
    private List<String> getSns(DynamicObject dataEntity, List<DynamicObject> updateEntrys, Map<String, Object> param) {
        List<String> listSns = new ArrayList<>(16);
        try {
            listSns = getSnCodeNum(dataEntity, updateEntrys, param);
        } catch (Exception e) {
            //跟踪号编码生成有误，请仔细检查跟踪号编码规则。
            log.error(ResManager.loadKDString("跟踪号编码生成有误，请仔细检查跟踪号编码规则。", "TrackNumberProcessor_1",
                    "bd-sbd-business"), e);
        }
        return listSns;
    }

    /**
     * Asks the database for size new long ids for table t_bd_tracknumber, one per record to
     * create.
     */
    private long[] getIds(int size) {
        return DB.genLongIds("t_bd_tracknumber", size);
    }

    /**
     * 批量生成跟踪号.
     */
    public List<String> getSnCodeNum(DynamicObject dataEntity, List<DynamicObject> updateEntrys,
                                     Map<String, Object> returnParam) {
        // Passing null for entrys makes getLotPropValue read entry attributes from the bill's own
        // collections.
        return getSnCodeNum(dataEntity, null, updateEntrys, returnParam);
    }

    /**
     * 批量生成编码，分录属性取自 entrys（为空时取单据上的分录）.
     */
    public List<String> getSnCodeNum(DynamicObject dataEntity, DynamicObjectCollection entrys,
                                     List<DynamicObject> updateEntrys, Map<String, Object> returnParam) {
        // returnParam must carry snrule, material, materialColName and size.
        DynamicObject snRule = (DynamicObject) returnParam.get("snrule");
        DynamicObject material = (DynamicObject) returnParam.get("material");
        String materialColName = returnParam.get("materialColName").toString();
        String[] materialCols = materialColName.split("\\.");
        int size = (Integer) returnParam.get("size");

        // The full rule is reloaded by id. Its entry rows give the attribute ids in code order,
        // and ruleEntryMap indexes each row by the string form of its attribute id.
        DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(snRule.getPkValue(), "bd_lotcoderule");
        Map<String, DynamicObject> ruleEntryMap = new HashMap<>();

        DynamicObjectCollection lotCodeRuleEntry = codeRule.getDynamicObjectCollection("entryentity");

        List<Object> lotItemIds = new ArrayList<>();
        for (DynamicObject row : lotCodeRuleEntry) {
            lotItemIds.add(row.get("lotprop.id"));

            ruleEntryMap.put(row.getString("lotprop.id"), row);
        }

        List<String> snNums = new ArrayList<>(size);
        // One code is produced per element of updateEntrys, in order. A null element stands for
        // the header, uses seq 1 and keeps the header material.
        for (DynamicObject entry : updateEntrys) {
            if (entry != null && materialCols.length > 1) {
                material = getMaterialBaseInfo(entry.getDynamicObject(materialCols[1]));
            }

            LotCodeRuleInfo codeInfo = buildCodeInfo(entry == null ? 1 : entry.getInt("seq"),
                    lotItemIds, ruleEntryMap, dataEntity, entrys, material, codeRule);

            // Rule id, the matnumonly flag and the material id select the serial counter in
            // setMaxSerialNum.
            codeInfo.setRuleId(codeRule.get("id"));
            codeInfo.setMatNumOnly(codeRule.getBoolean("matnumonly"));
            codeInfo.setMaterialId(material.get("id"));

            Map<Integer, LotCodeRuleInfo> codeRuleMap = new HashMap<>();
            codeRuleMap.put(0, codeInfo);
            Map<String, List<Integer>> propSeqMap = new HashMap<>();

            // A code marked invalid aborts the whole batch with its collected messages.
            if (codeInfo.isRight()) {
                List<Integer> seqs = new ArrayList<>(1);
                seqs.add(0);
                propSeqMap.put(codeRule.getString("id"), seqs);

                Integer serialNum = 0;
                if (codeInfo.isHaveSerial()) {
                    // Holds the distributed lock while the counter is read, advanced and saved, so
                    // concurrent callers do not reserve the same serial. codeRuleMap and
                    // propSeqMap carry just this one code, at index 0.
                    try (DLock lock = DLock.create("bd/sbd/sncoderule")) {
                        lock.lock();

                        try {
                            serialNum = setMaxSerialNum(codeRuleMap, (List) propSeqMap.values().iterator().next());
                        } catch (Exception ex) {
                            throw new KDBizException(ex.getMessage());
                        }
                    }
                }

                StringBuilder numsb = new StringBuilder();
                numsb.setLength(0);
                // Joins the entry values in rule order, skipping empty ones, and puts each row's
                // own split sign in front of its value when something was appended before. For
                // example, CONST TN with sign -, SEQ with sign - on row 3, and a serial with
                // reserved start 0, step 1 and length 4 give TN-3-0001.
                for (LotCodeRuleEntryInfo row : codeInfo.getEntry()) {
                    if (StringUtils.isEmpty(row.getPropValue())) {
                        continue;
                    }

                    if (numsb.length() > 0) {
                        numsb.append(row.getSplitsign());
                    }

                    // Sequence entries append the row's raw seq, not the use-mode value built in
                    // buildCodeInfo; that value only decides whether the entry is kept.
                    if (row.getPropType() == LotCodeItemTypeEnum.SEQ) {
                        numsb.append(entry == null ? (Object) 1 : entry.get("seq"));
                    } else if (row.getPropType() == LotCodeItemTypeEnum.SERIALNUM) {
                        // The step is added before formatting, so a reserved start of 0 with step
                        // 1 and length 4 yields 0001, and a value longer than length is not cut.
                        serialNum = serialNum + codeInfo.getStep();
                        String seNum = serialNum.toString();
                        int max = codeInfo.getLenth() - seNum.length();
                        for (int j = 0; j < max; j++) {
                            numsb.append('0');
                        }
                        numsb.append(seNum);
                    } else {
                        numsb.append(row.getPropValue());
                    }
                }
                snNums.add(numsb.toString());
            } else {
                throw new KDBizException(codeInfo.getMsg());
            }
        }
        return snNums;
    }

    //构建批号编码规则所需要的数据结构
    private LotCodeRuleInfo buildCodeInfo(int seq, List<Object> lotItemIds, Map<String, DynamicObject> ruleEntryMap,
                                          DynamicObject dataEntity, DynamicObjectCollection entrys,
                                          DynamicObject material, DynamicObject lotCodeRule) {
        // Returns one entry per rule attribute in rule order, except text or date attributes that
        // are blank where blanks are not allowed. A lookup failure or a disallowed blank sets
        // isRight to false and appends a message instead of throwing.
        LotCodeRuleInfo codeInfo = new LotCodeRuleInfo();

        // The bill's entity name selects which of an attribute's bill mappings applies.
        String entityType = dataEntity.getDataEntityType().getName();

        Map<Object, DynamicObject> items = getLotCodeItems(lotItemIds.toArray());
        for (Object id : lotItemIds) {
            DynamicObject item = items.get(id);
            String type = item.getString("type");

            Object pvalue = "";
            String endValue = "";
            DynamicObject ruleRow = ruleEntryMap.get(id.toString());

            LotCodeItemTypeEnum iEnum = LotCodeItemTypeEnum.getLotCodeItemTypeEnumByValue(type);
            // TXT and DATE read a bill field, SEQ uses the row sequence, SERIALNUM records the
            // counter settings and takes the start value, and CONST takes the setting value; other
            // types give an empty string.
            switch (iEnum) {
                case TXT:
                // FALL THROUGH
                case DATE:
                    DynamicObjectCollection itemEntry = item.getDynamicObjectCollection("entryentity");
                    // Only the first mapping row for this bill type is used. Without one, pvalue
                    // stays an empty string and counts as blank.
                    for (DynamicObject irow : itemEntry) {
                        if (!irow.getString("appbill.id").equals(entityType)) {
                            continue;
                        }

                        String prop = irow.getString("billfieldid");

                        try {
                            pvalue = getLotPropValue(dataEntity, entrys, seq, prop, irow);
                        } catch (KDBizException e) {
                            codeInfo.setRight(false);
                            codeInfo.appendMsg(e.getMessage());
                        }
                        break;
                    }

                    // A blank value either invalidates the code with a message, skipping the
                    // entry, or, when isnullgenlot allows it, adds an empty entry that
                    // getSnCodeNum later leaves out.
                    if (pvalue == null || StringUtils.isEmpty(pvalue.toString().trim())) {
                        //属性取值为空且不允许空值生成时，跳过该属性并记录提示
                        if (!item.getBoolean("isnullgenlot")) {
                            codeInfo.setRight(false);
                            codeInfo.appendMsg(ResManager.loadKDString(
                                    "物料“{0}”的供应链编码规则，没有获取到“{1}”属性。",
                                    "LotCodeRuleProcessor_1", "bd-sbd-business",
                                    new Object[]{getMatName(material), item.getString("name")}));
                            continue;
                        }

                        endValue = "";
                        break;
                    }

                    if (iEnum == LotCodeItemTypeEnum.DATE) {
                        // Dates are formatted with the rule row's SimpleDateFormat pattern, and
                        // text goes through delUseMode to be cut or padded.
                        String format = ruleEntryMap.get(id.toString()).getString("format");
                        SimpleDateFormat sdf = new SimpleDateFormat(format);
                        endValue = sdf.format(pvalue);
                    } else {
                        endValue = delUseMode(pvalue.toString(), ruleRow);
                    }
                    break;
                case SEQ:
                    endValue = delUseMode(String.valueOf(seq), ruleRow);
                    break;
                case SERIALNUM:
                    // No break here: after recording start, length and step, the serial entry
                    // falls into CONST. Its value becomes the setting value, which keeps it in the
                    // code when non-empty.
                    codeInfo.setHaveSerial(true);
                    codeInfo.setSettingValue(ruleRow.getString("settingvalue"));
                    codeInfo.setLenth(ruleRow.getInt("length"));
                    codeInfo.setStep(ruleRow.getInt("step"));
                case CONST:
                    endValue = ruleRow.getString("settingvalue");
                    break;
                default:
                    break;
            }

            // Letter case is applied after the value is fixed; DATE values keep their case.
            endValue = delString2LowUp(endValue, iEnum, ruleRow.getString("formatvalue"));

            //封装编码规则实体
            LotCodeRuleEntryInfo entryInfo = new LotCodeRuleEntryInfo(seq, ruleRow.getString("entrysplitsign"),
                    iEnum, endValue, ruleRow.getBoolean("isnumaccord"));

            codeInfo.getEntry().add(entryInfo);
            codeInfo.setSeq(seq);
        }

        // propCol concatenates the values of entries flagged isnumaccord. setMaxSerialNum uses it
        // to keep a separate counter for each combination of those values.
        if (codeInfo.isRight()) {
            StringBuilder sb = new StringBuilder();
            for (LotCodeRuleEntryInfo entry : codeInfo.getEntry()) {
                if (entry.isNumAccord()) {
                    sb.append(entry.getPropValue());
                }
            }
            codeInfo.setPropCol(sb.toString());
        }

        return codeInfo;
    }

    //读取当前最大流水号并按步长预占，返回起始流水号
    private Integer setMaxSerialNum(Map<Integer, LotCodeRuleInfo> lotCodeRuleMap, List<Integer> seqs) {
        // Only the rule of the first listed seq is used. The counter record is matched by rule, by
        // material when matNumOnly is set, and by propCol when it is not empty.
        LotCodeRuleInfo info = lotCodeRuleMap.get(seqs.get(0));

        List<QFilter> qfilters = new ArrayList<>();
        qfilters.add(new QFilter("lotcoderule", "=", info.getRuleId()));

        if (info.isMatNumOnly()) {
            qfilters.add(new QFilter("material", "=", info.getMaterialId()));
        }

        if (StringUtils.isNotEmpty(info.getPropCol())) {
            qfilters.add(new QFilter("accordprop", "=", info.getPropCol()));
        }

        DynamicObject maxSerialEntity = BusinessDataServiceHelper.loadSingle("bd_lotcoderule_maxserial",
                "id,maxserial", qfilters.toArray(new QFilter[qfilters.size()]));
        Integer serialNum = 0;
        // A missing counter starts at the setting value minus step, so the first code gets the
        // setting value itself: setting 1 and step 1 return 0, and the caller emits 1. The setting
        // value must parse as an integer.
        if (maxSerialEntity == null) {
            maxSerialEntity = new DynamicObject(
                    MetadataServiceHelper.getDataEntityType("bd_lotcoderule_maxserial"));
            serialNum = Integer.parseInt(info.getSettingValue()) - info.getStep();

            maxSerialEntity.set("lotcoderule", info.getRuleId());
            maxSerialEntity.set("material", info.getMaterialId());
            maxSerialEntity.set("accordprop", info.getPropCol());
        } else {
            serialNum = maxSerialEntity.getInt("maxserial");
        }

        // Reserves step times the number of codes. For example, start 7, step 2 and one code save
        // 9 and return 7, and the caller then emits 9.
        int maxSerialNum = serialNum + info.getStep() * seqs.size();
        maxSerialEntity.set("maxserial", maxSerialNum);
        SaveServiceHelper.save(new DynamicObject[]{maxSerialEntity});
        return serialNum;
    }

    /**
     * Loads the attribute definitions for the given ids, keyed by id, through the cached loader.
     */
    private Map<Object, DynamicObject> getLotCodeItems(Object[] ids) {
        Map<Object, DynamicObject> result =
                BusinessDataServiceHelper.loadFromCache(ids, "bd_lotcodeitem");
        return result;
    }

    /*
     * 根据批号规则中属性的配置，获取相对应的字段/子单据字段的值
     * @param dataEntity 单据主体 entryentityid=="" 或entryentityid==null时使用
     * @param entrys 单据子体 
     * @param prop 获取属性值字段
     * @param irow 批号属性单据分录 
     */
    private Object getLotPropValue(DynamicObject dataEntity, DynamicObjectCollection entrys, int seq, String prop,
                                   DynamicObject irow) {
        // An attribute row with an entry key reads its field from row seq - 1 of that entry
        // collection, so seq 3 reads index 2. Without a key, the field is read from the bill
        // header.
        String key = irow.getString("entryentityid");
        if (StringUtils.isNotEmpty(key)) {
            // When the key equals entryEntityKey, a two-part path starting with materialKey, such
            // as material.name, is rewritten to material.masterid.name so the value comes from the
            // material master.
            if (key.equals(entryEntityKey)) {
                //物料字段改为取其主档上的属性
                if (prop.indexOf(".") > 0 && prop.indexOf(materialKey) == 0) {
                    String[] props = prop.split("\\.");
                    if (props.length == 2) {
                        prop = props[0] + ".masterid." + props[1];
                    }
                }
                // The bill's own collection named by the key replaces the entrys argument whenever
                // the bill type has that property.
                if (dataEntity.getDataEntityType().getProperties().get(key) != null) {
                    entrys = dataEntity.getDynamicObjectCollection(key);
                }
                try {
                    // Any failure, such as a row index beyond the collection, is reported as a
                    // KDBizException naming the field, which buildCodeInfo collects as a message.
                    return entrys.get(seq - 1).get(prop);
                } catch (Exception e) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("批号属性解析错误，请检查批号属性%1$s字段设置是否正确。",
                                    "TrackNumberProcessor_5", "bd-sbd-business"), prop));
                }
            }
            //获取分录属性
            if (dataEntity.getDataEntityType().getProperties().get(key) != null) {
                entrys = dataEntity.getDynamicObjectCollection(key);
            }
            // An empty collection yields an empty string, which buildCodeInfo treats as a blank
            // value.
            if (entrys.size() > 0) {
                try {
                    return entrys.get(seq - 1).get(prop);
                } catch (Exception e) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("批号属性解析错误，请检查批号属性%1$s字段设置是否正确。",
                                    "TrackNumberProcessor_5", "bd-sbd-business"), prop));
                }
            } else {
                return "";
            }
        }
        try {
            return dataEntity.get(prop);
        } catch (Exception e) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("批号属性解析错误，请检查批号属性%1$s字段设置是否正确。",
                            "TrackNumberProcessor_5", "bd-sbd-business"), prop));
        }
    }

    /**
     * Returns the id of a DynamicObject, the value of a Long, and 0 for null or any other type; an
     * Integer 5, for instance, gives 0. Callers treat 0 as no value.
     */
    public Long getDataId(Object object) {
        Long dataid = 0L;
        if (object instanceof DynamicObject) {
            DynamicObject data = (DynamicObject) object;
            dataid = data.getLong("id");
        } else if (object instanceof Long) {
            dataid = (Long) object;
        }
        return dataid;

    }


    /**
     * Inventory-info materials take the name from their master record, while other material
     * objects use their own name; the result appears only in the blank-attribute message.
     */
    private String getMatName(DynamicObject material) {
        return material.getDynamicObjectType().getName().equals("bd_materialinventoryinfo")
                ? material.getString("masterid.name")
                : material.getString("name");
    }

    /**
     * Fits an attribute value to the rule row's length according to attusingmode. CUT trims or
     * pads, TOTAL keeps the value, and any other mode gives an empty string.
     */
    private String delUseMode(String value, DynamicObject ruleRow) {
        String result = "";
        int ruleLength = ruleRow.getInt("length");
        UseModeEnum useMode = UseModeEnum.getUseModeEnumEnumByValue(ruleRow.getString("attusingmode"));
        switch (useMode) {
            case CUT:
                //属性长度等于规则的长度
                StringBuilder endString = null;
                if (value.length() == ruleLength) {
                    result = value;
                } else if (value.length() > ruleRow.getInt("length")) {
                    //切取
                    if (ruleRow.getBoolean("cutstyle")) {
                        // cutstyle true keeps the leading characters and false the trailing ones:
                        // ABCDEFG with length 4 gives ABCD or DEFG.
                        result = value.substring(0, ruleLength);
                    } else {
                        result = (value.substring(value.length() - ruleLength, value.length()));
                    }
                } else {
                    //补充
                    endString = new StringBuilder();
                    // addchar is added once per missing character. addstyle true pads after the
                    // value and false before it: 12 with length 5 and addchar 0 gives 12000 or
                    // 00012.
                    String settingvalue = ruleRow.getString("addchar");
                    for (int i = 0; i < ruleLength - value.length(); i++) {
                        endString.append(settingvalue);
                    }

                    if (ruleRow.getBoolean("addstyle")) {
                        StringBuilder re = new StringBuilder();
                        result = re.append(value).append(endString).toString();
                    } else {
                        StringBuilder re = new StringBuilder();
                        result = re.append(endString).append(value).toString();
                    }
                }
                break;
            case TOTAL:
                result = value;
                break;
            default:
                //do nothing
                break;
        }

        return result;
    }

    /**
     * 编码规则分录的示例数据：文本取属性名称，日期取当前日期，行号为1，流水号为起始值.
     */
    public String buildExampleData(DynamicObjectCollection entrys) {
        // Rows without an attribute are skipped, and values are joined with each later row's split
        // sign, as in getSnCodeNum.
        StringBuilder example = new StringBuilder();
        for (DynamicObject ruleRow : entrys) {
            DynamicObject item = ruleRow.getDynamicObject("lotprop");
            if (item == null) {
                continue;
            }
            LotCodeItemTypeEnum iEnum = LotCodeItemTypeEnum.getLotCodeItemTypeEnumByValue(item.getString("type"));
            String endValue;
            switch (iEnum) {
                case DATE:
                    endValue = new SimpleDateFormat(ruleRow.getString("format")).format(new java.util.Date());
                    break;
                case SEQ:
                    endValue = delUseMode("1", ruleRow);
                    break;
                // The preview serial is the setting value left-padded with zeros, which matches
                // the first code a fresh counter produces.
                case SERIALNUM:
                    StringBuilder serial = new StringBuilder(ruleRow.getString("settingvalue"));
                    while (serial.length() < ruleRow.getInt("length")) {
                        serial.insert(0, '0');
                    }
                    endValue = serial.toString();
                    break;
                case CONST:
                    endValue = ruleRow.getString("settingvalue");
                    break;
                default:
                    // Text attributes show the attribute name, cut or padded by delUseMode.
                    endValue = delUseMode(item.getString("name"), ruleRow);
                    break;
            }
            endValue = delString2LowUp(endValue, iEnum, ruleRow.getString("formatvalue"));
            // Empty values are left out, as in code generation.
            if (StringUtils.isEmpty(endValue)) {
                continue;
            }
            if (example.length() > 0) {
                example.append(ruleRow.getString("entrysplitsign"));
            }
            example.append(endValue);
        }
        return example.toString();
    }

    private String delString2LowUp(String endValue, LotCodeItemTypeEnum iEnum, String formatvalue) {
        // An empty format, a DATE type or an unknown format code returns the value unchanged.
        if (StringUtils.isNotEmpty(formatvalue)) {
            switch (iEnum) {
                case DATE:
                    break;
                default:
                    LotCodeFormatEnum key = LotCodeFormatEnum.getLotCodeFormatEnumByValue(formatvalue);
                    if (key != null) {
                        switch (key) {
                            case LOW:
                                endValue = endValue.toLowerCase();
                                break;
                            case UP:
                                endValue = endValue.toUpperCase();
                                break;
                            default:
                                //--nothing
                                break;
                        }
                    }
                    break;
            }
        }
        return endValue;
    }

    /**
     * 取用于 useField（useintracknumber 跟踪号、useinlot 批号）且已启用的编码规则.
     */
    public DynamicObject getRule(String useField)
    {
        // If several enabled rules are marked for that use, the last in the returned map's
        // iteration order is used.
        DynamicObject rule = null;
        // Both filters compare against the character '1', selecting enabled rules flagged for
        // useField; null is returned when none match.
        QFilter qFilter2 = new QFilter(useField, "=", '1');
        QFilter qFilter3 = new QFilter("enable", "=", '1');
        Map<Object, DynamicObject> mapRule =
                BusinessDataServiceHelper.loadFromCache("bd_lotcoderule",
                        new QFilter[]{qFilter2, qFilter3});
        if (mapRule == null || mapRule.size() < 1) {
            return null;
        }

        for (Object value : mapRule.values()) {
            rule = (DynamicObject) value;
        }

        return rule;
    }
}
