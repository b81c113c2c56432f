// Stands in for the host platform's class of that name: whether an entity uses the new base-data model
// (the "isnewmodel" flag of its bd_bdctrlstrtgy row in the store).
package kd.bos.bd.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataCommonService {

    public static boolean isNewModel(String entity) {
        DynamicObject ctrl = BaseDataServiceHelper.getDefaultCtrlStrtgy(entity);
        return ctrl != null && ctrl.getBoolean("isnewmodel");
    }
}
