// Stand-in for the host platform: ORM over the stand-in store.
package standin;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class StoreORM extends ORM {

    @Override
    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Types.of(entityName));
    }

    @Override
    public Object insert(DynamicObject obj) {
        Store.save(obj);
        return obj.getPkValue();
    }

    @Override
    public void update(DynamicObject obj) {
        Store.save(obj);
    }

    @Override
    public void update(java.util.Collection<DynamicObject> objs) {
        for (DynamicObject o : objs) {
            Store.save(o);
        }
    }

    /** The entity's stored objects that pass the filters, whole. */
    @Override
    public kd.bos.dataentity.entity.DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        // The selectFields argument is ignored in this stub, whereas the platform's ORM loads only
        // the fields named in selectFields.
        return new kd.bos.dataentity.entity.DynamicObjectCollection(Types.of(entityName), null,
                Filters.filter(Store.loadAll(entityName), filters));
    }

    @Override
    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        java.util.List<DynamicObject> found = Filters.filter(Store.loadAll(entityName), filters);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public DynamicObject getById(String entityName, Object id) {
        return Store.loadById(entityName, id);
    }

    @Override
    public int delete(String entityName, Object id) {
        boolean found = Store.loadById(entityName, id) != null;
        Store.delete(entityName, id);
        return found ? 1 : 0;
    }

    @Override
    public kd.bos.dataentity.metadata.IDataEntityType getDataEntityType(String entityName) {
        return Types.of(entityName);
    }

    @Override
    public kd.bos.dataentity.entity.DynamicObjectCollection query(String entityName, QFilter[] filters) {
        return new kd.bos.dataentity.entity.DynamicObjectCollection(Types.of(entityName), null, Filters.filter(Store.loadAll(entityName), filters));
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return new RowSet(Query.names(selectFields), Query.select(entityName, selectFields, filters));
    }

    /** The rows in the order given. */
    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return new RowSet(Query.names(selectFields), Query.select(entityName, selectFields, filters, orderBy));
    }

    @Override
    public boolean exists(String entityName, QFilter[] filters) {
        return !Filters.filter(Store.loadAll(entityName), filters).isEmpty();
    }
    /** The number of distinct values of a field among the rows that pass the filters. */
    @Override
    public int count(String algoKey, String entityName, String field, QFilter[] filters, kd.bos.orm.query.WithDistinctable distinct) {
        java.util.Set<Object> values = new java.util.HashSet<>();
        for (java.util.Map<String, Object> row : Query.select(entityName, field, filters)) {
            values.add(row.get(field));
        }
        return values.size();
    }

    /** Distinct rows of the selected fields. */
    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy,
            int top, kd.bos.orm.query.WithDistinctable distinct) {
        // The orderBy and top arguments are ignored here, so every distinct row comes back in the
        // order the store returns them, whereas the platform's ORM sorts by orderBy and returns at
        // most top rows.
        java.util.List<java.util.Map<String, Object>> rows = new java.util.ArrayList<>(
                new java.util.LinkedHashSet<>(Query.select(entityName, selectFields, filters)));
        return new RowSet(Query.names(selectFields), rows);
    }
}
