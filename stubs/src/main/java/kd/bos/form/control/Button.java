// Stands in for the host platform's class of that name: a button.
package kd.bos.form.control;

public class Button extends Control {
    public Button(String key) {
        super(key);
    }
}
