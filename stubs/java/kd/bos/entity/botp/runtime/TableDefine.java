/*
 * Stand-in for the host platform's table definition: which entity and entry a table id belongs to.
 */
package kd.bos.entity.botp.runtime;

public class TableDefine {

    private final Long tableId;
    private final String entityNumber;
    private final String entityKey;

    public TableDefine(Long tableId, String entityNumber, String entityKey) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
        this.entityKey = entityKey;
    }

    public Long getTableId() {
        return tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** The entry key of the table, or the entity number itself for a header table. */
    public String getEntityKey() {
        return entityKey;
    }
}
