// Stand-in for the host platform: identifies a row in the business-flow (BOTP) link graph: the bill and, for an entry row, the entry.
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final String entityNumber;
    private final Long billId;
    private final Long entryId;

    public BFRowId(String entityNumber, Long billId, Long entryId) {
        this.entityNumber = entityNumber;
        this.billId = billId;
        this.entryId = entryId;
    }

    /** The form id of the bill. */
    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getBillId() {
        return billId;
    }

    /** The entry id, or 0 for a bill-level node. */
    public Long getEntryId() {
        return entryId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BFRowId)) {
            return false;
        }
        BFRowId r = (BFRowId) o;
        return String.valueOf(entityNumber).equalsIgnoreCase(String.valueOf(r.entityNumber))
                && java.util.Objects.equals(billId, r.billId) && java.util.Objects.equals(entryId, r.entryId);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(String.valueOf(entityNumber).toLowerCase(), billId, entryId);
    }
}
