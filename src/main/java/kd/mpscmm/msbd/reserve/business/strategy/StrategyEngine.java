/*
 * Runs a reservation strategy against request bill entries by taking the strategy's rule entries
 * in rule_seq order, executing each rule through RuleEngine to get a DataSet, and passing that to
 * a result handler chosen by the entry's rule_way. In the single-entry path, each rule's result is
 * merged into one EntryReserveResult, and the status is recomputed after every rule. In the batch
 * path, entries that already succeeded are removed and the rest are cleared. All referenced rules
 * are then loaded in one cached query, and handlers write directly into the entry params. Final
 * quantities are computed once, after all rules have run.
 */
package kd.mpscmm.msbd.reserve.business.strategy;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.SchemeHelper;
import kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;
import kd.mpscmm.msbd.reserve.business.strategy.result.ResultHandlerFactory;
import kd.mpscmm.msbd.reserve.business.strategy.result.StdInvResult;

public final class StrategyEngine {

	/**
	 * 策略执行
	 *
	 * @param context
	 * @param strategy 策略单据
	 * @param requestEntry 请求单据分录
	 * @return
	 */
	@Deprecated
	public static EntryReserveResult execute(ReserveContext context, DynamicObject strategy, DynamicObject requestEntry){
		// The trace span is closed by try-with-resources even when a rule throws.
		try(TraceSpan strategyEngineSpan= Tracer.create("StrategyEngine","execute")){

			DynamicObjectCollection ruleEntryList = strategy.getDynamicObjectCollection("rule_entry");
			// Rules run in rule_seq order, and each handler receives strategyResult, so a later
			// rule sees the quantities merged from earlier ones.
			DynamicObjectCollection orderRuleEntryList = SchemeHelper.sortCollectionByField(ruleEntryList, "rule_seq");
			EntryReserveResult strategyResult = new EntryReserveResult();
			//赋值分录号
			strategyResult.setSeq(requestEntry.getInt("seq"));
			strategyResult.setEntryId(requestEntry.getPkValue());

			// 执行规则
			for (int i = 0; i < orderRuleEntryList.size(); i++){
				DynamicObject value =orderRuleEntryList.get(i).getDynamicObject("reserve_inv_rule");
				if (value == null){
					continue;
				}
				DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(value.getPkValue(),"msmod_reserve_inv_rule");

				DataSet ruleDataSet= RuleEngine.execute(context, rule, requestEntry);
				processRuleResult(context,strategyResult,orderRuleEntryList.get(i),requestEntry,ruleDataSet,rule);
				ruleDataSet.close();
			}
			return strategyResult;
		}
	}

	private static void processRuleResult(ReserveContext context, EntryReserveResult strategyResult, DynamicObject ruleEntry,DynamicObject requestEntry,DataSet ruleDataSet,DynamicObject rule) {
		String ruleWay = ruleEntry.getString("rule_way");
		// 注册处理器
		EntryReserveResult ruleResult = ResultHandlerFactory.getHandler(ruleWay).handle(strategyResult, context,ruleDataSet,requestEntry,rule);
		// A Failed rule adds nothing, but the status is still recomputed from the running totals,
		// so success from an earlier rule is kept.
		if (ReserveResultType.Failed != ruleResult.getReserveResultType()) {
			mergeResult(strategyResult, ruleResult);
		}
		validateStrategyResult(context, strategyResult,requestEntry);
	}

	private static void mergeResult(EntryReserveResult strategyResult, EntryReserveResult ruleResult) {
		List<StdInvResult> strategyResults = strategyResult.getStdInvResultList();
		List<StdInvResult> ruleResults = ruleResult.getStdInvResultList();
		for(int j=0;j<ruleResults.size();j++){
			// Only rows with a positive base quantity are merged, and each one raises all three
			// reserved totals, e.g. a reserved base total of 4 plus a row of 3 gives 7.
			if(ruleResults.get(j).getBaseQty().compareTo(BigDecimal.ZERO) > 0){
				strategyResults.add(ruleResults.get(j));
				strategyResult.setReservedQty(strategyResult.getReservedQty().add(ruleResults.get(j).getQty()));
				strategyResult.setReservedBaseQty(strategyResult.getReservedBaseQty().add(ruleResults.get(j).getBaseQty()));
				strategyResult.setReservedQty2nd(strategyResult.getReservedQty2nd().add(ruleResults.get(j).getQty2nd()));
			}
		}
	}


	/**
	 * 检查策略执行完的结果
	 *
	 * @param context 上下文
	 * @param strategyResult 策略执行结果
	 * @param requestEntry 请求单据的分录
	 */
	private static void validateStrategyResult(ReserveContext context, EntryReserveResult strategyResult,DynamicObject requestEntry) {
		//保留的数量
		// 单据要求的数量
		int compareResult = strategyResult.getReservedBaseQty().compareTo(context.getAllQty(requestEntry,"base_qty"));
			int reservedSign = strategyResult.getReservedBaseQty().compareTo(BigDecimal.ZERO);

			if (reservedSign <= 0) {
				strategyResult.setErrorMsg(ResManager.loadKDString("未找到可用库存", "StrategyEngine_0", "mpscmm-mscommon-reserve"));
				strategyResult.setReserveResultType(ReserveResultType.Failed);
			}else if(compareResult < 0){
				// 表示规则没满足，需要其他其他规则
				strategyResult.setReserveResultType(ReserveResultType.PartSuccess);
				strategyResult.setErrorMsg("");
			} else if (compareResult >= 0) {
				// 表示 满足所有的可用库存
				strategyResult.setReserveResultType(ReserveResultType.FullSuccess);
				strategyResult.setErrorMsg("");
			}
	}

	/**
	 * 策略执行
	 *
	 * @param context
	 * @param entryParams 请求单据分录
	 * @param strategy 策略数据
	 */
	@SuppressWarnings("unchecked")
	public static void execute(ReserveContext context, List<RequestBillEntryParam> entryParams, DynamicObject strategy){
		// Successful entries are removed from the caller's own list through the iterator, so that
		// list shrinks. The remaining entries have their earlier results cleared, so this run
		// starts from nothing.
		Iterator<RequestBillEntryParam> it = entryParams.iterator();
		while (it.hasNext()) {
			RequestBillEntryParam next = it.next();
			if (next.isSuccess()){
				it.remove();
			}else{
				next.clearResult();
			}
		}

		if (entryParams.isEmpty()){
			// 如果参数为空，则直接退出
			return;
		}

		DynamicObjectCollection ruleEntryList = strategy.getDynamicObjectCollection("rule_entry");

		// All rules are loaded up front in one query keyed by primary key, instead of one load per
		// rule entry.
		Map<Object, DynamicObject> ruleMap = getRuleMap(ruleEntryList);
		DynamicObjectCollection orderRuleEntryList = SchemeHelper.sortCollectionByField(ruleEntryList, "rule_seq");
		// 执行规则
		for (int i = 0; i < orderRuleEntryList.size(); i++){
			DynamicObject value =orderRuleEntryList.get(i).getDynamicObject("reserve_inv_rule");
			String ruleWay = orderRuleEntryList.get(i).getString("rule_way");
			// A rule entry with no rule, or whose rule was not found in the loaded map, is skipped
			// without error.
			DynamicObject rule = value == null ? null : ruleMap.get(value.getPkValue());
			if (rule == null){
				continue;
			}

			// The entry list is not filtered between rules, so every rule receives all remaining
			// entries, and any narrowing is left to the handler.
			DataSet ruleDataSet= RuleEngine.executeBatch(context, rule, entryParams);
			processRuleResult(context,entryParams,ruleDataSet,ruleWay,rule,Long.valueOf(strategy.getLong("id")));
			ruleDataSet.close();
		}

		// 计算最终数量
		for (RequestBillEntryParam entryParam : entryParams){
			// Final quantities are computed only once, after every rule has run.
			entryParam.calQtyStore();
		}
	}

	public static Map<Object, DynamicObject> getRuleMap(DynamicObjectCollection ruleEntryList) {
		// Duplicate rule ids collapse in the set, and when no entry references a rule an empty map
		// is returned without querying.
		Set<Object> ruleIds = new HashSet<>(ruleEntryList.size());
		for (DynamicObject ruleEntry : ruleEntryList){
			DynamicObject rule =ruleEntry.getDynamicObject("reserve_inv_rule");
			if (rule != null){
				ruleIds.add(rule.getPkValue());
			}
		}

		if (ruleIds.isEmpty()){
			return new HashMap<>(0);
		}
		return BusinessDataServiceHelper.loadFromCache("msmod_reserve_inv_rule", new QFilter("id", "in", ruleIds).toArray());
	}

	private static void processRuleResult(ReserveContext context, List<RequestBillEntryParam> entryParams,DataSet readData,String ruleWay, DynamicObject rule, Long strategyId) {

		// 注册处理器
		ResultHandlerFactory.getHandler(ruleWay).handle(entryParams, context, readData, rule, strategyId);
	}
}
