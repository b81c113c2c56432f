// Stands in for the host platform's class of that name: one validation message on one data entity.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidationErrorInfo implements IOperateInfo {
    private final Object pkValue;
    private final int dataEntityIndex;
    private final String message;
    private final ErrorLevel level;

    /**
     * This stub keeps only the key value, data index, message and level, and drops id, rowIndex,
     * errorCode and title, which the platform's class keeps.
     */
    public ValidationErrorInfo(String id, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.message = message;
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    @Override
    public String toString() {
        return message;
    }
}
