/*
 * Defines per-entry reservation handlers with two abstract handle methods and two helpers. One
 * handle fills an entry result from a quantity DataSet under a rule; the other does forecast
 * reservation over several request entries with a strategy id. rowToMap copies chosen columns of a
 * row into a map, and subtractReserved reduces a row's usable quantity by what the bill has
 * already reserved against it.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result.handler.entryresult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam;
import kd.mpscmm.msbd.reserve.business.strategy.QtyStore;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.StdInvResult;

/**
 * 分录预留结果处理接口
 */
public interface EntryResultHandler {

    /***
     * 处理预留结果
     */
    EntryReserveResult handle(EntryReserveResult entryReserveResult, ReserveContext context, DataSet qtyInfoDataSet,
                              DynamicObject requestEntry, DynamicObject rule);

    /**
     * The LinkedHashMap keeps keys in fieldKeys order. A repeated key keeps a single slot.
     */
    default Map<String, Object> rowToMap(String[] fieldKeys, Row row) {
        Map<String, Object> result = new LinkedHashMap<>(32);
        for (int i = 0; i < fieldKeys.length; i++) {
            String name = fieldKeys[i];
            result.put(name, row.get(name));
        }
        return result;
    }

    default QtyStore subtractReserved(ReserveContext context, QtyStore usableQty, Row row, BillReserveResult billReserveResult) {
        // Changes go to a new QtyStore built from usableQty. A null billReserveResult falls back
        // to the bill result the context currently holds.
        QtyStore newStore = new QtyStore(usableQty);
        if(billReserveResult==null){
            billReserveResult = context.getCurBillResult();
        }
        List<EntryReserveResult> entryReserveResultList = billReserveResult.getEntryResultList();
        entryReserveResultList.forEach(entryReserveResult -> {
            List<StdInvResult> stdInvResultList = entryReserveResult.getStdInvResultList();
            stdInvResultList.forEach(stdInvResult -> {
                // When both aggregate flags are set and an allocation has an aggid, it matches by
                // aggid only and is not retried by entryid. Other allocations match by entryid.
                // Example: usable base quantity 100, with earlier allocations of 30 and 20 on the
                // same row, leaves 50.
                if (context.isAggregate() && context.getScheme().getBoolean("aggregate") && stdInvResult.getInvInfo().get("aggid") != null) {
                    if(stdInvResult.getInvInfo().get("aggid").equals(row.get("aggid"))) {
                        newStore.setBaseQty(newStore.getBaseQty().subtract(stdInvResult.getBaseQty()));
                        newStore.setQty(newStore.getQty().subtract(stdInvResult.getQty()));
                        newStore.setQty2end(newStore.getQty2end().subtract(stdInvResult.getQty2nd()));
                    }
                } else if (stdInvResult.getInvInfo().get("entryid").equals(row.get("entryid"))){
                    newStore.setBaseQty(newStore.getBaseQty().subtract(stdInvResult.getBaseQty()));
                    newStore.setQty(newStore.getQty().subtract(stdInvResult.getQty()));
                    newStore.setQty2end(newStore.getQty2end().subtract(stdInvResult.getQty2nd()));
                }
            });
        });

        return newStore;
    }

    /**
     * 预测预留
     */
    void handle(List<RequestBillEntryParam> entryParams, ReserveContext context, DataSet qtyInfoDataSet, DynamicObject rule, Long strategyId);

}
