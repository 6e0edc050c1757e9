// Stand-in for the host platform's in-memory dataset builder.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Collects rows, then makes a dataset of them. */
public class DataSetBuilder {

    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    /** Appends a copy of the row; its length must equal the number of columns. */
    public DataSetBuilder append(Object[] row) {
        rows.add(DataSet.checkedCopy(row, rowMeta));
        return this;
    }

    public DataSet build() {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }
}
