// Stand-in for the host platform: the base data control caches, as maps: the create orgs of an
// entity's globally shared rows, and whether an org has rows of an entity to use.
package kd.bos.basedata.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BaseDataCtrlCache {

    private static final Map<String, List<Long>> GLOBAL_SHARE_CREATE_ORGS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> HAS_GLOBAL_SHARE = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> HAS_USE_RANGE = new ConcurrentHashMap<>();

    /** Drops the use-range flags kept for the entity. */
    public static void clearWithPrefixBaseDataUseRange(String entity) {
        HAS_USE_RANGE.keySet().removeIf(k -> k.startsWith(entity));
    }

    public static void cleanHasGlobalShareData(String entity) {
        HAS_GLOBAL_SHARE.remove(entity);
    }

    public static List<Long> getGlobalShareDataCreateOrg(String entity) {
        return new ArrayList<>(GLOBAL_SHARE_CREATE_ORGS.getOrDefault(entity, new ArrayList<>()));
    }

    /** The control plugin named for the entity's base data. */
    public static void updateBaseDataCtrlPlugin(String entity, String plugin) {
        BaseDataCtrlCacheMrg.putCache(BaseDataCtrlCacheMrg.getType4BaseDataCtrlPlugin(), entity, plugin);
    }

    public static void updateGlobalShareDataCreateOrg(String entity, List<Long> createOrgIds) {
        GLOBAL_SHARE_CREATE_ORGS.computeIfAbsent(entity, k -> new ArrayList<>()).addAll(createOrgIds);
    }

    public static void updateIsHasBaseDataUseRange(String entity, Long orgId, Boolean has) {
        HAS_USE_RANGE.put(entity + "#" + orgId, has);
    }
}
