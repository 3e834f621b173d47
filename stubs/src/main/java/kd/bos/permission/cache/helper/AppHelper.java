// Stand-in for the host platform: extension apps and the apps they extend. No extension apps are
// shipped here, so each app of the store (t_meta_bizapp) maps to itself.
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;

import standin.Store;

public class AppHelper {

    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        Map<String, String> rel = new HashMap<>();
        for (Map<String, Object> row : Store.query("select fid from t_meta_bizapp")) {
            rel.put(String.valueOf(row.get("fid")), String.valueOf(row.get("fid")));
        }
        return rel;
    }
}
