// Stand-in for the host platform: drops the cached use-relation bitmap of an org.
package kd.bos.bd.engine;

public class BaseDataUseRelUpdateEngine {

    public static void removeRelBitCache(String entity, Long orgId) {
        BaseDataUseRelQueryEngine.CACHE.remove(entity + "#" + orgId);
    }
}
