// Stand-in for the host platform: finds the rows of other entities whose reference fields point at
// given rows (a tree's own parent field doesn't count).
package kd.bos.basedataref;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import standin.Meta;
import standin.Store;

public class BaseDataCheckRefrence {

    private final Set<String> ignoreRefEntityIds = new HashSet<>();
    private final Set<String> checkRefEntityIds = new HashSet<>();

    public Set<String> getIgnoreRefEntityIds() {
        return ignoreRefEntityIds;
    }

    public Set<String> getCheckRefEntityIds() {
        return checkRefEntityIds;
    }

    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType type, Object[] ids) {
        List<Object> wanted = Arrays.asList(ids);
        Map<Object, BaseDataCheckRefrenceResult> found = new HashMap<>();
        for (String id : Meta.all()) {
            Meta m = Meta.get(id);
            boolean skip = !m.isEntity() || id.equals(type.getName()) || ignoreRefEntityIds.contains(id)
                    || !checkRefEntityIds.isEmpty() && !checkRefEntityIds.contains(id);
            if (skip) {
                continue;
            }
            for (Map.Entry<String, JSONObject> f : m.fields.entrySet()) {
                if (!("basedata:" + type.getName()).equals(f.getValue().getString("type"))) {
                    continue;
                }
                for (DynamicObject row : Store.loadAll(id)) {
                    Object ref = row.get(f.getKey() + "_id");
                    for (Object want : wanted) {
                        if (String.valueOf(want).equals(String.valueOf(ref))) {
                            found.putIfAbsent(want, new BaseDataCheckRefrenceResult(id + ":" + row.getPkValue()));
                        }
                    }
                }
            }
        }
        return found;
    }
}
