/* Stand-in for the Cosmic platform class kd.bos.servicehelper.QueryServiceHelper (not the real platform).
 * Returns flat rows from the in-memory store: one per entry row when entry fields are selected, keyed by the
 * selected names (or their "as" alias); a basedata key alone gives its id. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.Paths;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String f = field.trim();
            if (!f.isEmpty()) {
                String[] parts = f.split("\\s+(?i:as\\s+)?");
                fields.add(new String[]{parts[0], parts.length > 1 ? parts[parts.length - 1] : parts[0]});
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entityName), null);
        // Records are scanned and sorted in memory and each filter is tested in Java, whereas the
        // platform turns the selected fields, filters and order into SQL run on the database.
        List<DynamicObject> records = sorted(DataStore.scan(entityName), orderBys);
        for (DynamicObject record : records) {
            List<String> chain = Collections.emptyList();
            for (String[] f : fields) {
                List<String> c = Paths.entryChain(record, f[0]);
                if (c.size() > chain.size()) {
                    chain = c;
                }
            }
            for (Map<String, DynamicObject> bound : flatten(record, chain)) {
                if (!QFilter.testAll(filters, record, bound)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(result.getDynamicObjectType());
                for (String[] f : fields) {
                    List<Object> values = Paths.values(record, f[0], bound);
                    row.set(f[1], values.isEmpty() ? null : values.get(0));
                }
                result.add(row);
            }
        }
        return result;
    }

    private static List<Map<String, DynamicObject>> flatten(DynamicObject record, List<String> chain) {
        List<Map<String, DynamicObject>> rows = new ArrayList<>();
        rows.add(new HashMap<>());
        DynamicObjectType type = record.getDataEntityType();
        for (String entry : chain) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> bound : rows) {
                DynamicObject owner = type == record.getDataEntityType() ? record : bound.get(parentKey(chain, entry));
                Object raw = owner == null ? null : owner.getRaw(entry);
                List<DynamicObject> entryRows = raw instanceof DynamicObjectCollection ? (DynamicObjectCollection) raw : Collections.<DynamicObject>emptyList();
                if (entryRows.isEmpty()) {
                    Map<String, DynamicObject> b = new HashMap<>(bound);
                    b.put(entry, null);
                    next.add(b);
                }
                for (DynamicObject r : entryRows) {
                    Map<String, DynamicObject> b = new HashMap<>(bound);
                    b.put(entry, r);
                    next.add(b);
                }
            }
            rows = next;
            type = type.getEntryType(entry);
        }
        return rows;
    }

    private static String parentKey(List<String> chain, String entry) {
        int i = chain.indexOf(entry);
        return i <= 0 ? null : chain.get(i - 1);
    }

    /** Records in the order "field [asc|desc], …" (store order when none). */
    public static List<DynamicObject> sorted(List<DynamicObject> records, String orderBys) {
        List<DynamicObject> list = new ArrayList<>(records);
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return list;
        }
        Comparator<DynamicObject> comparator = null;
        for (String order : orderBys.split(",")) {
            String[] parts = order.trim().split("\\s+");
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<DynamicObject> c = (x, y) -> QFilter.compare(first(x, parts[0]), first(y, parts[0]));
            c = desc ? c.reversed() : c;
            comparator = comparator == null ? c : comparator.thenComparing(c);
        }
        list.sort(comparator);
        return list;
    }

    private static Object first(DynamicObject record, String path) {
        List<Object> values = Paths.values(record, path, null);
        return values.isEmpty() ? null : values.get(0);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        for (DynamicObject record : DataStore.scan(entityName)) {
            if (QFilter.testAll(filters, record, null)) {
                return true;
            }
        }
        return false;
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject record : sorted(DataStore.scan(entityName), orderBys)) {
            if (top >= 0 && pks.size() >= top) {
                break;
            }
            if (QFilter.testAll(filters, record, null)) {
                pks.add(record.getPkValue());
            }
        }
        return pks;
    }
}
