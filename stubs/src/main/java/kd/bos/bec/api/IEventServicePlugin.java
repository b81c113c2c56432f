// Stands in for the host platform's interface of that name: a business-event subscriber.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent evt);
}
