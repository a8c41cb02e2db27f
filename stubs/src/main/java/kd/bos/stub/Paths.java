/* Part of the stand-in for the Cosmic platform (no platform class of this name): reads a dotted field path such as
 * "billentry.itemid.number" on a record, through its entries and basedata, as the platform's ORM does. Entry rows
 * can be bound (one row of a flattened query); unbound entries fan out to all their rows. A bare entry field key
 * is found in the entry that holds it, as field keys are unique within an entity. */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Paths {
    private Paths() {
    }

    /** All values the path reaches from the record (a basedata field alone gives its id). */
    public static List<Object> values(DynamicObject record, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        collect(record, expand(record, path.trim()).split("\\."), 0, bound, out);
        return out;
    }

    /** The entry keys the path passes through on this record, outermost first. */
    public static List<String> entryChain(DynamicObject record, String path) {
        List<String> chain = new ArrayList<>();
        DynamicObjectType current = record.getDataEntityType();
        for (String seg : expand(record, path.trim()).split("\\.")) {
            if (current.isEntry(seg)) {
                chain.add(seg);
                current = current.getEntryType(seg);
            } else {
                break;
            }
        }
        return chain;
    }

    /** Puts the entry keys before a bare entry field key ("itemid" -> "billentry.itemid"). */
    static String expand(DynamicObject record, String path) {
        DynamicObjectType type = record.getDataEntityType();
        if (type.getParent() == null && path.startsWith(type.getName() + ".")) {
            return expand(record, path.substring(type.getName().length() + 1)); // "bos_org.id" on bos_org
        }
        String first = path.split("\\.")[0];
        if (first.equals("id") || type.isBasedata(first) || type.isEntry(first) || isBasedataId(type, first)
                || record.getValues().containsKey(first)) {
            return path;
        }
        String prefix = entryPrefix(type, first);
        if (prefix == null) {
            prefix = valuePrefix(record, first);
        }
        return prefix == null ? path : prefix + path;
    }

    /** The entries down to a row that holds a plain value under the key. */
    private static String valuePrefix(DynamicObject obj, String key) {
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (row.getValues().containsKey(key)) {
                        return e.getKey() + ".";
                    }
                    String deeper = valuePrefix(row, key);
                    if (deeper != null) {
                        return e.getKey() + "." + deeper;
                    }
                }
            }
        }
        return null;
    }

    private static boolean isBasedataId(DynamicObjectType type, String key) {
        return key.endsWith("_id") && type.isBasedata(key.substring(0, key.length() - 3));
    }

    private static String entryPrefix(DynamicObjectType type, String key) {
        for (Map.Entry<String, DynamicObjectType> e : type.getEntries().entrySet()) {
            DynamicObjectType child = e.getValue();
            if (child.isBasedata(key) || child.isEntry(key) || isBasedataId(child, key)) {
                return e.getKey() + ".";
            }
            String deeper = entryPrefix(child, key);
            if (deeper != null) {
                return e.getKey() + "." + deeper;
            }
        }
        return null;
    }

    private static void collect(DynamicObject obj, String[] segs, int i, Map<String, DynamicObject> bound, List<Object> out) {
        if (obj == null) {
            return;
        }
        DynamicObjectType type = obj.getDataEntityType();
        String seg = segs[i];
        boolean last = i == segs.length - 1;
        if (type.isEntry(seg)) {
            List<DynamicObject> rows;
            if (bound != null && bound.containsKey(seg)) {
                DynamicObject row = bound.get(seg);
                rows = row == null ? Collections.<DynamicObject>emptyList() : Collections.singletonList(row);
            } else {
                Object raw = obj.getRaw(seg);
                rows = raw instanceof DynamicObjectCollection ? (DynamicObjectCollection) raw : Collections.<DynamicObject>emptyList();
            }
            for (DynamicObject row : rows) {
                if (last) {
                    out.add(row);
                } else {
                    collect(row, segs, i + 1, bound, out);
                }
            }
            return;
        }
        if ("id".equals(seg) && last) {
            out.add(obj.getPkValue());
            return;
        }
        if (isBasedataId(type, seg)) {
            out.add(obj.get(seg));
            return;
        }
        Object raw = obj.getRaw(seg);
        if (type.isBasedata(seg) || raw instanceof DynamicObject || raw instanceof DynamicObject.Ref) {
            Object pk = raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue()
                    : raw instanceof DynamicObject.Ref ? ((DynamicObject.Ref) raw).pk : null;
            if (last || "id".equals(segs[i + 1]) && i + 1 == segs.length - 1) {
                out.add(pk == null ? 0L : pk);
                return;
            }
            DynamicObject target = raw instanceof DynamicObject ? (DynamicObject) raw
                    : pk == null ? null : DataStore.stored(type.getBasedataEntity(seg), pk);
            collect(target, segs, i + 1, bound, out);
            return;
        }
        if (last) {
            out.add(raw);
        }
    }
}
