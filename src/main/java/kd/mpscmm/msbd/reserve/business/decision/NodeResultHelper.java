/*
 * Returns a node's reservation result. Under the Node contract, the first call runs the trial and
 * later calls reuse it.
 */
package kd.mpscmm.msbd.reserve.business.decision;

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
        return node.getResult();
    }
}
