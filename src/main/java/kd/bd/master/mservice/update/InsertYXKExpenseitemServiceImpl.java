/*
 * Seeds 22 fixed expense items when none exist yet beyond three excluded ids. Each item gets one
 * row in T_ER_EXPENSEITEM and a matching zh_CN row in T_ER_EXPENSEITEM_L. The class-level arrays
 * names, FIDs and FPKIDS are parallel: index i of each describes the same item, and all keys are
 * literals, not generated. afterExecuteSqlWithResult runs the check, builds both parameter lists
 * and inserts the main rows before the language rows.
 */
package kd.bd.master.mservice.update;

import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 升级后插入预置费用项目
 */
public class InsertYXKExpenseitemServiceImpl implements IUpgradeService {


    /**
     * Item names, resolved through resource lookup when an instance is created; position i
     * supplies both FNAME and FFULLNAME of the item keyed by FIDs[i], so the order must match the
     * two id arrays.
     */
    String[] names = {ResManager.loadKDString("工资", "InsertYXKExpenseitemServiceImpl_0", "bd-master-mservice"),
            ResManager.loadKDString("奖金", "InsertYXKExpenseitemServiceImpl_1", "bd-master-mservice"),
            ResManager.loadKDString("社会保险费", "InsertYXKExpenseitemServiceImpl_2", "bd-master-mservice"),
            ResManager.loadKDString("商业保险费", "InsertYXKExpenseitemServiceImpl_3", "bd-master-mservice"),
            ResManager.loadKDString("住房公积金", "InsertYXKExpenseitemServiceImpl_4", "bd-master-mservice"),
            ResManager.loadKDString("职工福利费", "InsertYXKExpenseitemServiceImpl_5", "bd-master-mservice"),
            ResManager.loadKDString("职工教育经费", "InsertYXKExpenseitemServiceImpl_6", "bd-master-mservice"),
            ResManager.loadKDString("工会经费", "InsertYXKExpenseitemServiceImpl_7", "bd-master-mservice"),
            ResManager.loadKDString("业务招待费", "InsertYXKExpenseitemServiceImpl_8", "bd-master-mservice"),
            ResManager.loadKDString("固定资产折旧", "InsertYXKExpenseitemServiceImpl_9", "bd-master-mservice"),
            ResManager.loadKDString("无形资产摊销", "InsertYXKExpenseitemServiceImpl_10", "bd-master-mservice"),
            ResManager.loadKDString("党组织工作经费", "InsertYXKExpenseitemServiceImpl_11", "bd-master-mservice"),
            ResManager.loadKDString("佣金及手续费", "InsertYXKExpenseitemServiceImpl_12", "bd-master-mservice"),
            ResManager.loadKDString("咨询顾问费", "InsertYXKExpenseitemServiceImpl_13", "bd-master-mservice"),
            ResManager.loadKDString("差旅费", "InsertYXKExpenseitemServiceImpl_14", "bd-master-mservice"),
            ResManager.loadKDString("办公费", "InsertYXKExpenseitemServiceImpl_15", "bd-master-mservice"),
            ResManager.loadKDString("租赁费", "InsertYXKExpenseitemServiceImpl_16", "bd-master-mservice"),
            ResManager.loadKDString("劳务费", "InsertYXKExpenseitemServiceImpl_17", "bd-master-mservice"),
            ResManager.loadKDString("维修费", "InsertYXKExpenseitemServiceImpl_18", "bd-master-mservice"),
            ResManager.loadKDString("广告费", "InsertYXKExpenseitemServiceImpl_19", "bd-master-mservice"),
            ResManager.loadKDString("业务宣传费", "InsertYXKExpenseitemServiceImpl_20", "bd-master-mservice"),
            ResManager.loadKDString("其他", "InsertYXKExpenseitemServiceImpl_21", "bd-master-mservice")
    };

    /**
     * Keys of the 22 items, written as both FID and FMASTERID of the main rows and as the FID of
     * each language row; the main loop indexes it by names.length, so both arrays must stay the
     * same length.
     */
    static Long[] FIDs = {1328324703164565504L, 1330244140507596800L,
            1330244142109820928L, 1330244142109821952L, 1330244142109820929L, 1330244142109821953L, 1330244142109820930L,
            1330244142109821954L, 1330244142109820931L, 1330244142109821955L, 1330244142109820932L, 1330244142109821956L,
            1330244142109820933L, 1330244142109821957L, 1330244142109820934L, 1330244142109821958L, 1330244142109820935L,
            1330244142109821959L, 1330244142109820936L, 1330244142109821960L, 1330244142109820937L, 1330244142109821961L};

    /**
     * Keys of the language rows, one per item in the same order; the language loop runs over this
     * array's length, so it must also equal the length of names.
     */
    static String[] FPKIDS = {"254VRCVBTLXT", "25D1D=D=LWIH", "25D1D=SU58CD", "25D1D=SU58CE", "25D1D=SU58CF", "25D1D=SU58CG", "25D1D=SU58CH",
            "25D1D=SU58CI", "25D1D=SU58CJ", "25D1D=SU58CK", "25D1D=SU58CL", "25D1D=SU58CM", "25D1D=SU58CN", "25D1D=SU58CO",
            "25D1D=SU58CP", "25D1D=SU58CQ", "25D1D=SU58CR", "25D1D=SU58CS", "25D1D=SU58CT", "25D1D=SU58CU", "25D1D=SU58CV",
            "25D1D=SU58CW"};

    /**
     * Both batches go to the sys route, and no exception from the query or either batch is caught
     * here, so any of them leaves the method.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog(ResManager.loadKDString("开始预置费用项目", "InsertYXKExpenseitemServiceImpl_22", "bd-master-mservice"));

        //查询费用项目单据是否存在,如果存在则不再执行预置操作
        DynamicObjectCollection expenseitemedits = QueryServiceHelper.query("er_expenseitemedit", "id", new QFilter[]{new QFilter("id", "not in",new Long[]{100007L,100100L,743351311126277120L})});

        // Seeding runs only if the query found no item ids outside 100007, 100100 and
        // 743351311126277120; those three alone do not block it, while any other item skips both
        // inserts.
        if (expenseitemedits.size() == 0) {
            //没有单据，插入主表
            String sqlInsertExpenseitemedit = "INSERT INTO T_ER_EXPENSEITEM(FDISABLERID,FPICURL,FPICCOCLOR,FPIC,FCOMPANYID,FBITINDEX,FISVACTAX,FCREATEORGID,FISSHOWINMOB,FISDEFAULT,FMASTERID,FREIMBURSEAMOUNTCTLCOUNT,FCTRLSTRATEGY,FCREATETIME,FENABLE,FREMARK,FEXPENSEITEMICON,FRELBILLTYPE,FLEVEL,FLONGNUMBER,FFULLNAME,FID,FTAXRATE,FREIMBDISC,FOFFSET,FISREIMBURSEAMOUNTCTL,FSOURCEDATAID,FNOINVOICE,FORGID,FSTATUS,FPARENTID,FREIMBURSEAMOUNTCTLMETHOD,FNUMBER,FNAME,FISRELATEDVEHICLE,FSOURCEBITINDEX,FISLEAF,FREIMCTLTYPE,FMODIFIERID,FMODIFYTIME,FISCOMMON,FCOMMENT,FCREATORID) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // One 43-value array per item, in the exact order of the column list, because the
            // statement binds positionally.
            List<Object[]> params = new LinkedList<Object[]>();
            // A fixed instant, used for both FCREATETIME and FMODIFYTIME of every row, so repeated
            // runs write identical values.
            Timestamp ts = new Timestamp(1534521600000L);
            // Fills both FCREATEORGID and FORGID, so every item is created under the root
            // organisation.
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            for (int i = 0; i < names.length; i++) {

                // Keeps codes at four digits: i = 0 gives FYXM0001 and i = 8 gives FYXM0009, while
                // from i = 9 the shorter prefix gives FYXM0010 up to FYXM0022 at i = 21.
                if (i<9){
                    // Each row is a top-level leaf (FLEVEL 1, FPARENTID 0, FISLEAF '1') with
                    // status 'C', repeating the code in FLONGNUMBER and FNUMBER and the name in
                    // FFULLNAME and FNAME.
                    params.add(new Object[]{0, ' ', ' ', ' ', 0, 0, '0', rootOrgId, '0', '0', FIDs[i], 0, '5', ts, '1', ' ', ' ', ' ', 1, "FYXM000" + (i + 1), names[i], FIDs[i], 0, ' ', '0', '0', 0, '0', rootOrgId, 'C', 0, 'A', "FYXM000" + (i + 1), names[i], '0', 0, '1', '1', 1, ts, '0', ' ', 1});
                }else{
                    params.add(new Object[]{0, ' ', ' ', ' ', 0, 0, '0', rootOrgId, '0', '0', FIDs[i], 0, '5', ts, '1', ' ', ' ', ' ', 1, "FYXM00" + (i + 1), names[i], FIDs[i], 0, ' ', '0', '0', 0, '0', rootOrgId, 'C', 0, 'A', "FYXM00" + (i + 1), names[i], '0', 0, '1', '1', 1, ts, '0', ' ', 1});
                }

            }

            DB.executeBatch(DBRoute.of("sys"), sqlInsertExpenseitemedit, params);

            //插入多语言表
            String sqlInsertExpenseitemeditLanguage = "INSERT INTO T_ER_EXPENSEITEM_L(FDESCRIPTION,FID,FPKID,FLOCALEID,FREMARK,FFULLNAME,FNAME) VALUES (?,?,?,?,?,?,?)";
            List<Object[]> params2 = new LinkedList<Object[]>();
            for (int i = 0; i < FPKIDS.length; i++) {
                // Links to its item through FIDs[i] and takes FPKIDS[i] as its own key;
                // FDESCRIPTION and FREMARK are single spaces.
                params2.add(new Object[]{' ', FIDs[i], FPKIDS[i], "zh_CN", ' ', names[i], names[i]});
            }
            DB.executeBatch(DBRoute.of("sys"), sqlInsertExpenseitemeditLanguage, params2);

            result.setLog(ResManager.loadKDString("预置费用项目完成", "InsertYXKExpenseitemServiceImpl_23", "bd-master-mservice"));
        } else {
            result.setLog(ResManager.loadKDString("当前数据中心存在费用项目,不再预置", "InsertYXKExpenseitemServiceImpl_24", "bd-master-mservice"));
        }


        return result;

    }
}
