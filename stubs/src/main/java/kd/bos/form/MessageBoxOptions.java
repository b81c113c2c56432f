// Stands in for the host platform's enum of that name: the buttons of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel, YesNo
}
