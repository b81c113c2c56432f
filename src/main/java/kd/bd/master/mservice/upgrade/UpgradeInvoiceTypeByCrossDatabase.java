/*
 * Copies invoice types from the er route to the basedata route in full mode. It first copies
 * T_ER_INVOICETYPE with the listed columns that exist in the source, then T_ER_INVOICETYPE_L with
 * a fixed column list. excute wraps any failure in a KDException.
 */
package kd.bd.master.mservice.upgrade;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class UpgradeInvoiceTypeByCrossDatabase extends UpgradeByCrossDatabaseService {
    /**
     * Columns allowed to be copied; only those also found in the source table are used.
     */
    private List<String> updateFields = Arrays.asList(
            "FID",
            "FNUMBER",
            "FSTATUS",
            "FCREATORID",
            "FCREATETIME",
            "FMODIFIERID",
            "FMODIFYTIME",
            "FENABLE",
            "FMASTERID",
            "FISDEFAULT",
            "FREMARK",
            "FISEINVOICE",
            "FISTRANSPORTINVOICE",
            "FISVATINVOICE",
            "FISSPECIALINVOICE",
            "FISOFFSET",
            "FUDRDISPLAY",
            "FUSERDEFINERULE",
            "FJS",
            "FISPROFORMA",
            "FUNIQUECONDITION"
    );
    private void updateInvoiceType() throws Exception
    {
        setSrcDBRoutKey("er");
        setTarDBRoutKey("basedata");
        List<FieldInfo> fieldInfos = DB.getFieldInfo(DBRoute.of("er"), "T_ER_INVOICETYPE");
        // Names are uppercased before matching, and the resulting order follows the source
        // metadata. For example, a source lacking FJS simply omits it from both the select and the
        // insert.
        List<String> targetFields = fieldInfos.stream().map(item -> item.getFieldName().toUpperCase()).filter(fieldName -> updateFields.contains(fieldName)).collect(Collectors.toList());
        //发票类型表
        setTableStr("T_ER_INVOICETYPE");
        setColunmFileds(String.join(",",targetFields));
        super.moveAllTableData();

        // Both tables run in full mode, so each one is skipped independently if its target table
        // already has rows.
        setTableStr("T_ER_INVOICETYPE_L");
        setColunmFileds("FPKID,FID,FNAME,FLOCALEID");
        //附加表
        super.moveAllTableData();
    }
    @Override
    public void excute() {
        try {
            updateInvoiceType();
        }catch (Exception e) {
            throw  new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
        }
    }
}
