package kd.mpscmm.msbd.reserve.business.decision;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 决策树工具类
 */
public class DecisionTreeHelper {

    private DecisionTreeHelper() {
    }

    /**
     * 按预留方案取决策树工厂
     * <p>
     * 每个节点都按方案自身的策略和规则试算（明细预留、套装预留都适用），
     * 所以所有方案都使用仓库决策树。
     *
     * @param scheme 预留方案
     * @return 决策树工厂
     */
    public static TreeFactory getTreeFactoryWithScheme(DynamicObject scheme) {
        return new WarehouseTreeFactory();
    }
}
