/*
 * Builds an ErrorCode whose code is "sbd." followed by the error type's constant name, with a
 * localized message for known types.
 */
package kd.bd.sbd.errorcode;

import kd.bd.sbd.enums.ErrorType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 基础资料错误码
 */
public class SbdBaseErrorCode {

    /**
     * 错误类型对应的错误码和提示
     */
    public ErrorCode getErrorInfo(ErrorType type) {
        switch (type) {
            case MSG_NoMaterial:
                return new ErrorCode("sbd." + type.name(),
                        ResManager.loadKDString("请先选择物料。", "SbdBaseErrorCode_0", "bd-sbd-common"));
            // A type without its own case uses its constant name as the message. A null type
            // throws from the switch.
            default:
                return new ErrorCode("sbd." + type.name(), type.name());
        }
    }
}
