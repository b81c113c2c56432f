// Stands in for the host platform's class of that name: whom a child form's answer goes back to.
package kd.bos.form;

public class CloseCallBack {
    private Object plugin;
    private String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
