/*
 * Turns per-entry reservation outcomes into a bill-level outcome. getBillResult builds a new bill
 * result from a map of entry results. addEntryResult merges a further round of entry results into
 * the bill result already held by the context. It then re-grades every entry through
 * validateEntryResult, which compares the reserved base quantity with the quantity the context
 * requests for that entry.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.reserve.business.ReserveContext;

public class BillReserveResultHelper {

    private static final Log logger = LogFactory.getLog(BillReserveResultHelper.class);

    /**
     * Every entry result is appended to the new bill result. Only PartSuccess and FullSuccess
     * entries are counted, so an entry of any other type adds to neither list but still counts
     * towards entryResultMap.size().
     */
    public static BillReserveResult getBillResult(ReserveContext context, Map<Object, EntryReserveResult> entryResultMap) {
        BillReserveResult result = new BillReserveResult();
        result.setBillId(context.getRequestBillId());
        List<Object> fullSuccessCount = new ArrayList<>();
        List<Object> partSuccessCount = new ArrayList<>();

        // 分录的预留结果 统计部分预留的、全部预留的
        entryResultMap.forEach((key, value) -> {
            result.getEntryResultList().add(value);
            if (value.getReserveResultType() == ReserveResultType.PartSuccess) {
                partSuccessCount.add(value);
            } else if (value.getReserveResultType() == ReserveResultType.FullSuccess) {
                fullSuccessCount.add(value);
            }
        });

        // 没有全部预留和部分预留，则整单预留失败
        if (fullSuccessCount.isEmpty() && partSuccessCount.isEmpty()) {
            result.setReserveResultType(ReserveResultType.Failed);
        }
        // 未全部成功
        else if (fullSuccessCount.size() != entryResultMap.size()) {
            result.setReserveResultType(ReserveResultType.PartSuccess);
            result.setErrorMsg("");
        }
        // 全部预留成功
        else {
            result.setErrorMsg("");
            result.setReserveResultType(ReserveResultType.FullSuccess);
        }

        return result;
    }


    /***
     * 将逐条预留的分录结果，合入到单据的预留结果对象中
     */
    public static boolean addEntryResult(ReserveContext context, Map<Object, EntryReserveResult> entryResultMap) {
        // Works on the bill result owned by the context, so the merge changes it in place. The
        // caller's map is changed too, because matched entries are removed from it.
        BillReserveResult result = context.getCurBillResult();
        List<EntryReserveResult> entryResultList = result.getEntryResultList();
        entryResultList.forEach(entryResult -> {
            EntryReserveResult additionalResult = entryResultMap.get(entryResult.getEntryId());
            if (additionalResult != null) {
                // Removing the matched key leaves only entries not yet in the bill, which the
                // addAll below appends as new rows; without it a merged entry would be appended
                // again.
                entryResultMap.remove(entryResult.getEntryId());
                EntryReserveResultHelper.mergeEntryResult(entryResult, additionalResult);
            }
        });
        entryResultList.addAll(entryResultMap.values());
        // Grades are recomputed for old and new entries alike after the merge. The method returns
        // true only when each one ends as FullSuccess, and also returns true for an empty list.
        boolean isAllFullSuccess = true;
        for (int i = 0; i < entryResultList.size(); i++) {
            EntryReserveResult entryResult = entryResultList.get(i);
            validateEntryResult(context, entryResult);
            if (entryResult.getReserveResultType() != ReserveResultType.FullSuccess) {
                isAllFullSuccess = false;
            }
        }

        return isAllFullSuccess;
    }

    /**
     * 验证分录的预留结果，判断是否预留成功，是否部分成功，是否失败
     */
    public static void validateEntryResult(ReserveContext context, EntryReserveResult entryReserveResult) {
        // Only context entries whose id equals the result's entry id are graded; if none match,
        // the result keeps its previous type. Example: a requested base quantity of 10 gives
        // Failed for 0 or less reserved, PartSuccess for 4, and FullSuccess for 10 or 12.
        context.getEntryList().forEach(entry -> {
            if (context.getEntryId(entry).equals(entryReserveResult.getEntryId())) {
                BigDecimal requestBaseQty = context.getAllQty(entry, "base_qty");
                BigDecimal reservedBaseQty = entryReserveResult.getReservedBaseQty();
                // 已预留数量为0，为分录预留失败
                if (entryReserveResult.getReservedBaseQty().compareTo(BigDecimal.ZERO) <= 0) {
                    logger.debug("分录【" + entryReserveResult.getEntryId() + "】，预留失败");
                    entryReserveResult.setReserveResultType(ReserveResultType.Failed);
                } else if (requestBaseQty.compareTo(reservedBaseQty) > 0) {
                    logger.debug(
                            "分录【" + entryReserveResult.getEntryId() + "】，部分预留成功， 预留数量： " + entryReserveResult.getReservedBaseQty());
                    entryReserveResult.setReserveResultType(ReserveResultType.PartSuccess);
                } else if (requestBaseQty.compareTo(reservedBaseQty) <= 0) {
                    logger.debug(
                            "分录【" + entryReserveResult.getEntryId() + "】，全部预留成功， 预留数量： " + entryReserveResult.getReservedBaseQty());
                    entryReserveResult.setReserveResultType(ReserveResultType.FullSuccess);
                }
            }
        });

    }


}
