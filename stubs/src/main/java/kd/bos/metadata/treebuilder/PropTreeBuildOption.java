// Stands in for the host platform's class of that name: what a property tree includes.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
    private boolean includePKField;
    private boolean includeEntry = true;

    public boolean isIncludePKField() {
        return includePKField;
    }

    public boolean isIncludeEntry() {
        return includeEntry;
    }
}
