// Stand-in for the host platform's in-memory dataset.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A fully in-memory dataset: a row layout plus a list of value arrays. It can be iterated any
 * number of times; every operation returns a new dataset and leaves this one as it is.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        final Iterator<Object[]> it = Collections.unmodifiableList(rows).iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new Row(rowMeta, it.next());
            }
        };
    }

    public DataSet copy() {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }

    /** Rows for which the expression (see {@link Expr}) is true. */
    public DataSet filter(String expression) {
        Expr expr = Expr.parse(expression);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] values : rows) {
            if (Boolean.TRUE.equals(expr.eval(rowMeta, values))) {
                kept.add(values);
            }
        }
        return new DataSet(rowMeta, kept);
    }

    /** Columns given as a comma list; an item is {@code name}, {@code name alias} or {@code expr as alias}. */
    public DataSet select(String columns) {
        return select(Expr.splitTopLevel(columns));
    }

    public DataSet select(String[] columns) {
        int n = columns.length;
        String[] aliases = new String[n];
        Expr[] exprs = new Expr[n];
        for (int i = 0; i < n; i++) {
            String[] item = Expr.parseSelectItem(columns[i]);
            exprs[i] = Expr.parse(item[0]);
            aliases[i] = item[1];
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] values : rows) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                row[i] = exprs[i].eval(rowMeta, values);
            }
            out.add(row);
        }
        Field[] fields = new Field[n];
        for (int i = 0; i < n; i++) {
            fields[i] = new Field(aliases[i], resultType(exprs[i], i, out));
        }
        return new DataSet(new RowMeta(fields), out);
    }

    private DataType resultType(Expr expr, int column, List<Object[]> out) {
        String fieldName = expr.fieldName();
        if (fieldName != null) {
            return rowMeta.getField(rowMeta.requireIndex(fieldName)).getDataType();
        }
        for (Object[] row : out) {
            if (row[column] != null) {
                return Expr.typeOf(row[column]);
            }
        }
        return DataType.StringType;
    }

    public JoinDataSet join(DataSet other, JoinType joinType) {
        return new JoinDataSet(this, other, joinType);
    }

    /** This dataset's rows followed by the other's; columns are matched by position. */
    public DataSet union(DataSet other) {
        if (other.rowMeta.size() != rowMeta.size()) {
            throw new IllegalArgumentException("union needs the same number of columns: " + rowMeta.size()
                    + " vs " + other.rowMeta.size());
        }
        List<Object[]> all = new ArrayList<>(rows.size() + other.rows.size());
        all.addAll(rows);
        all.addAll(other.rows);
        return new DataSet(rowMeta, all);
    }

    List<Object[]> rows() {
        return rows;
    }

    @Override
    public void close() {
        // in memory: nothing to release
    }

    static Object[] checkedCopy(Object[] row, RowMeta rowMeta) {
        if (row == null || row.length != rowMeta.size()) {
            throw new IllegalArgumentException("Row has " + (row == null ? "no" : String.valueOf(row.length))
                    + " values, dataset has " + rowMeta.size() + " columns");
        }
        return row.clone();
    }
}
