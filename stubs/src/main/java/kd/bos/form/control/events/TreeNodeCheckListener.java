// Stands in for the host platform's interface of that name.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    default void treeNodeCheck(TreeNodeCheckEvent evt) {
    }
}
