// Stand-in for the host platform: the rows a query returns, read once.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    /** The selected names, in order. */
    String[] getFieldNames();

    @Override
    void close();
}
