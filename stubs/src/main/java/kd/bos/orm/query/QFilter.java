/* Stand-in for the Cosmic platform class kd.bos.orm.query.QFilter (not the real platform).
 * A condition on a field path, joined left to right with and/or; evaluated on records of the in-memory store. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Paths;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Whether the record matches; {@code bound} holds the entry rows of a flattened query row. */
    public boolean test(DynamicObject record, Map<String, DynamicObject> bound) {
        boolean result = testSelf(record, bound);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(record, bound);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject record, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(record, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject record, Map<String, DynamicObject> bound) {
        List<Object> found = Paths.values(record, property, bound);
        if (found.isEmpty()) {
            found = new ArrayList<>();
            found.add(null);
        }
        switch (cp) {
            case "!=":
            case "<>":
                return found.stream().noneMatch(v -> eq(v, value));
            case "in":
                return found.stream().anyMatch(v -> values().stream().anyMatch(x -> eq(v, x)));
            case "not in":
                return found.stream().noneMatch(v -> values().stream().anyMatch(x -> eq(v, x)));
            case "is null":
                return found.stream().anyMatch(v -> v == null || "".equals(v) || Long.valueOf(0L).equals(v));
            case "is not null":
                return found.stream().anyMatch(v -> !(v == null || "".equals(v) || Long.valueOf(0L).equals(v)));
            case "like":
                // In SQL LIKE only % and _ are wildcards and every other character matches itself;
                // here the pattern becomes a Java regex matched against the whole value, so
                // characters such as . ( or * in it act as regex syntax.
                String regex = String.valueOf(value).replace("%", ".*").replace("_", ".");
                return found.stream().anyMatch(v -> v != null && String.valueOf(v).matches(regex));
            case ">":
                return found.stream().anyMatch(v -> compare(v, value) > 0);
            case ">=":
                return found.stream().anyMatch(v -> compare(v, value) >= 0);
            case "<":
                return found.stream().anyMatch(v -> compare(v, value) < 0);
            case "<=":
                return found.stream().anyMatch(v -> compare(v, value) <= 0);
            default:
                return found.stream().anyMatch(v -> eq(v, value));
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            return list;
        }
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if ("true".equals(v)) {
            return "1";
        }
        if ("false".equals(v)) {
            return "0";
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    /** Values compared as the database would: numbers by value, "" and 0 like an empty field. */
    public static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || "".equals(other) || " ".equals(other)
                    || other instanceof Number && ((Number) other).doubleValue() == 0d;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            if (a == null && b == null) {
                return 0;
            }
            BigDecimal n = number(a == null ? b : a);
            if (n != null) {
                return a == null ? BigDecimal.ZERO.compareTo(n) : n.compareTo(BigDecimal.ZERO);
            }
            return a == null ? -1 : 1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
