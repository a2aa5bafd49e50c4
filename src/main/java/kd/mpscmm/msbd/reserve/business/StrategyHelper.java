package kd.mpscmm.msbd.reserve.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.reserve.business.strategy.engine.parser.FilterParser;

/**
 * 预留策略助手
 */
public class StrategyHelper {

    private StrategyHelper() {
    }

    /**
     * 获取方案策略分录中策略的预留规则，按规则序号排序
     *
     * @param strategyEntryRow 方案的策略分录行（strategy_entry）
     * @return 完整加载的预留规则（msmod_reserve_inv_rule）
     */
    public static DynamicObjectCollection getRuleList(DynamicObject strategyEntryRow) {
        DynamicObjectCollection ruleList = new DynamicObjectCollection();
        DynamicObject strategy = strategyEntryRow.getDynamicObject("strategy");
        if (strategy == null) {
            return ruleList;
        }
        // The strategy on the scheme row may hold only some fields, so it is loaded whole first.
        strategy = BusinessDataServiceHelper.loadSingleFromCache(strategy.getPkValue(), strategy.getDynamicObjectType().getName());
        DynamicObjectCollection ruleEntryList = strategy.getDynamicObjectCollection("rule_entry");
        if (ruleEntryList == null || ruleEntryList.isEmpty()) {
            return ruleList;
        }
        DynamicObjectCollection orderRuleEntryList = SchemeHelper.sortCollectionByField(ruleEntryList, "rule_seq");
        for (DynamicObject ruleEntry : orderRuleEntryList) {
            DynamicObject rule = ruleEntry.getDynamicObject("reserve_inv_rule");
            // A rule entry without a rule is skipped, as in StrategyEngine.
            if (rule == null) {
                continue;
            }
            ruleList.add(BusinessDataServiceHelper.loadSingleFromCache(rule.getPkValue(), "msmod_reserve_inv_rule"));
        }
        return ruleList;
    }

    /**
     * 判断策略是否适用于需求单据：单据满足策略的过滤条件（方案使用中的策略不能禁用）
     *
     * @param strategy    预留策略
     * @param requestBill 需求单据
     * @return 是否适用
     */
    public static boolean isUsable(DynamicObject strategy, DynamicObject requestBill) {
        return FilterParser.execExcelFormula(strategy.getString("filter_value_tag"), requestBill);
    }
}
