// Stand-in for the host platform: answers org questions from the bos_org_structure rows.
package kd.bos.org.api;

import java.util.List;

import standin.Orgs;

public interface IOrgService {

    default List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        return Orgs.superiors(Orgs.viewId(viewNumber), orgId);
    }
}
