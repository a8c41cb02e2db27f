/*
 * Emptiness test shared by the channel stock code, covering null, collections, maps, strings and
 * arrays in one call.
 */
package kd.occ.ococic.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 渠道库存通用工具
 */
public class CommonUtils {

    /**
     * 空判断：null、空集合、空Map、空白字符串、空数组均视为空
     */
    public static boolean isNull(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        if (o instanceof String) {
            // A string of only spaces counts as empty here.
            return ((String) o).trim().isEmpty();
        }
        // Any other object, such as the number 0 or Boolean false, is never empty.
        return o.getClass().isArray() && Array.getLength(o) == 0;
    }
}
