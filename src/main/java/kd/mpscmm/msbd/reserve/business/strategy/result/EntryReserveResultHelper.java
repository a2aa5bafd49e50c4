/*
 * Turns supply data-set rows into maps and records them against a demand entry's result.
 * addToEntryResult stores one supply row with its quantities, adds them to the entry totals and
 * recomputes the result type against the demand base quantity. mergeEntryResult folds one entry
 * result into another without touching the type or error text. Business quantity is derived from
 * base quantity only when the row's unit differs from its base unit.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.record.ReserveRecordHelper;

/**
 * 分录预留结果助手
 */
public class EntryReserveResultHelper {

    private EntryReserveResultHelper() {
    }

    /**
     * 把供应数据行转换为 字段名 → 值 的Map，字段顺序同数据集
     */
    public static Map<String, Object> rowToMap(DataSet dataSet, Row row) {
        // Reads the field names from the data set's metadata, so the row must belong to that data
        // set.
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        // A LinkedHashMap keeps the data set's field order when the map is iterated later.
        Map<String, Object> result = new LinkedHashMap<>(32);
        for (String name : fieldNames) {
            result.put(name, row.get(name));
        }
        return result;
    }

    /**
     * 把一行供应的预留数量加入分录预留结果，并按需求基本数量更新结果类型
     *
     * @param context      预留上下文
     * @param entryResult  分录预留结果
     * @param requestEntry 需求分录
     * @param invRow       供应行（rowToMap 的结果）
     * @param baseQty      预留基本数量
     * @param qty          预留数量
     * @param qty2nd       预留辅助数量
     * @return 分录是否已全部预留
     */
    public static boolean addToEntryResult(ReserveContext context, EntryReserveResult entryResult, DynamicObject requestEntry,
                                           Map<String, Object> invRow, BigDecimal baseQty, BigDecimal qty, BigDecimal qty2nd) {
        // The stored business quantity can differ from the qty argument. When the row's unit
        // differs from its base unit, it is computed from baseQty instead.
        BigDecimal reserveQty = getBizQty(context, invRow, baseQty, qty);

        StdInvResult stdInvResult = new StdInvResult();
        stdInvResult.setInvInfo(invRow);
        stdInvResult.setBaseQty(nvl(baseQty));
        stdInvResult.setQty(reserveQty);
        stdInvResult.setQty2nd(nvl(qty2nd));
        entryResult.getStdInvResultList().add(stdInvResult);

        // Totals add the values already turned from null to zero in stdInvResult, so a null
        // quantity argument adds nothing.
        entryResult.setReservedBaseQty(entryResult.getReservedBaseQty().add(stdInvResult.getBaseQty()));
        entryResult.setReservedQty(entryResult.getReservedQty().add(stdInvResult.getQty()));
        entryResult.setReservedQty2nd(entryResult.getReservedQty2nd().add(stdInvResult.getQty2nd()));

        // A null demand quantity counts as zero. A zero demand makes any call report full, even
        // when nothing was reserved.
        BigDecimal requestBaseQty = nvl(context.getAllQty(requestEntry, "base_qty"));
        // Example: demand base 10. A first row of 6 gives a total of 6, so the type becomes
        // PartSuccess and the call returns false. A second row of 4 gives 10 ≥ 10, so the type
        // becomes FullSuccess and the call returns true.
        boolean isFull = entryResult.getReservedBaseQty().compareTo(requestBaseQty) >= 0;
        if (isFull) {
            entryResult.setReserveResultType(ReserveResultType.FullSuccess);
            entryResult.setErrorMsg("");
        } else if (entryResult.getReservedBaseQty().compareTo(BigDecimal.ZERO) > 0) {
            entryResult.setReserveResultType(ReserveResultType.PartSuccess);
            entryResult.setErrorMsg("");
        }
        return isFull;
    }

    /**
     * 合并分录预留结果：追加供应行并累加预留数量，结果类型由调用方重新计算
     */
    public static void mergeEntryResult(EntryReserveResult target, EntryReserveResult addition) {
        // Skipping self-merge stops the list from being appended to itself and the totals from
        // doubling.
        if (addition == null || target == addition) {
            return;
        }
        if (addition.getStdInvResultList() != null) {
            target.getStdInvResultList().addAll(addition.getStdInvResultList());
        }
        // The target totals must be non-null. The addition's null totals count as zero.
        target.setReservedBaseQty(target.getReservedBaseQty().add(nvl(addition.getReservedBaseQty())));
        target.setReservedQty(target.getReservedQty().add(nvl(addition.getReservedQty())));
        target.setReservedQty2nd(target.getReservedQty2nd().add(nvl(addition.getReservedQty2nd())));
    }

    /**
     * The suit path hands in the base quantity as qty. When the supply row carries a business unit
     * that differs from its base unit, the quantity is converted back to that unit.
     */
    private static BigDecimal getBizQty(ReserveContext context, Map<String, Object> invRow, BigDecimal baseQty, BigDecimal qty) {
        Long unit = ReserveRecordHelper.toLong(invRow.get("unit"));
        Long baseUnit = ReserveRecordHelper.toLong(invRow.get("baseunit"));
        Long material = ReserveRecordHelper.toLong(invRow.get("materiel"));
        // A unit id of 0 is treated like a missing unit. A null baseQty also falls back to qty,
        // because nothing could be converted.
        if (baseQty == null || unit == null || baseUnit == null || unit.longValue() == 0L || unit.equals(baseUnit)) {
            return nvl(qty);
        }
        // Converts the base quantity through the context's conversion rates, keyed by material,
        // business unit and base unit.
        return context.getConvRate().getSrcQty(baseQty, material, unit, baseUnit);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
