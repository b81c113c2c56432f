/*
 * Helper routines for material master data that read and edit materials and their related records
 * through the platform's data services. Unit handling builds a graph of fixed conversions to find
 * every unit reachable from a material's base unit, and F7 list filters use that graph to hide
 * those units. dataModifyVerification compares incoming materials with stored ones and sorts their
 * ids into change sets. The reference-check methods each take one such id set, make a single
 * reference lookup, and turn each referenced material into an ErrorEntity with a localized
 * message. The class keeps no instance state beyond the shared static logger, so instance methods
 * can run on a fresh instance, as addAuxptyUnitbeforeF7Select does.
 */
package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.enums.EnableEnum;
import kd.bd.master.vo.BillParamterCkVo;
import kd.bd.master.vo.ErrorEntity;
import kd.bd.master.vo.MaterialReturnVo;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class MaterialServiceHelper {

	/**
	 * One logger shared by every static and instance method; getPrecisionProperty,
	 * updateMaterialUnit and isMaterialBizVisible write to it.
	 */
	private static Log logger = LogFactory.getLog(MaterialServiceHelper.class);

	public static final String NEW_NULL_FID = "0";

	/**
	 * 配置属性值：抽象规格
	 */
	private static final String CONFIG_PROPERTIES_FEATURE = "3";

	/**
	 * 获取固定换算的计量单位
	 * 
	 * @param material
	 * @return
	 */
	public Set<Long> getFixedonversionList(DynamicObject material) {
		// 固定换算
		String convertType = "1";

		// 基本计量单位
		Long baseUnitId = this.getDataByType(material.get("baseunit"));
		// 获取基础换算单位
		QFilter qFilter = null;

		// The method collects every fixed conversion, both the stored global ones and the
		// material's own entry rows. It turns each into two "a-b" edge strings, one per direction,
		// then walks outward from the base unit. Example: base unit 10, a stored conversion
		// between 10 and 20, and an entry row for unit 30 give the edges "10-20", "20-10", "10-30"
		// and "30-10". The walk returns {20, 10, 30}. Because every edge has its reverse, the base
		// unit itself is in the result whenever at least one edge touches it.
		qFilter = new QFilter("converttype", "=", convertType);

		// This loads every fixed-conversion record from the cache, not only those involving this
		// material's units, so the walk can pass through units that no entry row names.
		Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("bd_measureunitconv",
				"desmuid,srcmuid", new QFilter[] { qFilter });
		// Holding the edges in a Set drops duplicates, so a conversion stored globally and
		// repeated in an entry row is counted once.
		Set<String> measureunitconvs = new HashSet<>(loadFromCache.size());
		for (DynamicObject measureunitconv : loadFromCache.values()) {
			StringBuilder conv = new StringBuilder();
			// getDataByType maps a unit that is neither a DynamicObject nor a Long to 0, so such
			// records produce edges through unit 0.
			measureunitconvs.add(conv.append(this.getDataByType(measureunitconv.get("desmuid"))).append('-')
					.append(this.getDataByType(measureunitconv.get("srcmuid"))).toString());
			StringBuilder conv2 = new StringBuilder();
			measureunitconvs.add(conv2.append(this.getDataByType(measureunitconv.get("srcmuid"))).append('-')
					.append(this.getDataByType(measureunitconv.get("desmuid"))).toString());
		}

		// 获取单据自身的换算单位
		DynamicObjectCollection entrys = material.getDynamicObjectCollection("entryentity");
		// Only rows whose converttype equals the fixed type contribute. Each links the base unit
		// to the row's unit in both directions, and a row with no unit yields 0 and an edge to
		// unit 0.
		for (DynamicObject entry : entrys) {
			String converttypeRow = entry.getString("converttype");
			if (convertType != null && !convertType.equals(converttypeRow)) {
				continue;
			}
			StringBuilder conv = new StringBuilder();
			measureunitconvs.add(conv.append(baseUnitId).append('-').append(this.getDataByType(entry.get("measureunitid")))
					.toString());
			StringBuilder conv2 = new StringBuilder();
			measureunitconvs.add(conv2.append(this.getDataByType(entry.get("measureunitid"))).append('-').append(baseUnitId).toString());

		}
		Set<Long> desmulist = new HashSet<Long>();

		// The set passed in is filled in place by the recursion and returned as the result.
		desmulist = getUnitForWardRec(baseUnitId, measureunitconvs, desmulist);
		return desmulist;
	}

	/**
	 * 按条件查找所有可达单位
	 * 
	 * @param srcmuId
	 * @param measureunitconvs
	 * @param desmulist
	 * @return
	 */
	private Set<Long> getUnitForWardRec(Long srcmuId, Set<String> measureunitconvs, Set<Long> desmulist) {
		// The walk is depth first. The trailing dash in the prefix stops id 1 from matching edges
		// of unit 10, because "10-20" does not start with "1-". Nested calls open their own
		// iterators on the same set, which is only read here, never modified.
		String leftSrcmuId = srcmuId.toString() + "-";
		Iterator<String> iter = measureunitconvs.iterator();
		while (iter.hasNext()) {
			String measureunitconv = iter.next();
			if (measureunitconv.startsWith(leftSrcmuId)) {
				// Splitting on "-" gives exactly two parts only for edges between two non-negative
				// ids, and any other shape is skipped.
				String[] split = measureunitconv.split("-");
				if (split.length != 2) {
					continue;
				}
				Long unitId = Long.valueOf(split[1]);
				if (desmulist.contains(unitId)) {// 类似循环转换的避免递归回去
					continue;
				}
				// The unit is recorded before recursing, so the contains check above ends cycles
				// such as 10 to 20 to 10. The recursion depth is bounded by the number of distinct
				// reachable units.
				desmulist.add(unitId);
				getUnitForWardRec(unitId, measureunitconvs, desmulist);
			}
		}
		return desmulist;
	}

	/**
	 * This normalizes a reference field to an id. A DynamicObject gives its primary key cast to
	 * Long, a Long passes through, and null or any other type gives 0. Callers rely on that 0 so
	 * that two empty fields compare as equal.
	 */
	public Long getDataByType(Object object) {
		Long dataId = 0L;
		if (object instanceof DynamicObject) {
			DynamicObject createorg = (DynamicObject) object;
			dataId = (Long) createorg.getPkValue();
		} else if (object instanceof Long) {
			dataId = (Long) object;
		}
		return dataId;
	}

	/**
	 * 更新物料各子表禁用信息
	 *
	 * @param successPkIds
	 */
	@SdkDeprecated
	public static void updateMaterialInfo(List<Object> successPkIds) {
		// The six business-info entities are disabled here through the private overload, in
		// whatever transaction the caller holds. The plan entity is handled last through its own
		// method.
		MaterialServiceHelper.updateMaterialInfo("bd_materialinventoryinfo", successPkIds);
		MaterialServiceHelper.updateMaterialInfo("bd_materialsalinfo", successPkIds);
		MaterialServiceHelper.updateMaterialInfo("bd_materialpurchaseinfo", successPkIds);
		MaterialServiceHelper.updateMaterialInfo("bd_materialmftinfo", successPkIds);
		MaterialServiceHelper.updateMaterialInfo("bd_inspect_cfg", successPkIds);
		MaterialServiceHelper.updateMaterialInfo("bd_materialcalinfo", successPkIds);
		MaterialServiceHelper.updaMematerialplan("mpdm_materialplan", successPkIds);
	}

	private static void updaMematerialplan(String mpdmMaterialplan, List<Object> successPkIds) {

		// The plan records are loaded and updated inside a transaction opened by TX.requiresNew
		// and closed by try-with-resources, separate from any transaction the caller has open.
		try (TXHandle tx = TX.requiresNew()) {
			// Plan records are matched on masterid against the given material ids. Only the four
			// listed fields are loaded, and those are what the update writes back.
			DynamicObject[] dots = BusinessDataServiceHelper.load(mpdmMaterialplan, "id,enable,disabler,disabledate",
					new QFilter[] { new QFilter("masterid", "in", successPkIds) });
			if (dots != null && dots.length > 0) {
				// Every matched record gets the same flag value, the current user id as disabler
				// and the current time as disable date.
				for (DynamicObject dot : dots) {
					dot.set("enable", "0");
					dot.set("disabler", RequestContext.get().getUserId());
					dot.set("disabledate", new Date());
				}
				SaveServiceHelper.update(dots);
			}
		}

	}

	@SdkDeprecated
	private static void updateMaterialInfo(String entityType, List<Object> materialIds) {
		// This is the generic form of the plan update: records of the given entity whose masterid
		// is in the list are flagged, stamped with the current user and time, and saved. No new
		// transaction is opened here.
		DynamicObject[] dots = BusinessDataServiceHelper.load(entityType, "id,enable,disabler,disabledate",
				new QFilter[] { new QFilter("masterid", "in", materialIds) });
		if ((dots != null) && (dots.length > 0)) {
			for (DynamicObject dot : dots) {
				dot.set("enable", "0");
				dot.set("disabler", RequestContext.get().getUserId());
				dot.set("disabledate", new Date());
			}
			SaveServiceHelper.update(dots);
		}
	}

	/**
	 * 计量单位：不可选择基本单位及与其固定换算的单位
	 *
	 * @param model
	 * @param beforeF7SelectEvent
	 * @param baseUnitId
	 */
	@SdkDeprecated
	public static void addAuxptyUnitbeforeF7Select(final IDataModel model, final BeforeF7SelectEvent beforeF7SelectEvent,
			final Long baseUnitId) {
		// The method acts only when the F7 opens a list view. For any other show parameter it does
		// nothing.
		Object source = beforeF7SelectEvent.getFormShowParameter();

		if (source instanceof ListShowParameter) {
			DynamicObject material = (DynamicObject) model.getDataEntity();
			// The grid's current entry rows are copied onto the data entity so that
			// getFixedonversionList sees unsaved edits to the conversion rows, not just the loaded
			// ones.
			material.set("entryentity", model.getEntryEntity("entryentity"));
			Set<Long> desmulist = new MaterialServiceHelper().getFixedonversionList(material);
			// The base unit is added explicitly because the reachable set contains it only when
			// some fixed conversion touches it. Without this line a material with no conversions
			// could select its own base unit.
			desmulist.add(baseUnitId);
			QFilter floatconFilter = new QFilter("id", "not in", desmulist);
			((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters()
					.add(floatconFilter);
		}
	}

	/**
	 * 辅助属性， 不可选择已经被选择的辅助属性
	 *
	 * @param model
	 * @param beforeF7SelectEvent
	 */
	@SdkDeprecated
	public static void addAuxptyInfobeforeF7Select(final IDataModel model, final BeforeF7SelectEvent beforeF7SelectEvent) {
		// Unlike the unit filter, this method casts the show parameter to ListShowParameter
		// without an instanceof check, so it expects to be called for a list F7 only.
		final int rowCount = model.getEntryRowCount("auxptyentry");

		List<Long> selectedAuxpty = new ArrayList<>();
		for (int i = 0; i < rowCount; i++) {
			DynamicObject auxProperty = (DynamicObject) model.getValue("auxpty", i);
			// Rows whose auxpty value is empty are skipped. A property chosen on two rows is added
			// twice, which the not-in filter treats the same as once.
			Long auxptyId = auxProperty == null ? null : auxProperty.getLong("id");
			if (auxptyId != null) {
				selectedAuxpty.add(auxptyId);
			}
		}

		// The filter is added only when at least one property is selected, so the list never
		// receives a not-in condition with an empty value list.
		if ((selectedAuxpty != null) && (selectedAuxpty.size() > 0)) {
			QFilter qfilter = new QFilter("id", "not in", selectedAuxpty);
			((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters()
					.add(qfilter);
		}
	}

	/**
	 * 是否启用“物料单位精度”参数
	 * 
	 * @return
	 */
	@SdkDeprecated
	public static Boolean getPrecisionProperty() {

		// The parameter request is built for the root organization with account book 0, and the
		// cached app parameters for it are read.
		AppParam appParam = new AppParam();
		appParam.setAppId("0efa1992000000ac");
		appParam.setViewType("15");
		appParam.setOrgId(OrgUnitServiceHelper.getRootOrgId());
		appParam.setActBookId(0L);

		final Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		boolean isOpenPrecision = false;
		logger.info("获取系统参数精度设置 ：paramMap" + paramMap);
		// The result stays false when the parameter map is missing or lacks the key, so the method
		// never returns null.
		if ((paramMap != null) && (paramMap.get("ismaterialprecisionenable") != null)) {
			logger.info("获取系统参数是否启用精度 ：paramMap" + paramMap); // 是否启用
			Object ismaterialprecisionenable = paramMap.get("ismaterialprecisionenable");

			// The stored value is cast straight to Boolean. A value of any other type raises
			// ClassCastException rather than being parsed.
			isOpenPrecision = (Boolean) ismaterialprecisionenable;

		}

		return isOpenPrecision;
	}

	/**
	 * 更新计量单位
	 *
	 * @param afterSaveDataMap
	 * @param measureUnits
	 * @param deleteUnitIds
	 * @param dataEntity
	 * @throws KDBizException
	 */
	public static void updateMaterialUnit(final Map<String, Object> afterSaveDataMap,
			final List<DynamicObject> measureUnits, final List<Object> deleteUnitIds, final DynamicObject dataEntity)
			throws KDBizException {
		// 更新计量单位
		final DynamicObjectCollection col = dataEntity.getDynamicObjectCollection("entryentity");
		// For each distinct unit in the entry rows, one new bd_multimeasureunit object is built,
		// copying the conversion fields and linking the material's primary key. The objects are
		// only appended to the caller's measureUnits list, and nothing is saved here.
		if (col != null && !col.isEmpty()) {
			Object materialId = dataEntity.getPkValue();
			List<String> ids = new ArrayList<>();

			logger.info("开始同步保存计量单位>>");

			for (DynamicObject obj : col) {
				DynamicObject measureunit = (DynamicObject) obj.get("measureunitid");
				if (measureunit == null) {
					continue;
				}
				Object id = measureunit.getPkValue();
				// Duplicates are detected by the string form of the unit id, so the first row for
				// a unit wins. Example: rows with units 5, 7, 5 produce two objects, and the
				// second row for 5 is ignored.
				if (id != null && !ids.contains(id.toString())) {
					ids.add(id.toString());
					DynamicObject objUnitConvert = null;
					objUnitConvert = BusinessDataServiceHelper.newDynamicObject("bd_multimeasureunit");

					StringBuilder builder = new StringBuilder();
					builder.append("current id is:").append(id);
					logger.info(builder.toString());
					objUnitConvert.set("measureunitid", id);
					objUnitConvert.set("denominator", obj.get("denominator"));
					objUnitConvert.set("numerator", obj.get("numerator"));
					objUnitConvert.set("converttype", obj.get("converttype"));
					objUnitConvert.set("appscen", obj.get("appscen"));
					objUnitConvert.set("precision", obj.get("precision"));
					objUnitConvert.set("materialid", materialId);

					measureUnits.add(objUnitConvert);
				}
			}
		}

		// Precondition: afterSaveDataMap must hold a Boolean under this material's primary key as
		// a string, because a missing entry is unboxed from null. When the value is true, the
		// material id is queued in deleteUnitIds.
		if (((Boolean) afterSaveDataMap.get(dataEntity.getPkValue().toString()))) {
			deleteUnitIds.add(dataEntity.getPkValue());
		}
	}

	/**
	 * 检查辅助属性引用
	 *
	 * @param isuseauxptyChangeMaterialIds
	 * @param dataEntitys
	 * @param entityNumber
	 * @param ignoreRefEntityIds
	 * @return
	 */
	public List<ErrorEntity> checkIsuseauxptyReferences(final Set<Object> isuseauxptyChangeMaterialIds,
			final ExtendedDataEntity[] dataEntitys, final String entityNumber, final List<String> ignoreRefEntityIds) {
		// One reference lookup covers all changed ids. Each data entity is then matched to its
		// result by primary key, so entities outside the id set, or with no reference, add no
		// error.
		List<ErrorEntity> errors = new ArrayList<>();
		List<String> errmsg = null;
		if ((isuseauxptyChangeMaterialIds != null) && (!isuseauxptyChangeMaterialIds.isEmpty())) {
			Map<Object, BaseDataCheckRefrenceResult> checkRefrenced =
				// 检查被引用
					BaseDataRefrenceHelper.checkRefrenced(entityNumber,
							isuseauxptyChangeMaterialIds.toArray(new Object[0]), ignoreRefEntityIds, null, null);
			// 返回具体引用信息
			for (ExtendedDataEntity dataEntity : dataEntitys) {
				// A new message list per entity keeps each ErrorEntity from sharing messages with
				// another.
				errmsg = new ArrayList<>();
				Object materialId = dataEntity.getDataEntity().getPkValue();
				BaseDataCheckRefrenceResult refrenceResult = checkRefrenced.get(materialId);
				if (refrenceResult != null && refrenceResult.isRefence()) {
					if (refrenceResult.isRefence()) {
						// The referencing entity's metadata supplies the bill name used in the
						// message.
						MainEntityType refMainType =
								EntityMetadataCache.getDataEntityType(refrenceResult.getRefenceKey().getRefEntityKey());
						String billName = refMainType.getDisplayName().getLocaleValue();
						// By default the field is named by its raw column. The loop below replaces
						// that with a display name when it finds a matching field.
						String fieldName = refrenceResult.getRefenceKey().getRefCol();
						Iterator<IDataEntityProperty> iterator = refMainType.getAllFields().values().iterator();
						while (iterator.hasNext()) {
							IDataEntityProperty property = iterator.next();
							// A plain field matches when its alias equals the referencing column,
							// ignoring case.
							if (property instanceof IFieldHandle) {
								if (StringUtils.equalsIgnoreCase(property.getAlias(),
										refrenceResult.getRefenceKey().getRefCol())) {
									fieldName = ((IFieldHandle) property).getDisplayName().getLocaleValue();
									break;
								}
							}
							// A multi-select basedata field matches when the referencing column is
							// fbasedataid and the referencing table equals the property's alias.
							// In that case the column name alone does not identify the field.
							if (property instanceof MulBasedataProp) {
								if (StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefCol(),
										"fbasedataid")
										&& StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefTable(),
												((MulBasedataProp) property).getAlias())) {
									fieldName = ((MulBasedataProp) property).getDisplayName().getLocaleValue();
									break;
								}
							}

 
						}
						// The localized template takes the bill name as its first argument and the
						// field name as its second.
						String msg = String.format(
								ResManager.loadKDString(
										"存在引用不能修改启用辅助属性开关：“%1$s”的字段“%2$s”引用了此数据。",
										"MaterialServiceHelper_6", "bd-master-business", new Object[0]),
								billName, fieldName);
						errmsg.add(msg);
						// Each referenced material yields exactly one ErrorEntity holding one
						// message.
						errors.add(new ErrorEntity(dataEntity, errmsg));
					}
				}
			}
		}

		return errors;
	}

	/**
	 * 检查是否套件标识被引用,被引用则不能修改套件标识
	 *
	 * @param suitChangeMaterialIds
	 * @param materialTypeIds
	 * @param dataEntitys
	 * @param entityNumber
	 * @param ignoreRefEntityIds
	 * @return
	 */
	public List<ErrorEntity> checkSuiteReferences(final Set<Object> suitChangeMaterialIds,
			Set<Object> materialTypeIds, final ExtendedDataEntity[] dataEntitys, final String entityNumber,
			final List<String> ignoreRefEntityIds) {
		// Two independent passes run here, one for materials whose suite flag changed and one for
		// those in materialTypeIds. A material in both sets can therefore get two ErrorEntity
		// entries.
		List<ErrorEntity> errors = new ArrayList<>();
		List<String> errmsg = null;

		// This first pass resolves the bill and field names the same way
		// checkIsuseauxptyReferences does and reports that the suite flag cannot change.
		if (suitChangeMaterialIds != null && suitChangeMaterialIds.size() > 0) {
			// 检查被引用
			Map<Object, BaseDataCheckRefrenceResult> checkRefrenced =
					BaseDataRefrenceHelper.checkRefrenced(entityNumber, suitChangeMaterialIds.toArray(new Object[0]),
							ignoreRefEntityIds, null, null);

			// 返回具体引用信息
			for (ExtendedDataEntity dataEntity : dataEntitys) {
				errmsg = new ArrayList<>();
				Object materialId = dataEntity.getDataEntity().getPkValue();
				BaseDataCheckRefrenceResult refrenceResult = checkRefrenced.get(materialId);
				if (refrenceResult != null && refrenceResult.isRefence()) {
					if (refrenceResult.isRefence()) {
						MainEntityType refMainType =
								EntityMetadataCache.getDataEntityType(refrenceResult.getRefenceKey().getRefEntityKey());
						String billName = refMainType.getDisplayName().getLocaleValue();
						String fieldName = refrenceResult.getRefenceKey().getRefCol();
						Iterator<IDataEntityProperty> iterator = refMainType.getAllFields().values().iterator();
						while (iterator.hasNext()) {
							IDataEntityProperty property = iterator.next();
							if (property instanceof IFieldHandle) {
								if (StringUtils.equalsIgnoreCase(property.getAlias(),
										refrenceResult.getRefenceKey().getRefCol())) {
									fieldName = ((IFieldHandle) property).getDisplayName().getLocaleValue();
									break;
								}
							}
							if (property instanceof MulBasedataProp) {
								if (StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefCol(),
										"fbasedataid")
										&& StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefTable(),
												((MulBasedataProp) property).getAlias())) {
									fieldName = ((MulBasedataProp) property).getDisplayName().getLocaleValue();
									break;
								}
							}

						}
						String msg = String.format(
								ResManager.loadKDString(
										"被引用的物料，不可以更改套件标识：“%1$s”的字段“%2$s”引用了此数据。",
										"MaterialServiceHelper_4", "bd-master-business", new Object[0]),
								billName, fieldName);
						errmsg.add(msg);
						errors.add(new ErrorEntity(dataEntity, errmsg));
					}
				}
			}

		}

		// The second pass makes its own reference lookup over materialTypeIds and reports that the
		// material type cannot change.
		if (materialTypeIds != null && materialTypeIds .size() > 0) {
			// 检查被引用
			Map<Object, BaseDataCheckRefrenceResult> checkRefrenced =
					BaseDataRefrenceHelper.checkRefrenced(entityNumber, materialTypeIds.toArray(new Object[0]),
							ignoreRefEntityIds, null, null);

			// 返回具体引用信息
			for (ExtendedDataEntity dataEntity : dataEntitys) {
				// A fresh message list is created here too, so the errors of the second pass never
				// share a list with the first.
				errmsg = new ArrayList<>();
				Object materialId = dataEntity.getDataEntity().getPkValue();
				BaseDataCheckRefrenceResult refrenceResult = checkRefrenced.get(materialId);
				if (refrenceResult != null && refrenceResult.isRefence()) {
					if (refrenceResult.isRefence()) {
						MainEntityType refMainType =
								EntityMetadataCache.getDataEntityType(refrenceResult.getRefenceKey().getRefEntityKey());
						String billName = refMainType.getDisplayName().getLocaleValue();
						String fieldName = refrenceResult.getRefenceKey().getRefCol();
						Iterator<IDataEntityProperty> iterator = refMainType.getAllFields().values().iterator();
						while (iterator.hasNext()) {
							IDataEntityProperty property = iterator.next();
							if (property instanceof IFieldHandle) {
								if (StringUtils.equalsIgnoreCase(property.getAlias(),
										refrenceResult.getRefenceKey().getRefCol())) {
									fieldName = ((IFieldHandle) property).getDisplayName().getLocaleValue();
									break;
								}
							}
							if (property instanceof MulBasedataProp) {
								if (StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefCol(),
										"fbasedataid")
										&& StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefTable(),
												((MulBasedataProp) property).getAlias())) {
									fieldName = ((MulBasedataProp) property).getDisplayName().getLocaleValue();
									break;
								}  
							}
 
						}
						// Only the message differs from the first pass. The bill and field names
						// are found by the same alias and table matching.
						String msg = String.format(
								ResManager.loadKDString("被引用且已打开套件标识的物料，不允许更改物料类型：“%1$s”的字段“%2$s”引用了此数据。",
										"MaterialServiceHelper_5", "bd-master-business", new Object[0]),
								billName, fieldName);
						errmsg.add(msg);
						errors.add(new ErrorEntity(dataEntity, errmsg));
					}
				}
			}

		}

		// Errors from the suite pass come first, then those from the material-type pass.
		return errors;
	}

	/**
	 * 检查被物料引用。(被引用,不可修改基本单位)
	 *
	 * @param materialIds
	 * @param dataEntitys
	 * @param entityNumber
	 * @param ignoreRefEntityIds
	 * @return
	 */
	public List<ErrorEntity> checkReferences(final Set<Object> materialIds, final ExtendedDataEntity[] dataEntitys,
			final String entityNumber, final List<String> ignoreRefEntityIds) {
		// This is the same lookup and name resolution as the other reference checks, applied to
		// materials whose base or auxiliary unit changed.
		List<ErrorEntity> errors = new ArrayList<>();
		List<String> errmsg = null;

		// An empty or null id set skips the lookup and yields an empty list.
		if ((materialIds != null) && (!materialIds.isEmpty())) {
			// 检查被引用
			Map<Object, BaseDataCheckRefrenceResult> checkRefrenced =
					BaseDataRefrenceHelper.checkRefrenced(entityNumber, materialIds.toArray(new Object[0]),
							ignoreRefEntityIds, null, null);
			// 返回具体引用信息
			for (ExtendedDataEntity dataEntity : dataEntitys) {
				errmsg = new ArrayList<>();
				Object materialId = dataEntity.getDataEntity().getPkValue();
				BaseDataCheckRefrenceResult refrenceResult = checkRefrenced.get(materialId);
				if ((refrenceResult != null) && refrenceResult.isRefence()) {
					if (refrenceResult.isRefence()) {
						MainEntityType refMainType =
								EntityMetadataCache.getDataEntityType(refrenceResult.getRefenceKey().getRefEntityKey());
						String billName = refMainType.getDisplayName().getLocaleValue();
						String fieldName = refrenceResult.getRefenceKey().getRefCol();

						Iterator<IDataEntityProperty> iterator = refMainType.getAllFields().values().iterator();
						while (iterator.hasNext()) {
							IDataEntityProperty property = iterator.next();
							if (property instanceof IFieldHandle) {
								if (StringUtils.equalsIgnoreCase(property.getAlias(),
										refrenceResult.getRefenceKey().getRefCol())) {
									fieldName = ((IFieldHandle) property).getDisplayName().getLocaleValue();
									break;
								}
							}
							if (property instanceof MulBasedataProp) {
								if (StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefCol(),
										"fbasedataid")
										&& StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefTable(),
												((MulBasedataProp) property).getAlias())) {
									fieldName = ((MulBasedataProp) property).getDisplayName().getLocaleValue();
									break;
								}
							}

						}
						// The message names the referencing bill and field, in that order, through
						// the two format arguments.
						String msg = String.format(
								ResManager.loadKDString("存在引用不能修改基本单位或者辅助单位：“%1$s”的字段“%2$s”引用了此资料数据。",
										"MaterialServiceHelper_2", "bd-master-business", new Object[0]),
								billName, fieldName);
						errmsg.add(msg);
						errors.add(new ErrorEntity(dataEntity, errmsg));
					}

				}
			}
		}

		return errors;
	}

	/**
	 * 检查被物料-配置号基础资料引用
	 *
	 * @param configuredcodeMaterialIds
	 * @param dataEntitys
	 * @param entityNumber
	 * @param checkRefEntityIds
	 * @return
	 */
	public List<ErrorEntity> checkConfiguredcodeReferences(final Set<Object> configuredcodeMaterialIds,
			final ExtendedDataEntity[] dataEntitys, final String entityNumber, final List<String> checkRefEntityIds) {
		// This check uses a fixed message and does not name the referencing bill or field.
		List<ErrorEntity> errors = new ArrayList<>();
		List<String> errmsg = null;

		// This call passes the material entity as the third argument and the caller's list as the
		// fourth. The other checks pass their ignore list third and null fourth.
		if (configuredcodeMaterialIds != null && configuredcodeMaterialIds.size() > 0) {
			// 检查被引用
			Map<Object, BaseDataCheckRefrenceResult> checkRefrenced =
					BaseDataRefrenceHelper.checkRefrenced(entityNumber, configuredcodeMaterialIds.toArray(new Object[0]),
							Collections.singletonList("bd_material"), checkRefEntityIds, null);
			// 返回具体引用信息
			for (ExtendedDataEntity dataEntity : dataEntitys) {
				errmsg = new ArrayList<>();

				Object materialId = dataEntity.getDataEntity().getPkValue();
				BaseDataCheckRefrenceResult refrenceResult = checkRefrenced.get(materialId);
				if (refrenceResult != null && refrenceResult.isRefence()) {
					if (refrenceResult.isRefence()) {
						// Every referenced material gets the same message, with no lookup of
						// entity metadata.
						String msg = ResManager.loadKDString(
								"物料已被配置号基础资料物料属性引用，不允许修改物料的物料类型或者配置属性的值。",
								"MaterialServiceHelper_3", "bd-master-business", new Object[0]);
						errmsg.add(msg);
						errors.add(new ErrorEntity(dataEntity, errmsg));
					}
				}
			}

		}

		return errors;
	}

	/**
	 * 数据变化校验
	 *
	 * @param materialIds
	 * @param dataEntitys
	 * @return
	 */
	public MaterialReturnVo dataModifyVerification(final Set<Object> materialIds, final ExtendedDataEntity[] dataEntitys) {
		// Stored values are loaded for the given ids and compared with the incoming entities. Each
		// id is sorted into the change sets that the reference checks take.
		Set<Object> configuredcodeMaterialIds = new HashSet<>();// 配置号类型改变物料id
		Set<Object> suitChangeMaterialIds = new HashSet<>();
		Set<Object> isuseauxptyChangeMaterialIds = new HashSet<>();
		Set<Object> materialTypeIds = new HashSet<>();
		// 获取单据涉及到的物料
		Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache("bd_material",
				"id,baseunit,auxptyunit,configproperties,materialtype,suite,isuseauxpty",
				new QFilter[] { new QFilter("id", "in", materialIds) });

		// 物料为空 不进行校验
		if (materials == null || materials.isEmpty()) {
			// When nothing is stored, the input id set is returned unchanged together with four
			// empty sets.
			return new MaterialReturnVo(materialIds, configuredcodeMaterialIds, suitChangeMaterialIds, materialTypeIds,
					isuseauxptyChangeMaterialIds);
		}

		// Entities whose primary key was not loaded are skipped and stay in materialIds as they
		// were.
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			Object materialId = dataEntity.getDataEntity().getPkValue();
			if (materials.containsKey(materialId)) {
				DynamicObject material = materials.get(materialId);
				// 基本单位是否发生变化
				Long newBaseunitId = this.getDataByType(dataEntity.getDataEntity().get("baseunit"));
				Long oldBaseunitId = this.getDataByType(material.get("baseunit"));
				// 辅助单位是否发生变化
				Long newAuxptyunitId = this.getDataByType(dataEntity.getDataEntity().get("auxptyunit"));
				Long oldAuxptyunitId = this.getDataByType(material.get("auxptyunit"));
				// 都没有发生变化，则不需要校验引用
				if (newAuxptyunitId.equals(oldAuxptyunitId) && newBaseunitId.equals(oldBaseunitId)) {
					// The caller's materialIds set is changed in place. Afterwards it keeps only
					// materials whose base or auxiliary unit changed, plus any that were not
					// loaded.
					materialIds.remove(materialId);
				}

				// 物料类型、配置属性变化前后的值
				String oldConfigproperties = material.getString("configproperties");
				String newConfigproperties = dataEntity.getDataEntity().getString("configproperties");
				String oldMaterialType = material.getString("materialtype");
				// The next condition marks a material for the configuration-number check in two
				// cases. The first is a stored material type of "1" that changed. The second is a
				// stored non-blank configproperties other than "1" that changed. Example:
				// configproperties "2" to "1" is marked, while "1" to "3" is not.
				String newMaterialType = dataEntity.getDataEntity().getString("materialtype");

				// 物料类型被改变且改变前为"1"，或配置属性被改变且改变前不为"1"时，校验配置号引用
				if ((StringUtils.isNotBlank(oldMaterialType) && !oldMaterialType.equals(newMaterialType)
						&& ("1".equals(oldMaterialType)))
						|| (StringUtils.isNotBlank(oldConfigproperties) && !oldConfigproperties.equals(newConfigproperties)
								&& !"1".equals(oldConfigproperties))) {
					configuredcodeMaterialIds.add(materialId);
				}
				// 套件标识是否发生变化，做基础校验
				String newSuite = dataEntity.getDataEntity().getString("suite");
				String oldSuite = material.getString("suite");
				// A changed suite flag goes to the suite set. Otherwise, if the flag is "true" on
				// both sides and the material type changed, the id goes to materialTypeIds, so an
				// id never lands in both sets from one entity.
				if (!newSuite.equals(oldSuite)) {
					suitChangeMaterialIds.add(materialId);
				} else if (Boolean.parseBoolean(newSuite) && !oldMaterialType.equals(newMaterialType)) {
					// 开启套件标识时，物料类型不能改变
					materialTypeIds.add(materialId);
				}
                //辅助属性引用校验
				String newIsuseauxpty =  dataEntity.getDataEntity().getString("isuseauxpty");
				String oldIsuseauxpty =  material.getString("isuseauxpty");
				// The flags are compared as strings, so any change in the stored text of
				// isuseauxpty marks the material.
				if(!newIsuseauxpty.equals(oldIsuseauxpty)){
					isuseauxptyChangeMaterialIds.add(materialId);
				}
			}
		}
		// The returned materialIds is the same set the caller passed in, now reduced by the
		// removals above.
		return new MaterialReturnVo(materialIds, configuredcodeMaterialIds, suitChangeMaterialIds, materialTypeIds,
				isuseauxptyChangeMaterialIds);
	}

	/**
	 * 校验已添加的计量单位：不允许删除，修改后的精度不允许小于修改前的精度
	 * 
	 * @param dataEntity
	 * @return
	 */
	public List<String> checkUnitconvertPrecision(final ExtendedDataEntity dataEntity) {
		List<String> errors = new ArrayList<>();

		// An empty list is returned in three cases: the entity has no entry rows, it is new (no
		// bill pk and a primary key of "0"), or no stored units exist for the bill pk.
		DynamicObjectCollection unitconverts = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
		// 现有的计量单位为空 不进行校验
		if (unitconverts == null || unitconverts.size() <= 0) {
			return errors;
		} else {
			// 新增的物料不校验
			if (dataEntity.getBillPkId() == null && "0".equals(dataEntity.getDataEntity().getPkValue().toString())) {
				return errors;
			}
			// 获取原有的计量单位精度
			Map<Object, DynamicObject> oldUnitconverts = BusinessDataServiceHelper.loadFromCache("bd_multimeasureunit",
					"id,precision", new QFilter[] { new QFilter("materialid", "=", dataEntity.getBillPkId()) });
			// 原有的单位精度为空 不进行校验
			if (oldUnitconverts == null || oldUnitconverts.size() <= 0) {
				return errors;
			} else {
				// Stored units are keyed by the string form of their id so they can be matched
				// against each row's unitconvertid.
				Map<String, DynamicObject> oldUnitconvertMaps = new HashMap<>(oldUnitconverts.size());
				for (DynamicObject oldUnitconvert : oldUnitconverts.values()) {
					oldUnitconvertMaps.put(oldUnitconvert.get("id").toString(), oldUnitconvert);
				}

				for (DynamicObject unitconvert : unitconverts) {
					String id = unitconvert.getString("unitconvertid");
					// Rows without a unitconvertid, or with one not stored, are new units and skip
					// the precision check.
					if (id != null && oldUnitconvertMaps.containsKey(id)) {
						Integer oldPrecision = oldUnitconvertMaps.get(id).getInt("precision");
						// Precondition: every matched row has a precision value, since it is
						// parsed from its string form.
						Integer newPrecision = Integer.parseInt(unitconvert.get("precision").toString());
						// Each row whose precision dropped adds its own message, so several rows
						// give repeated messages. Example: stored 4, new 3 adds an error, while
						// stored 2, new 3 does not.
						if (oldPrecision > newPrecision) {
							errors.add(ResManager.loadKDString("启用物料单位精度参数后，修改后的单位精度不允许小于修改前的单位精度。",
									"MaterialServiceHelper_0", "bd-master-business", new Object[0]));

						}
						// Matched stored units are removed, so whatever remains afterwards was
						// stored but is missing from the current rows.
						oldUnitconvertMaps.remove(id);
					}
				}

				// Any stored unit left unmatched adds one deletion message, however many were
				// removed. Example: stored {A, B} with only A in the rows gives one message.
				if (oldUnitconvertMaps != null && oldUnitconvertMaps.size() > 0) {
					errors.add(ResManager.loadKDString("启用物料单位精度参数后，已经添加的计量单位不允许删除。",
							"MaterialServiceHelper_1", "bd-master-business", new Object[0]));
				}

			}
		}

		return errors;
	}

	/**
	 * 判断此业务组织当前物料能否编辑当前业务信息
	 * 
	 * @param material         物料单据
	 * @param bizInfoEntityId  业务子表标识
	 * @param enableBizInfoBtn 是否启用该业务信息的字段标识
	 * @return
	 */
	@SdkDeprecated
	public static Boolean isMaterialBizVisible(DynamicObject material, String bizInfoEntityId, String enableBizInfoBtn) {
		DynamicObject useOrg = material.getDynamicObject("useorg");
		// A missing use organization becomes 0, which the first test below treats as not visible.
		Long useOrgId = useOrg == null ? 0 : useOrg.getLong("id");

		// The enable field is read as a string and compared with the code of EnableEnum.ENABLE
		// below.
		String enable = material.getString("enable");

		// 核算信息、计划信息没有是否启用
		boolean enableBizInfo = "bd_materialcalinfo".equals(bizInfoEntityId)
				|| "bd_materialplan".equals(bizInfoEntityId) ? true : material.getBoolean(enableBizInfoBtn);
		// 物料是否被配置
		String configProp = material.getString("configproperties");
		// The inputs of the decision are logged before any branch, so rejected cases can be traced
		// too.
		logger.info("isMaterialBizVisible:bizInfoEntityId=" + bizInfoEntityId + ",enableBizInfoBtnId="
				+ enableBizInfoBtn + ",useOrgId=" + useOrgId + ",enable=" + enable + ",enableBizInfo=" + enableBizInfo
				+ ",configProp=" + configProp);
		// The field checks run first and return false on any hit, so a material that fails them
		// never reaches the permission lookups.
		if (useOrgId.equals(0L) // 没有使用组织，无法确定组织，同时也确定没有业务信息
				|| !EnableEnum.ENABLE.getCode().equals(enable) // 物料未启用
				|| !enableBizInfo // 没有业务信息
				|| CONFIG_PROPERTIES_FEATURE.equals(configProp) // 抽象规格
		) {
			return Boolean.FALSE;
		}
		// The plan tab is identified as bd_materialplan, but its permissions are checked against
		// mpdm_materialplan.
		if ("bd_materialplan".equals(bizInfoEntityId)) {
			bizInfoEntityId = "mpdm_materialplan";
		}

		// 判断业务权限，用于过滤能操作的业务信息
		Boolean hasBizFuncPermission = MasterDataHelper.hasBizFuncPermission(useOrgId, bizInfoEntityId);
		if (!hasBizFuncPermission) {
			return Boolean.FALSE;
		}

		// 判断显隐权限，用于过滤能查看的分录
		String appNumber = EntityMetadataCache.getDataEntityType("bd_material").getAppId();
		// The operation permission is checked in the app that owns bd_material, for the
		// business-info entity and the fixed operation id given. Both permission checks must pass
		// for TRUE.
		Boolean hasViewOperPermission = MasterDataHelper.hasOperPermission(useOrgId, appNumber, bizInfoEntityId,
				"47150e89000000ac");
		if (!hasViewOperPermission) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	public static BillParamterCkVo getBillParameter() {
		// null is returned when the material bill parameters are missing or empty, or when
		// mtcollaboration is present and false.
		ParameterReaderServiceImpl ptr = new ParameterReaderServiceImpl();
		Map<String, Object> map = ptr.loadBillParameterObjectFromCache("bd_material");
		if (map == null || map.size() < 1 ||
				(map != null && map.size() > 0 && map.containsKey("mtcollaboration") && !Boolean.parseBoolean(map.get("mtcollaboration").toString()))){
			return null; //物料主辅协同参数为关闭时跳过校验
		}
		// Each flag starts true and is cleared when that business-info entity has submitandaudit
		// switched on.
		boolean salck = true;
		boolean purck = true;
		boolean invck = true;
		boolean mtmck = true;
		boolean inspck = true;
		boolean calck = true;
		boolean planck = true;
		StringBuilder error = new StringBuilder();
		// Each of the seven entities is checked the same way, and every hit appends its localized
		// message followed by CRLF, so the text lists all offending entities in order.
		Map<String, Object> sal = ptr.loadBillParameterObjectFromCache("bd_materialsalinfo");
		if (sal != null && sal.size()>0 &&
				sal.containsKey("submitandaudit") && Boolean.parseBoolean(sal.get("submitandaudit").toString())){
			salck = false;
			error.append(ResManager.loadKDString("保存失败，物料销售信息开启了“提交后自动审核”参数。", "MaterialServiceHelper_7", "bd-master-business", new Object[0]));
			error.append("\r\n");
		}
		Map<String, Object> pur = ptr.loadBillParameterObjectFromCache("bd_materialpurchaseinfo");
		if (pur != null && pur.size()>0 &&
				pur.containsKey("submitandaudit") && Boolean.parseBoolean(pur.get("submitandaudit").toString())){
			purck = false;
			error.append(ResManager.loadKDString("保存失败，物料采购信息开启了“提交后自动审核”参数。", "MaterialServiceHelper_8", "bd-master-business", new Object[0]));
			error.append("\r\n");
		}
		Map<String, Object> cal = ptr.loadBillParameterObjectFromCache("bd_materialcalinfo");
		if (cal != null && cal.size()>0 &&
				cal.containsKey("submitandaudit") && Boolean.parseBoolean(cal.get("submitandaudit").toString())){
			calck = false;
			error.append(ResManager.loadKDString("保存失败，物料核算信息开启了“提交后自动审核”参数。", "MaterialServiceHelper_9", "bd-master-business", new Object[0]));
			error.append("\r\n");
		}
		Map<String, Object> inv = ptr.loadBillParameterObjectFromCache("bd_materialinventoryinfo");
		if (inv != null && inv.size()>0 &&
				inv.containsKey("submitandaudit") && Boolean.parseBoolean(inv.get("submitandaudit").toString())){
			invck = false;
			error.append(ResManager.loadKDString("保存失败，物料库存信息开启了“提交后自动审核”参数。", "MaterialServiceHelper_10", "bd-master-business", new Object[0]));
			error.append("\r\n");
		}
		Map<String, Object> mtm = ptr.loadBillParameterObjectFromCache("bd_materialmftinfo");
		if (mtm != null && mtm.size()>0 &&
				mtm.containsKey("submitandaudit") && Boolean.parseBoolean(mtm.get("submitandaudit").toString())){
			mtmck = false;
			error.append(ResManager.loadKDString("保存失败，物料生产信息开启了“提交后自动审核”参数。", "MaterialServiceHelper_11", "bd-master-business", new Object[0]));
			error.append("\r\n");
		}
		Map<String, Object> insp = ptr.loadBillParameterObjectFromCache("bd_inspect_cfg");
		if (insp != null && insp.size()>0 &&
				insp.containsKey("submitandaudit") && Boolean.parseBoolean(insp.get("submitandaudit").toString())){
			inspck = false;
			error.append(ResManager.loadKDString("保存失败，物料质检信息开启了“提交后自动审核”参数。", "MaterialServiceHelper_12", "bd-master-business", new Object[0]));
			error.append("\r\n");
		}
		Map<String, Object> plan = ptr.loadBillParameterObjectFromCache("mpdm_materialplan");
		if (plan != null && plan.size()>0 &&
			plan.containsKey("submitandaudit") && Boolean.parseBoolean(plan.get("submitandaudit").toString())){
			planck = false;
			error.append(ResManager.loadKDString("保存失败，物料计划信息开启了“提交后自动审核”参数。", "MaterialServiceHelper_13", "bd-master-business", new Object[0]));
			error.append("\r\n");
		}
		// Success needs mtcollaboration present and true and no flag cleared. If the key is absent
		// from a non-empty map, the checks still run but the false form is returned, possibly with
		// empty text.
		if (map != null && map.size()>0 &&
				map.containsKey("mtcollaboration") && Boolean.parseBoolean(map.get("mtcollaboration").toString())){
			if (salck && purck && invck && mtmck && inspck && calck && planck) return new BillParamterCkVo(true, "");
		}
		// The false form carries every collected message, separated by CRLF with a trailing CRLF.
		return new BillParamterCkVo(false, error.toString());
	}

	public static Map<String, Object> getBillParameterWithForm(String formId){
		// The form's bill parameters are read from the cache under the given form id.
		ParameterReaderServiceImpl ptr = new ParameterReaderServiceImpl();
		Map<String, Object> map = ptr.loadBillParameterObjectFromCache(formId);
		// A null result becomes Collections.EMPTY_MAP, which is immutable, so callers must not
		// write into the returned map.
		if (map == null){
			return Collections.EMPTY_MAP;
		}
		return map;
	}

}
