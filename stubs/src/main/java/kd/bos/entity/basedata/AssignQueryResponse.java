// Stand-in for the host platform: the answer of an assignment query: the orgs each row is assigned to.
package kd.bos.entity.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssignQueryResponse extends BaseDataResponse {

    private final Map<Long, List<Long>> data = new HashMap<>();

    public Map<Long, List<Long>> getData() {
        return data;
    }
}
