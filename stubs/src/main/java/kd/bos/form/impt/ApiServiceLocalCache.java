// Stand-in for the host platform: the local cache of the import API; the stand-in keeps no entries.
package kd.bos.form.impt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServiceLocalCache {

    private static final Map<String, Object> ENTITIES = new ConcurrentHashMap<>();

    public static void clearEntityCache(String entity) {
        ENTITIES.remove(entity);
    }
}
