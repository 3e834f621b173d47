// Stand-in for the host platform: the object-relational access to the store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public abstract class ORM {

    public static ORM create() {
        return new standin.StoreORM();
    }

    public abstract DynamicObject newDynamicObject(String entityName);

    public abstract Object insert(DynamicObject obj);

    public abstract void update(DynamicObject obj);

    public abstract void update(java.util.Collection<DynamicObject> objs);

    public abstract kd.bos.dataentity.entity.DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters);

    public abstract DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters);

    public abstract DynamicObject getById(String entityName, Object id);

    public abstract int delete(String entityName, Object id);

    public abstract boolean exists(String entityName, QFilter[] filters);

    public abstract IDataEntityType getDataEntityType(String entityName);

    /** Full rows, with their entries. */
    public abstract DynamicObjectCollection query(String entityName, QFilter[] filters);

    public abstract DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters);

    public abstract DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy);
    public abstract int count(String algoKey, String entityName, String field, QFilter[] filters, kd.bos.orm.query.WithDistinctable distinct);

    public abstract DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top, kd.bos.orm.query.WithDistinctable distinct);
}
