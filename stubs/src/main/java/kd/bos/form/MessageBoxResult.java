// Stands in for the host platform's enum of that name: the button the user pressed (OK answers Yes).
package kd.bos.form;

public enum MessageBoxResult {
    None, Yes, No, Cancel
}
