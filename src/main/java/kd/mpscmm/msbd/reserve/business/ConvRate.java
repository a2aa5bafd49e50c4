package kd.mpscmm.msbd.reserve.business;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 计量单位换算率
 * <p>
 * 1 源单位 = numerator / denominator 目标单位，由 UnitHelper 按物料、源单位、目标单位生成。
 */
public class ConvRate {

    /** 换算分子 */
    private final BigDecimal numerator;

    /** 换算分母 */
    private final BigDecimal denominator;

    ConvRate(BigDecimal numerator, BigDecimal denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    /**
     * 目标单位数量换算为源单位数量
     *
     * @param tarQty 目标单位数量（一般为基本单位数量）
     * @return 源单位数量
     */
    public BigDecimal getSrcQty(BigDecimal tarQty) {
        if (tarQty == null) {
            return BigDecimal.ZERO;
        }
        // A one-to-one rate returns the quantity unchanged, so its scale is kept.
        if (numerator.compareTo(denominator) == 0) {
            return tarQty;
        }
        // Same precision as ReserveHelper.getUnitRateConv: 10 decimals, half up.
        return tarQty.multiply(denominator).divide(numerator, 10, RoundingMode.HALF_UP);
    }
}
