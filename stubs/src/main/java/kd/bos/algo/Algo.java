// Stands in for the host platform's class of that name: makes DataSets in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.MemDataSet;

public class Algo {
    private Algo() {
    }

    public static Algo create(String key) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        List<Object[]> rows = new ArrayList<>();
        return new DataSetBuilder() {
            @Override
            public DataSetBuilder append(Object[] values) {
                rows.add(values.clone());
                return this;
            }

            @Override
            public DataSet build() {
                return new MemDataSet(rowMeta, rows);
            }
        };
    }
}
