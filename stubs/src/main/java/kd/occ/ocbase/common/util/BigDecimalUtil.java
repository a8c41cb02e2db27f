/* Replaces the OCC base module's class kd.occ.ocbase.common.util.BigDecimalUtil (a stand-in, not the real module). */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class BigDecimalUtil {

    /** The value as a BigDecimal: null and blank give ZERO. */
    public static BigDecimal toBigDecimal(Object value) {
        return DynamicObject.toBigDecimal(value);
    }
}
