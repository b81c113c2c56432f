// Stands in for the host platform's class of that name: the grid of an entry; its focus row is the entry's
// current row in the model.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends AbstractGrid {
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public EntryGrid(String key) {
        super(key);
    }

    @Override
    public GridState getEntryState() {
        entryState.setFocusRow(getModel().getEntryCurrentRowIndex(key));
        return entryState;
    }

    @Override
    public void selectRows(int[] rows, int focusRow) {
        super.selectRows(rows, focusRow);
        if (focusRow >= 0) {
            getModel().setEntryCurrentRowIndex(key, focusRow);
        }
    }

    public void focusCell(int row, String fieldKey) {
        selectRows(row);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    /** The field controls of this grid's columns. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        for (String field : ((kd.bos.mvc.base.BaseModel) getModel()).fieldsOf(key)) {
            Control c = view.getControl(field);
            if (c instanceof FieldEdit) {
                edits.add((FieldEdit) c);
            }
        }
        return edits;
    }

    /** The user clicks a cell: the row gets the focus, then the listeners hear of it. */
    public void cellClick(int row, String fieldKey) {
        selectRows(row);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(new CellClickEvent(this, fieldKey, row));
        }
    }

    /** The user clicks a hyperlink cell: the row gets the focus, then the listeners hear of it. */
    public void hyperLinkClick(int row, String fieldKey) {
        selectRows(row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldKey, row));
        }
    }
}
