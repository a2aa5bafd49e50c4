package kd.mpscmm.msbd.reserve.business.check;

import java.math.BigDecimal;

import kd.bos.algo.Row;

/**
 * 一行负的可用库存
 * <p>
 * 由负库存检查的数据行构造：fid 为余额（或总量表）行内码，fkeycol 为维度键，fmaterialid 为物料，
 * fbaseqty、fqty、fqty2nd 为扣减预留后的可用量。某个数量只有在组织参数要求检查且小于 0 时才算为负。
 */
public class NegativeResult {
    // 余额行内码
    private final Long recordId;
    // 余额维度键
    private final String key;
    // 物料
    private final Long materialId;
    // 可用基本数量
    private final BigDecimal baseQty;
    // 可用数量
    private final BigDecimal qty;
    // 可用辅助数量
    private final BigDecimal tndQty;
    private final boolean baseQtyNegative;
    private final boolean qtyNegative;
    private final boolean tndQtyNegative;

    public NegativeResult(NegativeFlag flag, Row row) {
        this.recordId = row.getLong("fid");
        this.key = row.getString("fkeycol");
        this.materialId = row.getLong("fmaterialid");
        this.baseQty = zeroIfNull(row.getBigDecimal("fbaseqty"));
        this.qty = zeroIfNull(row.getBigDecimal("fqty"));
        this.tndQty = zeroIfNull(row.getBigDecimal("fqty2nd"));
        // A quantity only counts when the organisation checks it, so a negative quantity whose
        // check is off neither fails the row nor shows up in the shortage text.
        this.baseQtyNegative = flag.isCheckBaseQty() && baseQty.compareTo(BigDecimal.ZERO) < 0;
        this.qtyNegative = flag.isCheckQty() && qty.compareTo(BigDecimal.ZERO) < 0;
        this.tndQtyNegative = flag.isCheckTndQty() && tndQty.compareTo(BigDecimal.ZERO) < 0;
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 是否需要校验：至少有一个需要检查的数量为负
     */
    public boolean needCheck() {
        return baseQtyNegative || qtyNegative || tndQtyNegative;
    }

    public Long getRecordId() {
        return recordId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public String getKey() {
        return key;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public BigDecimal getTndQty() {
        return tndQty;
    }

    public boolean isBaseQtyNegative() {
        return baseQtyNegative;
    }

    public boolean isQtyNegative() {
        return qtyNegative;
    }

    public boolean isTndQtyNegative() {
        return tndQtyNegative;
    }
}
