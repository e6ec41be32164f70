// Stand-in for the kd.bos host platform's query result: rows read once, in order.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows;
    private int next;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return rows.get(next++);
    }

    /** The first n rows not yet read. */
    public DataSet top(int n) {
        return new DataSet(rows.subList(next, Math.min(rows.size(), next + n)));
    }

    /** The rows not yet read. */
    public DataSet copy() {
        return new DataSet(rows.subList(next, rows.size()));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
    }
}
