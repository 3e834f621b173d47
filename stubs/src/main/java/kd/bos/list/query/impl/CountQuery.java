// Stand-in for the host platform: counts the rows of a list's query on the store.
package kd.bos.list.query.impl;

import kd.bos.entity.list.QueryBuilder;
import standin.Filters;
import standin.Store;

public class CountQuery {

    public static int getCount(QueryBuilder queryBuilder) {
        return Filters.filter(Store.loadAll(queryBuilder.getEntityName()), queryBuilder.getFilters()).size();
    }
}
