/*
 * Pairs an extended data entity with the list of error messages raised against it, as a plain
 * holder filled either by the two-argument constructor or by the setters.
 */
package kd.bd.master.vo;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 本类为错误实体类
 */
@SdkDeprecated
public class ErrorEntity {
    /**
     * 扩展实体
     */
    private ExtendedDataEntity extendedDataEntity;
    /**
     * 错误消息
     */
    private List<String> errmsgs;

    @SdkDeprecated
    public ExtendedDataEntity getExtendedDataEntity() {
        return this.extendedDataEntity;
    }

    public void setExtendedDataEntity(ExtendedDataEntity extendedDataEntity) {
        this.extendedDataEntity = extendedDataEntity;
    }

    @SdkDeprecated
    public List<String> getErrmsgs() {
        return this.errmsgs;
    }

    public void setErrmsgs(List<String> errmsgs) {
        this.errmsgs = errmsgs;
    }

    /**
     * Stores both references exactly as given, with no copy and no null check, so later changes
     * the caller makes to the list show through getErrmsgs.
     */
    public ErrorEntity(ExtendedDataEntity extendedDataEntity, List<String> errmsgs) {
        this.extendedDataEntity = extendedDataEntity;
        this.errmsgs = errmsgs;
    }
}
