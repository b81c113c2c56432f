// Stands in for the host platform's class of that name: the base of a flex base-data F7 service.
package kd.bos.form.flex;

import kd.bos.form.field.events.BeforeF7SelectEvent;

public abstract class AbstractFlexBasedataService {
    /** The host adds nothing of its own before a flex item's F7 opens. */
    public void beforeFlexItemF7(BeforeF7SelectEvent e) {
    }
}
