// Stands in for the host platform's interface of that name: an inner join of two DataSets being set up.
package kd.bos.algo;

public interface JoinDataSet {
    /** Adds an equality condition: a field of the left DataSet and one of the right. */
    JoinDataSet on(String leftField, String rightField);

    /** The fields of the result, by name, looked up in the left DataSet first. */
    JoinDataSet select(String[] fields);

    DataSet finish();
}
