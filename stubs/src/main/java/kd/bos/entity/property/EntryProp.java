/* Stand-in for the Cosmic platform class kd.bos.entity.property.EntryProp (not the real platform): an entry of a bill. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntryProp implements IDataEntityProperty {
    private final String name;

    public EntryProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
