// Stand-in for the host platform: the page cache of one open form, a map kept across its requests.
package standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/**
 * Holds plain and big-object values in one map per instance, under a random page id.
 */
public class PageCache implements IPageCache {

    private final Map<String, String> values = new HashMap<>();
    private final String pageId = java.util.UUID.randomUUID().toString();

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void batchRemove(java.util.List<String> keys) {
        keys.forEach(values::remove);
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public String getBigObject(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putBigObject(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void removeBigObject(String key) {
        values.remove(key);
    }
}
