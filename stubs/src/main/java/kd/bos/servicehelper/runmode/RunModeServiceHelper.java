// Stand-in for the host platform: the run mode: no cloud is blacklisted.
package kd.bos.servicehelper.runmode;

import java.util.HashMap;
import java.util.Map;

public final class RunModeServiceHelper {

    private RunModeServiceHelper() {
    }

    public static Map<String, String> getCloudBlacklist() {
        return new HashMap<>();
    }
}
