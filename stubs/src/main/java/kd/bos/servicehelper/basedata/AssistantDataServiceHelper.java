// Stand-in for the host platform: which items of a category an org may use: those created by the org or by an org above it in the category's control view.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Orgs;
import standin.Store;

public final class AssistantDataServiceHelper {

    private AssistantDataServiceHelper() {
    }

    public static String getAssistantDataCtrlView(Long groupId) {
        DynamicObject group = Store.loadById("bos_assistantdatagroup", groupId);
        DynamicObject view = group == null ? null : group.getDynamicObject("ctrlview");
        return view == null ? null : view.getString("number");
    }

    public static QFilter getAssistantDataFilter(Long groupId, Long useOrgId) {
        return getAssistantDataFilter(groupId, Collections.singletonList(useOrgId));
    }

    public static QFilter getAssistantDataFilter(Long groupId, List<Long> useOrgIds) {
        String view = getAssistantDataCtrlView(groupId);
        Set<Long> orgs = new LinkedHashSet<>();
        for (Long org : useOrgIds) {
            orgs.add(org);
            if (view != null) {
                orgs.addAll(Orgs.superiors(Orgs.viewId(view), org));
            }
        }
        return new QFilter("group", "=", groupId).and(new QFilter("createorg", "in", new ArrayList<>(orgs)));
    }
}
