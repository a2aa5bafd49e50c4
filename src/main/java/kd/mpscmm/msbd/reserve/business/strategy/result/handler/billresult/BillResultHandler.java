/*
 * Defines how a finished bill reservation result is acted on: implementations supply handle and
 * may reuse two shared defaults. isResultUsable checks the result against the context's
 * reservation scheme and downgrades it to Failed when the scheme rejects a partial outcome.
 * createReserveRecord turns each entry's allocations into record objects and saves them together.
 * The logger is an interface constant, so every implementation writes to the same log.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result.handler.billresult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.ReserveRecordHandler;
import kd.mpscmm.msbd.reserve.business.record.ReserveRecordHelper;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;
import kd.mpscmm.msbd.reserve.business.strategy.result.StdInvResult;

/**
 * 单据预留结果处理接口
 */
public interface BillResultHandler {
    Log logger = LogFactory.getLog(BillResultHandler.class);

    /**
     * 处理单据预留结果
     * 
     * @param result  单据预留结果对象
     * @param context 预留上下文对象
     */
    void handle(BillReserveResult result, ReserveContext context);

    /**
     * 创建预留记录
     */
    default void createReserveRecord(BillReserveResult result, ReserveContext context) {
        // 生成预留记录
        List<EntryReserveResult> entryReserveResultList = result.getEntryResultList();
        // All allocations of the bill are collected first, so the supply info and inventory expiry
        // lookups below each run once for the whole bill.
        List<StdInvResult> stdInvResults = new ArrayList<>(8);
        for (int i = 0; i < entryReserveResultList.size(); i++) {
            stdInvResults.addAll(entryReserveResultList.get(i).getStdInvResultList());
        }

        Map<Object,DynamicObject> supInfoMap = ReserveRecordHelper.getSupInfoMap(stdInvResults);
        Map<Long, Integer> entryIdExpireDateMap = ReserveRecordHelper.getInventoryExpireMap(stdInvResults, context.getOrgFilterMap());
        List<DynamicObject> billReserveRecordList = new LinkedList<>();
        for (int i = 0; i < entryReserveResultList.size(); i++) {
            // Each entry's records are built with the shared lookup maps and gathered into one
            // list, which is then saved in a single call.
            List<DynamicObject> entryRecordList = ReserveRecordHelper.fromEntryResult(entryReserveResultList.get(i), context, supInfoMap, entryIdExpireDateMap);
            billReserveRecordList.addAll(entryRecordList);
        }
        // 批量保存预留记录
        ReserveRecordHandler.createReserveRecord(billReserveRecordList);
    }


    default boolean isResultUsable(BillReserveResult result, ReserveContext context) {

        boolean isUsable = true;
        DynamicObject scheme = context.getScheme();
        String billResultHandler = scheme.getString("result_handler");
        // 不足不预留
        // 是否需要整单预留
        String supDiff = scheme.getString("supdiff");
        // Supply-difference codes A and D are treated alike here.
        boolean isFialReserve = ("A".equals(supDiff)) || ("D".equals(supDiff));

        // Because && binds tighter than ||, this reads as three separate conditions: supdiff A or
        // D, result_handler 3, or result_handler 6, each paired with a result short of
        // FullSuccess. Any one of them turns a PartSuccess bill into Failed with message
        // BillResultHandler_0 and makes it unusable.
        if (isFialReserve && ReserveResultType.FullSuccess != result.getReserveResultType()
                || billResultHandler.equals("3") && ReserveResultType.FullSuccess != result.getReserveResultType()
                || billResultHandler.equals("6") && ReserveResultType.FullSuccess != result.getReserveResultType()
                ) {
            result.setReserveResultType(ReserveResultType.Failed);
            result.setErrorMsg(ResManager.loadKDString("不足不预留", "BillResultHandler_0", "mpscmm-mscommon-reserve"));
            isUsable = false;
        } else if (ReserveResultType.Failed == result.getReserveResultType()) {
            result.setReserveResultType(ReserveResultType.Failed);
            result.setErrorMsg(ResManager.loadKDString("预留失败", "BillResultHandler_1", "mpscmm-mscommon-reserve"));
            isUsable = false;
        }
        // The result is logged as JSON whether or not it is usable. A serialization error is
        // ignored here, so it cannot change the returned flag.
        try {
            logger.info("单据预留结果： " + JSONUtils.toString(result));
        } catch (IOException e) {
        }
        return isUsable;
    }

}
