// Stands in for the host platform's class of that name: flat query rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return MemoryStore.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return MemoryStore.query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = MemoryStore.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.load(entityName, filters, null, 1).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return MemoryStore.loadById(entityName, pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = MemoryStore.query(entityName, selectFields, filters, orderBy, top);
        List<IDataEntityProperty> props = new ArrayList<>(rows.getDynamicObjectType().getProperties());
        Field[] fields = new Field[props.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(props.get(i).getName(), dataType(rows, props.get(i).getName()));
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        for (DynamicObject row : rows) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = row.get(props.get(i).getName());
            }
            builder.append(values);
        }
        return builder.build();
    }

    private static DataType dataType(DynamicObjectCollection rows, String name) {
        for (DynamicObject row : rows) {
            Object v = row.get(name);
            if (v instanceof Long || v instanceof Integer) {
                return DataType.LongType;
            }
            if (v instanceof java.math.BigDecimal) {
                return DataType.BigDecimalType;
            }
            if (v instanceof Boolean) {
                return DataType.BooleanType;
            }
            if (v instanceof java.util.Date) {
                return DataType.DateType;
            }
            if (v != null) {
                return DataType.StringType;
            }
        }
        return DataType.StringType;
    }
}
