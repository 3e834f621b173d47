// Stand-in for the host platform: the list options a user set for an entity's list; none are set
// through the stand-in, so each option reads null.
package kd.bos.data;

import java.util.HashMap;
import java.util.Map;

public class ParameterHelper {

    private static final Map<String, Object> OPTIONS = new HashMap<>();

    public static Object getListOption(long userId, String entity, String template, String scheme, String key) {
        return OPTIONS.get(userId + "/" + entity + "/" + template + "/" + scheme + "/" + key);
    }
}
