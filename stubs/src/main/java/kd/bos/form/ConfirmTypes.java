// Stands in for the host platform's enum of that name: the look of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Delete
}
