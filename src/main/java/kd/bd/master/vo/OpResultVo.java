/*
 * Reports an operation result as one overall boolean flag plus a map from String keys to
 * OperationApiVo entries.
 */
package kd.bd.master.vo;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class OpResultVo {
    private boolean result;
    private Map<String, OperationApiVo> map = new HashMap<>();

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public Map<String, OperationApiVo> getMap() {
        return map;
    }

    public void setMap(Map<String, OperationApiVo> map) {
        this.map = map;
    }

    public OpResultVo(boolean result, Map<String, OperationApiVo> map) {
        this.result = result;
        this.map = map;
    }

    /**
     * Leaves result false and keeps the empty HashMap from the field initializer.
     */
    public OpResultVo() {
    }
}
