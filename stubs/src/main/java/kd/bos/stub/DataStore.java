/* Part of the stand-in for the Cosmic platform (no platform class of this name): the one in-memory store of a
 * process, entity number -> id -> record. Records are kept as copies whose basedata values are ids;
 * readers get copies. Ids come from one counter. */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class DataStore {
    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static Map<String, LinkedHashMap<Object, DynamicObject>> tables = new HashMap<>();

    private DataStore() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** A copy of the record, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject stored = stored(entity, pk);
        return stored == null ? null : stored.copy(false);
    }

    /** The stored record itself, for reading only (filters, queries). */
    public static synchronized DynamicObject stored(String entity, Object pk) {
        Object key = DynamicObject.normalizePk(pk);
        return key == null ? null : table(entity).get(key);
    }

    /** The stored records of an entity, for reading only, in the order they were first saved. */
    public static synchronized List<DynamicObject> scan(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    /** Gives the record and its rows their ids where they have none, then stores a copy of it. */
    public static synchronized Object save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(obj.getPkValue(), obj.copy(true));
        return obj.getPkValue();
    }

    /** Gives a record and all its entry rows ids (and rows their sequence numbers) where they have none. */
    public static void assignIds(DynamicObject obj) {
        if (DynamicObject.normalizePk(obj.getPkValue()) == null) {
            obj.set("id", newId());
        }
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    row.set("seq", seq++);
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized boolean remove(String entity, Object pk) {
        Object key = DynamicObject.normalizePk(pk);
        return key != null && table(entity).remove(key) != null;
    }

    /** The state of the store, to roll back to. */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, LinkedHashMap<Object, DynamicObject>> e : tables.entrySet()) {
            copy.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, LinkedHashMap<Object, DynamicObject>>) snapshot;
    }

    /** Empties the store (a new process). */
    public static synchronized void clear() {
        tables = new HashMap<>();
    }
}
