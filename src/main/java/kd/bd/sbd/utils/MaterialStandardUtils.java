/*
 * Static helpers for base data that is organised into group standards and groups. The three
 * getGroupStandard variants share one pipeline: read the long numbers of the create orgs from the
 * org structure of the entity's control view, split each '!'-separated path into org numbers, turn
 * those into enabled org ids, then query the entity's "groupstandard" table for rows created by
 * those orgs. getGroupOrgId repeats the first two steps, and queryGroupsByGroupId finds subgroups
 * by matching a long-number prefix. The remaining helpers walk long numbers up to their ancestors,
 * list the orgs a user may use, find a common substring, and look up a standard id. Every DataSet
 * opened is closed in a finally block, and the only shared static state is the logger.
 */
package kd.bd.sbd.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class MaterialStandardUtils {
	private static Log logger = LogFactory.getLog(MaterialStandardUtils.class);
	private static final String EntityID_Org_structure = "bos_org_structure";
	private static final String EntityID_Org_org = "bos_org";
	private static final String PROP_LONGNUMBER = "longnumber";

	// 获取物料分组标准信息
	/**
	 * 获取物料分组标准信息
	 * 
	 * @param entityNumber
	 * @param createOrg
	 * @param isAddEnable
	 * @return @SdkDeprecated
	 */
	@SdkDeprecated
	public static Set<Long> getGroupStandard(String entityNumber, Long createOrg, boolean isAddEnable) {
		// Collects the group standards whose create org lies on the structure path of createOrg in
		// the control view of entityNumber. Any exception is logged by message and passed on to
		// the caller.
		Set<Long> standardSetIds = new HashSet<Long>();
		try {

			// Without a control view there is no org structure to walk, so an empty set is
			// returned and no query runs.
			DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
			if (ctrlview == null) {
				return standardSetIds;
			}
			String orglongnumber;
			ORM ormOV = ORM.create();
			QFilter f1 = new QFilter("view.id", "=", ctrlview.getPkValue());
			QFilter f2 = new QFilter("org", "=", createOrg);

			Set<String> orglongnumberSets = new HashSet<String>();
			// Each structure row holds the org's path from the root as org numbers joined by '!'.
			// The org can appear in more than one row, so every path is kept.
			DataSet ds = ormOV.queryDataSet(MaterialStandardUtils.class.getName(), EntityID_Org_structure, PROP_LONGNUMBER,
					new QFilter[]{f1, f2});
			try {
				Iterator<Row> iter = ds.iterator();
				while (iter.hasNext()) {
					Row row = iter.next();
					if (row.getString(PROP_LONGNUMBER) != null) {
						orglongnumberSets.add(row.getString(PROP_LONGNUMBER));
					}
				}
			} finally {
				if (ds != null) {
					ds.close();
				}
			}

			Set<String> orgnumberSets = new HashSet<String>();
			for (String orglongnumber2 : orglongnumberSets) {
				orglongnumber = orglongnumber2;
				// A path such as "A!B!C" gives A, B and C. The org and all of its ancestors in the
				// view are therefore collected, and the paths from different rows are merged in
				// one set.
				String[] orgnumbers = orglongnumber.split("!");
				orgnumberSets.addAll(new HashSet<String>(Arrays.asList(orgnumbers)));
			}
			QFilter f = new QFilter("number", "in", orgnumberSets);
			// f2 is reused as the enable filter. It limits the org lookup and, when isAddEnable is
			// set, the standard query too.
			f2 = new QFilter("enable", "=", "1");
			QFilter[] qFilters = new QFilter[]{f, f2};

			Set<Long> orgIdSets = new HashSet<Long>();
			DataSet ds1 = ormOV.queryDataSet(MaterialStandardUtils.class.getName(), EntityID_Org_org, "id", qFilters);
			try {
				Iterator<Row> iter = ds1.iterator();
				while (iter.hasNext()) {
					Row row = iter.next();
					if (row.getLong("id") != null) {
						orgIdSets.add(row.getLong("id"));
					}
				}
			} finally {
				if (ds1 != null) {
					ds1.close();
				}
			}

			f = new QFilter("createorg", "in", orgIdSets);
			if (isAddEnable) {
				qFilters = new QFilter[] { f, f2 };
			} else {
				qFilters = new QFilter[] { f };
			}
			// The table name is the entity number with "groupstandard" appended, so "bd_material"
			// becomes "bd_materialgroupstandard". Rows are ordered by id.
			DataSet ds2 = ormOV.queryDataSet(MaterialStandardUtils.class.getName(), entityNumber + "groupstandard", "id", qFilters, "id");
			try {
				Iterator<Row> iter = ds2.iterator();
				while (iter.hasNext()) {
					Row row = iter.next();
					if (row.get("id") != null) {
						// The id goes through toString before parsing, so any numeric type the row
						// returns gives a Long.
						standardSetIds.add(Long.valueOf(row.get("id").toString()));
					}
				}
			} finally {
				if (ds2 != null) {
					ds2.close();
				}
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage());
			// A checked exception is wrapped in a RuntimeException, and a runtime exception is
			// rethrown unchanged.
			throw (ex instanceof RuntimeException) ? (RuntimeException) ex : new RuntimeException(ex);
		}
		return standardSetIds;
	}

	/**
	 * 获取物料分组标准信息
	 * 
	 * @param entityNumber
	 * @param createOrgs
	 * @param isAddEnable
	 * @return @SdkDeprecated
	 */
	@SdkDeprecated
	public static Set<Long> getGroupStandard(String entityNumber, Set<Long> createOrgs, boolean isAddEnable) {
		// Works like the single-org variant for a set of create orgs, but keeps only one structure
		// path instead of merging them all.
		Set<Long> standardSetIds = new HashSet<Long>();
		try {
			DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
			if (ctrlview == null) {
				return standardSetIds;
			}
			
			ORM ormOv = ORM.create();
			QFilter f1 = new QFilter("view.id", "=", Long.valueOf(ctrlview.getPkValue().toString()));
			QFilter f2 = new QFilter("org", "in", createOrgs);
			
			String orgLongNumber = "";
			DataSet ds = ormOv.queryDataSet(MaterialStandardUtils.class.getName(), EntityID_Org_structure, PROP_LONGNUMBER, new QFilter[]{f1, f2});

			try {
				for (Row row : ds) {
					// The first non-null path is taken. A later path replaces it only if it
					// contains the current one and is longer. With rows "A!B", "A!B!C", "A!D" the
					// result is "A!B!C", but with "A!D" first the result stays "A!D", so the
					// outcome depends on the order the rows arrive in.
					if ((row.getString(PROP_LONGNUMBER) != null)
							&& (("".equals(orgLongNumber))
									|| ((!"".equals(orgLongNumber)) && (row.getString(PROP_LONGNUMBER).contains(orgLongNumber)) && (row.getString(PROP_LONGNUMBER).length() > orgLongNumber.length())))) {
						orgLongNumber = row.getString(PROP_LONGNUMBER);
					}
				}
			} finally {
				if (ds != null) {
					ds.close();
				}
			}

			Set<String> orgnumberSets = new HashSet<String>();
			// No structure row matched the create orgs, so the org and standard queries are
			// skipped and an empty set is returned.
			if ("".equals(orgLongNumber)) {
				return standardSetIds;
			}
			String[] orgnumbers = orgLongNumber.split("!");
			orgnumberSets.addAll(new HashSet<String>(Arrays.asList(orgnumbers)));
			QFilter f = new QFilter("number", "in", orgnumberSets);
			f2 = new QFilter("enable", "=", "1");
			QFilter[] qFilters = new QFilter[]{f, f2};
			logger.info("qFilters value " + f + " and " + f2);

			Set<Long> orgIdSets = new HashSet<Long>();
			DataSet ds1 = ormOv.queryDataSet(MaterialStandardUtils.class.getName(), EntityID_Org_org, "id", qFilters);
			try {
				for (Row row : ds1) {
					if (row.getLong("id") != null) {
						orgIdSets.add(row.getLong("id"));
					}
				}
			} finally {
				if (ds1 != null) {
					ds1.close();
				}
			}

			// Standards created by any enabled org on the chosen path qualify.
			QFilter qf1 = new QFilter("createorg", "in", orgIdSets);
			logger.info("qf1 value" + qf1);
			QFilter[] qfts = null;
			if (isAddEnable) {
				// f2 here is the enable filter set above, not the earlier org filter.
				qfts = new QFilter[] { qf1, f2 };
				logger.info("qfts value " + qf1 + " and " + f2);
			} else {
				qfts = new QFilter[] { qf1 };
				logger.info("qfts value " + qf1);
			}
			DataSet ds2 = ormOv.queryDataSet(MaterialStandardUtils.class.getName(), entityNumber + "groupstandard", "id", qfts, "id");
			try {
				for (Row row : ds2) {
					if (row.get("id") != null) {
						standardSetIds.add(Long.valueOf(row.get("id").toString()));
					}
				}
			} finally {
				if (ds2 != null) {
					ds2.close();
				}
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage());
			throw (ex instanceof RuntimeException) ? (RuntimeException) ex : new RuntimeException(ex);
		}
		// Logs the ids found before returning them.
		logger.info("standardSetIds value" + standardSetIds.toString());
		return standardSetIds;
	}

	/**
	 * 获取物料分组标准信息
	 * 
	 * @param entityNumber
	 * @param createOrg
	 * @param isAddEnable
	 * @param filter
	 * @return @SdkDeprecated
	 */
	@SdkDeprecated
	public static Set<Long> getGroupStandard(String entityNumber, Long createOrg, boolean isAddEnable, QFilter filter){
		// Same pipeline as the single-org variant. Standards are also filtered on their purpose
		// column against the value carried by filter.
		Set<Long> standardSetIds = new HashSet<Long>();
		try {

			DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
			if(ctrlview == null){
				return standardSetIds;
			}
			String orglongnumber;
			ORM ormOV = ORM.create();
			QFilter f1 = new QFilter("view.id", "=", ctrlview.getPkValue());
			QFilter f2 = new QFilter("org", "=", createOrg);
			
			Set<String> orglongnumberSets = new HashSet<String>();
			DataSet ds = ormOV.queryDataSet(MaterialStandardUtils.class.getName(), EntityID_Org_structure, PROP_LONGNUMBER, 
					new QFilter[]{f1,f2});
			try {
				Iterator<Row> iter = ds.iterator();
				while(iter.hasNext()){
					Row row = iter.next();
					if(row.getString(PROP_LONGNUMBER)!=null){
						orglongnumberSets.add(row.getString(PROP_LONGNUMBER));
					}
				}
			} finally {
				if(ds!=null)
					ds.close();
			}
			
			
			Set<String> orgnumberSets = new HashSet<String>();
			for(String orglongnumber2: orglongnumberSets){
				orglongnumber = orglongnumber2;
				String[] orgnumbers = orglongnumber.split("!");
				orgnumberSets.addAll(new HashSet<String>(Arrays.asList(orgnumbers)));
			}
			QFilter f = new QFilter("number", "in", orgnumberSets);
			f2 = new QFilter("enable", "=", "1");
			QFilter[] qFilters = new QFilter[]{f,f2};
			
			Set<Long> orgIdSets = new HashSet<Long>();
			DataSet ds1 = ormOV
							.queryDataSet(MaterialStandardUtils.class.getName(), EntityID_Org_org, "id", qFilters);
			try {
				Iterator<Row> iter = ds1.iterator();
				while(iter.hasNext()){
					Row row = iter.next();
					if(row.getLong("id")!=null){
						orgIdSets.add(row.getLong("id"));
					}
				}
			} finally {
				if(ds1 != null)
					ds1.close();
			}
				
			f = new QFilter("createorg","in",orgIdSets);
			List<QFilter> qfilters = new ArrayList<>();
			qfilters.add(f);
			if (isAddEnable) {
				qfilters.add(f2);
			}
			String purpose = "";
			if(filter != null){
				// Only the filter's value is used. Its property and operator are ignored, and the
				// value is compared as a string.
				purpose = filter.getValue().toString();
			}
			// purpose is selected as well so that each row can be checked in memory after the
			// query.
			DataSet ds2 = ormOV.queryDataSet(MaterialStandardUtils.class.getName(),entityNumber+"groupstandard", "id,purpose", qfilters.toArray(new QFilter[0]), "id");
			try {
				Iterator<Row> iter = ds2.iterator();
				while(iter.hasNext()){
					Row row = iter.next();
					if(row.get("id")!=null){
						//如果用途有值以后需要考虑是否需要进行判断
						String purposedb = row.getString("purpose");
						// Only when both the requested and the stored purpose are non-blank is the
						// row tested; otherwise it is kept.
						if(StringUtils.isNotBlank(purpose) && StringUtils.isNotBlank(purposedb)){
							// Commas are removed from the stored purpose before the check.
							purposedb = purposedb.replace(",", "");
							// The row is kept if the stripped value is blank or contains the
							// requested purpose. Stored ",1,2," becomes "12", so requested "2" is
							// kept and "3" is dropped. Stored ",," becomes blank and is kept.
							if(!(StringUtils.isNotBlank(purposedb) && !purposedb.contains(purpose))){
								standardSetIds.add(Long.valueOf(row.get("id").toString()));
							}
						}else{
							// Rows with no requested purpose or no stored purpose are always kept.
							standardSetIds.add(Long.valueOf(row.get("id").toString()));
						}
					}
				}
			} finally {
				if(ds2 != null)
					ds2.close();
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage());
			throw (ex instanceof RuntimeException) ? (RuntimeException) ex : new RuntimeException(ex);
		}
		
		return standardSetIds;
	}
	
	// 根据分组好获取到上级的longnumber
	/**
	 * 根据分组好获取到上级的longnumber
	 * 
	 * @param longnumber
	 * @return @SdkDeprecated
	 */
	@SdkDeprecated
	public static List<String> getAllSuperiorLongnumber(String longnumber) {
		// longnumber为空或者不存在
		if ((StringUtils.isBlank(longnumber)) || (longnumber.indexOf('.') == -1)) {
			// The input is never part of the result. "01.02.03" gives ["01.02", "01"], nearest
			// ancestor first, while "01" or a blank value gives an empty list.
			return new ArrayList<String>(0);
		}

		// 将longnumber放到set中
		List<String> superiorLongnumberSet = new ArrayList<String>(0);

		// 获取最后一个.前的字符串
		String superiorLongnumber = StringUtils.substringBeforeLast(longnumber, ".");
		superiorLongnumberSet.add(superiorLongnumber);

		// 循环再处理直到找完所有上级或找不到上级
		while (superiorLongnumber.indexOf('.') > 0) {
			superiorLongnumber = StringUtils.substringBeforeLast(superiorLongnumber, ".");
			superiorLongnumberSet.add(superiorLongnumber);
		}

		return superiorLongnumberSet;
	}

	/**
	 * 
	 * @param entity
	 * @param standardId
	 * @param id
	 * @param useOrgs
	 * @return @SdkDeprecated
	 */
	@SdkDeprecated
	public static List<Long> queryGroupsByGroupId(String entity, Object standardId, Object id, Set<Long> useOrgs) {
		// A null id gives null, not an empty list.
		if(id == null){
			return null;
		}
		List<Long> list = new ArrayList<>();
		Long dataId = Long.valueOf(id.toString());
		// Groups live in the entity number plus "group". Only longnumber and parent are loaded,
		// which is all the rest of the method reads.
		DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(entity + "group", "longnumber,parent", new QFilter[]{new QFilter("id", "=", dataId)});
		
		// The given id is always the first element, even when no group with that id is found.
		list.add(dataId);
		if (group == null) {
			return list;
		}
		// "." is the default delimiter. A parent property of type ParentBasedataProp supplies its
		// own long-number delimiter instead.
		String longNumberDlm = ".";
		MainEntityType dataEntityType = (MainEntityType) group.getDataEntityType();
		DynamicProperty property = dataEntityType.getProperty("parent");
		GroupProp grop = (GroupProp) property;
		if ((grop instanceof ParentBasedataProp)) {
			longNumberDlm = ((ParentBasedataProp) grop).getLongNumberDLM();
		}

		String longnumber = group.getString("longnumber");

		// Appending the delimiter before the wildcard matches descendants at any depth but not the
		// group itself. With "01", this matches "01.02" and "01.02.03" but not "011".
		QFilter f1 = new QFilter("longnumber", "like", longnumber + longNumberDlm + '%');
		// standardId is parsed through toString, so callers must pass a non-null value.
		QFilter f2 = new QFilter("standard", "=", Long.valueOf(standardId.toString()));
		// Only descendants created by one of useOrgs are added.
		QFilter f3 = new QFilter("createorg", "in", useOrgs);
		QFilter[] qFilters = new QFilter[]{f1,f2,f3};
		ORM ormOv = ORM.create();
		DataSet ds = ormOv.queryDataSet(MaterialStandardUtils.class.getName(), entity+"group", "id", 
				qFilters);
		try{
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				if(row.getString("id")!=null){
					list.add(row.getLong("id"));
				}
			}
		}finally{
			if(ds!=null)
				ds.close();
		}

		return list;
	}
	
	/**
	 * Same as the four-argument overload, without the create-org restriction: every descendant in
	 * the standard is returned after the given id.
	 */
	@SdkDeprecated
	public static List<Long> queryGroupsByGroupId(String entity, Object standardId, Object id) {
		if(id == null){
			return null;
		}
		List<Long> list = new ArrayList<>();
		DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(entity + "group", "longnumber,parent", new QFilter[]{new QFilter("id", "=", Long.valueOf(id.toString()))});
		list.add(Long.valueOf(id.toString()));
		if (group == null) {
			return list;
		}
		String longNumberDlm = ".";
		MainEntityType dataEntityType = (MainEntityType) group.getDataEntityType();
		DynamicProperty property = dataEntityType.getProperty("parent");
		GroupProp grop = (GroupProp) property;
		if ((grop instanceof ParentBasedataProp)) {
			longNumberDlm = ((ParentBasedataProp) grop).getLongNumberDLM();
		}

		String longnumber = group.getString("longnumber");

		QFilter f1 = new QFilter("longnumber", "like", longnumber + longNumberDlm + '%');
		QFilter f2 = new QFilter("standard", "=", Long.valueOf(standardId.toString()));
		QFilter[] qFilters = new QFilter[]{f1,f2};
		ORM ormOV = ORM.create();
		DataSet ds = ormOV.queryDataSet(MaterialStandardUtils.class.getName(), entity+"group", "id", 
				qFilters);
		 
		try{
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				if(row.getString("id")!=null){
					list.add(row.getLong("id"));
				}
			}
		}finally{
			if(ds!=null)
				ds.close();
		}

		return list;
	}

	
	// 根据物料分组标准抬头获取到适用组织的id集合
	/**
	 * 根据物料分组标准抬头获取到适用组织的id集合
	 * 
	 * @param entity
	 * @param useOrgs
	 * @return @SdkDeprecated
	 */
	@SdkDeprecated
	public static Set<Long> getGroupOrgId(String entity,Set<Long> useOrgs) {
		// Finds the org ids on the structure paths of useOrgs in the entity's control view. The
		// control view's id is read directly, so the entity is expected to have one.
		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entity);
		
		//首先获得长编码
		Set<String> longnumberSet = new HashSet<String>();
		ORM ormOv = ORM.create();
		DataSet ds = ormOv.queryDataSet(MaterialStandardUtils.class.getName(), EntityID_Org_structure, PROP_LONGNUMBER, 
				new QFilter[]{new QFilter("org", "in", useOrgs),new QFilter("view.id", "=", ctrlview.getLong("id"))});
		try{
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				if(row.getString(PROP_LONGNUMBER) != null){
					longnumberSet.add(row.getString(PROP_LONGNUMBER));
				}
			}
		}finally{
			if(ds!=null)
				ds.close();
		}

		//将长编码截取编码
		Set<String> numberSets = new HashSet<String>();
		for (String longnumber : longnumberSet) {
			// As in getGroupStandard, each '!'-separated path yields the org and all of its
			// ancestors.
			String[] numbers = longnumber.split("!");
			numberSets.addAll(new HashSet<String>(Arrays.asList(numbers)));
		}
		
		//最终找到编码对应的id集合
		Set<Long> ids = new HashSet<Long>();
		// Unlike getGroupStandard, this lookup has no enable filter, so disabled orgs on the paths
		// are returned too.
		DataSet ds1 = ormOv.queryDataSet(MaterialStandardUtils.class.getName(), EntityID_Org_org, "id", 
				new QFilter[]{new QFilter("number","in", numberSets)});
		try{
			Iterator<Row> iter = ds1.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				if(row.getLong("id") != null){
					ids.add(row.getLong("id"));
				}
			}
		}finally{
			if(ds1!=null)
				ds1.close();
		}

		return ids;
	}

	/**
	 * 根据用户获取基础资料非业务组织的用户控制
	 * 
	 * @param entityType
	 * @param appNumber
	 * @return @SdkDeprecated
	 */
	@SdkDeprecated
	public static DynamicObjectCollection getMaterialOrg(String entityType, String appNumber) {
		// The current user comes from the request context, and its id must be numeric.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		// Collects the orgs where this user holds the given permission item for the entity within
		// appNumber.
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appNumber, entityType, "47150e89000000ac");
		// Without a permission result, an empty collection is returned and no org query runs.
		if (result == null) {
			return new DynamicObjectCollection();
		}
		String useOrgFunc = BaseDataServiceHelper.getUseOrgFunc(entityType);
		QFilter[] filters = null;
		QFilter idsFilter = new QFilter("org", "in", result.getHasPermOrgs());
		List<QFilter> filterList = new ArrayList<>();
		// If the entity declares a use-org function, the org must also have the matching business
		// property set to true.
		if (!StringUtils.isEmpty(useOrgFunc)) {
			String orgFuncPro = OrgServiceHelper.getOrgBizPro(useOrgFunc);
			if (StringUtils.isNotEmpty(orgFuncPro)) {
				QFilter orgFuncFilter = new QFilter(orgFuncPro, "=", Boolean.TRUE);
				filterList.add(orgFuncFilter);
			}
		}
		// 过滤朵业务组织
		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityType);

		List<Long> viewOrgIds = new ArrayList<Long>();
		String view = "";
		// With no control view, a fixed view id is used.
		if (null == ctrlview) {
			view = "16";
		} else {
			view = ctrlview.getString("id");
		}

		QFilter f2 = new QFilter("view.id", "=", Long.valueOf(view));
		// Only structure rows flagged as control units in that view are considered.
		QFilter f3 = new QFilter("isctrlunit", "=", Boolean.TRUE);

		QFilter[] qfilters = null;
		// A user with rights on all orgs gets every control-unit org in the view; otherwise the
		// structure rows are cut to the permitted orgs.
		if (result.hasAllOrgPerm()) {
			qfilters = new QFilter[] { f2, f3 };
		} else {
			qfilters = new QFilter[] { f2, f3, idsFilter };
		}
		DynamicObject[] viewOrgs = BusinessDataServiceHelper.load(EntityID_Org_structure, "org", qfilters);
		// A null load result gives an empty collection.
		if (null == viewOrgs) {
			return new DynamicObjectCollection();
		}
		for (DynamicObject viewOrg : viewOrgs) {
			if (viewOrg.getDynamicObject("org") != null) {
				viewOrgIds.add((Long) viewOrg.getDynamicObject("org").getPkValue());
			}
		}
		// idsFilter is rebuilt on bos_org ids. The final query applies it together with the
		// function filter and any extension filter.
		idsFilter = new QFilter("id", "in", viewOrgIds);
		filterList.add(idsFilter);
		// 扩展业务组织过滤
		IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityType);
		if (baseDataCtrlPlugin != null) {
			// The entity's base-data control plugin may add a further org condition.
			QFilter extendOrgQFilter = baseDataCtrlPlugin.getExtendOrgQFilter();
			if (extendOrgQFilter != null) {
				filterList.add(extendOrgQFilter);
			}
		}
		filters = filterList.toArray(new QFilter[] {});
		DynamicObjectCollection col = QueryServiceHelper
				.query(EntityID_Org_org, "id,name", filters);
		return col;
	}
	
	/**
	 * 根据分组编码获取到上级的longnumber
	 * 
	 * @param longnumber
	 * @param split
	 * @return
	 */
	public static List<String> getAllSuperiorLongnumber(String longnumber, String split) {
		// 将longnumber放到set中
		List<String> superiorLongnumberSet = new ArrayList<String>(0);
		// Unlike the one-argument overload, the input itself comes first and is returned alone
		// when it is blank or lacks the delimiter. "01!02!03" with "!" gives ["01!02!03", "01!02",
		// "01"].
		superiorLongnumberSet.add(longnumber);
		// longnumber为空或者不存在
		if ((StringUtils.isBlank(longnumber)) || (longnumber.indexOf(split) == -1)) {
			return superiorLongnumberSet;
		}

		// 获取最后一个分隔符前的字符串
		String superiorLongnumber = StringUtils.substringBeforeLast(longnumber, split);
		superiorLongnumberSet.add(superiorLongnumber);
		// 循环再处理直到找完所有上级或找不到上级
		while (superiorLongnumber.indexOf(split) > 0) {
			superiorLongnumber = StringUtils.substringBeforeLast(superiorLongnumber, split);
			superiorLongnumberSet.add(superiorLongnumber);
		}

		return superiorLongnumberSet;
	}
	
	/**
	 * 获取两个字符串的交集字符串
	 * 
	 * @param max
	 * @param min
	 * @return 交集字符串
	 */
	@Deprecated
	public static String getInterSeciton(String max, String min) {
		// 交集结果
		String result = "";
		// 判断长度
		// 如果长度不符合，则互换位置
		if (max.length() < min.length()) {
			// The arguments are swapped so that max is the longer string. Both must be non-null,
			// since length() is called on each.
			String s = max;
			max = min;
			min = s;
		}
		// 截取短字符串为长字符串
		String subStr = min;
		// 截取方向（左右）
		// begin、end分别记录开始位置和结束位置
		int begin = 0, end = min.length();
		// 剪裁长度
		int i = 1;
		// Windows of min are tried from longest to shortest, each length sliding left to right.
		// When a window ends at min's end, the next window is one character shorter and starts at
		// 0. For max "abcde" and min "xbcy", the windows are "xbcy", "xbc", "bcy", "xb", "bc", so
		// the result is "bc".
		while (!max.contains(subStr)) {
			if (end == min.length()) {
				begin = 0;
				end = min.length() - i++;
			} else {
				begin++;
				end++;
			}
			subStr = min.substring(begin, end);
		}
		// The first window found is the longest common substring, leftmost in min among equals.
		// With no common character the window shrinks to "", which max always contains, so "" is
		// returned.
		result = subStr;
		return result;
	};
	
	/**
	 * 辅助资料——根据控制维度选择对应的物料分组标准
	* @param masterEntity
	* @param entity
	* @return
	 */
	@SdkDeprecated
	public static String getGroupstandardset(String masterEntity,String entity) {
		
		// "0L" is returned as text for every master entity other than bd_material.
		String result = "0L";
		QFilter qf1 = new QFilter("object", "=", entity);
		QFilter qf2 = new QFilter("mastertype", "=", masterEntity);
		logger.info("GroupStandardUtils.getGroupstandardsetobject:"+entity+"mastertype:"+masterEntity);
		// The standard set row is matched on both the target object and the master type.
		DynamicObject groupstandardset = BusinessDataServiceHelper.loadSingleFromCache("bd_groupstandardset", new QFilter[]{qf1,qf2});
		if("bd_material".equals(masterEntity)) {
			if(groupstandardset == null) {
				// For the material master type with no set row, a fixed standard id is returned.
				result = "730148448254487552";
			}else {
				// Otherwise the id of the linked group standard is returned as a string.
				result = groupstandardset.getDynamicObject("matgroupstandardcode").getString("id");
			}
		}
		return result;
	}
	
}
