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
}
