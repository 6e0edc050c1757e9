// Stand-in for the host platform's in-memory dataset engine entry point.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Creates in-memory datasets. */
public class Algo {

    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    @Override
    public String toString() {
        return "Algo(" + name + ")";
    }

    /** A dataset holding a copy of every row the iterator yields (each row must match the meta). */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            list.add(DataSet.checkedCopy(rows.next(), rowMeta));
        }
        return new DataSet(rowMeta, list);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
