// Stand-in for the platform (kd.bos), host machinery: a DataSet over rows already read (SQL and entity queries).
package kd.bos.host;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public final class RowList implements DataSet {

    private final Iterator<Row> rows;

    public RowList(List<Row> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
    }
}
