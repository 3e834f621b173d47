// Stand-in for the host platform: the page cache, kept across the requests of one open form.
package kd.bos.form;

public interface IPageCache {

    void batchRemove(java.util.List<String> keys);

    String get(String key);

    String getBigObject(String key);

    /** The id of the page the cache belongs to. */
    String getPageId();

    void put(String key, String value);

    void putBigObject(String key, String value);

    void remove(String key);

    void removeBigObject(String key);
}
