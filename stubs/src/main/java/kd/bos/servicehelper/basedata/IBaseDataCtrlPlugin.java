// Stand-in for the host platform: a base data's own control plugin, named on its default control strategy.
package kd.bos.servicehelper.basedata;

import java.util.List;
import java.util.Map;

public interface IBaseDataCtrlPlugin {

    /** The parents that may not get a first child, with the reason. */
    Map<Long, String> checkBeforeAddSubData(String entity, List<Long> parentIds);

    /** Whether the org already holds a row like the given ones; null leaves it to the number check. */
    default Boolean chectDuplicate(String entity, Long orgId, List<Long> dataIds) {
        return null;
    }

    /** A filter that narrows the orgs offered for the base data; none unless the plugin names one. */
    default kd.bos.orm.query.QFilter getExtendOrgQFilter() {
        return null;
    }

    /** The (row, org) pairs whose assignment may not be cancelled; none unless the plugin says. */
    default List<Long[]> unAssignCheck(List<Long[]> unAssignDatas) {
        return new java.util.ArrayList<>();
    }
}
