/*
 * Checks each reserve scheme against two rules. First, a manual scheme (autoreserve off) may hold
 * at most one strategy row. Second, when the global aggregate config has isAggregate and
 * compatibleDetail both on and the scheme itself is not aggregate, every non-predict rule reached
 * through its strategies must match every aggregate dimension. Those rules are gathered as
 * reserve_inv_rule ids under strategy_entry.strategy.rule_entry and loaded from cache as
 * msmod_reserve_inv_rule before being inspected.
 */
package kd.mpscmm.msbd.reserve.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;

/**
 * <h1> 预留方案标准校验器 </h1>
 *
 */
public class ReserveSchemeValidator extends AbstractValidator {

    /**
     * A rule row counts as matching a dimension only when its compare_type is one of these codes.
     */
    private final List<String> compareList = new ArrayList<>(Arrays.asList("=", "A","F"));

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            checkStrategy(entity);
            checkSchemeDetail(entity);
        }
    }

    /**
    *<h1>明细预留需要配置所有总量预留规则：校验所有的维度的规则配置上</h1>
    */
    private void checkSchemeDetail(ExtendedDataEntity entity) {
        Map<String, Object> aggregateCfg = ReserveAggregateHelper.getAggregateConfig();
        // The casts require the config map to hold non-null values for isAggregate, aggregateField
        // and compatibleDetail, and the scheme to hold a non-null aggregate flag.
        boolean isAggregate = (boolean) aggregateCfg.get("isAggregate");
        List<String> aggregateField =
                (List<String>) aggregateCfg.get("aggregateField");
        boolean compatibleDetail =
                (boolean) aggregateCfg.get("compatibleDetail");
        boolean aggregate = (boolean) entity.getDataEntity().get("aggregate");
//   兼容模式+非aggregate转换
        if (isAggregate && compatibleDetail && !aggregate){
            Map<Object, DynamicObject> reserveRule = getAllRuleMap(entity);

            for (Map.Entry<Object, DynamicObject> entry : reserveRule.entrySet()) {
                DynamicObject rule = entry.getValue();
                // Predict rules are exempt from the dimension check.
                if (rule.getBoolean("ispredict")){
                    continue;
                }
                DynamicObjectCollection ruleEntryList = rule.getDynamicObjectCollection("rule_entry");
                // Each aggregate field needs at least one rule row with that std_inv_col_no and an
                // accepted compare_type. For example, with fields [a, b] and rows only for a,
                // field b is missing.
                for (String field : aggregateField) {
                    boolean isFind = false;
                    for (DynamicObject ruleRow : ruleEntryList) {
                        if (compareList.contains(ruleRow.getString("compare_type"))
                                && field.equals(ruleRow.getString("std_inv_col_no"))) {
                            isFind = true;
                            break;
                        }
                    }
                    if (!isFind){
                        String msg = ResManager.loadKDString(
                                "启用总量预留，明细预留方案.预留策略.非预计入预留规则需要配置所有总量预留维度的供需匹配关系，请检查预留策略.预留规则",
                                "ReserveSchemeValidator_4","mpscmm-mscommon-reserve");
                        addMessage(entity, msg,ErrorLevel.Error);
                        // The first missing dimension adds one error and ends the check for this
                        // scheme, so each entity gets at most one such message.
                        return;
                    }
                }
            }
        }
    }

    private Map<Object,DynamicObject> getAllRuleMap(ExtendedDataEntity entity) {
        // 根据entity，获取预留规则的dyn
        DynamicObjectCollection dynamicObjectCollection = entity.getDataEntity().getDynamicObjectCollection("strategy_entry");
        List<Long> ruleIdList = new ArrayList<>(16);
        for (DynamicObject entry : dynamicObjectCollection) {
            DynamicObject object = entry.getDynamicObject("strategy");
            if (object != null) {
                DynamicObjectCollection rule_entry = object.getDynamicObjectCollection("rule_entry");
                for (DynamicObject ruleEntry : rule_entry) {
                    DynamicObject ruleEntryDynamicObject = ruleEntry.getDynamicObject("reserve_inv_rule");
                    // The same rule id reached from several strategies is added more than once.
                    // The "in" filter and the id-keyed result map collapse the repeats. Every rule
                    // row is expected to reference a reserve_inv_rule.
                    Long pkValue = (Long) ruleEntryDynamicObject.getPkValue();
                    ruleIdList.add(pkValue);
                }
            }
        }
//        根据规则id，获取规则的dyn
        QFilter qFilter = new QFilter("id", "in",ruleIdList);
        return BusinessDataServiceHelper.loadFromCache("msmod_reserve_inv_rule", qFilter.toArray());
    }

    private void checkStrategy(ExtendedDataEntity entity) {
        DynamicObject billObj = entity.getDataEntity();
        boolean isAuto = billObj.getBoolean("autoreserve");
        DynamicObjectCollection strategyEntryList =
                billObj.getDynamicObjectCollection("strategy_entry");

        // Only manual schemes are limited; an automatic scheme may hold any number of strategy
        // rows.
        if (!isAuto && strategyEntryList.size() > 1) {
            addMessage(entity,
                    ResManager.loadKDString("手工预留方案只允许维护一条预留策略。","ReserveSchemeValidator_3"
            ,"mpscmm-mscommon-reserve"), ErrorLevel.Error);
        }
    }
}
