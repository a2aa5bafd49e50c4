package kd.mpscmm.msbd.reserve.business.strategy.result.handler.billresult;

import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;

/**
 * 默认的单据预留结果处理：结果可用时生成预留记录并回写供应的锁定数量
 */
public class DefaultBillResultHandler implements BillResultHandler {

    /** 总量预留表标识，出现在总量可用量不足的提示中 */
    private static final String AGGREGATE_ENTITY = "msmod_reserveaggre";

    @Override
    public void handle(BillReserveResult result, ReserveContext context) {
        if (!isResultUsable(result, context)) {
            return;
        }
        try {
            createReserveRecord(result, context);
        } catch (KDBizException e) {
            // A shortage on the aggregate table is a business result, not a conflict to retry: it
            // is reported through the result, where the auto-reserve path reads it. Everything
            // else is rethrown so the caller can retry or fail.
            String msg = e.getMessage();
            if (msg != null && msg.contains(AGGREGATE_ENTITY)) {
                logger.info("总量预留回写失败：" + msg);
                result.setReserveResultType(ReserveResultType.Failed);
                result.setErrorMsg(msg);
                return;
            }
            throw e;
        }
    }
}
