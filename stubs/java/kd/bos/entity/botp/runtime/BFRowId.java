/*
 * Stand-in for the host platform's link-row id: one row of a bill, named by the table id of its entry (as the
 * entity definition fixes it), the bill id and the entry row id. Equal when all three are equal.
 */
package kd.bos.entity.botp.runtime;

import java.util.Objects;

public class BFRowId {

    private final Long tableId;
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long tableId, Long billId, Long entryId) {
        this.tableId = tableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BFRowId)) {
            return false;
        }
        BFRowId other = (BFRowId) o;
        return Objects.equals(tableId, other.tableId) && Objects.equals(billId, other.billId)
                && Objects.equals(entryId, other.entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableId, billId, entryId);
    }

    @Override
    public String toString() {
        return "BFRowId{tableId=" + tableId + ", billId=" + billId + ", entryId=" + entryId + "}";
    }
}
