/*
 * Builds a filter that limits a customer field to customers whose saler is the current user and
 * which pass the customer base-data permission filter across every organization that uses
 * customers. getQFilter first resolves the field to a filterable key through getCustomerFieldKey.
 * It then queries the matching customer ids and turns them into an "in" condition on that key.
 * When the field cannot be resolved or no customer matches, it returns the shared EMPTY filter
 * instead.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.AbstractFilterContantParser;
import kd.bos.entity.filter.FilterContantParserArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 客户根据销售员去过滤
 *
 */
public class CustomerFilterContantParser extends AbstractFilterContantParser{

	/**
	 * Compares the constant 1 with 2, which never holds, so this filter is used wherever no row
	 * should pass.
	 */
	public static final QFilter EMPTY = new QFilter("1", "=", 2); //空条件

    /**
     * 获取QFilter，如果没有匹配的客户，则返回空情况的filter，
     * 如果返回空的filter，则页面将不显示该数据。
     *
     * @param args 参数
     */
    protected QFilter getQFilter(FilterContantParserArgs args) {
    	String filedKey = getCustomerFieldKey(args);
        if(kd.bos.util.StringUtils.isEmpty(filedKey)){
        	return EMPTY;
        }
        //销售员
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter userFilter = new QFilter("salerid", "=", currUserId);
        //业务单元
        DynamicObjectCollection dynamicObjectCollection = BaseDataServiceHelper.getAllUseOrg("bd_customer");
		// The ids of all organizations that use customers feed the permission filter, so the
		// result is not restricted to a single organization.
		List<Long> orgIds = new ArrayList<>(dynamicObjectCollection.size());
		for(int i=0;i<dynamicObjectCollection.size();i++){
			DynamicObject dynamicObject = dynamicObjectCollection.get(i);
			orgIds.add(dynamicObject.getLong("id"));
		}	
		//权限过滤
		userFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_customer",orgIds,Boolean.FALSE));

		// The DataSet is closed by try-with-resources, and each row adds one id, so count always
		// equals the list size.
		try(DataSet dynamicObjects = QueryServiceHelper.queryDataSet(CustomerFilterContantParser.class.getName(),"bd_customer", "id", userFilter.toArray(), null)) {
			List<Long> masterList = new ArrayList<>(16);
			int count = 0;
			for (Row d : dynamicObjects) {
				masterList.add(d.getLong("id"));
				count++;
			}
			if(count == 0){
				return EMPTY;
			} else {
				return new QFilter(filedKey, "in", masterList);
			}
		}
    }
    
    /**
     * 如果基础数据字段数据类型不是客户引用，则不支持过滤。
     * @param args
     */
    private static String getCustomerFieldKey(FilterContantParserArgs args) {
		String filedKey = args.getFieldName();
		// A dotted name is rebuilt segment by segment: entry segments are kept with a trailing
		// dot, the first base-data segment ends the walk and must reference bd_customer or the
		// result is empty, and ".id" is appended. For example, if entryentity resolves to an entry
		// and customer to a customer base-data field, "entryentity.customer" becomes
		// "entryentity.customer.id"; a name without a dot is returned unchanged.
		String[] filedKeyList = args.getFieldName().split("[.]");
		MainEntityType mainEntityType = args.getMainEntityType();
		if (filedKeyList.length > 1) {
			StringBuilder keyBuilder = new StringBuilder();
			for(int i=0;i<filedKeyList.length;i++){
				IDataEntityProperty property = mainEntityType.findProperty(filedKeyList[i]);
				if(property instanceof EntryProp){
					keyBuilder.append(property.getName()).append(".");
				}
				
				if(property instanceof BasedataProp){
					BasedataProp bp = (BasedataProp) property;
					if("bd_customer".equals(bp.getBaseEntityId())){
						keyBuilder.append(property.getName());
						break;
					} else {
						return "";
					}
				}
			}
			filedKey = keyBuilder.append(".id").toString();
		}
		return filedKey;
	}

    /**
     * 获取脚本过滤条件
     *
     * @param args
     */
    protected String getScriptFilter(FilterContantParserArgs args) {
        // No script filter is contributed, so all filtering comes from getQFilter.
        return "";
    }
}
