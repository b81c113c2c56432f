/*
 * Reads and writes reimbursement-level relation rows that link a user, a company and a level, and
 * resolves user and company data for them. The two getReimburseLevel overloads read those rows as
 * nested or flat maps. updateRelation replaces a user's rows for the companies in an entry
 * collection. It then chains getUserMap, initCompanyByDept and getPk to copy one level onto the
 * user's er_reimbursesetting record. The helpers share no state beyond the entity name and field
 * list constants.
 */
package kd.bd.assistant.er.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class ErReimburseSettingUtil {
  private static Log log = LogFactory.getLog(ErReimburseSettingUtil.class);

  /**
   * Entity holding one row per user/company pair; SELECTFIELDS is the column list both
   * getReimburseLevel overloads read from it.
   */
  public static final String RELATIONENTITY = "er_reimbursesetting_rel";
  public static final String SELECTFIELDS = "user,reimburselevel,company";


  /**
   * Builds user id → company id → getValueWay(row) from cached rows. For example, rows (u1,c1) and
   * (u1,c2) give {u1:{c1:…, c2:…}}. If two rows share a user and company, the later one in
   * iteration order wins.
   */
  public static Map<Long, Map<Long, Object>> getReimburseLevel(List<Object> users,
      Function<DynamicObject, Object> getValueWay) {

    Map<Long, Map<Long, Object>> reimburseLevelMap = new HashMap(16);

    QFilter q1 = new QFilter("user", "in", users);
    Map<Object, DynamicObject> result =
        BusinessDataServiceHelper.loadFromCache(RELATIONENTITY, SELECTFIELDS, new QFilter[] {q1});
    Iterator<Map.Entry<Object, DynamicObject>> iterator = result.entrySet().iterator();
    while (iterator.hasNext()) {
      DynamicObject relation = iterator.next().getValue();
      // Creates the inner map lazily, on the first row seen for each user.
      Map<Long, Object> innerMap = reimburseLevelMap.get(relation.getLong("user.id"));
      if (innerMap == null) {
        innerMap = new HashMap<>(2);
        reimburseLevelMap.put(relation.getLong("user.id"), innerMap);
      }
      innerMap.put(relation.getLong("company.id"), getValueWay.apply(relation));
    }
    return reimburseLevelMap;
  }

  /**
   * Flat variant for one user restricted to the given companies: it maps each query row's raw
   * company value to its raw reimburselevel value. It returns an empty map when nothing matches.
   */
  public static Map<Object, Object> getReimburseLevel(Long user, List<Long> orgs) {

    QFilter q1 = new QFilter("user", "=", user);
    QFilter q2 = new QFilter("company", "in", orgs);
    DynamicObjectCollection result =
        QueryServiceHelper.query(RELATIONENTITY, SELECTFIELDS, new QFilter[] {q1, q2});
    Iterator<DynamicObject> iterator = result.iterator();
    Map<Object, Object> reimburseLevelMap = new HashMap<>(result.size());
    while (iterator.hasNext()) {
      DynamicObject entry = iterator.next();
      reimburseLevelMap.put(entry.get("company"), entry.get("reimburselevel"));
    }

    return reimburseLevelMap;
  }

  public static DynamicObject getUser(Long userId) {
    QFilter qFilter = new QFilter("id", "=", userId);
    QFilter[] qFilters = {qFilter};
    String selectFields =
        "id,name,email,number,phone,entryentity.id,entryentity.position,entryentity.dpt,entryentity.ispartjob";
    return BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, qFilters);
  }

  /**
   * Returns 0 when neither lookup yields a company.
   */
  public static Long initCompanyByDept(Long deptId) {
    Long companyId = 0L;
    try {
      String fromOrgType = "01";
      String toOrgType = "01";
      Long billTypeId = 0L;
      // A failure here is swallowed and leaves companyId at 0, which routes control into the
      // fallback below.
      companyId = OrgServiceHelper.getToOrg(fromOrgType, toOrgType, deptId, billTypeId);
    } catch (Exception e) {
    }
    if (companyId == 0L) {
      // Fallback lookup, used whenever the first lookup threw or gave 0.
      Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
      if (company != null) {
        companyId = (Long) company.get("id");
      }
    }
    return companyId;
  }

  /**
   * Normalises a reference to a Long id, so a level field can be read whether it holds an object,
   * a Long or an Integer. Any other type yields null.
   */
  public static Long getPk(Object entity) {
    if (entity instanceof DynamicObject) return (Long) ((DynamicObject) entity).getPkValue();
    else if (entity instanceof Long) return (Long) entity;
    else if (entity instanceof Integer) return Long.valueOf(entity.toString());
    else return null;
  }

  /**
   * Returns tel, name, number, applierpositionstr and org for a user, or an empty map if the user
   * is not found.
   */
  public static Map<String, Object> getUserMap(Long userId) {
    Map<String, Object> resultMap = new HashMap<>();
    DynamicObject user = getUser(userId);
    if (user != null) {
      resultMap.put("tel", user.get("phone"));
      resultMap.put("name", user.get("name"));
      resultMap.put("number", user.get("number"));
      DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
      Iterator userEntryIterator = userEntrys.iterator();
      // Each entry overwrites position and org, and the loop stops at the first non-part-time
      // entry. So with entries [part-time A, full-time B, C] the result comes from B. If every
      // entry is part-time, the last entry wins.
      while (userEntryIterator.hasNext()) {
        DynamicObject userEntry = (DynamicObject) userEntryIterator.next();
        boolean isPartjob = userEntry.getBoolean("ispartjob");
        resultMap.put("applierpositionstr", userEntry.getString("position"));
        DynamicObject dept = userEntry.getDynamicObject("dpt");
        resultMap.put("org", dept);
        if (!isPartjob) break;
      }
    }
    return resultMap;
  }

  @SdkDeprecated
  public static void updateRelation(Long user, DynamicObjectCollection reimburselevelentry) {
    QFilter q1 = new QFilter("user", "=", user);
    QFilter q2 = new QFilter("company", "in", reimburselevelentry
        .stream().map(v -> v.getDynamicObject("company").getPkValue()).collect(Collectors.toList()));
    // Deleting the user's existing rows for these companies first keeps the inserts below from
    // creating duplicate user/company pairs.
    DeleteServiceHelper.delete(RELATIONENTITY, new QFilter[] {q1, q2});
    List<DynamicObject> inserts = new ArrayList(reimburselevelentry.size());
    for (int i = 0; i < reimburselevelentry.size(); i++) {
      // Entries with a null level are skipped, so their companies end up with no row after the
      // delete.
      if (reimburselevelentry.get(i).get("entryreimburselevel") != null) {
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(RELATIONENTITY);
        log.info("relation----------->");
        inserts.add(relation);
        relation.set("user", user);
        relation.set("reimburselevel",
            reimburselevelentry.get(i).get("entryreimburselevel"));
        relation.set("company", reimburselevelentry.get(i).get("company"));
      }

    }
    SaveServiceHelper.save(inserts.toArray(new DynamicObject[0]));
    // 将主职部门所属公司的报销级别同步到人员报销设置
    Map<String, Object> userMap = getUserMap(user);
    // The dept comes from the entry chosen by getUserMap, normally the main (non-part-time)
    // position.
    DynamicObject dept = (DynamicObject) userMap.get("org");
    if (dept == null) return;
    Long deptId = (Long) dept.getPkValue();
    Long orgId = initCompanyByDept(deptId);
    if (orgId != null) {
      QFilter filter = new QFilter("user", "=", user);
      filter.and(new QFilter("company", "=", orgId));
      // Reads the freshly saved relation row for that company, so this step depends on the save
      // above having completed.
      DynamicObject relOb = BusinessDataServiceHelper.loadSingleFromCache(RELATIONENTITY,
          "reimburselevel", new QFilter[] {filter});
      if (null != relOb) {
        Long lvId = getPk(relOb.get("reimburselevel"));
        // The er_reimbursesetting record is looked up by the user id as its own id.
        QFilter userFilter = new QFilter("id", "=", user);
        DynamicObject relUserOb =
            BusinessDataServiceHelper.loadSingleFromCache("er_reimbursesetting", "reimburselevel",
                new QFilter[] {userFilter});
        if (lvId != null) {
          relUserOb.set("reimburselevel", lvId);
          SaveServiceHelper.save(new DynamicObject[] {relUserOb});
        }
      }
    }
  }
}
