// Stand-in for the host platform: reads the rows of a list's grid through its query, from the store by the query's filters.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;

public class ListDataProvider implements IListDataProvider {

    private QueryBuilder queryBuilder;
    private final QueryResult queryResult = new QueryResult();

    public DynamicObjectCollection getData(int start, int limit) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = standin.Filters.filter(
                standin.Store.loadAll(queryBuilder.getEntityName()), queryBuilder.getFilters());
        rows = rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size()));
        return new DynamicObjectCollection(queryBuilder.getReturnEntityType(), null, rows);
    }

    public int getRealCount() {
        return kd.bos.list.query.impl.CountQuery.getCount(queryBuilder);
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }
}
