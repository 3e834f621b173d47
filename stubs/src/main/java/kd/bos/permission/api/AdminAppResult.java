// Stand-in for the host platform: the apps an administrator is in charge of.
package kd.bos.permission.api;

import java.util.List;

public class AdminAppResult {

    private final boolean needAdminAppRange;
    private final List<String> appIds;

    public AdminAppResult(boolean needAdminAppRange, List<String> appIds) {
        this.needAdminAppRange = needAdminAppRange;
        this.appIds = appIds;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    public boolean needAdminAppRange() {
        return needAdminAppRange;
    }
}
