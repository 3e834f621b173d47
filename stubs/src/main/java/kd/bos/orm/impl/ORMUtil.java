// Stand-in for the host platform: turns a DataSet into DynamicObjects.
package kd.bos.orm.impl;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Query;
import standin.RowSet;

public class ORMUtil {

    public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds, String entityName) {
        RowSet set = (RowSet) ds;
        return Query.toCollection(entityName, Arrays.asList(set.getFieldNames()), set.rows());
    }
}
