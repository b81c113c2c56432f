/*
 * Builds a list-filter condition that limits a supplier field to suppliers whose purchaser is the
 * current user and that pass the base-data filter for every organization returned by getAllUseOrg.
 * getQFilter first resolves the filtered field into a query key through getSupplierFieldKey, and
 * returns EMPTY when that key is empty. Otherwise it queries the matching supplier ids and returns
 * an "in" filter on the resolved key, or EMPTY when no supplier matches. getScriptFilter adds no
 * script condition.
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

public class SupplierFilterContantParser extends AbstractFilterContantParser {

    /**
     * The condition 1 = 2 is never true, so returning this filter makes the list show no rows.
     */
    public static final QFilter EMPTY = new QFilter("1", "=", 2);

    @Override
    protected QFilter getQFilter(FilterContantParserArgs filterContantParserArgs) {

        String filedKey = getSupplierFieldKey(filterContantParserArgs);
        // An empty key means the field path reaches a base-data property of another entity, so the
        // list is filtered to nothing rather than left unfiltered.
        if (StringUtils.isEmpty(filedKey)) {
            return EMPTY;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter userFilter = new QFilter("purchaserid", "=", currUserId);

        DynamicObjectCollection allUseOrg = BaseDataServiceHelper.getAllUseOrg("bd_supplier");
        List<Long> orgIds = new ArrayList<>(allUseOrg.size());
        for (int i = 0; i < allUseOrg.size(); i++) {
            DynamicObject org = allUseOrg.get(i);
            orgIds.add(org.getLong("id"));
        }
        // Adds the base-data filter for all collected organizations to the purchaser condition.
        userFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_supplier", orgIds, Boolean.FALSE));

        try (DataSet customerDataSet = QueryServiceHelper.queryDataSet(SupplierFilterContantParser.class.getName(),
                "bd_supplier", "id", userFilter.toArray(), null)) {
            int count = 0;
            List<Long> masterList = new ArrayList<>(16);
            for (Row row : customerDataSet) {
                masterList.add(row.getLong("id"));
                count++;
            }
            // Zero matching suppliers returns EMPTY instead of an "in" filter over an empty list.
            if (count == 0) {
                return EMPTY;
            }
            return new QFilter(filedKey, "in", masterList);
        }
    }

    /**
     * Maps a dotted field path onto an entry-and-supplier key ending in ".id". For example,
     * "entryentity.supplier.name" with entryentity an EntryProp and supplier a bd_supplier
     * BasedataProp builds "entryentity." then "entryentity.supplier", stops there and returns
     * "entryentity.supplier.id". A one-segment name such as "supplier" is returned unchanged. Any
     * base-data property of a different entity returns "".
     */
    private static String getSupplierFieldKey(FilterContantParserArgs filterContantParserArgs) {
        String filedKey = filterContantParserArgs.getFieldName();
        String[] filedKeyList = filterContantParserArgs.getFieldName().split("[.]");
        MainEntityType mainEntityType = filterContantParserArgs.getMainEntityType();
        if (filedKeyList.length > 1) {
            IDataEntityProperty property;
            StringBuilder keyBuilder = new StringBuilder();
            for (int i = 0; i < filedKeyList.length; i++) {
                property = mainEntityType.findProperty(filedKeyList[i]);
                if (property instanceof EntryProp) {
                    keyBuilder.append(property.getName()).append(".");
                }
                if (property instanceof BasedataProp) {
                    if (!"bd_supplier".equals(((BasedataProp) property).getBaseEntityId())) {
                        return "";
                    }
                    keyBuilder.append(property.getName());
                    break;
                }
            }
            filedKey = keyBuilder.append(".id").toString();
            return filedKey;
        }

        return filedKey;
    }

    @Override
    protected String getScriptFilter(FilterContantParserArgs filterContantParserArgs) {
        // No script-side filter is contributed.
        return "";
    }
}
