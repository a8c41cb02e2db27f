/*
 * Small null-tolerant string helpers: empty checks and a separator join.
 */
package kd.occ.ococic.util;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        // Only null and the zero-length string are empty; unlike CommonUtils.isNull, " " is not.
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * 以分隔符拼接，null按空串处理
     */
    public static String join(String separator, Object... values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // Example: join(",", "a", null, 1) gives "a,,1"; no values at all give "".
            sb.append(values[i] == null ? "" : String.valueOf(values[i]));
        }
        return sb.toString();
    }
}
