/*
 * Merges preset manufacturing strategy configuration rows into stored bd_manustrconfig records,
 * then saves them and removes the per-account cache entry. The preset record is read as one Base64
 * line from a classpath resource, found by its key line, then deserialized and cloned. initMrpData
 * compares each preset entry row with the record's rows by bill type number and by the GZ007
 * value, or by the GZ004 and GZ005 values together. Matching rows take the preset values. Rows of
 * the same bill type that match no preset row are deleted, and a preset row that matches nothing
 * is appended as a new row.
 */
package kd.bd.sbd.business.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

public class ManuStrategyConfigInitHelper {
    private static final Log log = LogFactory.getLog(ManuStrategyConfigInitHelper.class);

    public final static Long sys001Id = 1302924461527322624L;
    /**
     * Records with this id are merged with the preset stored under the
     * ManuStrategyConfigNewBase64Cache key instead of the default preset.
     */
    public final static Long sys001newId = 2157405072080813056L;

    public final static String BD_MANUSTRCONFIG = "bd_manustrconfig";
    public final static String ENTRYENTITY = "entryentity";
    public final static String BILLENTITY = "billentity";
    public final static String SUBENTRYENTITY = "subentryentity";
    public final static String GZ004 = "GZ004";// 需求参数取值方式
    public final static String GZ005 = "GZ005";// 安全库存取值方式
    public final static String GZ007 = "GZ007";// 齐套检查基础

    private static final String MANUSTR_CONFIG_REGION = "MANUSTR_CONFIG";

    /**
     * Distributed cache for the MANUSTR_CONFIG region; this class only removes from it the key
     * built by getManustrConfigBilltype, after saving.
     */
    private static DistributeSessionlessCache cache =
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(MANUSTR_CONFIG_REGION);

    private static final String MANUSTR_CONFIG = "MANUSTR_CONFIG_";

    public static final String DATA_MANUSTR_CONFIG_REGION_BILLTYPE = MANUSTR_CONFIG + "BILLTYPE";

    /**
     * 初期化Mrp数据
     *
     * @param ids 制造参数配置表数据id
     */
    public synchronized static void initMrpData(List<Object> ids) {
        // Static synchronization serializes merges within one JVM; an empty id list returns before
        // any metadata or resource is read, so nothing is saved or evicted.
        if (ids.isEmpty()) {
            return;
        }
        MainEntityType dt = MetadataServiceHelper.getDataEntityType(BD_MANUSTRCONFIG);
        // The default preset is read once per call and shared by all records except the one whose
        // id is sys001newId, which gets its own freshly read preset.
        DynamicObject sys001Data = getPresetData("ManuStrategyConfigBase64Cache", dt);// 025默认初始化数据
        DynamicObject[] datas = BusinessDataServiceHelper.load(ids.toArray(), dt);
        for (DynamicObject data : datas) {
            DynamicObject sysData = sys001Data;
            Long id = data.getLong("id");
            if (sys001newId.equals(id)) {
                sysData = getPresetData("ManuStrategyConfigNewBase64Cache", dt);
            }
            // The clone keeps the rows as they were before this merge, so comparisons use original
            // values while new rows are appended to the live collections.
            DynamicObject copyData = (DynamicObject)OrmUtils.clone(data, dt, true, true);
            DynamicObjectCollection sysEntrys = sysData.getDynamicObjectCollection(ENTRYENTITY);
            
            DynamicObjectCollection entrys = data.getDynamicObjectCollection(ENTRYENTITY);// 制造参数配置表中实际配置行
            DynamicObjectCollection copyEntrys = copyData.getDynamicObjectCollection(ENTRYENTITY);// 原始数据制造参数配置表中实际配置行

            Set<DynamicObject> removeEntrys = new HashSet<>(16);// 待删除数据行
            List<DynamicObject> matchEntrys = new ArrayList<>(16);// 已更新数据行

            for (DynamicObject sysEntry : sysEntrys) {
                // When the record has no rows, the first preset row is appended here; entrys is
                // then no longer empty, so each later preset row takes the else branch. There the
                // empty snapshot copyEntrys yields no match, and setNewEntry appends that row too,
                // so every preset row is added.
                if (entrys.isEmpty()) {
                    setNewEntry(sysEntry, entrys.addNew());
                } else {
                    String sysBillTypeNumber = sysEntry.getDynamicObject(BILLENTITY).getString("number");
                    boolean issubEntryMatch = false;// 单据行单据类型匹配后子单据行是否也匹配！
                    DynamicObjectCollection sysSubentryentitys = sysEntry.getDynamicObjectCollection(SUBENTRYENTITY);// 025初始行子单据行
                    Map<String, String> sysFieldMap = getFieldMap(sysSubentryentitys);
                    // Index i is used in both copyEntrys and entrys; they stay aligned because new
                    // rows are only appended after the original ones and removal waits until after
                    // the outer loop.
                    for (int i = 0; i < copyEntrys.size(); i++) {
                        DynamicObject copyEntry = copyEntrys.get(i);
                        DynamicObject entry = entrys.get(i);
                        String billTypeNumber = copyEntry.getDynamicObject(BILLENTITY).getString("number");// 原始单据类型
                        if (sysBillTypeNumber.equals(billTypeNumber)) {
                            // 025初始行单据类型和原始数据单据类型匹配
                            // 只要有一个参数匹配就不再新增
                            DynamicObjectCollection copysubentryentitys =
                                copyEntry.getDynamicObjectCollection(SUBENTRYENTITY);// 原始数据子单据行
                            DynamicObjectCollection subentryentitys =
                                entry.getDynamicObjectCollection(SUBENTRYENTITY);// 系统配置子单据行
                            Map<String, String> fieldMap = getFieldMap(copysubentryentitys);
                            // A row matches when both sides have equal non-null GZ007 values, or
                            // equal non-null GZ004 and GZ005 values; for example, original GZ004=a
                            // and GZ005=b against preset a and b matches even when GZ007 differs.
                            if ((fieldMap.get(GZ007) != null && sysFieldMap.get(GZ007) != null
                                && fieldMap.get(GZ007).equals(sysFieldMap.get(GZ007)))
                                || (fieldMap.get(GZ004) != null && fieldMap.get(GZ005) != null
                                    && sysFieldMap.get(GZ004) != null && sysFieldMap.get(GZ005) != null
                                    && fieldMap.get(GZ004).equals(sysFieldMap.get(GZ004))
                                    && fieldMap.get(GZ005).equals(sysFieldMap.get(GZ005)))) {

                                issubEntryMatch = true;
                                // A row queued for deletion by an earlier non-matching preset row
                                // is kept once any preset row matches it.
                                if (removeEntrys.contains(entry)) {// 选择最匹配的一行
                                    removeEntrys.remove(entry);
                                }
                                matchEntrys.add(entry);
                                // 将025初始行数据更新到原始数据
                                entry.set("domain", sysEntry.get("domain"));
                                entry.set("alonedemandtype", sysEntry.get("alonedemandtype"));
                                entry.set("ischecksave", sysEntry.get("ischecksave"));
                                // 将025初始行子单据行数据更新到原始子单据行数据，原始子单据未更新的行不变，025初始行未更新的行也不变
                                for (DynamicObject sysSubentryentity : sysSubentryentitys) {
                                    String sysDimesion = sysSubentryentity.getString("dimension.number");
                                    boolean isExist = false;
                                    for (int j = 0; j < copysubentryentitys.size(); j++) {
                                        DynamicObject copysubentryentity = copysubentryentitys.get(j);
                                        DynamicObject subentryentity = subentryentitys.get(j);
                                        String dimesion = copysubentryentity.getString("dimension.number");// 原始数据子单据维度
                                        if (dimesion != null && sysDimesion.equals(dimesion)) {
                                            isExist = true;
                                            subentryentity.set("field", sysSubentryentity.get("field"));
                                            break;
                                        }
                                    }
                                    if (!isExist) {
                                        DynamicObject subentryentity = subentryentitys.addNew();
                                        subentryentity.set("dimension", sysSubentryentity.get("dimension"));
                                        subentryentity.set("field", sysSubentryentity.get("field"));
                                    }
                                }

                            } else {
                                // A row of the same bill type that fails the parameter test is
                                // queued for deletion unless an earlier preset row already matched
                                // it; rows whose bill type equals no preset bill type are never
                                // touched.
                                if (!matchEntrys.contains(entry)) {
                                    removeEntrys.add(entry);
                                }
                            }

                        }
                    }

                    // No existing row of this bill type matched, so a full copy of the preset row
                    // is added next to any rows queued for deletion.
                    if (!issubEntryMatch) {
                        setNewEntry(sysEntry, entrys.addNew());
                    }

                }
            }

            // Deletion waits until here so the index alignment between entrys and copyEntrys holds
            // throughout the matching loop.
            entrys.removeAll(removeEntrys);

            long userId = RequestContext.get().getCurrUserId();
            data.set("modifier", userId);
            data.set("modifytime", new Date());

        }

        // All loaded records are saved in one call, and only then is the current account's cache
        // key removed.
        SaveServiceHelper.save(datas);
        String type = getManustrConfigBilltype();
        cache.remove(type);
    }

    /**
     * Appends the current account id to the prefix, so account "100" gives the key
     * MANUSTR_CONFIG_BILLTYPE_100; a null or empty account id raises KDBizException with a
     * localized message instead.
     */
    public static String getManustrConfigBilltype() {
        String acctId = CacheKeyUtil.getAcctId();
        if (acctId == null || acctId.length() == 0) {
            throw new KDBizException(
                ResManager.loadKDString("当前租户为空。", "ManuStrategyConfigInitHelper_0", "bd-sbd-business", new Object[0]));
        }
        return DATA_MANUSTR_CONFIG_REGION_BILLTYPE + "_" + acctId;
    }

    /**
     * 维度-子单据字段 Map
     */
    private static Map<String, String> getFieldMap(DynamicObjectCollection subentryentitys) {
        // Keys are dimension numbers; when two sub-rows share a dimension the later row's field
        // wins, and a sub-row without a dimension is stored under a null key.
        Map<String, String> fieldMap = new HashMap<>(8);
        for (DynamicObject subentryentity : subentryentitys) {
            String dimesion = subentryentity.getString("dimension.number");// 单据类型维度
            fieldMap.put(dimesion, subentryentity.getString("field"));
        }
        return fieldMap;
    }

    /**
     * 025默认数据
     */
    private static void setNewEntry(DynamicObject sysEntry, DynamicObject addNew) {
        // Copies the header values, the bill type and every sub-row of the preset row into the
        // empty new row, so an appended row carries the whole preset configuration.
        addNew.set("domain", sysEntry.get("domain"));
        addNew.set(BILLENTITY, sysEntry.get(BILLENTITY));
        addNew.set("alonedemandtype", sysEntry.get("alonedemandtype"));
        addNew.set("ischecksave", sysEntry.get("ischecksave"));
        DynamicObjectCollection sysSubentryentitys = sysEntry.getDynamicObjectCollection(SUBENTRYENTITY);
        DynamicObjectCollection subentryentitys = addNew.getDynamicObjectCollection(SUBENTRYENTITY);
        for (DynamicObject sysSubentryentity : sysSubentryentitys) {
            DynamicObject subentryentity = subentryentitys.addNew();
            subentryentity.set("dimension", sysSubentryentity.get("dimension"));
            subentryentity.set("field", sysSubentryentity.get("field"));
        }

    }

    /**
     * 初始化制造参数配置表初始数据
     *
     * @param datacCache 列名称
     */
    private static DynamicObject getPresetData(String datacCache, MainEntityType dt) {
        // base64data转动态对象
        String base64 = getInitDataCache(datacCache, "/initManuStrategyConfigData");
        // The resource holds one serialized record per key, and only the first deserialized object
        // is used.
        Object[] deserialize = DynamicObjectSerializeUtil.deserialize(base64, dt);
        DynamicObject newData = (DynamicObject)OrmUtils.clone(deserialize[0], dt, true, true);
        return newData;
    }

    /**
     * 缓存初始化制造参数配置表初始数据
     *
     * @param key 要生成的列名
     * @param filePatch 文件路径
     */
    private static String getInitDataCache(String key, String filePatch) {
        // The resource is read with the platform default charset and must alternate key lines and
        // value lines; all lines are buffered before the search.
        InputStream in = ManuStrategyConfigInitHelper.class.getResourceAsStream(filePatch);
        List<String> strs = new ArrayList<>(6);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = reader.readLine()) != null) {
                strs.add(line);
            }
        } catch (IOException e) {
            // A read error is only logged, and the search then runs over the lines read before the
            // error.
            log.error(e);
        }
        // Stopping at size minus one keeps i + 1 in range, so a key on the last line has no value
        // and yields null, as does a key that never appears; the first occurrence of a key wins.
        for (int i = 0; i < strs.size() - 1; i++) {
            if (StringUtils.equals(key, strs.get(i))) {
                return strs.get(i + 1);
            }
        }
        return null;
    }
}
