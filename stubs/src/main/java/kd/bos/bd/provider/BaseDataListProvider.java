// Stand-in for the host platform: the reader of a base data list's rows for one use org.
package kd.bos.bd.provider;

import kd.bos.entity.list.IListDataProvider;

public class BaseDataListProvider implements IListDataProvider {

    private Long orgId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
