// Stands in for the host platform's interface of that name: builds a DataSet row by row.
package kd.bos.algo;

public interface DataSetBuilder {
    DataSetBuilder append(Object[] values);

    DataSet build();
}
