// Stands in for the host platform's class of that name: whether a row came from the store and what changed.
package kd.bos.dataentity.entity;

import java.util.LinkedHashSet;
import java.util.Set;

public class DataEntityState {
    private boolean fromDatabase;
    private final Set<String> dirty = new LinkedHashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setDirty(String name) {
        dirty.add(name.toLowerCase());
    }

    public boolean isDirty(String name) {
        return dirty.contains(name.toLowerCase());
    }

    public void clearDirty() {
        dirty.clear();
    }
}
