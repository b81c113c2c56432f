// Stands in for the host platform's class of that name: a search box.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public Search(String key) {
        super(key);
    }

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** The user searches for a text. */
    public void search(String text) {
        for (SearchEnterListener l : new ArrayList<>(listeners)) {
            l.search(new SearchEnterEvent(this, text));
        }
    }
}
