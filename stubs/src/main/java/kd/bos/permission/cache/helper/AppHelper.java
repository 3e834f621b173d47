// Stand-in for the host platform: extension apps and the apps they extend (none are shipped here).
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;

public class AppHelper {

    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        return new HashMap<>();
    }
}
