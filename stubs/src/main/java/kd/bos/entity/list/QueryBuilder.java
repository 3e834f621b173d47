// Stand-in for the host platform: the query of a list's rows: its entity and filters, and the type of the rows returned.
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryBuilder {

    private final String entityName;
    private QFilter[] filters = new QFilter[0];
    private boolean exceedMaxCount = true;

    public QueryBuilder(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public DynamicObjectType getReturnEntityType() {
        return standin.Types.of(entityName);
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public void setExceedMaxCount(boolean exceedMaxCount) {
        this.exceedMaxCount = exceedMaxCount;
    }
}
