/*
 * Upgrade step that reads, over the "sys" route, every enabled and audited production strategy
 * config plus the entries and details of one preset template config, and groups both by bill
 * entity into maps keyed by "&&"-joined entry columns. For a bill entity that no config has
 * entries for, each template entry and its details is copied into every enabled, audited config.
 * Otherwise, each config that already has entries for that bill entity has them paired with
 * template entries by domain: a paired entry takes the template's check-save and demand type plus
 * any missing detail dimensions, and an unpaired template entry is inserted. New ids come from two
 * arrays reserved up front and used through two counters shared across all bill entities. The
 * collected insert and update batches run last, in one new transaction.
 */
package kd.bd.sbd.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.business.helper.ManuStrategyConfigInitHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * Upgrade step that copies the preset config's entries and details onto every enabled, audited
 * production strategy config, or aligns existing entries with them.
 */
public class ManuStrConfigUpgradeServiceImpl implements IUpgradeService {

    /**
     * Id of the preset config used as the template. The entry query below repeats this literal, so
     * keep both in step.
     */
    public final Long id = ManuStrategyConfigInitHelper.sys001Id;

    /**
     * Used both to join keys in buildKey and as the pattern for String.split; '&' is not a regex
     * metacharacter, so the split is literal.
     */
    public static final String SPLIT = "&&";

    /**
     * None of the four parameters is read, so every call does the same work.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        final UpgradeResult result = new UpgradeResult();

        // Uses the same enabled '1' and audited 'C' status values that the requirement type query
        // filters on.
        String selSql = "SELECT FID FROM T_BD_MANUSTRCONFIG WHERE FENABLE='1' AND FSTATUS='C'";

        // Every query and batch in this method goes through this one route, so reads and writes
        // target the same database.
        DBRoute sysRoute = new DBRoute("sys");
        // A set, so a repeated FID counts once; its size multiplies both id reservations below.
        final Set<Long> ids = new HashSet<>(16);
        // Collects the enabled, audited configs that receive the template entries.
        try (DataSet manustrategyDataSet = DB.queryDataSet(this.getClass().getName(), sysRoute, selSql)) {
            while (manustrategyDataSet.hasNext()) {
                final Row row = manustrategyDataSet.next();
                ids.add(row.getLong("FID"));
            }
        }
        // If the template config is itself enabled and audited, the step reports success without
        // changing anything.
        if (ids.contains(id)) {
            result.setSuccess(true);
            result.setLog("ManuStrConfig hisData update success");
            // Returning here also skips the transaction block, so no insert or update runs.
            return result;
        }

        // Template rows are grouped first by bill entity, then by an entry key of domain, update
        // flag, bill entity, demand type, check-save flag and entry id. Each entry key holds its
        // details as "dimension&&field".
        final String sysManuStrConfigSql = " SELECT EN.FID,EN.FISCHECKSAVE,EN.FENTRYID,EN.FDOMAINID,EN.FISUPDATEINV,EN.FBILLENTITYID,EN.FALONEDEMANDTYPE,ENTRY.FDETAILID,ENTRY.FDIMENSIONID,ENTRY.FENTRYID,ENTRY.FFIELD FROM " +
                "T_BD_MANUSTRCONFIGENTRY EN INNER JOIN T_BD_MANUSTRCONFIGENTRYE ENTRY on  EN.fentryid =entry.fentryid where fid = 1302924461527322624";
        // The template key ends with the template's own entry id, so two template entries with
        // identical columns stay separate keys.
        Map<String,Map<String,List<String>>> manuStrConfigMap = new HashMap<>(16);
        // The inner join leaves out template entries that have no details, so those are neither
        // copied nor paired.
        int count = 0;
        try (DataSet sysManuStrConfigDataSet = DB.queryDataSet(this.getClass().getName(), sysRoute, sysManuStrConfigSql)) {
            while (sysManuStrConfigDataSet.hasNext()) {
                final Row row = sysManuStrConfigDataSet.next();
                // Number of template detail rows, used to size the id reservation.
                count++;
                // HashMap iteration decides the order in which entries are later processed and ids
                // handed out, not the query's row order.
                Map<String, List<String>> map = manuStrConfigMap.computeIfAbsent(row.getString("FBILLENTITYID"),
                        k -> new HashMap<>(8));
                String key = buildKey(row.getString("FDOMAINID"), row.getString("FISUPDATEINV"),
                        row.getString("FBILLENTITYID"), row.getString("FALONEDEMANDTYPE")
                        , row.getString("FISCHECKSAVE"), row.getString("FENTRYID"));
                List<String> entryesMap = map.computeIfAbsent(key , k -> new ArrayList<>(8));
                // The detail string carries no detail id; for example dimension 7 and field f1
                // give "7&&f1".
                entryesMap.add(buildKey(row.getString("FDIMENSIONID"), row.getString("FFIELD")));
            }
        }
        // Ids are reserved up front: details as template detail count times config count, entries
        // as 500 per config. An index past either array throws.
        long[] entryeIds = DB.genLongIds("T_BD_MANUSTRCONFIGENTRYE", count * ids.size());
        // For example, 40 template details and 3 configs reserve 120 detail ids, and the same 3
        // configs reserve 1500 entry ids.
        long[] entryIds = DB.genLongIds("T_BD_MANUSTRCONFIGENTRY", 500 * ids.size());
        // Both counters are cursors into the reserved arrays, shared by every bill entity and both
        // branches, so each reserved id is handed out once.
        int entrycount = 0;
        int entryecount = 0;
        // Existing entries of enabled, audited configs, keyed like the template but with the
        // detail id appended to each detail.
        final String anuStrConfigSql = " SELECT EN.FID,EN.FISCHECKSAVE,EN.FENTRYID,EN.FDOMAINID,EN.FISUPDATEINV,EN.FBILLENTITYID,EN.FALONEDEMANDTYPE,ENTRY.FDETAILID,ENTRY.FDIMENSIONID,ENTRY.FENTRYID,ENTRY.FFIELD FROM " +
                "T_BD_MANUSTRCONFIG M INNER JOIN T_BD_MANUSTRCONFIGENTRY EN ON M.FID = EN.FID INNER JOIN T_BD_MANUSTRCONFIGENTRYE ENTRY ON  EN.FENTRYID =ENTRY.FENTRYID" +
                " WHERE M.FENABLE='1' AND M.FSTATUS='C'";
        // Maps bill entity to config id to entry key to its details; the early return guarantees
        // the template config id itself is never a key here.
        Map<String,Map<Long,Map<String,List<String>>>> newManuStrConfigMap = new HashMap<>(16);
        try (DataSet manuStrConfigDataSet = DB.queryDataSet(this.getClass().getName(), sysRoute, anuStrConfigSql)) {
            while (manuStrConfigDataSet.hasNext()) {
                final Row row = manuStrConfigDataSet.next();
                Map<Long,Map<String, List<String>>> idDataMap = newManuStrConfigMap.computeIfAbsent(
                        row.getString("FBILLENTITYID"), k -> new HashMap<>(8));
                Long fid = row.getLong("FID");
                Map<String, List<String>> map = idDataMap.computeIfAbsent(fid, k -> new HashMap<>(8));
                String key = buildKey(row.getString("FDOMAINID"), row.getString("FISUPDATEINV"),
                        row.getString("FBILLENTITYID"), row.getString("FALONEDEMANDTYPE")
                        , row.getString("FISCHECKSAVE"), row.getString("FENTRYID"));
                List<String> entryesMap = map.computeIfAbsent(key , k -> new ArrayList<>(8));
                // The detail id lands at index 2, but only index 0 is read when details are
                // compared.
                entryesMap.add(buildKey(row.getString("FDIMENSIONID"), row.getString("FFIELD")
                        , row.getString("FDETAILID")));
            }
        }
        final List<Object[]> newManuStrConfigEntryParams = new ArrayList<>(16);
        final List<Object[]> newManuStrConfigEntryeParams = new ArrayList<>(16);
        final List<Object[]> updateManuStrConfigEntryParams = new ArrayList<>(16);
        final String insertManuStrConfigEntrySql = "INSERT INTO T_BD_MANUSTRCONFIGENTRY (FID,FISCHECKSAVE,FENTRYID,FDOMAINID,FISUPDATEINV,FBILLENTITYID,FALONEDEMANDTYPE) VALUES (?,?,?,?,?,?,?)";
        final String insertManuStrConfigEntryeSql = "INSERT INTO T_BD_MANUSTRCONFIGENTRYE (FDETAILID,FDIMENSIONID,FENTRYID,FFIELD) VALUES (?, ?, ?, ?)";
        // Only check-save and demand type change; domain, update flag and bill entity of the
        // existing entry stay as they are.
        final String updateManuStrConfigEntrySql = "UPDATE T_BD_MANUSTRCONFIGENTRY SET FISCHECKSAVE=?, FALONEDEMANDTYPE=? WHERE FENTRYID = ?";
        final String updateManuStrConfigEntryeSql = "UPDATE T_BD_MANUSTRCONFIGENTRYE SET FDIMENSIONID = ?,FFIELD=? WHERE FDETAILID = ?";
        // Only bill entities present in the template are visited; entries for any other bill
        // entity are left untouched.
        for (Map.Entry<String, Map<String,List<String>>> manuStrConfig : manuStrConfigMap.entrySet()) {
            final String billentityid = manuStrConfig.getKey();
            final Map<String,List<String>> entrys = manuStrConfig.getValue();
            // A bill entity that no config has yet gets an empty map and so takes the copy branch.
            // The pairing loop below then does nothing for it.
            Map<Long,Map<String, List<String>>> newIdataMaps = newManuStrConfigMap.getOrDefault(
                    billentityid, new HashMap<>());
            // 该单据无已有配置时，为每个配置复制预置分录
            if (newIdataMaps.isEmpty()) {
                // Every config in ids gets its own copy, including configs that hold entries only
                // for other bill entities.
                for (Long newId : ids) {
                    for (Map.Entry<String, List<String>> entryMap : entrys.entrySet()) {
                        String key = entryMap.getKey();
                        // Fields follow buildKey order: 0 domain, 1 update flag, 2 bill entity, 3
                        // demand type, 4 check-save, 5 entry id. A null column was appended as
                        // "null", which Long.valueOf cannot parse.
                        String[] entryFields = key.split(SPLIT);
                        // Index 5, the template entry id, is not used here; the copy takes the
                        // next reserved entry id instead.
                        Long domainId = Long.valueOf(entryFields[0]);
                        String isupdateinv = entryFields[1];
                        String billEntityId = entryFields[2];
                        String alonedemandtype = entryFields[3];
                        String isChecksave = entryFields[4];
                        List<String> values = entryMap.getValue();
                        Object[] newManuStrConfigEntryParam = new Object[7];
                        Long entryId = entryIds[entrycount];
                        newManuStrConfigEntryParam[0] = newId;
                        newManuStrConfigEntryParam[1] = isChecksave;
                        newManuStrConfigEntryParam[2] = entryId;
                        newManuStrConfigEntryParam[3] = domainId;
                        newManuStrConfigEntryParam[4] = isupdateinv;
                        newManuStrConfigEntryParam[5] = billEntityId;
                        newManuStrConfigEntryParam[6] = alonedemandtype;
                        entrycount = entrycount + 1;
                        newManuStrConfigEntryParams.add(newManuStrConfigEntryParam);
                        for (String value : values) {
                            String[] entryeFields = value.split(SPLIT);
                            Long dimensionId = Long.valueOf(entryeFields[0]);
                            String field = entryeFields[1];
                            Object[] newManuStrConfigEntryeParam = new Object[4];
                            newManuStrConfigEntryeParam[0] = entryeIds[entryecount];
                            newManuStrConfigEntryeParam[1] = dimensionId;
                            // Ties each copied detail to the entry id just taken from entryIds.
                            newManuStrConfigEntryeParam[2] = entryId;
                            newManuStrConfigEntryeParam[3] = field;
                            entryecount = entryecount + 1;
                            newManuStrConfigEntryeParams.add(newManuStrConfigEntryeParam);
                        }
                    }
                }
            }
            // Only configs that already have an entry for this bill entity are visited; another
            // enabled config gets nothing for this bill entity in this branch.
            for (Map.Entry<Long,Map<String, List<String>>> newIdataEnty : newIdataMaps.entrySet()) {
                Long newId = newIdataEnty.getKey();
                Map<String, List<String>> newEntrys =
                        newIdataEnty.getValue();
                // Each template entry is paired with one existing entry of the same domain,
                // preferring one of the same demand type.
                Map<String, String> pairs = new HashMap<>(8);
                // Pass 0 needs equal domain (index 0) and demand type (index 3); pass 1 drops the
                // demand type test. For example, template D1/A and D1/C against one existing D1/C:
                // pass 0 pairs the two C entries, then pass 1 finds no free partner, so D1/A stays
                // unpaired.
                for (int pass = 0; pass < 2; pass++) {
                    for (String key : entrys.keySet()) {
                        String[] entryFields = key.split(SPLIT);
                        for (String newKey : newEntrys.keySet()) {
                            String[] newEntryFields = newKey.split(SPLIT);
                            // containsKey keeps the first match for a template entry and
                            // containsValue stops an existing entry from being claimed twice;
                            // which candidate comes first follows HashMap order.
                            if (!pairs.containsKey(key) && !pairs.containsValue(newKey) && entryFields[0].equals(newEntryFields[0])
                                    && (pass == 1 || entryFields[3].equals(newEntryFields[3]))) {
                                pairs.put(key, newKey);
                            }
                        }
                    }
                }
                for (Map.Entry<String, List<String>> entryMap : entrys.entrySet()) {
                    String key = entryMap.getKey();
                    String[] entryFields = key.split(SPLIT);
                    Long domainId = Long.valueOf(entryFields[0]);
                    String isupdateinv = entryFields[1];
                    String billEntityId = entryFields[2];
                    String alonedemandtype = entryFields[3];
                    String isChecksave = entryFields[4];
                    List<String> values = entryMap.getValue();
                    String pairKey = pairs.get(key);
                    // newEntrys always holds at least one key, so this loop runs, and for an
                    // unpaired template entry the break makes the insert happen once per config.
                    for (Map.Entry<String, List<String>> newEntryMap : newEntrys.entrySet()) {
                        // Template entries left unpaired are inserted as new entries.
                        if (pairKey == null) {
                            Object[] newManuStrConfigEntryParam = new Object[7];
                            Long entryId = entryIds[entrycount];
                            newManuStrConfigEntryParam[0] = newId;
                            newManuStrConfigEntryParam[1] = isChecksave;
                            newManuStrConfigEntryParam[2] = entryId;
                            newManuStrConfigEntryParam[3] = domainId;
                            newManuStrConfigEntryParam[4] = isupdateinv;
                            newManuStrConfigEntryParam[5] = billEntityId;
                            newManuStrConfigEntryParam[6] = alonedemandtype;
                            entrycount = entrycount + 1;
                            newManuStrConfigEntryParams.add(newManuStrConfigEntryParam);
                            for (String value : values) {
                                String[] entryeFields = value.split(SPLIT);
                                Long dimensionId = Long.valueOf(entryeFields[0]);
                                String field = entryeFields[1];
                                Object[] newManuStrConfigEntryeParam = new Object[4];
                                newManuStrConfigEntryeParam[0] = entryeIds[entryecount];
                                newManuStrConfigEntryeParam[1] = dimensionId;
                                newManuStrConfigEntryeParam[2] = entryId;
                                newManuStrConfigEntryeParam[3] = field;
                                entryecount = entryecount + 1;
                                newManuStrConfigEntryeParams.add(newManuStrConfigEntryeParam);
                            }
                            break;
                        } else if (newEntryMap.getKey().equals(pairKey)) {
                            String newKey = newEntryMap.getKey();
                            String[] newEntryFields = newKey.split(SPLIT);
                            // Index 5 is the existing entry's own FENTRYID.
                            Long entryId = Long.valueOf(newEntryFields[5]);
                            Object[] updateManuStrConfigEntryParam = new Object[3];
                            updateManuStrConfigEntryParam[0] = isChecksave;
                            updateManuStrConfigEntryParam[1] = alonedemandtype;
                            updateManuStrConfigEntryParam[2] = entryId;
                            // The existing entry keeps its own id and domain and takes the
                            // template's check-save and demand type.
                            updateManuStrConfigEntryParams.add(updateManuStrConfigEntryParam);
                            List<String> newValues = newEntryMap.getValue();
                            // Template details are only added, never used to change or delete
                            // existing details of the paired entry.
                            for (String value : values) {
                                final String[] entryeFields = value.split(SPLIT);
                                final Long dimensionId = Long.valueOf(entryeFields[0]);
                                final String field = entryeFields[1];
                                boolean isExist = false;
                                for (String newValue : newValues) {
                                    final String[] newEntryeFields = newValue.split(SPLIT);
                                    final Long newDimensionId = Long.valueOf(newEntryeFields[0]);
                                    // Details match on dimension id only; the field is not
                                    // compared.
                                    if (dimensionId.equals(newDimensionId)) {
                                        isExist = true;
                                        break;
                                    }
                                }
                                // The missing detail is attached to the existing entry's id, not
                                // to a new entry.
                                if (!isExist) {
                                    Object[] newManuStrConfigEntryeParam = new Object[4];
                                    newManuStrConfigEntryeParam[0] = entryeIds[entryecount];
                                    newManuStrConfigEntryeParam[1] = dimensionId;
                                    newManuStrConfigEntryeParam[2] = entryId;
                                    newManuStrConfigEntryeParam[3] = field;
                                    entryecount = entryecount + 1;
                                    newManuStrConfigEntryeParams.add(newManuStrConfigEntryeParam);
                                }
                            }
                        }
                    }
                }
            }
        }
        // All writes run in one new transaction, with entries inserted before their details.
        try (final TXHandle handle = TX.requiresNew()) {
            // On any failure the handle is marked for rollback and the error rethrown, so none of
            // the three batches is kept.
            try {
                if (!newManuStrConfigEntryParams.isEmpty()) {
                    DB.executeBatch(sysRoute, insertManuStrConfigEntrySql, newManuStrConfigEntryParams);
                }
                if (!newManuStrConfigEntryeParams.isEmpty()) {
                    DB.executeBatch(sysRoute, insertManuStrConfigEntryeSql, newManuStrConfigEntryeParams);
                }
                // Updates run last and touch only entries read from the database, not ones
                // inserted in this transaction.
                if (!updateManuStrConfigEntryParams.isEmpty()) {
                    DB.executeBatch(sysRoute, updateManuStrConfigEntrySql, updateManuStrConfigEntryParams);
                }
            } catch (Throwable e) {
                handle.markRollback();
                throw e;
            }
        }
        // Success is reported whenever no exception escapes, including when all three batch lists
        // were empty.
        result.setSuccess(true);
        result.setLog("ManuStrategyGroup hisData update success");
        return result;
    }

    /**
     * Joins values with "&&"; for example ("1", "0", "x") gives "1&&0&&x". A value that contains
     * "&&" would shift the fields when the key is split again.
     */
    private String buildKey(String... strs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strs.length; i++) {
            sb.append(strs[i]);
            // The separator goes only between values; String.split drops trailing empty strings,
            // so a key whose last value is empty splits into fewer fields.
            if(i != strs.length -1){
                sb.append(SPLIT);
            }
        }
        return sb.toString();
    }
}
