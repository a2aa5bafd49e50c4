/*
 * Converts quantities between units of a material, caching each conversion rate looked up through
 * UnitHelper for the life of one context object. getSrcQty goes through getConvRate, so repeated
 * conversions for the same material and unit pair look the rate up only once.
 */
package kd.mpscmm.msbd.reserve.business;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class ConvRateContext {
    /**
     * Keyed by material, source unit and target unit joined with underscores; a null id becomes
     * the text "null" in the key.
     */
    private Map<String, ConvRate> convRateMap = new HashMap<>(16);

    /**
     * For example material 5, unit 2 to unit 3 uses key "5_2_3"; on a miss the rate is fetched
     * once and stored, so later calls with the same three ids are answered from the map.
     */
    public ConvRate getConvRate(Long materialId, Long srcUnitId, Long tarUnitId) {
        String rateKey = materialId + "_" + srcUnitId + "_" + tarUnitId;
        ConvRate rate = this.convRateMap.get(rateKey);
        if (rate != null) {
            return rate;
        } else {
            rate = UnitHelper.getConvRate(materialId, srcUnitId, tarUnitId);
            this.convRateMap.put(rateKey, rate);
            return rate;
        }
    }

    public BigDecimal getSrcQty(BigDecimal tarQty, Long materialId, Long srcUnitId, Long tarUnitId) {
        // A null target quantity short-circuits to zero without looking up any rate.
        if (tarQty == null) {
            return BigDecimal.ZERO;
        } else {
            ConvRate rate = this.getConvRate(materialId, srcUnitId, tarUnitId);
            return rate.getSrcQty(tarQty);
        }
    }
}
