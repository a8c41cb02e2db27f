/* Stand-in for the Cosmic platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType (not the real platform).
 * Knows only what the stand-in needs: its basedata fields (key -> referenced entity) and its entries. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final Map<String, String> basedata = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void addBasedata(String key, String entityNumber) {
        basedata.put(key, entityNumber);
    }

    public void addEntry(String key, DynamicObjectType entryType) {
        entryType.parent = this;
        entries.put(key, entryType);
    }

    /** Entity number the basedata field refers to, or null when the key is no basedata field. */
    public String getBasedataEntity(String key) {
        return basedata.get(key);
    }

    public boolean isBasedata(String key) {
        return basedata.containsKey(key);
    }

    public boolean isEntry(String key) {
        return entries.containsKey(key);
    }

    public DynamicObjectType getEntryType(String key) {
        return entries.get(key);
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }

    /** The type of an entry at any depth below this one, or null. */
    public DynamicObjectType findEntryType(String key) {
        if (entries.containsKey(key)) {
            return entries.get(key);
        }
        for (DynamicObjectType child : entries.values()) {
            DynamicObjectType found = child.findEntryType(key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }

    /** Root (header) type of this type. */
    public DynamicObjectType getRootType() {
        return parent == null ? this : parent.getRootType();
    }
}
