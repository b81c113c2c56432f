// Stands in for the host platform's class of that name: data entities from their serialized text
// (base64 of a JSON array of rows; an array value is an entry, an object with "_Type_" a reference
// to a row of that entity, any other object a multi-language text).
package kd.bos.servicehelper.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class DynamicObjectSerializeUtil {
    private static final String TYPE = "_Type_";

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray rows = JSON.parseArray(new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8));
        Object[] result = new Object[rows.size()];
        for (int i = 0; i < result.length; i++) {
            DynamicObject row = new DynamicObject(type);
            fill(row, rows.getJSONObject(i));
            result[i] = row;
        }
        return result;
    }

    private static void fill(DynamicObject row, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (TYPE.equals(e.getKey())) {
                continue;
            }
            if (v instanceof JSONArray) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(e.getKey());
                for (Object item : (JSONArray) v) {
                    fill(rows.addNew(), (JSONObject) item);
                }
            } else if (v instanceof JSONObject && ((JSONObject) v).containsKey(TYPE)) {
                DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(((JSONObject) v).getString(TYPE)));
                fill(ref, (JSONObject) v);
                row.set(e.getKey(), ref);
            } else if (v instanceof JSONObject) {
                LocaleString text = new LocaleString();
                ((JSONObject) v).forEach((k, t) -> text.put(k, String.valueOf(t)));
                row.set(e.getKey(), text);
            } else {
                row.set(e.getKey(), v instanceof Integer && "id".equalsIgnoreCase(e.getKey()) ? Long.valueOf((Integer) v) : v);
            }
        }
    }
}
