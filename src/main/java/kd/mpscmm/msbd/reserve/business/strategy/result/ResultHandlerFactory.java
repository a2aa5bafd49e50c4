/*
 * Chooses the entry result handler for a rule row's reservation way code. Blank or "1" gives a
 * plain ReserveAllAvailable. "2" gives the same class with result saving switched off. Any other
 * code throws a business exception. A new handler is built on every call, so no handler state is
 * shared between calls.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.reserve.business.strategy.result.handler.entryresult.EntryResultHandler;
import kd.mpscmm.msbd.reserve.business.strategy.result.handler.entryresult.ReserveAllAvailable;

import org.apache.commons.lang3.StringUtils;

/**
 * 分录结果处理工厂，按策略规则分录的预留方式（rule_way）取处理器
 */
public class ResultHandlerFactory {

    /** 预留方式：可预留尽量大，部分满足的分录也保留结果（默认） */
    private static final String RULE_WAY_ALL_AVAILABLE = "1";

    /** 预留方式：只保留完全满足的分录结果 */
    private static final String RULE_WAY_FULL_ONLY = "2";

    private ResultHandlerFactory() {
    }

    /**
     * 获取分录结果处理器。处理器有状态，每次返回新实例。
     *
     * @param ruleWay 预留方式；为空时按“可预留尽量大”处理
     * @return 分录结果处理器
     */
    public static EntryResultHandler getHandler(String ruleWay) {
        // Blank covers null, empty and whitespace, so rules with no way code behave like "1".
        if (StringUtils.isBlank(ruleWay) || RULE_WAY_ALL_AVAILABLE.equals(ruleWay)) {
            return new ReserveAllAvailable();
        }
        if (RULE_WAY_FULL_ONLY.equals(ruleWay)) {
            ReserveAllAvailable handler = new ReserveAllAvailable();
            // Same handler class, but with saving turned off.
            handler.setSaveResult(false);
            return handler;
        }
        // The message carries the unrecognised code in place of %1$s.
        throw new KDBizException(String.format(ResManager.loadKDString("不支持的预留方式：%1$s", "ResultHandlerFactory_0",
                "mpscmm-mscommon-reserve"), ruleWay));
    }
}
