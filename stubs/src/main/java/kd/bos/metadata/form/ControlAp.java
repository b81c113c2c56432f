// Stands in for the host platform's class of that name: a control of a form's layout; its visibility is the
// text of the statuses it shows in ("" when hidden).
package kd.bos.metadata.form;

public class ControlAp<T> {
    private String key;
    private String visible = "init,new,edit,view";

    public ControlAp(String key, String visible) {
        this.key = key;
        this.visible = visible;
    }

    public String getKey() {
        return key;
    }

    public String getVisible() {
        return visible;
    }
}
