/* Stand-in for the Cosmic platform class kd.bos.dataentity.utils.StringUtils (not the real platform). */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static String join(Object[] array, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(array[i] == null ? "" : array[i]);
        }
        return sb.toString();
    }
}
