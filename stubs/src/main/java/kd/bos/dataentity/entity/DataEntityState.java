// Stands in for the host platform's class of that name: whether a row came from the store.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** Marks whether the property (by ordinal) counts as a business change. */
    public void setBizChanged(int ordinal, boolean changed) {
    }
}
