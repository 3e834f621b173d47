// Stand-in for the host platform: the rows a list's data provider read and their count.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {

    private int dataCount;
    private DynamicObjectCollection collection;

    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }
}
