package kd.mpscmm.msbd.reserve.business.decision;

import java.util.List;

import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;

/**
 * 决策树节点
 * <p>
 * 每个节点是一个候选预留方案：从根到节点路径上的决策值（例如仓库）共同决定本节点可以使用的供应范围。
 * 节点的预留结果在第一次读取时按该范围试算，试算不保存预留记录。
 */
public interface Node {

    /**
     * 子节点，按决策优先级排序；叶子节点返回空列表
     */
    List<Node> getChildren();

    /**
     * 节点深度，根节点为 0，等于路径上决策值的个数
     */
    int getDepth();

    /**
     * 从根到本节点的全部决策值
     */
    List<Object> getPath();

    /**
     * 本节点方案的预留结果，第一次调用时试算
     */
    BillReserveResult getResult();

    /**
     * 预留结果是否已经试算
     */
    boolean isEvaluated();
}
