// Stands in for the host platform's enum of that name: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Default, Modal, Floating, MainNewTabPage, NewTabPage
}
