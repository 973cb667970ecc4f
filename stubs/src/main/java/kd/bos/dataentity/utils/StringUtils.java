// Stand-in for the platform (kd.bos): string helpers of the data entity layer.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }

    // Joins the elements' text with the separator; a null element adds nothing.
    public static String join(Object[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            if (items[i] != null) {
                sb.append(items[i]);
            }
        }
        return sb.toString();
    }
}
