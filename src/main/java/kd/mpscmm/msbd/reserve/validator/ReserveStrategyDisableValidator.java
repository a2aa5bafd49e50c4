/*
 * Blocks disabling reserve strategies that any scheme still uses. It collects the primary keys of
 * all strategies being disabled and queries msmod_reserve_scheme for strategy_entry.strategy
 * values among them. Every strategy found there gets an error. One query covers the whole batch
 * instead of one per entity.
 */
package kd.mpscmm.msbd.reserve.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <h1> 禁用预留策略校验 </h1>
 *
 */
public class ReserveStrategyDisableValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Object> pkIds = new HashSet<>(this.dataEntities.length);
        for (ExtendedDataEntity entity : this.dataEntities) {
            pkIds.add(entity.getBillPkId());
        }
        // With no keys the query is skipped and no errors are added.
        if(pkIds.isEmpty()){
            return;
        }
        QFilter strategyf = new QFilter("strategy_entry.strategy","in",pkIds);
        DataSet scheme = QueryServiceHelper.queryDataSet(this.getClass().getName(),"msmod_reserve_scheme",
                "strategy_entry.strategy as strategy",
                strategyf.toArray(),null);
        Set<Object> strategyIds = new HashSet<>(this.dataEntities.length);
        // HashSet lookup uses equals, so a strategy value from the query matches only when it has
        // the same type as getBillPkId.
        scheme.forEach(v->strategyIds.add(v.get("strategy")));
        scheme.close();
        for (ExtendedDataEntity entity : this.dataEntities) {
                if(strategyIds.contains(entity.getBillPkId())){
                    this.addErrorMessage(entity,
                            ResManager.loadKDString("该策略已被其他预留方案使用，不允许禁用","ReserveStrategyDisableValidator_0"
                                    ,"mpscmm-mscommon-reserve"));
                }
        }
    }
}
