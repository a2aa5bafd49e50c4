package kd.mpscmm.msbd.reserve.business.decision;

import java.util.Map;

/**
 * 决策树工厂
 */
public interface TreeFactory {

    /**
     * 构造决策树
     *
     * @param args 构造参数，例如需求单据（request_bill）、预留上下文（context）及决策范围
     * @return 根节点
     */
    Node newTree(Map<Object, Object> args);
}
