// Stand-in for the host platform: blank checks of texts.
package kd.bos.util;

public class StringUtils {

    public static String getEmpty() {
        return "";
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
