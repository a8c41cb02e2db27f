/* Stand-in for the Cosmic platform class kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs (not the real platform). */
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterDeleteRowEventArgs {
    private final EntryProp entryProp;

    public AfterDeleteRowEventArgs(EntryProp entryProp) {
        this.entryProp = entryProp;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }
}
