// Stands in for the host platform's class of that name: a form is about to close.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public void setCheckDataChange(boolean checkDataChange) {
    }
}
