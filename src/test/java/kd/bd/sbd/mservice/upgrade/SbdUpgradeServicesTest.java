/*
 * Drives the upgrade services that migrate manufacturing-strategy data. Each test seeds rows with
 * raw SQL on the sys route, runs one service through its beforeExecuteSqlWithResult hook, and
 * reads the tables back. The @BeforeEach hook empties every listed table, so each test starts with
 * only the rows it inserts. The assertions compare each result row as one string with its columns
 * joined by '|', so a whole table can be checked against a list literal.
 */
package kd.bd.sbd.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.host.TestData;

class SbdUpgradeServicesTest {
    private static final DBRoute SYS = DBRoute.of("sys");
    /**
     * These are all the tables the tests seed or read back. A table left out here would carry rows
     * from one test into the next.
     */
    private static final String[] TABLES = {"T_BD_MANUSTRCONFIG", "T_BD_MANUSTRCONFIGENTRY", "T_BD_MANUSTRCONFIGENTRYE",
        "T_BD_MANUSTRATEGY", "T_BD_MANUSTRATEGY_L", "T_BD_MANUSTRATEGY_WAY", "T_BD_MANUSTRATEGYGROUP",
        "T_BD_MANUSTRATEGYGROUP_L", "T_BD_STRATEGYGROUPENTRY", "T_BD_REQUIRETYPE", "T_BD_REQUIRETYPE_L",
        "T_BD_REQUIRETYPE_WAY", "T_BAS_BILLTYPEPARAMETER"};

    @BeforeEach
    void clean() {
        for (String table : TABLES) {
            DB.execute(SYS, "delete from " + table);
        }
    }

    private static void sql(String sql, Object... params) {
        DB.execute(SYS, sql, params);
    }

    private static List<String> rows(String sql) {
        return TestData.sqlRows(SYS, sql);
    }

    /**
     * Only the success flag of the returned result is checked. The version and file arguments are
     * the same in every test.
     */
    private static void run(IUpgradeService service) {
        assertTrue(service.beforeExecuteSqlWithResult("1.0", "1", "sys", "x.sql").isSuccess());
    }

    private static void strategies() {
        // Strategy 1 has 0 in its third column and alternating '1'/'0' flags, while strategy 2 has
        // 7 there. The first test shows that strategy 2 keeps 7 as its frequiretype and that
        // strategy 1 gets a require type made for it.
        sql("insert into T_BD_MANUSTRATEGY values (1, 'S1', 0, '1', '0', '1', '0', '1', '0'), (2, 'S2', 7, '0', '0', '0', '0', '0', '0')");
        sql("insert into T_BD_MANUSTRATEGY_L values (11, 1, 'zh_CN', '策略一'), (12, 2, 'zh_CN', '策略二')");
        sql("insert into T_BD_MANUSTRATEGY_WAY values (21, 1, 301)");
    }

    @Test
    void requireTypesAreMadeForStrategiesWithoutOne() {
        strategies();
        run(new RequireTypeUpgradeServiceImpl());
        // Only strategy 1 gets a require type. Its fid is 1, the strategy id, and its six flags
        // are copied in order (1|0|1|0|1|0). The whole row is lowercased, so 'S1' compares as 's1'
        // and the status as 'c'.
        assertEquals(List.of("1|s1|1|0|1|0|1|0|c|1"), rows("select fid, fnumber, fdemandoffset, forderinvolvedmrp, fiscurrentstock,"
                + " fallowdrop, findependentreq, fisinway, lower(fstatus), fenable from T_BD_REQUIRETYPE").stream().map(String::toLowerCase).toList());
        assertEquals(List.of("1|zh_CN|策略一"), rows("select fid, flocaleid, fname from T_BD_REQUIRETYPE_L"));
        assertEquals(List.of("21|1|301"), rows("select fpkid, fid, fbasedataid from T_BD_REQUIRETYPE_WAY"));
        // Strategy 1 now points at its new require type 1, and strategy 2 keeps 7. A strategy that
        // already has one is left alone.
        assertEquals(List.of("1|1", "2|7"), rows("select fid, frequiretype from T_BD_MANUSTRATEGY order by fid"));
    }

    @Test
    void strategyGroupsAreMadeForStrategiesNotYetGrouped() {
        strategies();
        // Strategy 2 already has a group, with no name or entry rows, so the assertions below show
        // only strategy 1 being grouped.
        sql("insert into T_BD_MANUSTRATEGYGROUP (fid, fmasterid, fnumber, fstatus, fenable) values (2, 2, 'S2', 'C', '1')");
        run(new ManuStrategyGroupUpgradeServiceImpl());
        // The new group uses the strategy id as both fid and fmasterid and takes its number S1. It
        // is audited ('C') and enabled.
        assertEquals(List.of("1|1|S1|C|1", "2|2|S2|C|1"), rows("select fid, fmasterid, fnumber, fstatus, fenable from T_BD_MANUSTRATEGYGROUP order by fid"));
        assertEquals(List.of("1|zh_CN|策略一"), rows("select fid, flocaleid, fname from T_BD_MANUSTRATEGYGROUP_L"));
        // A single entry links group 1 to strategy 1 with priority 0.
        assertEquals(List.of("1|1|1|0"), rows("select fentryid, fid, fmanustrategy, fpriority from T_BD_STRATEGYGROUPENTRY"));
    }

    @Test
    void configsTakeThePresetEntriesAndDetails() {
        // Entries are copied from config 1302924461527322624 into config 10, which is the config
        // being upgraded and starts with a single im_x entry.
        sql("insert into T_BD_MANUSTRCONFIG values (1302924461527322624, 'sys001', '0', 'C'), (10, 'C10', '1', 'C')");
        sql("insert into T_BD_MANUSTRCONFIGENTRY values (501, 1302924461527322624, '1', 7, '1', 'im_x', 'C'),"
                + " (502, 1302924461527322624, '0', 7, '1', 'im_y', 'B'), (511, 10, '0', 7, '1', 'im_x', 'A')");
        sql("insert into T_BD_MANUSTRCONFIGENTRYE values (601, 501, 41, 'billentry.qty'), (602, 501, 42, 'billentry.material'),"
                + " (603, 502, 43, 'billentry.lot'), (611, 511, 41, 'billentry.baseqty')");
        run(new ManuStrConfigUpgradeServiceImpl());
        // Entry 511 took the flags of preset entry 501 ('1' and 'C'). The im_y entry, which config
        // 10 lacked, was added from 502.
        assertEquals(List.of("im_x|1|C", "im_y|0|B"), rows("select fbillentityid, fischecksave, falonedemandtype"
                + " from T_BD_MANUSTRCONFIGENTRY where fid = 10 order by fbillentityid"));
        // Dimension 41 keeps config 10's own field billentry.baseqty instead of the preset's
        // billentry.qty, while dimensions 42 and 43 come from the preset. Details are added per
        // dimension but existing ones are not overwritten.
        assertEquals(List.of("im_x|41|billentry.baseqty", "im_x|42|billentry.material", "im_y|43|billentry.lot"),
                rows("select e.fbillentityid, d.fdimensionid, d.ffield from T_BD_MANUSTRCONFIGENTRYE d join T_BD_MANUSTRCONFIGENTRY e"
                        + " on e.fentryid = d.fentryid where e.fid = 10 order by e.fbillentityid, d.fdimensionid"));
    }

    @Test
    void presetEntriesBeyondAConfigsOwnAreAddedOnce() {
        sql("insert into T_BD_MANUSTRCONFIG values (1302924461527322624, 'sys001', '0', 'C'), (10, 'C10', '1', 'C')");
        // Every entry here has bill entity im_x, and the entries differ only in the last column.
        // Config 10 already has A and B.
        sql("insert into T_BD_MANUSTRCONFIGENTRY values (501, 1302924461527322624, '1', 7, '1', 'im_x', 'A'),"
                + " (502, 1302924461527322624, '1', 7, '1', 'im_x', 'B'), (503, 1302924461527322624, '1', 7, '1', 'im_x', 'C'),"
                + " (511, 10, '0', 7, '1', 'im_x', 'A'), (512, 10, '0', 7, '1', 'im_x', 'B')");
        sql("insert into T_BD_MANUSTRCONFIGENTRYE values (601, 501, 41, 'f1'), (602, 502, 41, 'f2'), (603, 503, 41, 'f3'),"
                + " (611, 511, 41, 'g1'), (612, 512, 41, 'g2')");
        run(new ManuStrConfigUpgradeServiceImpl());
        // Only the C entry is new to config 10, which gives 2 + 1 = 3 entries. With one detail
        // each, that makes 3 details.
        assertEquals(List.of("3"), rows("select count(*) from T_BD_MANUSTRCONFIGENTRY where fid = 10"));
        assertEquals(List.of("3"), rows("select count(*) from T_BD_MANUSTRCONFIGENTRYE d join T_BD_MANUSTRCONFIGENTRY e"
                + " on e.fentryid = d.fentryid where e.fid = 10"));
    }

    @Test
    void existingEntriesTakeTheFlagsAndDetailsOfTheirOwnPresetEntry() {
        sql("insert into T_BD_MANUSTRCONFIG values (1302924461527322624, 'sys001', '0', 'C'), (10, 'C10', '1', 'C')");
        // Both preset entries are im_x, told apart by A and B. Config 10's entries start with the
        // opposite fischecksave values.
        sql("insert into T_BD_MANUSTRCONFIGENTRY values (501, 1302924461527322624, '1', 7, '1', 'im_x', 'A'),"
                + " (502, 1302924461527322624, '0', 8, '1', 'im_x', 'B'), (511, 10, '0', 7, '1', 'im_x', 'A'), (512, 10, '1', 8, '1', 'im_x', 'B')");
        sql("insert into T_BD_MANUSTRCONFIGENTRYE values (601, 501, 41, 'f1'), (602, 502, 42, 'f2'), (611, 511, 41, 'g1'), (612, 512, 42, 'g2')");
        run(new ManuStrConfigUpgradeServiceImpl());
        // Each entry takes fischecksave from the preset entry with the same last-column value: 511
        // (A) gets 1 from 501 and 512 (B) gets 0 from 502. Each keeps its own entry id and
        // dimension.
        assertEquals(List.of("511|7|1|A|41", "512|8|0|B|42"), rows("select e.fentryid, e.fdomainid, e.fischecksave, e.falonedemandtype,"
                + " d.fdimensionid from T_BD_MANUSTRCONFIGENTRY e join T_BD_MANUSTRCONFIGENTRYE d on e.fentryid = d.fentryid where e.fid = 10 order by d.fdetailid"));
    }

    @Test
    void adjustmentBizTypesAreAddedOnceToTheOtherInOutBillTypes() {
        // The in bill starts with biz type 1 and the out bill with 2068376310228462592, both
        // marked as default.
        sql("insert into T_BAS_BILLTYPEPARAMETER values ('im_otherinbill', 366342412236234752, ?),"
                + " ('im_otheroutbill', 366344074757678080, ?)", "{\"entryentity\":[{\"biztypenumber_id\":1,\"isdefault\":true}]}",
                "{\"entryentity\":[{\"biztypenumber_id\":2068376310228462592,\"isdefault\":true}]}");
        // The service runs twice so the test can check that the second run adds nothing more.
        run(new OtherInOutBillBizTypeUpgradeServiceImpl());
        run(new OtherInOutBillBizTypeUpgradeServiceImpl());
        List<String> data = rows("select fdata from T_BAS_BILLTYPEPARAMETER order by fformid");
        // Ordered by fformid, im_otherinbill sorts before im_otheroutbill ('i' before 'o' after
        // "im_other"), so row 0 is the in bill. It keeps 1 and gains exactly one id.
        assertEquals(List.of(1L, 2068378121018551296L), ids(data.get(0)));
        // The out bill already held its id and is left unchanged.
        assertEquals(List.of(2068376310228462592L), ids(data.get(1)));
    }

    /**
     * Reads biztypenumber_id from each element of entryentity, in array order.
     */
    private static List<Long> ids(String fdata) {
        List<Long> ids = new ArrayList<>();
        JSON.parseObject(fdata).getJSONArray("entryentity").forEach(e -> ids.add(((com.alibaba.fastjson.JSONObject) e).getLong("biztypenumber_id")));
        return ids;
    }
}
