/*
 * Holds a supply row's base, order and second quantities alongside running locked totals, so a
 * caller can tell whether any base quantity is still unlocked. Quantities come from a copy, from a
 * Row's available-quantity columns, or from setters. Lock totals change only through the add
 * methods, which sum onto the current value. Null input anywhere is stored as zero, so no getter
 * returns null.
 */
package kd.mpscmm.msbd.reserve.business.strategy;

import java.math.BigDecimal;

import kd.bos.algo.Row;

/**
 * 数量存储：数量（基本、订单、辅助）及其锁定数量
 */
public class QtyStore {

    private BigDecimal baseQty = BigDecimal.ZERO;
    private BigDecimal qty = BigDecimal.ZERO;
    private BigDecimal qty2end = BigDecimal.ZERO;

    private BigDecimal lockBaseQty = BigDecimal.ZERO;
    private BigDecimal lockQty = BigDecimal.ZERO;
    private BigDecimal lockQty2end = BigDecimal.ZERO;

    public QtyStore() {
    }

    /**
     * 复制数量，锁定数量从0开始
     */
    public QtyStore(QtyStore other) {
        // A null source leaves every value at zero, and lock totals are never copied.
        if (other != null) {
            this.baseQty = nvl(other.getBaseQty());
            this.qty = nvl(other.getQty());
            this.qty2end = nvl(other.getQty2end());
        }
    }

    /**
     * 供应行的可用量快照（RuleEngine 的 avbbaseqty、avbqty、avbqty2nd 列）
     */
    public QtyStore(Row supplyRow) {
        // A null column value is stored as zero; supplyRow itself is dereferenced, so it must not
        // be null.
        this.baseQty = nvl(supplyRow.getBigDecimal("avbbaseqty"));
        this.qty = nvl(supplyRow.getBigDecimal("avbqty"));
        this.qty2end = nvl(supplyRow.getBigDecimal("avbqty2nd"));
    }

    /**
     * 是否还有可预留的基本数量
     */
    public boolean isReservable() {
        // Only base quantities count. For example, baseQty 10 with lockBaseQty 10 leaves 0, which
        // is not reservable, while lockBaseQty 4 leaves 6, which is. Over-locking gives a negative
        // remainder and also returns false.
        return baseQty.subtract(lockBaseQty).compareTo(BigDecimal.ZERO) > 0;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = nvl(baseQty);
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = nvl(qty);
    }

    public BigDecimal getQty2end() {
        return qty2end;
    }

    public void setQty2end(BigDecimal qty2end) {
        this.qty2end = nvl(qty2end);
    }

    public BigDecimal getLockBaseQty() {
        return lockBaseQty;
    }

    public void addLockBaseQty(BigDecimal addQty) {
        // A null amount adds nothing; a negative amount lowers the lock.
        this.lockBaseQty = lockBaseQty.add(nvl(addQty));
    }

    public BigDecimal getLockQty() {
        return lockQty;
    }

    public void addLockQty(BigDecimal addQty) {
        this.lockQty = lockQty.add(nvl(addQty));
    }

    public BigDecimal getLockQty2end() {
        return lockQty2end;
    }

    public void addLockQty2end(BigDecimal addQty) {
        this.lockQty2end = lockQty2end.add(nvl(addQty));
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
