// Stands in for the host platform's class of that name: the grid of a sub-entry.
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
    public SubEntryGrid(String key) {
        super(key);
    }
}
