/* Stand-in for the Cosmic platform class kd.bos.servicehelper.BusinessDataServiceHelper (not the real platform).
 * Loads copies of whole records from the in-memory store (the select list is not needed: every field is there). */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
    }

    /**
     * In this stub the selectProperties argument is ignored and every stored field comes back,
     * whereas the platform fills only the listed fields.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : DataStore.scan(entityName)) {
            if (QFilter.testAll(filters, stored, null)) {
                found.add(stored.copy(false));
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pkArray) {
            DynamicObject obj = DataStore.find(type.getName(), pk);
            if (obj != null) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, DynamicObjectType type) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject obj : load(pkArray, type)) {
            found.put(obj.getPkValue(), obj);
        }
        return found;
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return DataStore.find(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    /** Fills the basedata values of the objects: a stand-in record reads them from the store when asked, so
     * this reads each one once. */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object o : dataEntities) {
            if (o instanceof DynamicObject) {
                DynamicObject obj = (DynamicObject) o;
                for (String key : new ArrayList<>(obj.getValues().keySet())) {
                    if (obj.getDataEntityType().isBasedata(key)) {
                        obj.getDynamicObject(key);
                    }
                }
            }
        }
    }
}
