/* Stand-in for the Cosmic platform class kd.bos.form.control.events.BeforeItemClickEvent (not the real platform). */
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeItemClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String itemKey;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
