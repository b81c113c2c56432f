// Stands in for the host platform's interface of that name: rows in memory, read once.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet copy();

    /** Whether no rows are left to read. */
    boolean isEmpty();

    /** The first rows left, at most {@code count}. */
    DataSet top(int count);

    DataSet distinct();

    JoinDataSet join(DataSet right);

    @Override
    void close();
}
