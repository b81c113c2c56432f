/*
 * Tests InternalAccountSourceParamUpService, which fills internalaccsource in the org-level
 * parameters of app BD from the parameters of two other consoles, keeping values already set and
 * the other keys in each row. param() inserts raw parameter rows, and source() reads the value
 * back through the cached parameter loader. Console rows map PBD, PCAS and PFR to their app ids;
 * when the PBD console is disabled, the service reports failure.
 */
package kd.bd.master.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class InternalAccountSourceParamUpServiceTest {
    private static final DBRoute SYS = DBRoute.of("sys");
    /**
     * App id whose parameters are upgraded and read back by source().
     */
    private static final String BD = "0efa1992000000ac";

    /**
     * Inserts a row with view type '15' and zero book ids, matching the AppParam that source()
     * loads with.
     */
    private static void param(String id, String console, long org, String data) {
        DB.execute(SYS, "insert into t_bas_sysparameter (fid, fparamid, forgid, fviewtypeid, facctbookid, facctingbookid, fdata)"
            + " values (?, ?, ?, '15', 0, 0, ?)", new Object[] {id, console, org, data});
    }

    private static Object source(long org) {
        return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(BD, "15", org, 0L)).get("internalaccsource");
    }

    @Test
    void eachOrgGetsItsSourceFromCashAndReportSettingsKeepingSetValues() {
        MemoryStore.clear();
        DB.execute(SYS, "delete from t_bas_sysparameter");
        DB.execute(SYS, "delete from t_bas_sysparaconsole");
        // Each console id is tied to one of the three app ids, in the order given, and each starts
        // enabled.
        DB.execute(SYS, "insert into t_bas_sysparaconsole (fid, fappid, fenabled) values ('PBD', ?, '1'), ('PCAS', ?, '1'), ('PFR', ?, '1')",
            new Object[] {BD, "d2bb1733000000ac", "0XINV40+SS9N"});
        param("B10", "PBD", 10, "{\"a\":1}");
        param("B11", "PBD", 11, "{\"internalaccsource\":\"3\"}");
        param("C10", "PCAS", 10, "{\"cs126\":\"1\"}");
        param("C11", "PCAS", 11, "{\"cs126\":\"1\"}");
        param("C12", "PCAS", 12, "{\"cs126\":\"3\"}");
        param("C13", "PCAS", 13, "{\"cs126\":\"1\"}");
        param("F13", "PFR", 13, "{\"bankaccountsource\":\"other\"}");
        param("F14", "PFR", 14, "{\"bankaccountsource\":\"bankaccount\"}");
        // Org 10 has a BD row, but it has no internalaccsource before the upgrade.
        assertNull(source(10));

        assertTrue(new InternalAccountSourceParamUpService().beforeExecuteSqlWithResult("1", "1", "sys", "x.sql").isSuccess());

        // Org 10 takes "1" from its cs126 value, and the existing key "a" is still in its stored
        // data.
        assertEquals("1", source(10));
        assertEquals(1, ((Map<?, ?>) JSON.parseObject(DB.query(SYS, "select fdata from t_bas_sysparameter where fid = 'B10'",
            rs -> rs.next() ? rs.getString(1) : null))).get("a"));
        // Traced: org 11 keeps its own "3" despite cs126 "1"; org 12 has no BD row and gets "3"
        // from cs126; org 13 has cs126 "1" but bankaccountsource "other" and gets "2"; org 14 has
        // only bankaccountsource "bankaccount" and gets "1".
        assertEquals("3", source(11));
        assertEquals("3", source(12));
        assertEquals("2", source(13));
        assertEquals("1", source(14));

        // With the BD console disabled, a rerun is expected to fail.
        DB.execute(SYS, "update t_bas_sysparaconsole set fenabled = '0' where fid = 'PBD'");
        assertFalse(new InternalAccountSourceParamUpService().beforeExecuteSqlWithResult("1", "1", "sys", "x.sql").isSuccess());
    }
}
