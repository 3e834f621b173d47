// Stand-in for the host platform: the page cache, kept across the requests of one open form.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
