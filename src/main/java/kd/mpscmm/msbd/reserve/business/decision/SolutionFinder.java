package kd.mpscmm.msbd.reserve.business.decision;

import java.util.Map;

/**
 * 决策树求解器
 */
public interface SolutionFinder {

    /**
     * 在决策树中查找最优方案
     *
     * @param root 根节点
     * @param args 构造决策树时使用的参数
     * @return 最优方案所在节点
     */
    Node find(Node root, Map<Object, Object> args);
}
