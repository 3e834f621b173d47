// Stand-in for the host platform: builds a query condition from a filter grid's rows on an entity: each row's
// field must be a property of the entity; the rows are and-ed.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String field = row.getFieldName();
            String root = field == null ? null : field.split("\\.")[0];
            if (root == null || (!"id".equals(root) && entityType.getProperty(root) == null)) {
                throw new KDBizException("过滤条件的字段不存在：" + field);
            }
            QFilter f = new QFilter(field, row.getCompareType() == null ? "=" : row.getCompareType(), row.getValue());
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
