// Stand-in for the host platform's in-memory dataset row layout.
package kd.bos.algo;

/** The ordered columns of a dataset. */
public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    /**
     * Position of the named column: an exact match first, then a case-insensitive one.
     * Returns -1 when there is no such column.
     */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    int size() {
        return fields.length;
    }

    Field getField(int index) {
        return fields[index];
    }

    /** Position of the named column; throws when absent. */
    int requireIndex(String name) {
        int index = getFieldIndex(name);
        if (index < 0) {
            throw new IllegalArgumentException("No field '" + name + "' in dataset " + java.util.Arrays.toString(fields));
        }
        return index;
    }
}
