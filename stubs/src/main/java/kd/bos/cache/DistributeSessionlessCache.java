// Stand-in for the host platform: a shared cache: a map whose entries expire after their time.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {

    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    public void put(String key, String value, int timeout, TimeUnit unit) {
        values.put(key, new Object[] {value, System.currentTimeMillis() + unit.toMillis(timeout)});
    }
}
