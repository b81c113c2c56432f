/*
 * Carries the two settings of the field-tree selection page. It converts them to and from a
 * custom-parameter map under the keys isMulti and jsonTree.
 */
package kd.bd.master.inf;

import java.util.HashMap;
import java.util.Map;

/**
 * 选择列组页面（字段树）的参数
 */
public class SelectParams {
    private static final String KEY_ISMULTI = "isMulti";
    private static final String KEY_JSONTREE = "jsonTree";

    private boolean isMulti;
    private String jsonTree;

    public boolean isMulti() {
        return isMulti;
    }

    public String getJsonTree() {
        return jsonTree;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>(2);
        map.put(KEY_ISMULTI, isMulti);
        map.put(KEY_JSONTREE, jsonTree);
        return map;
    }

    public void fillByFormShowParameter(Map<String, Object> customParams) {
        Object multi = customParams.get(KEY_ISMULTI);
        // A missing isMulti gives false, and any other value is read through toString, so only
        // text equal to true (ignoring case) gives true.
        this.isMulti = multi != null && Boolean.parseBoolean(multi.toString());
        Object tree = customParams.get(KEY_JSONTREE);
        this.jsonTree = tree == null ? null : tree.toString();
    }
}
