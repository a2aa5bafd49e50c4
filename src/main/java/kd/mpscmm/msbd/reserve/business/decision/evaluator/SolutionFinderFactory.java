/*
 * Supplies the decision-tree solver. The args are ignored, and each call returns a new
 * BestSolutionFinder, which keeps no per-call state.
 */
package kd.mpscmm.msbd.reserve.business.decision.evaluator;

import java.util.Map;

import kd.mpscmm.msbd.reserve.business.decision.SolutionFinder;

/**
 * 决策树求解器工厂
 */
public class SolutionFinderFactory {

    private SolutionFinderFactory() {
    }

    /**
     * 取最优方案求解器
     * <p>
     * 参数中的预留方案（scheme）已经在每个节点的试算中使用，方案的供需差异处理方式由结果处理时判断，
     * 所以所有方案使用同一个求解器。
     *
     * @param args 求解参数
     * @return 求解器
     */
    public static SolutionFinder getBestSolutionFinder(Map<Object, Object> args) {
        return new BestSolutionFinder();
    }
}
