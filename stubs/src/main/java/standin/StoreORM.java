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
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return new RowSet(Query.names(selectFields), Query.select(entityName, selectFields, filters));
    }

    @Override
    public boolean exists(String entityName, QFilter[] filters) {
        return !Filters.filter(Store.loadAll(entityName), filters).isEmpty();
    }
}
