// Stand-in for the host platform's in-memory dataset join builder.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a join of two datasets: {@code left.join(right, type).on(l, r).select(cols).finish()}.
 * Selected names are looked up in the left dataset first, then in the right one.
 */
public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType joinType;
    private final List<String[]> keys = new ArrayList<>();
    private String[] columns;

    JoinDataSet(DataSet left, DataSet right, JoinType joinType) {
        this.left = left;
        this.right = right;
        this.joinType = joinType;
    }

    /** Adds an equality condition; several calls must all hold. */
    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[] { leftField, rightField });
        return this;
    }

    public JoinDataSet select(String[] columns) {
        this.columns = columns.clone();
        return this;
    }

    public DataSet finish() {
        if (keys.isEmpty()) {
            throw new IllegalStateException("join needs at least one on(...) condition");
        }
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        int[] leftKeyIndexes = new int[keys.size()];
        int[] rightKeyIndexes = new int[keys.size()];
        for (int k = 0; k < keys.size(); k++) {
            leftKeyIndexes[k] = lm.requireIndex(keys.get(k)[0]);
            rightKeyIndexes[k] = rm.requireIndex(keys.get(k)[1]);
        }
        Map<List<String>, List<Object[]>> rightByKey = new HashMap<>();
        for (Object[] r : right.rows()) {
            List<String> key = key(r, rightKeyIndexes);
            if (key != null) {
                rightByKey.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
            }
        }
        int ln = lm.size();
        int rn = rm.size();
        Field[] fields = new Field[ln + rn];
        for (int i = 0; i < ln; i++) {
            fields[i] = lm.getField(i);
        }
        for (int i = 0; i < rn; i++) {
            fields[ln + i] = rm.getField(i);
        }
        List<Object[]> joined = new ArrayList<>();
        for (Object[] l : left.rows()) {
            List<String> key = key(l, leftKeyIndexes);
            List<Object[]> matches = key == null ? null : rightByKey.get(key);
            if (matches == null || matches.isEmpty()) {
                if (joinType == JoinType.LEFT) {
                    Object[] row = new Object[ln + rn];
                    System.arraycopy(l, 0, row, 0, ln);
                    joined.add(row);
                }
                continue;
            }
            for (Object[] r : matches) {
                Object[] row = new Object[ln + rn];
                System.arraycopy(l, 0, row, 0, ln);
                System.arraycopy(r, 0, row, ln, rn);
                joined.add(row);
            }
        }
        DataSet all = new DataSet(new RowMeta(fields), joined);
        return columns == null ? all : all.select(columns);
    }

    /** Comparable form of the key values; null when any is null (null never matches). */
    private static List<String> key(Object[] row, int[] indexes) {
        List<String> key = new ArrayList<>(indexes.length);
        for (int index : indexes) {
            Object value = row[index];
            if (value == null) {
                return null;
            }
            if (value instanceof Number) {
                BigDecimal number = Row.toBigDecimal(value, null);
                key.add(number.signum() == 0 ? "0" : number.stripTrailingZeros().toPlainString());
            } else {
                key.add(String.valueOf(value));
            }
        }
        return key;
    }
}
