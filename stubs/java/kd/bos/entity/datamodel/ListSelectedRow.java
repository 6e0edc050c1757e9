/*
 * Stand-in for the host platform's selected list row: the id of one bill chosen in a list (here, for a push).
 */
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private Object primaryKeyValue;

    public ListSelectedRow() {
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }
}
