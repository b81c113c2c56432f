/*
 * Rejects every record flagged ispreset with a message that preset system data cannot be deleted;
 * all other records pass.
 */
package kd.bd.sbd.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 收发类别校验器
 *
 */
public class TransceiverTypeValidator extends AbstractValidator {


    @Override
    public void validate() {

        for (ExtendedDataEntity entity : dataEntities) {

            boolean isPerset = entity.getDataEntity().getBoolean("ispreset");
            if (isPerset) {
                this.addErrorMessage(entity, ResManager.loadKDString("系统预置数据不允许删除。", "TransceiverTypeValidator_0", "bd-sbd-opplugin", new Object[0]));
            }
        }
    }
}
