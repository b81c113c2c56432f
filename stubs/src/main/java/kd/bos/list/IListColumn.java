// Stands in for the host platform's interface of that name: a column of a list.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setColumnOrderAndFilter(boolean value);

    void setVisible(int visible);

    int getVisible();
}
