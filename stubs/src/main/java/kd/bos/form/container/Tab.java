// Stands in for the host platform's class of that name: a tab with pages (and the items of its pages' bars).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Toolbar {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public Tab(String key) {
        super(key);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** The client shows the page and reports it selected, as when the user selects it. */
    public void activeTab(String tabKey) {
        select(tabKey);
    }

    /** The user selects a page. */
    public void select(String tabKey) {
        this.currentTab = tabKey;
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
