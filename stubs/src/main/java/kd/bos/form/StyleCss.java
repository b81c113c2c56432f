// Stands in for the host platform's class of that name: a form's size; only decorates.
package kd.bos.form;

public class StyleCss {
    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
