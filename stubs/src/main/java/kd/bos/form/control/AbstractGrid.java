// Stands in for the host platform's class of that name: a grid with selected and focused rows.
package kd.bos.form.control;

public abstract class AbstractGrid extends Control {
    protected final GridState entryState = new GridState();

    protected AbstractGrid(String key) {
        super(key);
    }

    public GridState getEntryState() {
        return entryState;
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    /**
     * Only records the rows and focus in entryState in this stub, while the platform's grid also
     * sends the selection to the client.
     */
    public void selectRows(int[] rows, int focusRow) {
        entryState.selectRow(rows);
        entryState.setFocusRow(focusRow);
    }

    public void selectRows(int[] rows, boolean focus) {
        selectRows(rows, focus && rows.length > 0 ? rows[0] : entryState.getFocusRow());
    }

    public void selectRows(int row, boolean focus) {
        selectRows(new int[] {row}, focus);
    }

    public void clearSelection() {
        entryState.selectRow(new int[0]);
    }

    /** The selected and focused rows of a grid. */
    public static class GridState {
        private int[] selectedRows = new int[0];
        private int focusRow = -1;

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }

        public void selectRow(int[] rows) {
            selectedRows = rows.clone();
        }

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }
    }
}
