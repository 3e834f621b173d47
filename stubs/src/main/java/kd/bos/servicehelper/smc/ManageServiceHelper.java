// Stand-in for the host platform: the clouds switched off: those stored with enable false in bos_devportal_bizcloud.
package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public final class ManageServiceHelper {

    private ManageServiceHelper() {
    }

    /** The apps of disabled clouds. */
    public static Set<String> getDisabledAppIds() {
        Set<String> ids = new HashSet<>();
        for (String cloudId : getDisabledCloudIds()) {
            for (java.util.Map<String, Object> row : Store.query("select fid from t_meta_bizapp where fbizcloudid = ?", cloudId)) {
                ids.add(String.valueOf(row.get("fid")));
            }
        }
        return ids;
    }

    public static Set<String> getDisabledCloudIds() {
        Set<String> ids = new HashSet<>();
        for (DynamicObject cloud : Store.loadAll("bos_devportal_bizcloud")) {
            if (cloud.containsProperty("enable") && !cloud.getBoolean("enable")) {
                ids.add(String.valueOf(cloud.getPkValue()));
            }
        }
        return ids;
    }
}
