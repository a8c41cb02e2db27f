/* Stand-in for the Cosmic platform class kd.bos.dataentity.entity.DynamicObject (not the real platform).
 * Holds its values by key, typed by its entity's metadata: a basedata field holds the referenced record
 * (loaded from the in-memory store on first read), "x_id" reads its id, entry keys hold collections. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.DataStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    /** A basedata value known only by its id; the record is read from the store when first asked for. */
    public static final class Ref {
        public final Object pk;

        Ref(Object pk) {
            this.pk = pk;
        }
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.isBasedata(name) || type.isEntry(name);
    }

    public Object get(String name) {
        if (type.isEntry(name)) {
            return getDynamicObjectCollection(name);
        }
        if (type.isBasedata(name)) {
            return getDynamicObject(name);
        }
        if (name.endsWith("_id") && type.isBasedata(name.substring(0, name.length() - 3))) {
            return refPk(name.substring(0, name.length() - 3));
        }
        if ("id".equals(name)) {
            return getPkValue();
        }
        if (!values.containsKey(name) && name.contains(".")) {
            int dot = name.indexOf('.');
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(name.substring(dot + 1));
            }
            return null;
        }
        Object v = values.get(name);
        return v instanceof Ref ? ((Ref) v).pk : v;
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && type.isBasedata(name.substring(0, name.length() - 3))) {
            setRef(name.substring(0, name.length() - 3), value);
        } else if (type.isBasedata(name)) {
            if (value instanceof DynamicObject) {
                values.put(name, value);
            } else {
                setRef(name, value);
            }
        } else if (type.isEntry(name) && value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = getDynamicObjectCollection(name);
            if (rows != value) {
                rows.clear();
                rows.addAll(new java.util.ArrayList<>((DynamicObjectCollection) value));
            }
        } else {
            // Any other key is stored as given, with no check against the type, whereas in the
            // Cosmic platform setting a property its entity type lacks throws.
            values.put(name, value);
        }
    }

    private void setRef(String name, Object value) {
        Object pk = normalizePk(value);
        if (pk == null) {
            values.remove(name);
        } else {
            values.put(name, new Ref(pk));
        }
    }

    /** Ids are Longs; 0, "" and null mean "no value". */
    public static Object normalizePk(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            long l = ((Number) value).longValue();
            return l == 0L ? null : (Object) l;
        }
        String s = value.toString().trim();
        if (s.isEmpty() || "0".equals(s)) {
            return null;
        }
        if (s.matches("-?\\d+")) {
            return Long.parseLong(s);
        }
        return s;
    }

    private Object refPk(String name) {
        Object v = values.get(name);
        if (v instanceof Ref) {
            return ((Ref) v).pk;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return 0L;
    }

    /** The raw value without loading anything: a Ref, a DynamicObject, a collection or a plain value. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = values.get(name);
        if (v == null && name.contains(".") && !type.isBasedata(name)) {
            Object nested = get(name);
            return nested instanceof DynamicObject ? (DynamicObject) nested : null;
        }
        if (v instanceof Ref) {
            String entity = type.getBasedataEntity(name);
            DynamicObject loaded = entity == null ? null : DataStore.find(entity, ((Ref) v).pk);
            if (loaded != null) {
                values.put(name, loaded);
            }
            return loaded;
        }
        return (DynamicObject) v;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v == null) {
            DynamicObjectType entryType = type.getEntryType(name);
            if (entryType == null) {
                // An entry key the type does not know is added to the type on first use here,
                // whereas in the Cosmic platform asking for an undefined property throws.
                entryType = new DynamicObjectType(name);
                type.addEntry(name, entryType);
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(entryType, this);
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Date ? (Date) v : null;
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    /** A deep copy: entry rows are copied, basedata values are kept as ids when {@code refsAsIds}. */
    public DynamicObject copy(boolean refsAsIds) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy(refsAsIds));
                }
            } else if (v instanceof DynamicObject && type.isBasedata(e.getKey())) {
                copy.values.put(e.getKey(), refsAsIds ? new Ref(((DynamicObject) v).getPkValue()) : v);
            } else if (v instanceof Date) {
                copy.values.put(e.getKey(), new Date(((Date) v).getTime()));
            } else {
                copy.values.put(e.getKey(), v);
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
