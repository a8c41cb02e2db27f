/* Replaces the OCC base module's class kd.occ.ocbase.common.util.StringUtils (a stand-in, not the real module).
 * Blank counts as empty (table defaults are ' '). */
package kd.occ.ocbase.common.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** String.valueOf of each value, joined by the separator. */
    public static String join(String separator, Object... values) {
        return Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(separator));
    }
}
