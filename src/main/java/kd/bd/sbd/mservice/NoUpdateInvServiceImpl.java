/*
 * Works out which bill fields a bill of type entityType must leave unchanged, keyed per inventory
 * record or per require type. Each key gets either "" or a JSON string {"setnull":[field keys]}.
 * Every public method first requires a bd_manustrconfig row with status C, enable 1 and this bill,
 * then turns that configuration into a map from dimension number to field key. getNoUpdateFields
 * reaches require types through each inventory record's highest-priority manufacturing strategy.
 * getNewNoUpdateFields groups materials by org and delegates to it, while the require-type
 * variants read require types directly.
 */
package kd.bd.sbd.mservice;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.sbd.mservice.api.NoUpdateInvService;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class NoUpdateInvServiceImpl implements NoUpdateInvService {

    /**
     * 不更新单据维度配置表
     */
    private static final String config_entity = "bd_manustrconfig";
    private static final String inv_entity = "bd_materialinventoryinfo";
    private static final String requireType_entity = "bd_requiretype";
    private static final String manustrategy_entity = "bd_manustrategy";

    /**
     * materialSet holds ids matched against the id field of bd_materialinventoryinfo, and every id
     * comes back as a key whose value is "" unless a field list was found for it.
     */
    @Override
    public Map<Object, String> getNoUpdateFields(String entityType, String entryName, Set<Object> materialSet) {
        // 物料为空或单据实体为空时不更新任何字段
        if (materialSet == null || (materialSet != null && materialSet.isEmpty())) {
            return new HashMap<>();
        }
        if (StringUtils.isEmpty(entityType)) {
            return new HashMap<>();
        }
        // 判断config_entity是否存在标准单据配置
        QFilter qf = new QFilter("status", "=", "C");
        QFilter qf1 = new QFilter("enable", "=", "1");
        // qf, qf1 and qf2 are reused by the existence check and both config queries, so all three
        // see the same status, enable and bill-type conditions.
        QFilter qf2 = new QFilter("entryentity.billentity", "=", entityType);
        boolean exists = QueryServiceHelper.exists(config_entity, new QFilter[]{qf, qf1, qf2});
        if (!exists) {
            return new HashMap<>();
        }
        // 获取各字段是否取表体值
        Map<Object, String> map = materialSet.stream().collect(Collectors.toMap(key -> key, value -> ""));
        Map<String, String> fieldMap = new HashMap<>(8);
        DynamicObjectCollection query1 = QueryServiceHelper.query(config_entity,
                "entryentity.id entryid,entryentity.subentryentity.field field",
                new QFilter[]{qf, qf1, qf2, new QFilter("entryentity.subentryentity.dimension.number", "=", "GZ007")});
        // A single entry is picked only when more than one config row carries dimension GZ007.
        // With zero or one row, the later query reads every entry configured for the bill.
        if (query1.size() > 1) {
            MainEntityType appBillMainType = MetadataServiceHelper.getDataEntityType(entityType);
            DataEntityPropertyCollection entry = appBillMainType.getProperties();
            Long id = 0L;
            // The last qualifying row wins. A one-segment header field such as "qty" qualifies
            // directly. "billentry.qty" with entryName "billentry" qualifies when qty is not a
            // sub-entry of that entry. "x.billentry.qty" qualifies because its second segment
            // names the entry.
            for (DynamicObject obj : query1) {
                String string = obj.getString("field");
                String[] split = string.split("[.]");
                if (split.length > 1) {
                    if (split[0].equals(entryName)) {
                        // The cast assumes the property named entryName on the bill is an entry,
                        // which is only reached when a configured field starts with that name.
                        DynamicObjectType propertyType = ((EntryProp) entry.get(entryName)).getDynamicCollectionItemPropertyType();
                        DataEntityPropertyCollection entryProp = propertyType.getProperties();
                        if (!(entryProp.get(split[1]) instanceof SubEntryProp)) {
                            id = obj.getLong("entryid");
                        }
                    } else if (split[1].equals(entryName)) {
                        id = obj.getLong("entryid");
                    }
                } else {
                    id = obj.getLong("entryid");
                }

            }
            // id stays 0 when no row qualified, and then no entry condition is added to qf2.
            if (!id.equals(0L)) {
                qf2.and(new QFilter("entryentity.id", "=", id));
            }
        }
        DynamicObjectCollection query = QueryServiceHelper.query(config_entity,
                "entryentity.id entryid,entryentity.subentryentity.dimension.number dimension,entryentity.subentryentity.field field",
                new QFilter[]{qf, qf1, qf2});
        // Translates configured field paths into field keys. "billentry.material.id" ends in
        // ".id", so the segment before "id" gives "material", while "billentry.lot" gives its last
        // segment "lot". A dimension seen in several rows keeps the key from the last row.
        for (DynamicObject obj : query) {
            String dimension = obj.getString("dimension");
            String field = obj.getString("field");
            String[] split = field.split("[.]");

            if (field.endsWith(".id")) {
                for (int i = 0; i < split.length; i++) {
                    if ("id".equals(split[i])) {
                        fieldMap.put(dimension, split[i - 1]);
                    }
                }
            } else {
                fieldMap.put(dimension, split[split.length - 1]);
            }
        }
        // 调用传入的物料F7拿到存货档案
        QFilter materialQF = new QFilter("id", "in", materialSet);
        Map<Long, Long> manustrategyMap = new HashMap<>(16);
        Map<Long, Integer> lastPriorityMap = new HashMap<>(16);
        // An inventory record can come back in several rows, one per strategy entry in its
        // strategy group, which is why the loop compares priorities per record id.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(inv_entity, inv_entity,
                "id,manustrategygroup,manustrategygroup.entryentity.manustrategy,manustrategygroup.entryentity.priority",
                new QFilter[]{materialQF}, null)) {
            while (dataSet.hasNext()) {
                Row data = dataSet.next();
                Long invId = data.getLong("id");
                Integer priority = data.getInteger("manustrategygroup.entryentity.priority");
                // A missing priority counts as 0. Because the comparison is >= and the starting
                // value is 0, ties go to the later row: priorities 2, 5, 5 for strategies A, B, C
                // keep C.
                if (priority == null) {
                    priority = 0;
                }
                Integer lastPriority = lastPriorityMap.getOrDefault(invId, 0);
                // 选取优先级最大的生产策略用于计算不更新维度
                if (priority >= lastPriority) {
                    manustrategyMap.put(invId, data.getLong("manustrategygroup.entryentity.manustrategy"));
                    lastPriorityMap.put(invId, priority);
                }
            }
        }
        // 获取生产策略的需求类型
        QFilter manustrategyQF = new QFilter("id", "in", manustrategyMap.values());
        // Only strategies whose require type has at least one no-update dimension are loaded, so
        // inventory records on other strategies keep "".
        QFilter invQF = new QFilter("requiretype.noupdateinvdim.id", "!=", 0L);
        DynamicObject[] load = BusinessDataServiceHelper.load(manustrategy_entity, "id,requiretype,requiretype.noupdateinvdim",
                new QFilter[]{manustrategyQF, invQF});
        // 存放各不更新单据维度信息
        List<String> fieldList = new ArrayList<>(2);
        Map<String, List<String>> data = new HashMap<>(1);
        for(DynamicObject material : load){
            Object id = material.get("id");
            // 清空缓存
            fieldList.clear();
            data.clear();
            DynamicObject requiretype = material.getDynamicObject("requiretype");
            // A strategy without a require type adds nothing, leaving its inventory records at "".
            if(requiretype != null){
                for (DynamicObject range : requiretype.getDynamicObjectCollection("noupdateinvdim")) {
                    // Dimensions with no configured field are dropped. With noupdateinvdim numbers
                    // A and B and fieldMap holding only A→lot, the result is {"setnull":["lot"]}.
                    if (fieldMap.get(range.getString("fbasedataid.number")) != null) {
                        fieldList.add(fieldMap.get(range.getString("fbasedataid.number")));
                    }
                }
                // When none of the dimensions maps to a field, no JSON is written and the records
                // keep "".
                if (!fieldList.isEmpty()) {
                    data.put("setnull",fieldList);
                    // 将字段列表转为json作为不更新单据维度结果返回到库存基础信息
                    String jsonString = JSON.toJSONString(data);
                    // Every inventory record led to this strategy gets the fields.
                    for (Map.Entry<Long, Long> inv : manustrategyMap.entrySet()) {
                        if (id.equals(inv.getValue())) {
                            map.put(inv.getKey(), jsonString);
                        }
                    }
                }
            }
        }
        return map;
    }

    @Override
    public Map<String, String> getNewNoUpdateFields(String entityType, String entryName, Map<Object, Set<Object>> orgMaterialMap) {
        // Keys are org id and material id joined as strings, and values are the JSON strings from
        // getNoUpdateFields.
        Map<String, String> result = new HashMap<>();
        if (orgMaterialMap == null || (orgMaterialMap != null && orgMaterialMap.isEmpty())) {
            return result;
        }
        if (StringUtils.isEmpty(entityType)) {
            return result;
        }
        // Each org key must print as a Long, since Long.valueOf parses its toString for the
        // base-data filter. Its set holds material ids that are matched against masterid of
        // inventory records.
        for (Map.Entry<Object, Set<Object>> orgMaterial:orgMaterialMap.entrySet()){
            Object orgId = orgMaterial.getKey();
            Set<Object> materialSet = orgMaterial.getValue();
            // A fresh map per org relates each inventory record id back to its material id.
            Map<Object, Object> materialInvMap = new HashMap<>(16);
            QFilter qf = new QFilter("status", "=", "C");
            QFilter qf1 = new QFilter("enable", "=", "1");
            QFilter qf2 = new QFilter("masterid", "in", materialSet);
            // The org's base-data filter, together with status C and enable 1, limits the lookup
            // to inventory records available to that org.
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter(inv_entity, Long.valueOf(orgId.toString()));
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(NoUpdateInvServiceImpl.class.getName(), inv_entity, "id,masterid", new QFilter[]{qf, qf1, qf2, qFilter}, null)) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    Long materialInvId = next.getLong("id");
                    Long materialId = next.getLong("masterid");
                    materialInvMap.put(materialInvId, materialId);
                }
            }
            // An org with no matching inventory records passes an empty set and gets an empty map
            // back, adding nothing to result.
            Map<Object, String> noUpdateFields = getNoUpdateFields(entityType, entryName, materialInvMap.keySet());
            for (Map.Entry<Object, String> noUpdateField:noUpdateFields.entrySet()){
                Object materialInvId = noUpdateField.getKey();
                String value = noUpdateField.getValue();
                Object materialId = materialInvMap.getOrDefault(materialInvId, 0L);
                // There is no separator, so org 100 and material 200 give "100200". If two
                // inventory records of one org share a material, whichever entry is written last
                // decides the value.
                result.put(orgId+""+materialId,value);
            }
        }

        return result;
    }

    @Override
    public Map<Object, String> getNoUpdateFieldsByRequireType(String entityType, String entryName, Set<Object> requireTypeIds) {
        if (requireTypeIds == null || (requireTypeIds != null && requireTypeIds.isEmpty())) {
            return new HashMap<>();
        }
        if (StringUtils.isEmpty(entityType)) {
            return new HashMap<>();
        }
        // 判断config_entity是否存在标准单据配置
        QFilter qf = new QFilter("status", "=", "C");
        QFilter qf1 = new QFilter("enable", "=", "1");
        QFilter qf2 = new QFilter("entryentity.billentity", "=", entityType);
        boolean exists = QueryServiceHelper.exists(config_entity, new QFilter[]{qf, qf1, qf2});
        if (!exists) {
            return new HashMap<>();
        }
        // 获取各字段是否取表体值
        Map<Object, String> map = requireTypeIds.stream().collect(Collectors.toMap(key -> key, value -> ""));
        Map<String, String> fieldMap = new HashMap<>(8);
        DynamicObjectCollection query1 = QueryServiceHelper.query(config_entity,
                "entryentity.id entryid,entryentity.subentryentity.field field",
                new QFilter[]{qf, qf1, qf2, new QFilter("entryentity.subentryentity.dimension.number", "=", "GZ009")});
        // As with GZ007, one entry is chosen only when more than one GZ009 row exists for the
        // bill.
        if (query1.size() > 1) {
            MainEntityType appBillMainType = MetadataServiceHelper.getDataEntityType(entityType);
            DataEntityPropertyCollection entry = appBillMainType.getProperties();
            Long id = 0L;
            for (DynamicObject obj : query1) {
                String string = obj.getString("field");
                String[] split = string.split("[.]");
                if (split.length > 1) {
                    if (split[0].equals(entryName)) {
                        DynamicObjectType propertyType = ((EntryProp) entry.get(entryName)).getDynamicCollectionItemPropertyType();
                        DataEntityPropertyCollection entryProp = propertyType.getProperties();
                        if (!(entryProp.get(split[1]) instanceof SubEntryProp)) {
                            id = obj.getLong("entryid");
                        }
                    } else if (split[1].equals(entryName)) {
                        id = obj.getLong("entryid");
                    }
                } else {
                    id = obj.getLong("entryid");
                }

            }
            if (!id.equals(0L)) {
                qf2.and(new QFilter("entryentity.id", "=", id));
            }
        }
        DynamicObjectCollection query = QueryServiceHelper.query(config_entity,
                "entryentity.id entryid,entryentity.subentryentity.dimension.number dimension,entryentity.subentryentity.field field",
                new QFilter[]{qf, qf1, qf2});
        // Same path-to-key translation: a field ending in ".id" maps to the segment before "id",
        // and any other field maps to its last segment.
        for (DynamicObject obj : query) {
            String dimension = obj.getString("dimension");
            String field = obj.getString("field");
            String[] split = field.split("[.]");

            if (field.endsWith(".id")) {
                for (int i = 0; i < split.length; i++) {
                    if ("id".equals(split[i])) {
                        fieldMap.put(dimension, split[i - 1]);
                    }
                }
            } else {
                fieldMap.put(dimension, split[split.length - 1]);
            }
        }
        // 获取需求类型的不更新维度
        QFilter materialQF = new QFilter("id", "in", requireTypeIds);
        // Only require types with at least one no-update dimension are loaded, so the other
        // requested ids stay "".
        QFilter invQF = new QFilter("noupdateinvdim.id", "!=", 0L);
        DynamicObject[] load = BusinessDataServiceHelper.load(requireType_entity, "id,noupdateinvdim",
                new QFilter[]{materialQF, invQF});
        // 存放各不更新单据维度信息
        List<String> fieldList = new ArrayList<>(2);
        Map<String, List<String>> data = new HashMap<>(1);
        for(DynamicObject material : load){
            Object id = material.get("id");
            // 清空缓存
            fieldList.clear();
            data.clear();
            // Dimensions whose number has no configured field are skipped, so a require type can
            // still end up with an empty list.
            for (DynamicObject range : material.getDynamicObjectCollection("noupdateinvdim")) {
                    if (fieldMap.get(range.getString("fbasedataid.number")) != null) {
                        fieldList.add(fieldMap.get(range.getString("fbasedataid.number")));
                    }
                }
            if (!fieldList.isEmpty()) {
                data.put("setnull",fieldList);
                // 将字段列表转为json作为不更新单据维度结果返回到库存基础信息
                String jsonString = JSON.toJSONString(data);
                // The loaded id replaces the "" default for that key when it equals the requested
                // id.
                map.put(id, jsonString);
            }

        }
        return map;
    }

    @Override
    public Map<Object, String> getNoUpdateFieldsByRequireTypes(String entityType, String entryName, String requireTypeField, Set<Object> requireTypeIds) {
        if (requireTypeIds == null || (requireTypeIds != null && requireTypeIds.isEmpty())) {
            return new HashMap<>();
        }
        if (StringUtils.isEmpty(entityType)) {
            return new HashMap<>();
        }
        // 判断config_entity是否存在标准单据配置
        QFilter qf = new QFilter("status", "=", "C");
        QFilter qf1 = new QFilter("enable", "=", "1");
        QFilter qf2 = new QFilter("entryentity.billentity", "=", entityType);
        boolean exists = QueryServiceHelper.exists(config_entity, new QFilter[]{qf, qf1, qf2});
        if (!exists) {
            return new HashMap<>();
        }
        // 获取各字段是否取表体值
        Map<Object, String> map = requireTypeIds.stream().collect(Collectors.toMap(key -> key, value -> ""));
        Map<String, String> fieldMap = new HashMap<>(8);
        DynamicObjectCollection query1 = QueryServiceHelper.query(config_entity,
                "entryentity.id entryid,entryentity.subentryentity.field field",
                new QFilter[]{qf, qf1, qf2, new QFilter("entryentity.subentryentity.dimension.number", "=", "GZ009"),new QFilter("entryentity.subentryentity.field", "=", requireTypeField)});
        // A threshold of one here, rather than more than one, means a single config row whose
        // field equals requireTypeField already restricts the query to its entry.
        if (query1.size()>= 1) {
            MainEntityType appBillMainType = MetadataServiceHelper.getDataEntityType(entityType);
            DataEntityPropertyCollection entry = appBillMainType.getProperties();
            Long id = 0L;
            for (DynamicObject obj : query1) {
                String string = obj.getString("field");
                String[] split = string.split("[.]");
                if (split.length > 1) {
                    if (split[0].equals(entryName)) {
                        DynamicObjectType propertyType = ((EntryProp) entry.get(entryName)).getDynamicCollectionItemPropertyType();
                        DataEntityPropertyCollection entryProp = propertyType.getProperties();
                        if (!(entryProp.get(split[1]) instanceof SubEntryProp)) {
                            id = obj.getLong("entryid");
                        }
                    } else if (split[1].equals(entryName)) {
                        id = obj.getLong("entryid");
                    }
                } else {
                    id = obj.getLong("entryid");
                }

            }
            if (!id.equals(0L)) {
                qf2.and(new QFilter("entryentity.id", "=", id));
            }
        }
        DynamicObjectCollection query = QueryServiceHelper.query(config_entity,
                "entryentity.id entryid,entryentity.subentryentity.dimension.number dimension,entryentity.subentryentity.field field",
                new QFilter[]{qf, qf1, qf2});
        // The dimension map is built from every dimension row of the chosen entry, not only from
        // GZ009.
        for (DynamicObject obj : query) {
            String dimension = obj.getString("dimension");
            String field = obj.getString("field");
            String[] split = field.split("[.]");

            if (field.endsWith(".id")) {
                for (int i = 0; i < split.length; i++) {
                    if ("id".equals(split[i])) {
                        fieldMap.put(dimension, split[i - 1]);
                    }
                }
            } else {
                fieldMap.put(dimension, split[split.length - 1]);
            }
        }
        // 获取需求类型的不更新维度
        QFilter materialQF = new QFilter("id", "in", requireTypeIds);
        QFilter invQF = new QFilter("noupdateinvdim.id", "!=", 0L);
        DynamicObject[] load = BusinessDataServiceHelper.load(requireType_entity, "id,noupdateinvdim",
                new QFilter[]{materialQF, invQF});
        // 存放各不更新单据维度信息
        List<String> fieldList = new ArrayList<>(2);
        Map<String, List<String>> data = new HashMap<>(1);
        // Each require type is serialized separately. The shared list and map are cleared first,
        // so one type's fields never leak into the next.
        for(DynamicObject material : load){
            Object id = material.get("id");
            // 清空缓存
            fieldList.clear();
            data.clear();
            for (DynamicObject range : material.getDynamicObjectCollection("noupdateinvdim")) {
                if (fieldMap.get(range.getString("fbasedataid.number")) != null) {
                    fieldList.add(fieldMap.get(range.getString("fbasedataid.number")));
                }
            }
            if (!fieldList.isEmpty()) {
                data.put("setnull",fieldList);
                // 将字段列表转为json作为不更新单据维度结果返回到库存基础信息
                String jsonString = JSON.toJSONString(data);
                // Only require types with at least one mapped field replace their "" default.
                map.put(id, jsonString);
            }

        }
        return map;
    }
}
