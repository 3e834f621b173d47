// Stand-in for the host platform: builds a select list from field names.
package kd.bos.bd.utils;

import java.util.LinkedHashSet;
import java.util.Set;

public class FieldPropUtils {

    /** The names, each once and blanks left out, joined by commas. */
    public static String getSelectField(String[] fields) {
        Set<String> names = new LinkedHashSet<>();
        for (String f : fields) {
            if (f != null && !f.trim().isEmpty()) {
                names.add(f.trim());
            }
        }
        return String.join(",", names);
    }
}
