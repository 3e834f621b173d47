// Stand-in for the host platform: the caches of base data control, maps by type and key.
package kd.bos.basedata.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BaseDataCtrlCacheMrg {

    private static final Map<String, Map<String, String>> CACHES = new ConcurrentHashMap<>();
    private static final Map<String, Object> LOCAL = new ConcurrentHashMap<>();

    public static void clearCache(String type) {
        CACHES.remove(type);
    }

    public static void clearCache(String type, String key) {
        CACHES.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).remove(key);
    }

    public static void clearCache(String type, String[] keys) {
        for (String key : keys) {
            clearCache(type, key);
        }
    }

    /** Drops the keys of the type that start with the prefix. */
    public static void clearCacheWithPrefix(String type, String prefix) {
        CACHES.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).keySet().removeIf(k -> k.startsWith(prefix));
    }

    public static Map<String, Object> getLocalCtrlCache() {
        return LOCAL;
    }

    public static String getType4BaseDataFilter() {
        return "BD_FILTER";
    }

    public static String getType4BaseDataCtrlPlugin() {
        return "BD_CTRL_PLUGIN";
    }

    public static String getType4CtrlStrgy() {
        return "BD_CTRL_STRGY";
    }

    public static void putCache(String type, String key, String value) {
        CACHES.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(key, value);
    }
}
