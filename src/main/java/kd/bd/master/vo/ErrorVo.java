/*
 * Pairs an extended data entity with a single MasterUniquenessError value, so one record carries
 * one uniqueness failure instead of a list of message texts.
 */
package kd.bd.master.vo;

import kd.bd.master.enums.MasterUniquenessError;
import kd.bos.entity.ExtendedDataEntity;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ErrorVo {

    private ExtendedDataEntity extendedDataEntity;
    private MasterUniquenessError uniquenessError;

    @SdkDeprecated
    public ExtendedDataEntity getExtendedDataEntity() {
        return extendedDataEntity;
    }

    public void setExtendedDataEntity(ExtendedDataEntity extendedDataEntity) {
        this.extendedDataEntity = extendedDataEntity;
    }

    @SdkDeprecated
    public MasterUniquenessError getUniquenessError() {
        return uniquenessError;
    }

    public void setUniquenessError(MasterUniquenessError uniquenessError) {
        this.uniquenessError = uniquenessError;
    }

    /**
     * Keeps both arguments by reference without checks; a null error value is stored as is and
     * comes back unchanged from getUniquenessError.
     */
    public ErrorVo(ExtendedDataEntity extendedDataEntity, MasterUniquenessError uniquenessError) {
        this.extendedDataEntity = extendedDataEntity;
        this.uniquenessError = uniquenessError;
    }
}
