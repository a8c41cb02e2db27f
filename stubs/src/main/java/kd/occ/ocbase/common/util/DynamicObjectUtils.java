/* Replaces the OCC base module's class kd.occ.ocbase.common.util.DynamicObjectUtils (a stand-in, not the real
 * module): null-safe reads of records; a missing record or value reads as 0 / null. */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtils {

    public static List<DynamicObject> convertDynamicObjList(DynamicObject[] dynObjs) {
        return dynObjs == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(dynObjs));
    }

    public static long getPkValue(DynamicObject obj) {
        return obj == null ? 0L : DynamicObject.toLong(obj.getPkValue());
    }

    /** Pk of the basedata in key, 0 when empty. */
    public static long getPkValue(DynamicObject obj, String key) {
        return getDynamicObjectLPkValue(obj, key);
    }

    /** Pk of the basedata in key; its "key_id" when only the id is set; 0 when empty. */
    public static long getDynamicObjectLPkValue(DynamicObject obj, String key) {
        if (obj == null) {
            return 0L;
        }
        Object value = obj.get(key);
        if (value instanceof DynamicObject) {
            return getPkValue((DynamicObject) value);
        }
        return DynamicObject.toLong(obj.get(key + "_id"));
    }

    public static String getDynamicObjectSPkValue(DynamicObject obj, String key) {
        return String.valueOf(getDynamicObjectLPkValue(obj, key));
    }

    /** Sets only the id of the basedata in key (the record is read when asked for). */
    public static void setDynamicObjectLPkValue(DynamicObject obj, String key, long pkValue) {
        obj.set(key + "_id", pkValue);
    }

    /** The value of key as a long: a record's pk, a number, a numeric string; 0 when empty. */
    public static Long getObjectLong(DynamicObject obj, String key) {
        return obj == null ? 0L : DynamicObject.toLong(obj.get(key));
    }

    /** The value of key, a record replaced by its pk. */
    public static Object getPkId(DynamicObject obj, String key) {
        Object value = obj == null ? null : obj.get(key);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public static String getStrPkValue(DynamicObject obj) {
        return obj == null ? null : String.valueOf(obj.getPkValue());
    }

    public static String getString(DynamicObject obj, String key) {
        return obj == null ? null : obj.getString(key);
    }

    public static DynamicObject getDynamicObject(DynamicObject obj, String key) {
        return obj == null ? null : obj.getDynamicObject(key);
    }

    public static DynamicObjectCollection getDynamicObjectCollection(DynamicObject obj, String key) {
        return obj == null ? null : obj.getDynamicObjectCollection(key);
    }
}
