/*
 * Accumulates the released quantities of one reserve record in base, main and secondary units. The
 * three quantities start at BigDecimal.ZERO, so callers can add to them without null checks.
 * reserveId is a primitive long and reads 0 until it is set.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;

/**
 * 同一预留记录的释放数量合计
 */
public class ReleaseData {

    /** 预留记录ID */
    private long reserveId;

    /** 释放基本数量 */
    private BigDecimal baseQty = BigDecimal.ZERO;

    /** 释放数量 */
    private BigDecimal qty = BigDecimal.ZERO;

    /** 释放辅助数量 */
    private BigDecimal qty2nd = BigDecimal.ZERO;

    public long getReserveId() {
        return reserveId;
    }

    public void setReserveId(long reserveId) {
        this.reserveId = reserveId;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = baseQty;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getQty2nd() {
        return qty2nd;
    }

    public void setQty2nd(BigDecimal qty2nd) {
        this.qty2nd = qty2nd;
    }
}
