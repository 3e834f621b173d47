// Stand-in for the host platform: what a list keeps between requests beside its page cache: the
// filters of its tree, kept by the page cache they belong to.
package kd.bos.list;

import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IPageCache;

public class ListCache {

    private static final Map<IPageCache, FilterParameter> TREE_FILTERS = new WeakHashMap<>();

    private final IPageCache pageCache;
    private String key;

    /** The cache of a list control's state by its key: kept in the page cache. */
    public ListCache(IPageCache pageCache, String key) {
        this(pageCache);
        this.key = key;
    }

    public ListCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public FilterParameter getTreeListFilterParameter() {
        synchronized (TREE_FILTERS) {
            return TREE_FILTERS.computeIfAbsent(pageCache, k -> new FilterParameter());
        }
    }

    public void setTreeListFilterParameter(FilterParameter parameter) {
        synchronized (TREE_FILTERS) {
            TREE_FILTERS.put(pageCache, parameter);
        }
    }

    public void setFilterContainerTitle(kd.bos.dataentity.entity.LocaleString title) {
        pageCache.put(key + "_title", title == null ? null : title.getLocaleValue());
    }
}
