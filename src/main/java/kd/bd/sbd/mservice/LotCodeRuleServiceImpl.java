/*
 * Implements the lot code rule service by delegating to a TrackNumberProcessor. Both public
 * getLotCode overloads lead to a private method. It loads the rule for "useinlot", passes the
 * first row's material and the row count to the processor, and pairs the returned numbers with
 * each row's seq. getSnCodeNum instead loads each listed bd_lotcoderule and asks for one batch per
 * rule. buildExampleData forwards directly to the processor.
 */
package kd.bd.sbd.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.business.helper.TrackNumberProcessor;
import kd.bd.sbd.mservice.api.LotCodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 编码规则服务：批号、序列号由 TrackNumberProcessor 按编码规则生成
 */
public class LotCodeRuleServiceImpl implements LotCodeRuleService {

    /**
     * One processor per service instance, shared by every call on that instance.
     */
    private final TrackNumberProcessor processor = new TrackNumberProcessor();

    @Override
    public Map<Integer, String> getLotCode(DynamicObject dataEntity, Map<String, String> entityEntry) throws KDException {
        String entryKey = entityEntry.get("entry");
        // Reads the entry collection from the bill using the map's "entry" value. The collection
        // argument is passed as null, so the processor receives only the rows.
        return getLotCode(dataEntity, null, dataEntity.getDynamicObjectCollection(entryKey), entryKey);
    }

    @Override
    public Map<Integer, String> getLotCode(DynamicObject dataEntity, DynamicObjectCollection entryDate,
            Map<String, String> entityEntry) throws KDException {
        // The given collection serves both as the entry collection and as the rows to number.
        return getLotCode(dataEntity, entryDate, entryDate, entityEntry.get("entry"));
    }

    //按批号规则为每一行生成批号，{行号:批号}
    private Map<Integer, String> getLotCode(DynamicObject dataEntity, DynamicObjectCollection entrys,
            List<DynamicObject> rows, String entryKey) {
        Map<Integer, String> lotCodes = new LinkedHashMap<>(16);
        // Missing or empty rows return an empty map without looking up a rule.
        if (rows == null || rows.isEmpty()) {
            return lotCodes;
        }
        DynamicObject rule = processor.getRule("useinlot");
        if (rule == null) {
            throw new KDBizException(ResManager.loadKDString("没有可用于批号的编码规则。", "LotCodeRuleServiceImpl_0",
                    "bd-sbd-mservice"));
        }
        Map<String, Object> param = new HashMap<>(4);
        param.put("snrule", rule);
        // Only the first row's material is passed, for the whole batch.
        param.put("material", rows.get(0).getDynamicObject("material"));
        param.put("size", rows.size());
        param.put("materialColName", entryKey + ".material");
        // The rows are copied into a new list for the call. The returned numbers are matched to
        // rows by position, so the list needs at least one number per row.
        List<String> numbers = processor.getSnCodeNum(dataEntity, entrys, new ArrayList<>(rows), param);
        for (int i = 0; i < rows.size(); i++) {
            // Rows with equal seq overwrite each other, keeping the later number. For example,
            // rows with seq 1 and 2 and numbers L1 and L2 give {1: L1, 2: L2}.
            lotCodes.put(rows.get(i).getInt("seq"), numbers.get(i));
        }
        return lotCodes;
    }

    @Override
    public List<String> getSnCodeNum(DynamicObject dataEntity, Map<String, Object> snAndIds) throws KDException {
        // snNumber may be any object whose text is an integer, such as 3 or "3", and ids must be
        // Iterable.
        int snNumber = Integer.parseInt(snAndIds.get("snNumber").toString());
        List<String> sns = new ArrayList<>(16);
        for (Object ruleId : (Iterable<?>) snAndIds.get("ids")) {
            Map<String, Object> param = new HashMap<>(4);
            param.put("snrule", BusinessDataServiceHelper.loadSingle(ruleId, "bd_lotcoderule"));
            param.put("material", dataEntity.getDynamicObject("material"));
            param.put("size", snNumber);
            param.put("materialColName", "material");
            // Passes a list of snNumber null rows, so each rule is asked for snNumber codes.
            // Results for all rules are appended in the order of ids.
            sns.addAll(processor.getSnCodeNum(dataEntity, Collections.nCopies(snNumber, (DynamicObject) null), param));
        }
        return sns;
    }

    @Override
    public String buildExampleData(DynamicObjectCollection entrys) {
        return processor.buildExampleData(entrys);
    }
}
