package kd.mpscmm.msbd.reserve.business.decision;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;

/**
 * 决策树节点结果工具类
 */
public class NodeResultHelper {

    private NodeResultHelper() {
    }

    /**
     * 取节点方案的单据预留结果（未试算时先试算）
     *
     * @param node 节点
     * @return 单据预留结果
     */
    public static BillReserveResult getResult(Node node) {
        if (node == null) {
            throw new KDBizException(ResManager.loadKDString("没有找到可用的预留方案。", "NodeResultHelper_0",
                    "mpscmm-mscommon-reserve"));
        }
        return node.getResult();
    }
}
