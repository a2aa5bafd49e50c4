/*
 * Reserves as much of the available supply as possible against request entries, walking supply
 * rows in DataSet order and taking from each in turn. The single-entry handle builds a fresh
 * EntryReserveResult for one request entry: it takes whole rows while the need exceeds supply, and
 * takes the exact remainder from the first row that covers it. The bill-level handle passes each
 * supply row to calReserveQty. That method matches the row to entry parameters, records locked
 * amounts in each parameter's QtyStore, and adds results to the strategy's BillReserveResult held
 * in the context. Both paths deduct earlier reservations from each row through subtractReserved
 * before using it.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result.handler.entryresult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.reserve.business.ConvRateContext;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam;
import kd.mpscmm.msbd.reserve.business.record.RequestEntryMatch;
import kd.mpscmm.msbd.reserve.business.strategy.QtyStore;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;
import kd.mpscmm.msbd.reserve.business.strategy.result.StdInvResult;

/**
 * 可预留尽量大策略处理
 */
public class ReserveAllAvailable implements EntryResultHandler {

    private static final Log logger = LogFactory.getLog(ReserveAllAvailable.class);

    // 是否保存策略结果：true：整单级别(默认)，false：是否完全预留成功
    private boolean isSaveResult = true;

    /**
     * Builds a rule result for one request entry without changing curStrategyResult. This method
     * leaves the type unset when no row is usable, sets PartSuccess once any row contributes, and
     * sets FullSuccess when a row covers the rest. Example: with a base need of 10 and rows
     * offering 4 and 8, it produces lines of 4 and 6, then stops.
     */
    @Override
    public EntryReserveResult handle(EntryReserveResult curStrategyResult, ReserveContext context,
                                     DataSet dataSet, DynamicObject requestEntry, DynamicObject rule) {

        EntryReserveResult ruleResult = new EntryReserveResult();
        List<StdInvResult> resultList = ruleResult.getStdInvResultList();
        boolean isPredict = rule.getBoolean("ispredict");   // 是否预计采购/预计生产

        ruleResult.setEntryId(requestEntry.get("id"));
        QtyStore qtyNeeded = getNeeded(curStrategyResult, context, requestEntry);

        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            QtyStore qtyUsable = new QtyStore(row);     // 可用量快照
            // These raw base and order quantities are read before reserved amounts are subtracted,
            // and they serve as the row's conversion ratio in the covering branch below.
            BigDecimal baseRatio = qtyUsable.getBaseQty();
            BigDecimal qtyRatio = qtyUsable.getQty();
            logger.info("供应来源id ：" + row.get("entryid"));
            // 台账可用量扣除之前策略结果的预留量
            qtyUsable = subtractReserved(context, qtyUsable, row, null);
            // Skips rows the current strategy result already uses, so the same supply line is not
            // reserved twice for this entry.
            if (!qtyUsable.isReservable() || ifExist(curStrategyResult, row.get("entryid"))) {  // 无可用量，节省后边计算
                continue;
            }
            logger.info("baseRatio ：" + baseRatio + "qtyRatio ：" + qtyRatio);

            StdInvResult stdInvResult = new StdInvResult();
            stdInvResult.setPredict(isPredict);
            // The inventory info is a map of every column in the row, keyed by field name; ifExist
            // later reads its "entryid".
            stdInvResult.setInvInfo(rowToMap(dataSet.getRowMeta().getFieldNames(), row));
            resultList.add(stdInvResult);

            ruleResult.setReserveResultType(ReserveResultType.PartSuccess);    // 规则级别只要有就是成功

            // When the need exceeds supply, the whole usable amount is reserved and subtracted
            // from the need in all three units. The auxiliary amount is capped at the remaining
            // auxiliary need, and that need is floored at zero.
            if(qtyNeeded.getBaseQty().compareTo(qtyUsable.getBaseQty())>0){//需求量大于可用量，取全部可用量
                //库存单位预留
                stdInvResult.setBaseQty(qtyUsable.getBaseQty());
                qtyNeeded.setBaseQty(qtyNeeded.getBaseQty().subtract(qtyUsable.getBaseQty()));
                //订单单位预留
                stdInvResult.setQty(qtyUsable.getQty());
                qtyNeeded.setQty(qtyNeeded.getQty().subtract(qtyUsable.getQty()));
                //辅助单位预留
                stdInvResult.setQty2nd(qtyUsable.getQty2end().min(qtyNeeded.getQty2end()));
                qtyNeeded.setQty2end(qtyNeeded.getQty2end().subtract(qtyUsable.getQty2end()));
                if(qtyNeeded.getQty2end().compareTo(BigDecimal.ZERO)<0) {
                    qtyNeeded.setQty2end(BigDecimal.ZERO);
                }
            }else if(qtyNeeded.getBaseQty().compareTo(qtyUsable.getBaseQty())<=0){//需求量小于可用量
                // This branch ends the search. The order quantity is scaled from the base need by
                // the raw row ratio: a need of 6 base on a row holding 8 base and 16 order units
                // gives 6 × 16 / 8 = 12, rounded half-up to 10 decimals. A negative auxiliary
                // minimum is clamped to zero.
                logger.info("qtyNeeded.getQty():"+qtyNeeded.getQty()+"qtyNeeded.getBaseQty():"+qtyNeeded.getBaseQty());
                //库存单位预留
                stdInvResult.setBaseQty(qtyNeeded.getBaseQty());
                //订单单位预留
                stdInvResult.setQty(qtyNeeded.getBaseQty().multiply(qtyRatio).divide(baseRatio,10,BigDecimal.ROUND_HALF_UP));
                //辅助单位预留
                BigDecimal minQty2nd = qtyUsable.getQty2end().min(qtyNeeded.getQty2end());
                minQty2nd = minQty2nd.compareTo(BigDecimal.ZERO)<0?BigDecimal.ZERO:minQty2nd;
                stdInvResult.setQty2nd(minQty2nd);

                ruleResult.setReserveResultType(ReserveResultType.FullSuccess);
                break;
            }
        }

        logger.info("ruleResult :" + ruleResult);
        return ruleResult;
    }

    // 判断供应来源是否已在当前策略结果中
    private static boolean ifExist(EntryReserveResult curStrategyResult, Object invEntryId) {
        // Scans the existing lines and compares each one's "entryid" in its inventory info map
        // using equals; an empty list gives false.
        List<StdInvResult> result = curStrategyResult.getStdInvResultList();
        for (int i = 0; i < result.size(); i++) {
            if (result.get(i).getInvInfo().get("entryid").equals(invEntryId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取需求量
     */
    private QtyStore getNeeded(EntryReserveResult curResult, ReserveContext context, DynamicObject entry) {
        // The base and auxiliary needs are net of what curResult has already reserved and are
        // never negative, while the order-unit need is the entry's full quantity from
        // context.getAllQty with no deduction.
        QtyStore qtyStore = new QtyStore();
        qtyStore.setBaseQty(getNeededBaseQty(curResult, context, entry));
        qtyStore.setQty(context.getAllQty(entry, "qty"));
        qtyStore.setQty2end(getNeededQty2end(curResult, context, entry));
        return qtyStore;
    }

    /**
     * 获取订单单位需求量
     * 需求量=需预留数量-已预留数量
     */
    private BigDecimal getNeededQty(EntryReserveResult curResult, ReserveContext context, DynamicObject entry) {
        // The need is the total minus the reserved amount, clamped to zero; for example, 10
        // ordered with 12 reserved yields 0, not -2. Only the four-argument getNeeded calls this.
        BigDecimal qty = context.getAllQty(entry, "qty");
        qty = qty.subtract(curResult.getReservedQty());
        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
            qty = BigDecimal.ZERO;
        }
        return qty;
    }

    /**
     * 获取库存单位需求量
     */
    private BigDecimal getNeededBaseQty(EntryReserveResult curResult, ReserveContext context, DynamicObject entry) {
        // Same pattern in base units, using the reserved base total that addReserveQty accumulates
        // on a result.
        BigDecimal baseQty = context.getAllQty(entry, "base_qty");
        baseQty = baseQty.subtract(curResult.getReservedBaseQty());
        if (baseQty.compareTo(BigDecimal.ZERO) <= 0) {
            baseQty = BigDecimal.ZERO;
        }
        return baseQty;
    }

    /**
     * 获取辅助单位需求量
     */
    private BigDecimal getNeededQty2end(EntryReserveResult curResult, ReserveContext context, DynamicObject entry) {
        // Auxiliary counterpart of the same calculation, read under the "aux_qty" key.
        BigDecimal qty2nd = context.getAllQty(entry, "aux_qty");
        qty2nd = qty2nd.subtract(curResult.getReservedQty2nd());
        if (qty2nd.compareTo(BigDecimal.ZERO) <= 0) {
            qty2nd = BigDecimal.ZERO;
        }
        return qty2nd;
    }

    /**
     * Bill-level entry point. It returns early on null data or an empty parameter list, then feeds
     * every supply row to calReserveQty along with one shared working list.
     */
    @Override
    public void handle(List<RequestBillEntryParam> entryParams, ReserveContext context,
                       DataSet readData, DynamicObject rule, Long strategyId) {
        if (readData == null) {
            return;
        }

        boolean isPredict = rule.getBoolean("ispredict");   // 是否预计采购/预计生产
        String[] fieldKeys = readData.getRowMeta().getFieldNames();
        // The copy lets calReserveQty drop fully locked parameters for later rows without altering
        // the caller's list.
        List<RequestBillEntryParam> copyParams = new ArrayList<>(entryParams);

        if(copyParams.isEmpty()){	// 已经全部预留，直接返回
            return;
        }

        Map<Long, BillReserveResult> strategyCurResultMap = context.getStrategyCurResultMap();
        // reserveResult is the strategy's bill result from the context map and is modified in
        // place. It must be present for strategyId, because calReserveQty dereferences it.
        BillReserveResult reserveResult = strategyCurResultMap.get(strategyId);

        Map<String, Integer> keyIndexMap = new HashMap<>(16);
        // Field indexes of the match keys are resolved once from the first parameter and reused by
        // every match call.
        for(RequestEntryMatch entryMatch : copyParams.get(0).getEntryMatchs()) {	// 同策略的分录参数的匹配是相等的
            keyIndexMap.put(entryMatch.getTarKey(), readData.getRowMeta().getFieldIndex(entryMatch.getTarKey()));
        }

        while (readData.hasNext()) {
            Row row = readData.next();
            calReserveQty(copyParams, context, row, isPredict, fieldKeys, reserveResult, keyIndexMap);
        }
    }

    /**
     * Spreads one supply row over the matching entry parameters in list order until the row is
     * used up.
     */
    private void calReserveQty(List<RequestBillEntryParam> copyParams, ReserveContext context,
                               Row row, boolean isPredict, String[] fieldKeys, BillReserveResult reserveResult,
                               Map<String, Integer> keyIndexMap) {

        // 转换率上下文
        ConvRateContext convRate = context.getConvRate();

        // 供应数据中是否有单位字段
        boolean findUnit = false;
        // Order-unit conversion needs a "unit" column. Without it, unit stays 0 and every order
        // quantity reserved from this row stays zero.
        for (int i=0;i<fieldKeys.length;i++) {
            if ("unit".equals(fieldKeys[i])) {
                findUnit = true;
                break;
            }
        }
        Long unit = 0L;
        if(findUnit){
            unit = row.getLong("unit");
        }
        Long baseUnit = row.getLong("baseunit");

        Long materialId = row.getLong("materiel");
        // 分录匹配
        Iterator<RequestBillEntryParam> it = copyParams.iterator();

        List<EntryReserveResult> entryResultList = reserveResult.getEntryResultList();
        // Snapshot of the bill's entry results taken before this row changes them; it is used only
        // when isSaveResult is false.
        List<EntryReserveResult> oldResultList = new ArrayList<>(entryResultList);
        while (it.hasNext()) {
            RequestBillEntryParam entryParam = it.next();
            if(!entryParam.match(row, keyIndexMap)) {
                continue;
            }

            QtyStore qtyStore = entryParam.getQtyStore();
            // The remaining base need is the parameter's base quantity minus what earlier rows
            // locked. A parameter with nothing left is removed from the shared list, so later rows
            // skip it.
            BigDecimal avbBaseQty = qtyStore.getBaseQty().subtract(qtyStore.getLockBaseQty());
            if (avbBaseQty.compareTo(BigDecimal.ZERO) <= 0) {
                it.remove();
                continue;
            }


            QtyStore qtyUsable = new QtyStore(row);     // 可用量快照
            // 台账可用量扣除之前预留策略结果的预留量,避免多次匹配供应预留超预留
            qtyUsable = subtractReserved(context, qtyUsable, row, reserveResult);
            if (!qtyUsable.isReservable()) {  // 无可用量，节省后边计算
                continue;
            }

            EntryReserveResult result = entryParam.getResult();
            List<StdInvResult> invResultList = result.getStdInvResultList();
            StdInvResult stdInvResult = new StdInvResult();
            stdInvResult.setPredict(isPredict);
            stdInvResult.setInvInfo(rowToMap(fieldKeys, row));
            invResultList.add(stdInvResult);

            BigDecimal reBaseQty = BigDecimal.ZERO;
            BigDecimal reQty = BigDecimal.ZERO;
            BigDecimal invQty2nd = qtyUsable.getQty2end();   // 供应量
            BigDecimal billQty2nd = qtyStore.getQty2end().subtract(qtyStore.getLockQty2end());  // 订单池中辅助单位匹配
            // The auxiliary reservation is the smaller of the row's supply and the remaining
            // auxiliary need, and never negative.
            BigDecimal reQty2nd = invQty2nd.min(billQty2nd).max(BigDecimal.ZERO);   // 取供需最小值

            // When the need at least covers supply, the whole row is locked and the loop stops
            // because the row is exhausted. The entry becomes FullSuccess only if its need is now
            // exactly met. Example: a need of 10 against a supply of 4 locks 4, leaves 6 and gives
            // PartSuccess.
            if (avbBaseQty.compareTo(qtyUsable.getBaseQty()) >= 0) { // 可用量全部预留
                reBaseQty = qtyUsable.getBaseQty();
                if(findUnit) {
                    reQty = convRate.getSrcQty(reBaseQty, materialId, unit, baseUnit);
                }
                stdInvResult.setBaseQty(reBaseQty);
                qtyStore.addLockBaseQty(reBaseQty);
                stdInvResult.setQty(reQty);
                qtyStore.addLockQty(reQty);
                stdInvResult.setQty2nd(reQty2nd);
                qtyStore.addLockQty2end(reQty2nd);

                avbBaseQty = qtyStore.getBaseQty().subtract(qtyStore.getLockBaseQty());
                result.setReserveResultType(avbBaseQty.compareTo(BigDecimal.ZERO) > 0 ?
                        ReserveResultType.PartSuccess : ReserveResultType.FullSuccess);
                addReserveQty(result, stdInvResult);


                // The entry result is added to the bill list only once; a later row reaching the
                // same entry id only updates the existing object.
                boolean isExit = false;
                for(EntryReserveResult entryReserveResult : entryResultList){
                    if(result.getEntryId().equals(entryReserveResult.getEntryId())){
                        isExit = true;
                        break;
                    }
                }

                if(!isExit) {
                    entryResultList.add(result);
                }

                break;
            } else if (avbBaseQty.compareTo(qtyUsable.getBaseQty()) < 0){   // 需求全部满足，剩余可用量继续匹配其他分录
                // When the need is smaller than supply, only the remaining need is locked; for
                // example, a need of 6 on a supply of 8 locks 6. The loop then goes on to offer
                // the row to the following parameters.
                reBaseQty = avbBaseQty;
                if(findUnit) {
                    reQty = convRate.getSrcQty(reBaseQty, materialId, unit, baseUnit);
                }

                stdInvResult.setBaseQty(reBaseQty);
                stdInvResult.setQty(reQty);
                qtyStore.addLockBaseQty(avbBaseQty);
                qtyStore.addLockQty(reQty);
                stdInvResult.setQty2nd(reQty2nd);
                qtyStore.addLockQty2end(reQty2nd);

                result.setReserveResultType(ReserveResultType.FullSuccess);
                addReserveQty(result, stdInvResult);



                boolean isExit = false;
                for(EntryReserveResult entryReserveResult : entryResultList){
                    if(result.getEntryId().equals(entryReserveResult.getEntryId())){
                        isExit = true;
                        break;
                    }
                }

                if(!isExit) {
                    entryResultList.add(result);
                }
            }

        }

        // In all-or-nothing mode the bill result is rebuilt from the snapshot plus only the
        // entries that ended FullSuccess; an entry already in the snapshot is not added again.
        if(!isSaveResult){//是否完全成功
            for(RequestBillEntryParam prams :copyParams){
                EntryReserveResult result = prams.getResult();
                if(result.getReserveResultType() == ReserveResultType.FullSuccess && !oldResultList.contains(result)){
                    oldResultList.add(result);
                }
            }
            reserveResult.setEntryResultList(oldResultList);
        }


    }

    // 累加预留量
    private void addReserveQty(EntryReserveResult result, StdInvResult stdInvResult) {
        // Running totals on the entry result, which the getNeeded helpers subtract from the
        // entry's required quantities.
        result.setReservedBaseQty(result.getReservedBaseQty().add(stdInvResult.getBaseQty()));
        result.setReservedQty(result.getReservedQty().add(stdInvResult.getQty()));
        result.setReservedQty2nd(result.getReservedQty2nd().add(stdInvResult.getQty2nd()));
    }

    // 获取需求量，减去需求池中预留的量
    private QtyStore getNeeded(EntryReserveResult result, ReserveContext context, DynamicObject entry, QtyStore qtyStore) {
        // Works like the three-argument getNeeded but also subtracts the amounts locked in the
        // given QtyStore. Here the result is not clamped, so it can go negative.
        QtyStore qtyNeeded = new QtyStore();
        qtyNeeded.setBaseQty(getNeededBaseQty(result, context, entry).subtract(qtyStore.getLockBaseQty()));
        qtyNeeded.setQty(getNeededQty(result, context, entry).subtract(qtyStore.getLockQty()));
        qtyNeeded.setQty2end(getNeededQty2end(result, context, entry).subtract(qtyStore.getLockQty2end()));
        return qtyNeeded;
    }

    public void setSaveResult(boolean saveResult) {//整单级别
        // Passing false switches calReserveQty to all-or-nothing mode, which keeps only fully
        // reserved entries in the bill result.
        isSaveResult= saveResult;
    }
}
