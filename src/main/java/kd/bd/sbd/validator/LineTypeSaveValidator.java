/*
 * Stops a stored, non-preset line type from changing serviceattribute or controlcriterion while
 * other data still refers to it. validate compares each entity with its stored copy, loaded from
 * cache by id. When either field changed, it asks BaseDataRefrenceHelper for references other than
 * bd_biztype. dealReferece turns each reference into a message naming the referencing entity and
 * the billno of one referencing record, found by a direct query on the referencing table.
 */
package kd.bd.sbd.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.util.StringUtils;

/**
 * 行类型校验类
 *
 */
public class LineTypeSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		Map<Long, ExtendedDataEntity> datas = new HashMap<>(this.dataEntities.length);
		List<Long> ids = new ArrayList<>(this.dataEntities.length);

		for (ExtendedDataEntity entity : this.dataEntities) {
			Long id = entity.getDataEntity().getLong("id");
			// 新增数据和预置数据不校验
            if (id.longValue() == 0 || entity.getDataEntity().getBoolean("ispreset")) {
                continue;
            }
            ids.add(id);
            datas.put(id, entity);
		}
		
		// Returns early when every entity was skipped.
		if (ids == null || ids.size() <= 0 || datas == null || datas.size() <= 0) {
            return;
        }
        // Each key of the loaded map is looked up in datas to get the entity being saved.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_linetype", new QFilter[] { new QFilter("id", "in", ids) });
        for (Map.Entry<Object, DynamicObject> m : map.entrySet()) {
            StringBuilder error = null;
            DynamicObject newData = datas.get(m.getKey()).getDataEntity();
            DynamicObject newAttribute = newData.getDynamicObject("serviceattribute");
            DynamicObject oldAttribute = m.getValue().getDynamicObject("serviceattribute");
            // A serviceattribute difference counts when exactly one value is set or both ids
            // differ. A controlcriterion difference always counts.
            if ((newAttribute == null) != (oldAttribute == null)
                    || newAttribute != null && newAttribute.getLong("id") != oldAttribute.getLong("id")
                    || !newData.getString("controlcriterion").equals(m.getValue().getString("controlcriterion"))) {
            	// References from bd_biztype are ignored, so a line type used only by business
            	// types may still change these fields.
            	List<String> ignoreRefEntityIds = new ArrayList<>();
        		ignoreRefEntityIds.add("bd_biztype");//忽略业务类型
                Map<Object, BaseDataCheckRefrenceResult> checkReferenceResult = BaseDataRefrenceHelper.checkRefrenced("bd_linetype", new Object[] {m.getKey()}, ignoreRefEntityIds, null, null);
                if (!checkReferenceResult.isEmpty()) {
                    // Each reference result may append one sentence. Results that dealReferece
                    // cannot resolve append nothing, and an empty builder raises no error.
                    error = new StringBuilder();
                    for (Map.Entry<Object, BaseDataCheckRefrenceResult> ck : checkReferenceResult.entrySet()) {
                        dealReferece(error, ck);
                    }
                }
            }
            if (error != null && error.length() > 0) {
                this.addErrorMessage(datas.get(m.getKey()), error.toString());
            }
        }
	}

	private void dealReferece(StringBuilder error, Map.Entry<Object, BaseDataCheckRefrenceResult> ck) {
		BaseDataRefenceKey bdf = ck.getValue().getRefenceKey();
		// A reference key missing its column, table or entity key is skipped.
		if (bdf == null || StringUtils.isEmpty(bdf.getRefCol()) || StringUtils.isEmpty(bdf.getRefTable()) || StringUtils.isEmpty(bdf.getRefEntityKey())) {
            return;
        }
        String propName = bdf.getRefCol();
        String tableName = bdf.getRefTable();
        String entityNumber = bdf.getRefEntityKey();
        MainEntityType mt = MetadataServiceHelper.getDataEntityType(entityNumber);
		StringBuilder sql = new StringBuilder();
		sql.append("select fid from ");
		sql.append(tableName);
		sql.append(" where ");
		sql.append(propName);
		sql.append(" =");
		sql.append(ck.getKey());
        // The query runs on the referencing entity's database route, under a name made distinct
        // with a random UUID.
        DataSet ds = DB.queryDataSet(this.getClass().getName() + UUID.randomUUID(), DBRoute.of(bdf.getRefDBRouteKey()), sql.toString(), null);
        // id ends as the fid of the last row read; if no row is read, it stays 0L.
        Object id = 0L;
        if (ds != null) {
			try {
				for (Row row : ds) {
					id = row.get("fid");
				}
			} finally {
				// Closing in finally releases the data set even if reading a row fails.
				ds.close();
			}
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(entityNumber, new QFilter[] { new QFilter("id", "=", id) });
		// Only a loaded bill produces text; otherwise this reference adds nothing to the error.
		if (bill != null) {
			// The message names the referencing entity's display name in the current locale and
			// the bill's billno.
			error.append(
                    String.format(ResManager.loadKDString("存在引用不能修改控制基准、业务属性字段：%1$s%2$s的业务类型属性关联行类型中编码字段引用了此数据。", "LineTypeSaveValidator_0", "bd-sbd-opplugin", new Object[0]), mt.getDisplayName().getLocaleValue(),
                            bill.getString("billno")));
		}
	}

}
