/* Stand-in for the Cosmic platform class kd.bos.orm.util.StringUtils (not the real platform). */
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean hasText(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
