/*
 * Validates serial-number master records on save. It rejects disabled types and the in-transit
 * status, then checks that the serial number, and the value of each other enabled dimension, is
 * unique both within the batch and against stored rows. For each check, a scope set from the
 * dimension configuration decides which of org, material and lot number join the value and the
 * type in a key string. The first entity for each key is kept in a map and added to an in-memory
 * dataset, and later entities with that key are flagged. The dataset is then joined with stored
 * rows on the same fields, and each match rebuilds a key that finds the entity to flag.
 */
package kd.bd.sbd.validator;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.business.helper.SnMainfileNewHelp;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class SnMainFileSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		// 校验序列号编码唯一性
		DynamicObject snumberCfg = BusinessDataServiceHelper.loadSingleFromCache("bd_sndimension",
				new QFilter("number", "=", "SNUMBER").toArray());
		// getSnUnqctrl turns the scope string from the SNUMBER configuration into a set of codes;
		// in this class code "1" adds the inventory org, "2" the material and "3" the lot number
		// to both the key and the join.
		String sncheckrange = snumberCfg.getString("sncheckrange");
		Set<String> snUnqctrl = SnMainfileNewHelp.getSnUnqctrl(sncheckrange);// 根据序列号编码唯一性规则 确定唯一性校验控制字段
		// Distinct serial numbers of accepted entities, used only to narrow the stored-row query
		// by number.
		Set<String> snumbers = new HashSet<>(dataEntities.length);
		// Maps each key from buildSnunqstr to the first entity that produced it; later entities
		// with the same key are flagged, and stored-row matches are traced back to their entity
		// through this map.
		Map<String, ExtendedDataEntity> snNumberUnqs = new HashMap<>(dataEntities.length);// 本地表单内序列号及组织组合重复校验
		String unqmsg = ResManager.loadKDString("保存失败，序列号编码重复。", "snMainfileNewHelp_0", "bd-sbd-business");
		// The message follows the exact scope: empty, {"1"}, {"2"} and {"1","2"} each pick a text,
		// and any scope containing "3" keeps the default set above.
		if (snUnqctrl.size() == 0) {
			unqmsg = ResManager.loadKDString("保存失败，序列号编码重复。", "snMainfileNewHelp_0", "bd-sbd-business");
		} else if (snUnqctrl.size() == 1 && snUnqctrl.contains("1")) {// 组织唯一
			unqmsg = ResManager.loadKDString("同一组织下序列号重复。", "snMainfileNewHelp_1", "bd-sbd-business");
		} else if (snUnqctrl.size() == 1 && snUnqctrl.contains("2")) {// 物料组合值唯一
			unqmsg = ResManager.loadKDString("序列号、物料编码组合值重复。","snMainfileNewHelp_2", "bd-sbd-business");
		} else if(snUnqctrl.size() == 2 && snUnqctrl.contains("1") && snUnqctrl.contains("2")) {//组织加物料组合唯一
			unqmsg = ResManager.loadKDString("序列号、物料编码、组织组合值重复。", "snMainfileNewHelp_3", "bd-sbd-business");
		}
		// 构造构建数据集
		RowMeta dataUniRowMeta = new RowMeta(new Field[] { new Field("number", DataType.StringType),
				new Field("material", DataType.LongType), new Field("invorg", DataType.LongType),
				new Field("lotnumber", DataType.StringType), new Field("masterfiletype", DataType.LongType) });
		// The row layout must match the order of the values appended below and the field names
		// used in the join.
		DataSetBuilder dataUniDsBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(dataUniRowMeta);

		for (ExtendedDataEntity entity : dataEntities) {

			DynamicObject dataentity = entity.getDataEntity();
			String number = dataentity.getString("number");// 序列号
			DynamicObject material = dataentity.getDynamicObject("material");// 物料
			DynamicObject invOrg = dataentity.getDynamicObject("invorg");// 序列号组织
			DynamicObject masterfiletype = dataentity.getDynamicObject("masterfiletype");//主档类型

			// An entity missing any of these is skipped entirely, including the disabled-type and
			// in-transit checks, which come after this test.
			if (material == null || invOrg == null || masterfiletype == null) {
				//物料、序列号组织、主档类型为空时不做校验
				continue;
			}
			String lotnum = dataentity.getString("lotnumber");// 批号
			// Null and empty lot numbers both become a single space, so they give the same key
			// part and dataset value.
			if (lotnum == null || lotnum.isEmpty())
				lotnum = " ";
            // A disabled type only adds an error; the entity still goes through the uniqueness
            // checks.
            boolean isEnableType = masterfiletype.getBoolean("enable");
            if (!isEnableType) {
                this.addErrorMessage(entity,ResManager.loadKDString("序列号类型已禁用。", "SnMainFileSaveValidator_7", "bd-sbd-opplugin") + "\n");
            }
			// 校验【新增序列号的状态不能为 调拨在途。】
			this.transferInTranSit(entity);

			Long materialid = material.getLong("id");
			Long invorgid = invOrg.getLong("id");
			Long masterfiletypeid=masterfiletype.getLong("id");
			String snNumberUnq = buildSnunqstr(snUnqctrl, number, materialid, invorgid, lotnum,masterfiletypeid);
			// Only the first entity per key enters the dataset, so later copies in the batch get
			// the message here and stored duplicates are reported against the first one.
			if (snNumberUnqs.containsKey(snNumberUnq)) {
				this.addErrorMessage(entity, unqmsg);
			} else {
				dataUniDsBuilder.append(new Object[] { number, materialid, invorgid, lotnum,masterfiletypeid });
				snNumberUnqs.put(snNumberUnq, entity);
				snumbers.add(number);
			}
		}

		// 与库里已有数据对比，是否存在重复序列号
		if (!snNumberUnqs.isEmpty()) {
			// The dataset is built only when at least one entity was accepted; with none, no
			// stored-row query runs.
			DataSet dataUniDataSet = dataUniDsBuilder.build();

			// Filtering by number, leaving out the batch's own stored rows, only narrows the stored
			// rows; the join below applies the full scope.
			DataSet snMainFileDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_snmainfile",
					"id,number as db_number,invorg as db_invorg,material as db_material,"
							+ "lotnumber as db_lotnumber,masterfiletype as db_masterfiletype",
					new QFilter("number", "in", snumbers).and("id", "not in", snNumberUnqs.values().stream()
							.map(e -> e.getDataEntity().getPkValue()).toArray()).toArray(), null);
			// 按唯一性控制字段关联库中数据
			JoinDataSet tempDataSet = dataUniDataSet.join(snMainFileDataSet).on("number", "db_number")
					.on("masterfiletype", "db_masterfiletype");
			// Number and type are always joined, and each scope code adds one more join pair
			// matching the part buildSnunqstr adds for that code, so a join match and a map key
			// agree.
			for (String unqctrl : snUnqctrl) {
				if (unqctrl.equals("2")) {
					tempDataSet = tempDataSet.on("material", "db_material");
				}
				if (unqctrl.equals("1")) {
					tempDataSet = tempDataSet.on("invorg", "db_invorg");
				}
				if (unqctrl.equals("3")) {
					tempDataSet = tempDataSet.on("lotnumber", "db_lotnumber");
				}
			}
			// Only the batch columns are kept, so each joined row rebuilds the key of its batch
			// entity; for example, scope {"1"}, batch A01, type 5, org 10 matching a stored A01,
			// 5, 10 gives key A01.5.10, found in the map.
			dataUniDataSet = tempDataSet.select(dataUniDataSet.getRowMeta().getFieldNames()).finish();
			for (Row row : dataUniDataSet) {
				String dbNumber = row.getString("number");
				Long dbInvorg = row.getLong("invorg");
				Long dbMaterial = row.getLong("material");
				String dbLotnumber = row.getString("lotnumber");
				Long dbMasterfiletype = row.getLong("masterfiletype");
				String dbSnNumberUnq = buildSnunqstr(snUnqctrl, dbNumber, dbMaterial, dbInvorg, dbLotnumber,dbMasterfiletype);
				// The join yields one row per matching stored record, so an entity with several
				// stored duplicates gets the message several times.
				this.addErrorMessage(snNumberUnqs.get(dbSnNumberUnq), unqmsg);
			}
		}	
		//校验实体的序列号维度属性项(不包含序列号) 
            try (TraceSpan ignored = Tracer.create("SnMainFileSaveValidator", "snDimUniqCheck")) {
                // Runs after the serial-number check whether or not that check found errors,
                // inside its own trace span.
                snDimUniqCheck();
            }
	}

	/**
	 * Repeats the uniqueness check once for each enabled dimension configuration other than
	 * SNUMBER, using the value in each entity's sndimentity rows for that item instead of the
	 * serial number, and a direct SQL query over the dimension entry table joined to the master
	 * table for stored rows.
	 */
	private void snDimUniqCheck() {
		//其它序列号维度的设置
		Map<Object, DynamicObject> dimcfgs = BusinessDataServiceHelper.loadFromCache("bd_sndimension",
				new QFilter("number", "!=", "SNUMBER").and("enable", "=", Boolean.TRUE).toArray());
		//没有其它维度的设置
		if (dimcfgs == null || dimcfgs.isEmpty()) {
			// With no enabled extra dimension there is nothing more to check.
			return;
		}
		for (DynamicObject dimcfg : dimcfgs.values()) {
			long dimitemid = dimcfg.getLong("id");
			String dimcheckrange = dimcfg.getString("sncheckrange");
			// Each dimension item gets its own scope, map and dataset, so values are compared only
			// within the same item.
			Set<String> dimUnqctrl = SnMainfileNewHelp.getSnUnqctrl(dimcheckrange);
			Set<String> dimnumbers = new HashSet<>(dataEntities.length);
			Map<String, ExtendedDataEntity> dimNumberUnqs = new HashMap<>(dataEntities.length);// 本地表单内序列号及组织组合重复校验
			// Every message carries a %1$s placeholder that String.format fills with the
			// duplicated dimension value.
			String unqmsg = ResManager.loadKDString("序列号维度值“%1$s”重复。", "SnMainFileSaveValidator_0", "bd-sbd-opplugin") + "\n";
			if (dimUnqctrl.size() == 0) {
				unqmsg = ResManager.loadKDString("序列号维度值“%1$s”重复。", "SnMainFileSaveValidator_0", "bd-sbd-opplugin") + "\n";
			} else if (dimUnqctrl.size() == 1 && dimUnqctrl.contains("1")) {// 组织唯一
				unqmsg = ResManager.loadKDString("组织下序列号维度值“%1$s”重复。", "SnMainFileSaveValidator_1", "bd-sbd-opplugin") + "\n";
			} else if (dimUnqctrl.size() == 1 && dimUnqctrl.contains("2")) {// 物料组合值唯一
				unqmsg = ResManager.loadKDString("物料下序列号维度值“%1$s”重复。", "SnMainFileSaveValidator_2", "bd-sbd-opplugin") + "\n";
			} else if(dimUnqctrl.size() == 2 && dimUnqctrl.contains("1") && dimUnqctrl.contains("2")) {//组织加物料组合唯一
				unqmsg = ResManager.loadKDString("组织+物料下序列号维度值“%1$s“重复。", "SnMainFileSaveValidator_3", "bd-sbd-opplugin") + "\n";
			}
			
			//构造构建数据集
			RowMeta dataUniRowMeta = new RowMeta(new Field[] { new Field("dimnumber", DataType.StringType),
					new Field("material", DataType.LongType), new Field("invorg", DataType.LongType),
					new Field("lotnumber", DataType.StringType),new Field("masterfiletype", DataType.LongType) });
			DataSetBuilder dataUniDsBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(dataUniRowMeta);

			for (ExtendedDataEntity entity : dataEntities) {
				 String dimnumber = null;
				 
				 DynamicObject dataentity = entity.getDataEntity();
				 DynamicObjectCollection sndimEntity = dataentity.getDynamicObjectCollection("sndimentity");
				 if (CollectionUtils.isEmpty(sndimEntity)) {
					//没有维度数据。
				    continue;
                 }
				 //只收集数据中包含当前维度的数据
				 for (DynamicObject sndim : sndimEntity) {
					 DynamicObject dimitem = sndim.getDynamicObject("sndimitem");
					 if(dimitem == null){ /*序列号维度项为空。*/
						 continue;
					 }
					 // Only rows whose item id equals the current configuration's id are
					 // collected.
					 if(dimitem.getLong("id") != dimitemid){
						 continue;//不是本次需要处理的维度项
					 }
					 
					 // A second row for the same item in one entity adds an error and keeps the
					 // first value for the uniqueness check.
					 if(dimnumber != null){//同一维度项在一个表单中只能有一条
						this.addErrorMessage(entity, ResManager.loadKDString("同一表单中序列号维度项不可重复。", "SnMainFileSaveValidator_4", "bd-sbd-opplugin") + "\n");
					 	continue;
					 }
					 dimnumber = sndim.getString("sndimnumber");
				 }
				//本地表单内序列号及组织组合重复校验
				if(dimnumber == null){
					// An entity with no row for this item takes no part in this dimension's check.
					continue;
				}
				 DynamicObject material = dataentity.getDynamicObject("material");
				 DynamicObject invOrg = dataentity.getDynamicObject("invorg");
				 DynamicObject masterfiletype=dataentity.getDynamicObject("masterfiletype");
				 // Material, org and type are read only after a value is found, and a missing one
				 // drops the entity from this dimension's check.
				 if(material == null || invOrg == null|| masterfiletype == null){
					 continue;
				 }
				 String lotnum = dataentity.getString("lotnumber");// 批号
				 if(lotnum == null || lotnum.isEmpty()) lotnum = " ";
				 
				 Long materialid = material.getLong("id");
				 Long invorgid = invOrg.getLong("id");
				 Long masterfiletypeid=masterfiletype.getLong("id");
				 String dimNumberUnq = buildSnunqstr(dimUnqctrl, dimnumber, materialid, invorgid, lotnum,masterfiletypeid);
				 if (dimNumberUnqs.containsKey(dimNumberUnq)) {
					 this.addErrorMessage(entity, String.format(unqmsg,dimnumber));
				 }else {
					 dataUniDsBuilder.append(new Object[] {dimnumber, materialid,invorgid,lotnum,masterfiletypeid});
					 dimNumberUnqs.put(dimNumberUnq, entity);
					 dimnumbers.add(dimnumber);
				 }  
			}
			
			
			// 与库里已有数据对比，是否存在重复序列号维度项
			if (!dimNumberUnqs.isEmpty()) {
				DataSet dataUniDataSet = dataUniDsBuilder.build();
				// The values and the item id are passed as bound parameters through appendIn and
				// ?, and the result columns use the db_ names the join expects.
				SqlBuilder dimSql=new SqlBuilder();
				dimSql.append("select e.fentryid as entryid,e.fsndimnumber as db_dimnumber,m.fmaterialid as db_material,"
								+ "m.finvorgid as db_invorg,m.flotnumber as db_lotnumber,m.fmasterfiletypeid as db_masterfiletype ", new Object[0])
						.append(" from t_bd_sndimensionentry e", new Object[0])
						.append(" join t_bd_snmainfile m on e.fid = m.fid where", new Object[0])
						.appendIn("e.fsndimnumber", dimnumbers.toArray())
						.append(" and e.fsndimitem = ?",new Object[] {dimitemid});
				Object[] selfIds = dimNumberUnqs.values().stream().map(e -> e.getDataEntity().getPkValue()).toArray();
				// One placeholder per accepted entity id keeps the batch's own stored rows out;
				// the map is non-empty here, so the list never becomes empty.
				dimSql.append(" and m.fid not in (" + String.join(",", Collections.nCopies(selfIds.length, "?")) + ")", selfIds);
				DataSet dimDataSet = excutedDB(dimSql);
				// Joins and rebuilds keys the same way as the serial-number pass, with the
				// dimension value in place of the serial number.
				JoinDataSet tempDataSet = dataUniDataSet.join(dimDataSet).on("dimnumber", "db_dimnumber")
						.on("masterfiletype", "db_masterfiletype");
				for (String unqctrl : dimUnqctrl) {
					if (unqctrl.equals("2")) {
						tempDataSet = tempDataSet.on("material", "db_material");
					}
					if (unqctrl.equals("1")) {
						tempDataSet = tempDataSet.on("invorg", "db_invorg");
					}
					if (unqctrl.equals("3")) {
						tempDataSet = tempDataSet.on("lotnumber", "db_lotnumber");
					}
				}
				dataUniDataSet = tempDataSet.select(dataUniDataSet.getRowMeta().getFieldNames()).finish();
				for (Row row : dataUniDataSet) {
					String dbDimNumber = row.getString("dimnumber");
					Long dbInvorg = row.getLong("invorg");
					Long dbMaterial = row.getLong("material");
					String dbLotnumber = row.getString("lotnumber");
					Long dbMasterfiletype=row.getLong("masterfiletype");
					String dbDimNumberUnq = buildSnunqstr(dimUnqctrl, dbDimNumber, dbMaterial, dbInvorg, dbLotnumber, dbMasterfiletype);
					this.addErrorMessage(dimNumberUnqs.get(dbDimNumberUnq), String.format(unqmsg,dbDimNumber));
				}
			}
		}

	}

	/**
	 * Runs the built SQL on the sys route; snDimUniqCheck joins the returned dataset with the
	 * batch rows.
	 */
	private DataSet excutedDB(SqlBuilder dimSql) {
		return DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), dimSql);
	}

	/**
	 * 校验新增序列号的状态属性值不能为 调拨在途
	 * 
	 * @return void
	 * @Param [entity]
	 */
	private void transferInTranSit(ExtendedDataEntity entity) {
		// Only status E is rejected; null or any other value passes.
		String snstatus = entity.getDataEntity().getString("snstatus");
		if ("E".equals(snstatus)) {// 调拨在途
			this.addErrorMessage(entity, ResManager.loadKDString("新增序列号状态不能为调拨在途。", "SnMainFileSaveValidator_6", "bd-sbd-opplugin") + "\n");
		}

	}

	/**
	 * Key order is fixed: number and type always come first, then org, material and lot for codes
	 * 1, 2 and 3, whatever the set's iteration order. For example, scope {"3","1"}, number A01,
	 * type 5, org 10 and a blank lot give A01.5.10. followed by a space.
	 */
	private String buildSnunqstr(Set<String> unqctrl, String number, Long materialid, Long invorgid, String lotnum,Long masterfiletypeid) {
		
		StringBuilder unqstrbuilder = new StringBuilder(number);
		
		unqstrbuilder.append('.').append(masterfiletypeid);
		if(unqctrl.contains("1")){//序列号+组织唯一
			unqstrbuilder.append('.').append(invorgid);
		}
		if (unqctrl.contains("2")){//序列号+物料唯一
			unqstrbuilder.append('.').append(materialid);
		}
		if (unqctrl.contains("3")){//序列号+批号唯一
			unqstrbuilder.append('.').append(lotnum);
		}

		return unqstrbuilder.toString();
	}

}
