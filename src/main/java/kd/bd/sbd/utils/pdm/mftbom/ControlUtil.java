/*
 * Form helpers that write a field back without raising change events, and that switch a field's
 * must-input flag.
 */
package kd.bd.sbd.utils.pdm.mftbom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * 界面控件工具类
 */
public class ControlUtil {

    /**
     * 恢复字段旧值：在初始化状态下写回，不再触发值更新事件，然后刷新界面
     */
    public static void setOldValue(IFormView view, IDataModel model, DynamicObject rowData, String key, Object oldValue,
                                   int rowIndex) {
        // Between beginInit and endInit the model does not fire value-change handlers, so
        // restoring a value does not run them again.
        model.beginInit();
        // When a row object is given, the value is set on it directly rather than through the
        // model. updateView then redraws that field for the row.
        if (rowData != null) {
            rowData.set(key, oldValue);
        } else {
            model.setValue(key, oldValue, rowIndex);
        }
        model.endInit();
        view.updateView(key, rowIndex);
    }

    /**
     * 设置字段必录
     */
    public static void setControlMustInput(IFormView view, String key, String tip, boolean mustInput) {
        Control control = view.getControl(key);
        // Controls that are not field editors are ignored, and so is an unknown key, because
        // instanceof is false for null.
        if (control instanceof FieldEdit) {
            ((FieldEdit) control).setMustInput(mustInput);
        }
    }

    /**
     * 设置分录字段必录（必录按列设置）
     */
    public static void setControlMustInput(IFormView view, String key, String tip, boolean mustInput, int rowIndex) {
        // Delegates to the column-level overload and does not use rowIndex, so the flag applies to
        // the whole column.
        setControlMustInput(view, key, tip, mustInput);
    }
}
