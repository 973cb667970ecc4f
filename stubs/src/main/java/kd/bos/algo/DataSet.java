// Stand-in for the platform (kd.bos): a query result, read once row by row.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

    @Override
    void close();
}
