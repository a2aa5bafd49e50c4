/*
 * Works out the conversion rate of a material between two units of measure and returns it as a
 * ConvRate. Missing or equal units give a one-to-one rate. Otherwise the stored conversion for
 * source to target is used, then the stored conversion for target to source with numerator and
 * denominator swapped. When neither is usable, a business exception names the material and both
 * units.
 */
package kd.mpscmm.msbd.reserve.business;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 计量单位换算助手
 */
public class UnitHelper {

    private UnitHelper() {
    }

    /**
     * 获取物料从源单位到目标单位的换算率
     *
     * @param materialId 物料
     * @param srcUnitId  源单位
     * @param tarUnitId  目标单位
     * @return 换算率，从不返回null
     */
    public static ConvRate getConvRate(Long materialId, Long srcUnitId, Long tarUnitId) {
        // Equal units, or a side without a unit, convert one to one.
        if (isEmptyId(srcUnitId) || isEmptyId(tarUnitId) || srcUnitId.equals(tarUnitId)) {
            return new ConvRate(BigDecimal.ONE, BigDecimal.ONE);
        }
        DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, tarUnitId);
        if (isUsable(muConv)) {
            // Forward example: a stored numerator of 12 and denominator of 1 gives ConvRate(12,
            // 1), so getSrcQty(24) = 24 × 1 / 12 = 2 source units.
            return new ConvRate(BigDecimal.valueOf(muConv.getInt("numerator")),
                    BigDecimal.valueOf(muConv.getInt("denominator")));
        }
        // Only the opposite direction is maintained: the rate is inverted.
        muConv = BaseDataServiceHelper.getMUConv(materialId, tarUnitId, srcUnitId);
        if (isUsable(muConv)) {
            // Reverse example: if only target to source is stored, as 12 / 1, this gives
            // ConvRate(1, 12), and getSrcQty(2) = 2 × 12 / 1 = 24.
            return new ConvRate(BigDecimal.valueOf(muConv.getInt("denominator")),
                    BigDecimal.valueOf(muConv.getInt("numerator")));
        }
        throw new KDBizException(String.format(ResManager.loadKDString("物料【%1$s】没有计量单位【%2$s】到【%3$s】的换算关系。",
                "UnitHelper_0", "mpscmm-mscommon-reserve"), materialId, srcUnitId, tarUnitId));
    }

    /**
     * A zero numerator or denominator counts as not maintained, so getSrcQty never gets a zero
     * divisor from here.
     */
    private static boolean isUsable(DynamicObject muConv) {
        return muConv != null && muConv.getInt("numerator") != 0 && muConv.getInt("denominator") != 0;
    }

    /**
     * Both null and 0 mean the side has no unit.
     */
    private static boolean isEmptyId(Long id) {
        return id == null || id.longValue() == 0L;
    }
}
