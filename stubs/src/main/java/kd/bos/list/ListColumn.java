// Stands in for the host platform's class of that name: a column of a list.
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private boolean orderAndFilter = true;
    private int visible = 0xff;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setColumnOrderAndFilter(boolean value) {
        this.orderAndFilter = value;
    }

    public boolean isColumnOrderAndFilter() {
        return orderAndFilter;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    @Override
    public int getVisible() {
        return visible;
    }
}
