// Stand-in for the host platform: the balance update rule of a stock bill (filled by the host).
package kd.bos.biz.balance.model;

import java.util.HashSet;
import java.util.Set;

public class UpdateRule {

    private String balanceNo;
    private String entityNumber;
    private String entryName;
    private int updateType = 1;
    private BalanceTB balanceTB;
    private Set<String> forwardOps = new HashSet<>(Set.of("audit"));

    /** The balance entity's form id. */
    public String getBalanceNo() {
        return balanceNo;
    }

    public void setBalanceNo(String balanceNo) {
        this.balanceNo = balanceNo;
    }

    /** The stock bill's form id. */
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** The bill's entry that updates the balance (may be "entry.subentry"). */
    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    /** Positive: the bill adds stock; negative: it takes stock out. */
    public int getUpdateType() {
        return updateType;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public BalanceTB getBalanceTB() {
        return balanceTB;
    }

    public void setBalanceTB(BalanceTB balanceTB) {
        this.balanceTB = balanceTB;
    }

    /** True for an operation that applies the update (default: audit); false for one that reverses it. */
    public boolean isForwardOp(String op) {
        return op != null && forwardOps.contains(op);
    }
}
