package example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.host.Operations;

/**
 * Binds SnMainFileSaveOp to the save of bd_snmainfile, as metadata would, saves a new serial-number
 * master file and then a second one with the same number, and prints what each save returned.
 */
public class SnMainFileExample {

    public static void main(String[] args) {
        Operations.bind("bd_snmainfile", "save", "kd.bd.sbd.opplugin.SnMainFileSaveOp");

        // The serial number's uniqueness range: number and master file type only.
        DynamicObject range = BusinessDataServiceHelper.newDynamicObject("bd_sndimension");
        range.set("number", "SNUMBER");
        range.set("sncheckrange", "");
        range.set("enable", Boolean.TRUE);
        DynamicObject org = saved("bos_org", "1001");
        DynamicObject material = saved("bd_material", "M-001");
        DynamicObject type = saved("bd_snmainfiletype", "SN-T1");
        type.set("enable", Boolean.TRUE);
        SaveServiceHelper.save(new DynamicObject[] {range, type});

        for (int i = 1; i <= 2; i++) {
            DynamicObject sn = BusinessDataServiceHelper.newDynamicObject("bd_snmainfile");
            sn.set("number", "SN0001");
            sn.set("material", material);
            sn.set("invorg", org);
            sn.set("masterfiletype", type);
            sn.set("snstatus", "A");
            OperationResult result = OperationServiceHelper.executeOperate("save", "bd_snmainfile",
                    new DynamicObject[] {sn}, null);
            System.out.println("save " + i + ": " + result);
        }
    }

    private static DynamicObject saved(String entity, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
