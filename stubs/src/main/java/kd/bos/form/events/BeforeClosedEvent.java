/* Stand-in for the Cosmic platform class kd.bos.form.events.BeforeClosedEvent (not the real platform). */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
