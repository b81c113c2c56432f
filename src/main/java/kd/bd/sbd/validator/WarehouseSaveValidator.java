/*
 * Checks each warehouse's location entries against its isopenlocation flag. When the flag is off,
 * the entry list must be empty. When it is on, the list needs at least one row and no location may
 * appear twice. Problems are reported through addMessage on the warehouse record.
 */
package kd.bd.sbd.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 合法性检验:
 * 1、启用仓位时，仓位分录信息必录
 * 2、仓位分录上的仓位不可重复
 * 3、未启用仓位时，仓位分录信息必须为空
 */
public class WarehouseSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.dataEntities;
        for (ExtendedDataEntity dataEntity : entities) {
            this.checkLocation(dataEntity);
        }
    }

    private void checkLocation(ExtendedDataEntity wh) {
        DynamicObject dataEntity = wh.getDataEntity();
        boolean isOpenLocation = dataEntity.getBoolean("isopenlocation");
        DynamicObjectCollection rowInfos = dataEntity.getDynamicObjectCollection("entryentity");
        if (!isOpenLocation) {
            // A null collection and an empty one both count as no entries.
            if (rowInfos != null && rowInfos.size() != 0) {
                this.addMessage(wh, ResManager.loadKDString("未启用仓位，仓位分录信息必须为空。", "WarehouseSaveValidator_0", "bd-sbd-opplugin"));
            }
        } else {
            // Holds the pk strings of the locations seen so far. The first occurrence is kept, and
            // each later repeat is reported with its 1-based row number: locations A, B, A flag
            // row 3.
            Set<String> pkSet = new HashSet<>();
            if (rowInfos != null && rowInfos.size() != 0) {
                for (int i = 0; i < rowInfos.size(); ++i) {
                    int seq = i + 1;
                    DynamicObject rowInfo = rowInfos.get(i);
                    DynamicObject location = (DynamicObject) rowInfo.get("location");
                    // A row without a location is never counted as a duplicate, but it still makes
                    // the list non-empty, so the must-fill message is not raised.
                    if (location != null) {
                        if (pkSet.contains(location.getPkValue().toString())) {
                            this.addMessage(wh, String.format(ResManager.loadKDString("第%1$s行分录，仓位  %2$s 重复 。", "WarehouseSaveValidator_1", "bd-sbd-opplugin", new Object[0]), seq, location.getString("name")));
                        } else {
                            pkSet.add(location.getPkValue().toString());
                        }
                    }
                }
            } else {
                this.addMessage(wh, ResManager.loadKDString("启用仓位, 仓位分录信息必录。", "WarehouseSaveValidator_4", "bd-sbd-opplugin"));
            }
        }
    }
}
