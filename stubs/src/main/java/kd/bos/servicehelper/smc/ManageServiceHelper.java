// Stand-in for the host platform: the clouds switched off: those stored with enable false in bos_devportal_bizcloud.
package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public final class ManageServiceHelper {

    private ManageServiceHelper() {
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
