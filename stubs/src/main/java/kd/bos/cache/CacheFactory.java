// Stand-in for the host platform: hands out the caches, which are maps here.
package kd.bos.cache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final java.util.Map<String, DistributeSessionlessCache> caches = new java.util.concurrent.ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return caches.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }
}
