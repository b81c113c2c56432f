// Stands in for the host platform's class of that name: the rows a list read last.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListModel {
    private final QueryResult queryResult = new QueryResult();

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** The rows of a list's last query. */
    public static class QueryResult {
        private DynamicObjectCollection collection = new DynamicObjectCollection();

        public DynamicObjectCollection getCollection() {
            return collection;
        }

        public void setCollection(DynamicObjectCollection collection) {
            this.collection = collection;
        }
    }
}
