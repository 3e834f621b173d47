// Stand-in for the host platform: the use-relation bitmap of an org: the bit indexes of the rows
// the org may use (BaseDataServiceHelper.getBaseDataFilter); read once into a cache by entity and
// org, which a change of the relation drops.
package kd.bos.bd.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import standin.Filters;
import standin.Store;

public class BaseDataUseRelQueryEngine {

    static final Map<String, List<Integer>> CACHE = new ConcurrentHashMap<>();
    private static Object store;

    public static synchronized List<Integer> getUseBaseDataIndexByOrgId(Long orgId, String entity) {
        if (store != Store.connection()) {
            // a new store (Host.reset) has nothing cached
            CACHE.clear();
            store = Store.connection();
        }
        return CACHE.computeIfAbsent(entity + "#" + orgId, k -> {
            List<Integer> indexes = new ArrayList<>();
            for (DynamicObject o : Filters.filter(Store.loadAll(entity), BaseDataServiceHelper.getBaseDataFilter(entity, orgId))) {
                if (o.getInt("bitindex") != 0) {
                    indexes.add(o.getInt("bitindex"));
                }
            }
            return indexes;
        });
    }
}
