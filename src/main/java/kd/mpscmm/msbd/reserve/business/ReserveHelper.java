/*
 * Reserves supply for request bills and reports how complete each reservation was. Each bill gets
 * a ReserveContext, built from either the current aggregate configuration or a scheme chosen
 * beforehand. The scheme's result handler type then picks between suit reservation and reservation
 * entry by entry or strategy by strategy. Entry results are rolled up into a bill result type by
 * validateBillResult before handleBillResult runs the default handler and, if the scheme asks for
 * it, a plugin handler. The batch entry points look up schemes for a bill type once, check
 * aggregate initialisation once, and turn each bill's shortfall into messages according to the
 * scheme's supply-demand difference setting. The remaining helpers cover upstream BOTP lookups,
 * checks for existing reserve records, unit conversion, field-path reading and merging reserved
 * quantities.
 */
package kd.mpscmm.msbd.reserve.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam;
import kd.mpscmm.msbd.reserve.business.strategy.StrategyEngine;
import kd.mpscmm.msbd.reserve.business.strategy.engine.parser.FilterParser;
import kd.mpscmm.msbd.reserve.business.strategy.engine.scene.ReserveForSuit;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;
import kd.mpscmm.msbd.reserve.business.strategy.result.handler.billresult.BillResultHandlerFactory;
import kd.mpscmm.msbd.reserve.common.colsAssist.SelectParams;
import kd.mpscmm.msbd.reserve.common.constant.ReserveSpuDiff;
import kd.mpscmm.msbd.reserve.common.constant.StdRequestBillConst;
import kd.mpscmm.msbd.reserve.common.util.FormUtil;
import kd.mpscmm.msbd.reserve.common.util.ResUtil;

/**
 * A class of static methods only. The state shared between calls is the logger and the ThreadCache
 * key "reserveHighHotTransId", which reserveSingleBillForBatch reads and restores around record
 * removal.
 */
public class ReserveHelper {
    private static final Log logger = LogFactory.getLog(ReserveHelper.class);

    /**
     * 预留单据
     *
     * @param requestBill 需求单据动态类型
     * @return
     */
    public static BillReserveResult reserveBill(DynamicObject requestBill) {
        // Single-bill path with persistence. The context takes the current aggregate
        // configuration, and the steps run in a fixed order: reserve, classify, then handle. The
        // handlers therefore always see a result whose type has already been set.
        logger.info("调用reserveBill, billId: " + requestBill.getPkValue());

        ReserveContext context = new ReserveContext(requestBill, ReserveAggregateHelper.getAggregateConfig());
        BillReserveResult result = reserve(context);
        validateBillResult(result);
        handleBillResult(result, context);
        return result;
    }

    /**
     * Delegates to the batch routine with saving enabled and no preselected scheme. That routine
     * therefore loads and checks the aggregate configuration itself and retries saving when it
     * fails.
     */
    public static BillReserveResult reserveOneBill(DynamicObject requestBill) {
        return ReserveHelper.reserveSingleBillForBatch(requestBill, true, null, null);
    }

    /**
     *（预留单据）总量预留
     * @param requestBill 需求单据
     * @param filter 总量预留的filter
     * @param parentContext 自动预留父容器
     * @return 预留结果
     */
    public static BillReserveResult reserveBill(DynamicObject requestBill, QFilter filter, ReserveContext parentContext) {
        // Aggregate variant. The child context is built from parentContext, which must not be null
        // because its extension map is dereferenced below. The result is classified but not
        // persisted here.
        logger.info("调用reserveBill, billId: " + requestBill.getPkValue());
        ReserveContext context = new ReserveContext(requestBill, parentContext);
        // Combines filters. The aggregate filter is ANDed onto the scheme filter when the context
        // already has one; otherwise it becomes the scheme filter. For example, an existing filter
        // F and an argument G give F and G.
        context.setSchemeFilter(context.getSchemeFilter()==null ? filter : context.getSchemeFilter().and(filter));

        BillReserveResult result = reserve(context);
        validateBillResult(result);
        // Copies the child's extension entries back into the parent with Map.putAll, so a key that
        // exists in both ends up with the child's value.
        parentContext.getExtensionContext().putAll(context.getExtensionContext());

        return result;
    }

    /**
     * 单据预留（批量）
     * @param requestBill       需求单据动态类型
     * @param needSaveResult    是否需要保存预留结果
     * @param usableScheme      可用预留方案
     * @param aggregateCfg      总量预留参数
     * @return
     */
    private static BillReserveResult reserveSingleBillForBatch(DynamicObject requestBill,
            boolean needSaveResult, DynamicObject usableScheme, Map<String, Object> aggregateCfg) {
        logger.info("调用reserveSingleBillForBatch, billId: " + requestBill.getPkValue());
        // Called once, with the bill's entity name, before any attempt starts. It is not repeated
        // on retries.
        ReserveCommonHelper.dealHighHotInfo(requestBill.getDynamicObjectType().getName());
        BillReserveResult result = new BillReserveResult();
        // Each pass of the loop rebuilds the context, clears old records and reserves again, so a
        // retry starts from scratch. tryCount is incremented on each failed save. The fifth
        // failure makes it 5, which is greater than 4, so the exception is rethrown; at most five
        // attempts are made.
        boolean isTryFlag = true;
        int tryCount = 0;
        while(isTryFlag){
            ReserveContext context;
            // Without a preselected scheme, the aggregate configuration is reloaded on every pass,
            // replacing the argument. If aggregation is on but "isAggregateInit" is false, the
            // bill is rejected before any record is touched.
            if(usableScheme == null){
                aggregateCfg = ReserveAggregateHelper.getAggregateConfig();
                if ((Boolean) aggregateCfg.get("isAggregate") && !(Boolean) aggregateCfg.get("isAggregateInit")) {
                    throw new KDBizException(
                            ResManager.loadKDString("总量预留设置启用后未完成初始化，请进行初始化。", "ReserveHelper_1", "mpscmm-mscommon-reserve", new Object[0]));
                }
                context = new ReserveContext(requestBill, aggregateCfg);
            }else {
                // With a preselected scheme, aggregateCfg is used as given. The batch callers run
                // the initialisation check on it once before their loops.
                context = new ReserveContext(requestBill, usableScheme, aggregateCfg);
            }
            //预留前先清空历史预留记录
            Set<Object> idSet = new HashSet<Object>(1);
            idSet.add(requestBill.getLong("id"));
            // If a transaction id is cached, it is taken out of ThreadCache only for the duration
            // of the removal call and then put back. The removal therefore runs with the key
            // absent, and later code still finds it. The cast requires the cached value to be a
            // Long.
            if(ThreadCache.get("reserveHighHotTransId") == null) {
            	ReserveRecordHandler.batchReserveRemoveByBillId(idSet);
            }else {
            	long transId = (long) ThreadCache.get("reserveHighHotTransId");
            	ThreadCache.remove("reserveHighHotTransId");
            	ReserveRecordHandler.batchReserveRemoveByBillId(idSet);
            	ThreadCache.put("reserveHighHotTransId", transId);
            }
            
            // The batch path uses strategy-grouped reservation (reserveForStrategy) for detail
            // schemes, unlike reserve, which goes entry by entry.
            result = batchEntryReserve(context);
            validateBillResult(result);

            //需要保存时，直接保存结果
            if(needSaveResult){
                try {
                    handleBillResult(result, context);
                    isTryFlag = false;
                }catch (Exception e){
                    //最多尝试5次
                    if(++tryCount > 4){
                        isTryFlag = false;
                        throw e;
                    }
                }
            }else {
                //不保存预留结果
                isTryFlag = false;
            }
        }

        return result;
    }

    /**
     * 预留单据内容
     *
     * @param context 预留运行时上下文
     * @return 预留结果
     */
    private static BillReserveResult reserve(ReserveContext context) {
        BillReserveResult result;
        // Handler types "4" and "6" are reserved as a suit through ReserveForSuit; every other
        // value takes the per-entry path. batchEntryReserve uses the same codes.
        String billResultHandler = context.getSchemeResultHandlerType();
        switch (billResultHandler){
            case "4":
            case "6":
                try (TraceSpan reserveForSuitSpan = Tracer.create("ReserveHelper", "reserveForSuit")){
                    result = ReserveForSuit.reserve(context);
                } break;
            default: //明细预留
                try (TraceSpan reserveForEntryListSpan = Tracer.create("ReserveHelper", "reserveForEntryList")){
                    result = reserveForEntryList(context);
                } break;
        }
        // 记录方案的供需差异处理方式及结果处理类型
        result.setSupDiff(context.getScheme().getString("supdiff"));
        result.setBillResultHandler(billResultHandler);
        return result;
    }

    /**
     * 单据预留（按策略批量处理分录）
     *
     * @param context
     * @return 预留结果
     */
    private static BillReserveResult batchEntryReserve(ReserveContext context) {
        BillReserveResult result;
        // Same dispatch as reserve. The only difference is that the default branch goes through
        // reserveForStrategy instead of reserveForEntryList.
        String billResultHandler = context.getSchemeResultHandlerType();
        switch (billResultHandler) {
            case "4":
            case "6":
                try (TraceSpan reserveForSuitSpan = Tracer.create("ReserveHelper", "reserveForSuit")) {
                    result = ReserveForSuit.reserve(context);
                }
                break;
            default: //明细预留
                try (TraceSpan reserveForEntryListSpan = Tracer.create("ReserveHelper", "reserveForStrategy")) {
                    result = reserveForStrategy(context);
                }
                break;
        }
        // 记录方案的供需差异处理方式及结果处理类型
        result.setSupDiff(context.getScheme().getString("supdiff"));
        result.setBillResultHandler(billResultHandler);
        return result;
    }

    /**
     * (单据)明细分录预留
     *
     * @param context 预留运行时上下文
     * @return 单据预留结果
     */
    private static BillReserveResult reserveForEntryList(ReserveContext context) {
        // The result object comes from the context, and the entry results are appended to the list
        // it already holds.
        BillReserveResult result = context.getCurBillResult();
        DynamicObjectCollection requestEntryList = context.getRequestEntryList();
        result.setBillId(context.getRequestBillId());
        // 分录预留结果集合
        List<EntryReserveResult> entryReserveResultList = result.getEntryResultList();
        // Entries are reserved one at a time in collection order. Each entry runs through every
        // usable strategy independently inside reserveEntry.
        for (int i = 0; i < requestEntryList.size(); i++) {
            DynamicObject requestEntry = requestEntryList.get(i);
            EntryReserveResult entryResult;
            try (TraceSpan entrySpan = Tracer.create("ReserveHelper", "reserveEntry")){
                entryResult = reserveEntry(context, requestEntry);
                entryReserveResultList.add(entryResult);
            }
        }
        return result;
    }

    /**
     * (单据)明细分录预留(按策略循环)
     *
     * @param context
     * @return 预留结果
     */
    private static BillReserveResult reserveForStrategy(ReserveContext context) {
        BillReserveResult result = context.getCurBillResult();
        result.setBillId(context.getRequestBillId());
        // Reads the scheme's strategy rows. After getStrategyToEntriesMap runs, their "strategy"
        // values are replaced with fully loaded strategy objects.
        DynamicObjectCollection strategyList = context.getScheme().getDynamicObjectCollection("strategy_entry");
        // 分录预留结果集合
        List<EntryReserveResult> entryReserveResultList = result.getEntryResultList();
        //按策略分录顺序号排序
        DynamicObjectCollection orderStrategyCollection = SchemeHelper.sortCollectionByField(strategyList, "strategy_seq");

        //按策略分组，策略可以过滤出多个分录
        Map<Object, List<RequestBillEntryParam>> strategyToEntrysMap =
                getStrategyToEntriesMap(context.getRequestBillEntryParams(), orderStrategyCollection);

        //以分录为维度记录预留结果，后执行的策略结果覆盖先前结果
        Map<Object, EntryReserveResult> entryResultMap = new HashMap<>();
        for (DynamicObject orderStrategy : orderStrategyCollection) {
            DynamicObject strategy = orderStrategy.getDynamicObject("strategy");

            // The grouping map has a key for each strategy row, so the lookup is not null here. A
            // strategy whose filter matched no entry is skipped, including its aggregate check.
            List<RequestBillEntryParam> entryParams = strategyToEntrysMap.get(strategy.getPkValue());
            //没有分录
            if (entryParams.isEmpty()) {
                continue;
            }

            // Runs before the strategy executes. A throw here aborts the whole bill, not only this
            // strategy.
            checkAggregateConfig(context, strategy);

            // The engine reserves the whole group at once; each entry's outcome is then read back
            // from its RequestBillEntryParam.
            reserveStrategyEntrys(context, entryParams, strategy);

            for (RequestBillEntryParam entryParam : entryParams) {
                entryResultMap.put(entryParam.getPkvalue(), entryParam.getResult());
            }
        }

        // Replaces the result list with the map's values. HashMap order is not entry order, which
        // is why getReserveMsg sorts by seq before building messages.
        entryReserveResultList.clear();
        entryReserveResultList.addAll(entryResultMap.values());
        return result;
    }

    /**
     * 总量预留维度检查
     * @param context
     * @param strategy
     */
    public static void checkAggregateConfig(ReserveContext context, DynamicObject strategy){
        // The compare types that count as a supply-demand match for an aggregate dimension.
        List<String> compareList = new ArrayList<>(Arrays.asList("=", "A", "F"));
        //策略按规则循环，忽略预计入规则，规则里必须包含所有总量预留维度
        if (context.isAggregate() && !context.getScheme().getBoolean("aggregate")) {
            boolean allFind = true;
            StringBuilder errSb = new StringBuilder();
            errSb.append(strategy.getString("number")).append('.');
            DynamicObjectCollection ruleList = strategy.getDynamicObjectCollection("rule_entry");
            // Rules are read through StrategyEngine.getRuleMap rather than iterating the rule rows
            // directly.
            Map<Object, DynamicObject> ruleMap = StrategyEngine.getRuleMap(ruleList);
            for (DynamicObject rule : ruleMap.values()) {
                // Predict rules are exempt, so only the non-predict rules must cover every
                // aggregate field.
                if(rule.getBoolean("ispredict")){
                    continue;
                }
                DynamicObjectCollection ruleEntryList = rule.getDynamicObjectCollection("rule_entry");
                errSb.append(rule.getString("number")).append(": ");
                // A field counts as covered when some row of the rule has a listed compare type
                // and its std_inv_col_no equals the field name exactly.
                for (String field : context.getAggregateField()) {
                    boolean isFind = false;
                    for (DynamicObject ruleRow : ruleEntryList) {
                        if (compareList.contains(ruleRow.getString("compare_type")) && field.equals(ruleRow.getString("std_inv_col_no"))) {
                            isFind = true;
                            break;
                        }
                    }
                    if (!isFind) {
                        // The message text builds up as the strategy number, then each rule number
                        // followed by its missing fields. With aggregate fields [material, org]
                        // and rule R1 matching only material, the text reads "<strategy>.R1: org,
                        // ".
                        errSb.append(field).append(", ");
                        allFind = false;
                    }
                }

                // Throws at the end of the first rule that misses any field, so later rules are
                // not reported.
                if(!allFind){
                    throw new KDBizException(String.format(ResManager.loadKDString("预留失败，预留规则没有配置总量预留维度的供需匹配关系：%1$s请检查预留方案.预留策略.非预计入预留规则。",
                            "ReserveHelper_0", "mpscmm-mscommon-reserve", new Object[0]) , errSb.toString()));
                }
            }
        }
    }

    /**
     * (单据)明细分录预留，循环规则
     * @param context
     * @param entryParams
     * @param strategy
     */
    private static void reserveStrategyEntrys(ReserveContext context,
            List<RequestBillEntryParam> entryParams, DynamicObject strategy) {
        StrategyEngine.execute(context, entryParams, strategy);
    }

    /**
     * 按策略的分录过滤表达式对分录分组
     * @param billEntryParams 预留分录
     * @param orderStrategyCollection 方案策略集合
     * @return
     */
    public static Map<Object, List<RequestBillEntryParam>> getStrategyToEntriesMap(List<RequestBillEntryParam> billEntryParams,
            DynamicObjectCollection orderStrategyCollection) {
        //策略的预留分录，相当于策略分组，同一个策略id是一组
        Map<Object, List<RequestBillEntryParam>> strategyToEntriesMap = new HashMap<>();

        //根据策略的分录过滤表达式，找出匹配的分录
        if (orderStrategyCollection.size() > 0) {
            // Loads all strategies with one cache call instead of one per row.
            Map<Object, DynamicObject> strategyMap = getStrategyMap(orderStrategyCollection);
            for (int i = 0; i < orderStrategyCollection.size(); i++) {
                DynamicObject orderStrategyCol = orderStrategyCollection.get(i);
                DynamicObject strategy = strategyMap.get(orderStrategyCol.getDynamicObject("strategy").getPkValue());
                // Writes the loaded strategy back into the caller's row. reserveForStrategy then
                // reads the filter and rules from the loaded object.
                orderStrategyCol.set("strategy", strategy);

                // The entry filter expression is evaluated against each entry's bill entry. One
                // entry can end up in several strategy groups, and an empty collection gives an
                // empty map.
                String strategyFilter = strategy.getString("filter_value_tag");
                List<RequestBillEntryParam> strategyToEntries = new ArrayList<>(billEntryParams.size());
                for (RequestBillEntryParam entryParam : billEntryParams) {
                    if (FilterParser.execExcelFormulaHasNoEntry(strategyFilter, entryParam.getBillEntry())) {
                        strategyToEntries.add(entryParam);
                    }
                }
                // Keyed by strategy pk. If the same strategy appears in two rows, the later list
                // replaces the earlier one; it is built from the same filter.
                strategyToEntriesMap.put(strategy.getPkValue(), strategyToEntries);
            }
        }
        return strategyToEntriesMap;
    }

    /**
     * 批量加载策略
     * @param orderStrategyCollection 方案策略集合
     * @return
     */
    public static Map<Object, DynamicObject> getStrategyMap(DynamicObjectCollection orderStrategyCollection) {
        // Takes the entity name from the first row, so the collection must be non-empty and all
        // rows must share that strategy type. The caller checks the size before calling.
        String entityName = orderStrategyCollection.get(0).getDynamicObject("strategy").getDynamicObjectType().getName();
        Object[] idArray = new Object[orderStrategyCollection.size()];
        for (int i = 0; i < orderStrategyCollection.size(); i++) {
            DynamicObject orderStrategyCol = orderStrategyCollection.get(i);
            DynamicObject strategy = orderStrategyCol.getDynamicObject("strategy");
            idArray[i] = strategy.getPkValue();
        }
        // The returned map is keyed by strategy pk, which is how getStrategyToEntriesMap looks
        // each one up.
        return BusinessDataServiceHelper.loadFromCache(idArray, entityName);
    }

    /**
     * （单据）处理预留结果类型，部分成功与失败
     * @param result
     */
    public static void validateBillResult(BillReserveResult result) {
        List<EntryReserveResult> entryReserveResultList = result.getEntryResultList();
        // Only full and partial successes are counted; any other type counts as failure.
        int fullSuccessCount = 0, partSuccessCount = 0;
        for (int i = 0; i < entryReserveResultList.size(); i++) {
            if (ReserveResultType.FullSuccess == entryReserveResultList.get(i).getReserveResultType()) {
                fullSuccessCount++;
            } else if (ReserveResultType.PartSuccess == entryReserveResultList.get(i).getReserveResultType()) {
                partSuccessCount++;
            }
        }

        //完全未预留
        if (0 == fullSuccessCount && 0 == partSuccessCount) {
            result.setReserveResultType(ReserveResultType.Failed);
        } else if (fullSuccessCount != entryReserveResultList.size()) {
            result.setErrorMsg("");
            result.setReserveResultType(ReserveResultType.PartSuccess);
        } else {
            result.setReserveResultType(ReserveResultType.FullSuccess);
            result.setErrorMsg("");
        }
    }

    public static void handleBillResult(BillReserveResult result, ReserveContext context){
        // The default handler always runs, and the plugin handler runs after it only when
        // "custom_result_plugin" is set. Both receive the same result and context.
        boolean usePlugin = context.getScheme().getBoolean("custom_result_plugin");
        //默认结果处理
        BillResultHandlerFactory.getDefaultResultHandler(context).handle(result, context);
        //结果处理插件
        if(usePlugin){
            BillResultHandlerFactory.getResultHandlerPlugin(context).handle(result, context);
        }
    }

    /**
     * 明细分录预留
     *
     * @param context      预留运行时上下文
     * @param requestEntry 需求单据明细数据动态类型
     * @return 预留结果
     */
    public static EntryReserveResult reserveEntry(ReserveContext context, DynamicObject requestEntry) {
        // Strategies are tried in strategy_seq order, each reloaded from cache so its rules are
        // present.
        DynamicObjectCollection strategyList = context.getScheme().getDynamicObjectCollection("strategy_entry");
        DynamicObjectCollection orderStrategyCollection = SchemeHelper.sortCollectionByField(strategyList, "strategy_seq");
        EntryReserveResult entryResult = new EntryReserveResult();
        //查找策略进行预留
        for (int i = 0; i < orderStrategyCollection.size(); i++) {
            DynamicObject strategy = orderStrategyCollection.get(i).getDynamicObject("strategy");
            strategy = BusinessDataServiceHelper.loadSingleFromCache(strategy.getPkValue(), strategy.getDynamicObjectType().getName());
            //判断策略是否适用于当前单据
            if(StrategyHelper.isUsable(strategy, context.getRequestBill())){
                EntryReserveResult entryStrategyResult = StrategyEngine.execute(context, strategy, requestEntry);
                //保留更好的预留结果
                if(entryResult == null ||
                    (ReserveResultType.FullSuccess == entryStrategyResult.getReserveResultType()
                            && ReserveResultType.FullSuccess != entryResult.getReserveResultType())
                        || (ReserveResultType.PartSuccess == entryStrategyResult.getReserveResultType()
                        && ReserveResultType.Failed == entryResult.getReserveResultType())){
                    entryResult = entryStrategyResult;
                }
                //完全成功后，其他策略无意义
                if(ReserveResultType.FullSuccess == entryResult.getReserveResultType()){
                    break;
                }
            }
        }
        //设置分录预留标识
        entryResult.setEntryId(context.getEntryId(requestEntry));
        entryResult.setSeq(requestEntry.getInt("seq"));
        return entryResult;
    }

    /**
     * 获取botp上游路径（单据维度）
     */
    @Deprecated
    public static Map<Object, List<Object>> getBotpUpPath4BillIds(String entityNumber, String entryKey, Long[] entryIds) {
        // Bill-level variant. The map keys and values are bill ids rather than entry ids.
        return getBotpUpPath(entityNumber, entryKey, entryIds, true);
    }

    /**
     * 根据分录获取botp UpPath
     */
    @Deprecated
    public static Map<Object, List<Object>> getBotpUpPath4EntryId(String entityNumber, String entryKey, Long[] entryIds) {
        return getBotpUpPath(entityNumber, entryKey, entryIds, false);
    }

    /**
     * 根据分录获取botp UpPath
     */
    public static Map<Object, List<Object>> getBotpUpPath4EntryId(String entityNumber, String entryKey, Long[] entryIds, Long[] billIds) {
        return getBotpUpPath(entityNumber, entryKey, entryIds, billIds, false);
    }

    /**
     * @param isBillIdPath true为单据维度上游bill，false为分录维度上游entry
     * @return map=[当前单据，上游单据]
     */
    @Deprecated
    private static Map<Object, List<Object>> getBotpUpPath(String entityNumber, String entryKey, Long[] entryIds, boolean isBillIdPath) {
        // Each returned row becomes one map entry. Its key is the row's own bill or entry id, and
        // its value is the ids of every node that findAllSourceNodes returns. Rows sharing a key
        // overwrite one another, so the last row wins.
        List<BFRowLinkUpNode> rows = BFTrackerServiceHelper.loadLinkUpNodes(entityNumber, entryKey, entryIds);
        Map<Object, List<Object>> map = new HashMap<>(rows.size());

        for (BFRowLinkUpNode row : rows) {
            List<BFRowLinkUpNode> nodes = row.findAllSourceNodes();
            List<Object> ids = new ArrayList<>(nodes.size());
            for (BFRowLinkUpNode node : nodes) {
                ids.add(getNodeId(node, isBillIdPath));
            }
            map.put(getNodeId(row, isBillIdPath), ids);
        }

        return map;
    }

    private static Map<Object, List<Object>> getBotpUpPath(String entityNumber, String entryKey, Long[] entryIds, Long[] billIds, boolean isBillIdPath) {
        // Same mapping as the deprecated overload, but bill ids are also passed to the tracker
        // together with a default OperateOption.
        List<BFRowLinkUpNode> rows = BFTrackerServiceHelper.loadLinkUpNodes(entityNumber, entryKey, billIds, entryIds, OperateOption.create());
        Map<Object, List<Object>> map = new HashMap<>(rows.size());

        for (BFRowLinkUpNode row : rows) {
            List<BFRowLinkUpNode> nodes = row.findAllSourceNodes();
            List<Object> ids = new ArrayList<>(nodes.size());
            for (BFRowLinkUpNode node : nodes) {
                ids.add(getNodeId(node, isBillIdPath));
            }
            map.put(getNodeId(row, isBillIdPath), ids);
        }

        return map;
    }

    /**
     * 根据单据id获取上游单据id（包含自身id）
     *
     * @param billName
     * @param idArr
     * @return
     */
    public static Set<Object> getBotpLinkBillIds(String billName, Long[] idArr) {
        Set<Object> ids = new HashSet<>(16);

        // Gathers source bill ids across every source entity type returned, then adds the input
        // ids themselves. The set therefore always contains the inputs, even when there is no
        // upstream.
        Map<String, HashSet<Long>> srcBills = BFTrackerServiceHelper.findSourceBills(billName, idArr);
        for (HashSet<Long> srcId : srcBills.values()) {
            ids.addAll(srcId);
        }
        ids.addAll(Arrays.asList(idArr));
        return ids;
    }

    private static Object getNodeId(BFRowLinkUpNode node, boolean isBillIdPath) {
        // Chooses the bill id or the entry id of the node's row id, depending on which level the
        // caller asked for.
        return isBillIdPath ? node.getRowId().getBillId() : node.getRowId().getEntryId();
    }

    public static void showColsTreePage(IFormView formView, IFormPlugin formPlugin, String entityNumber, String key) {
        // Builds the entity's property tree with entry keys as prefixes and serialises it to JSON
        // for the column picker. The CloseCallBack carries key so the calling plugin can tell
        // which field the selection belongs to.
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setIncludeEntryEntityAsKeyPrefix(true);
        TreeNode node = FormTreeBuilder.buildDynamicPropertyTree(type, option);
        SelectParams params = new SelectParams();
        params.setJsonTree(SerializationUtils.toJsonString(node));

        FormShowParameter fp = FormUtil.readyColsTreePage(params, new CloseCallBack(formPlugin, key));
        formView.showForm(fp);
    }


    /**
     * @param algoKey      用于标记dataset
     * @param objIdMap     <fromId,<id>>
     * @param objSelectMap <fromId,select>
     * @return 返回dataset
     */
    public static DataSet queryObjData(String algoKey, Map<String, Set<Object>> objIdMap, Map<String, String> objSelectMap) {
        // One OrmInput is built for each form id in objSelectMap that has a non-empty id set in
        // objIdMap; forms without ids are skipped.
        List<OrmInput> ormList = new ArrayList<>(objSelectMap.size());

        //获取对象数据
        for (Map.Entry<String, String> selectEntry : objSelectMap.entrySet()) {
            String formId = selectEntry.getKey();
            String selectField = selectEntry.getValue();
            Set<Object> ids = objIdMap.get(formId);
            if (ids == null || ids.isEmpty()) {
                continue;
            }
            OrmInput orm = new OrmInput(algoKey, formId, selectField,
                    new QFilter("id", "in", ids).toArray());
            ormList.add(orm);
        }

        if (ormList.isEmpty()) {
            // Returns null rather than an empty DataSet when no form had ids, so callers must
            // check for null.
            return null;
        }

        Algo algo = Algo.create(algoKey);
        return algo.createDataSet(ormList.toArray(new OrmInput[ormList.size()]));
    }

    /**
     * 获取源单位与目标单位换算率
     *
     * @param materialDyc
     * @param srcUnitDyc
     * @param desUnitDyc
     * @return
     */
    public static BigDecimal getUnitRateConv(DynamicObject materialDyc, DynamicObject srcUnitDyc, DynamicObject desUnitDyc) {
        // Returns zero when any argument is null, when no conversion exists, or when its numerator
        // is 0. Returns one for the same unit.
        BigDecimal unitRate = BigDecimal.ZERO;
        if (materialDyc == null || srcUnitDyc == null || desUnitDyc == null) {
            return unitRate;
        }
        Long srcUnitId = (Long) srcUnitDyc.getPkValue(), desUnitId = (Long) desUnitDyc.getPkValue();
        if (srcUnitId.longValue() == desUnitId.longValue()) {
            unitRate = BigDecimal.ONE;
        } else {
            DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) materialDyc.getPkValue(), srcUnitId, desUnitId);
            if (muConv != null && muConv.getInt("numerator") != 0) {
                // numerator/denominator at scale 10 with rounding mode 4 (ROUND_HALF_UP). For
                // example, 1/3 gives 0.3333333333 and 2/3 gives 0.6666666667. The pk casts require
                // Long ids.
                unitRate = (new BigDecimal(muConv.getInt("numerator"))).divide(new BigDecimal(muConv.getInt("denominator")), 10, 4);
            }
        }
        return unitRate;
    }

    /**
     * <目标字段, 源字段/默认值>
     * @return
     */
    public static Map<String,Object> getBalDefaultMap() {
        // Maps target field "id" to source field "id"; the value names a source field.
        Map<String,Object> fieldCloneMap = new HashMap<>(8);
        fieldCloneMap.put("id","id");
        return fieldCloneMap;
    }

    /**
     * <目标字段, 源字段/默认值>
     * @return
     */
    public static Map<String,Object> getBillDefaultMap() {
        // Fills each listed field with the default value 0L instead of naming a source field.
        Map<String,Object> fieldCloneMap = new HashMap<>(8);
        fieldCloneMap.put("sale_org",0L);
        fieldCloneMap.put("sale_dept",0L);
        fieldCloneMap.put("customer",0L);
        fieldCloneMap.put("sale_operator",0L);
        fieldCloneMap.put("bill_entry",0L);
        return fieldCloneMap;
    }

    /** 针对基础资料的值，直接取其pk   */
    public static Object getProValue(String targetField, DynamicObject requestBill, DynamicObject requestEntry) {
        // When the resolved value is base data (a DynamicObject), its pk is returned instead of
        // the object.
        Object value = ReserveHelper.getSpiltValue(targetField, requestBill, requestEntry);

        if(value instanceof DynamicObject){
            value = ((DynamicObject)value).getPkValue();
        }
        return value;
    }

    public static Object getSpiltValue(String targetField, DynamicObject requestBill, DynamicObject requestEntry) {
        Object value = null;
        // Splits a dotted field path. For example, "bill_entry.material.number" is read as
        // requestEntry.get("material").get("number"). The first segment only names the entry and
        // is never read.
        String[] spilt = targetField.split("\\.");

        if(spilt.length == 1){
            // A single segment is read from the bill header and returned directly, so header
            // values are not unwrapped from OrmLocaleValue.
            return requestBill.get(spilt[0]);
        }else {
            for (int i = 1; i < spilt.length; i ++){
                if(i == 1){
                    // With more than one segment, requestEntry must not be null. Each segment
                    // after the second requires the previous value to be a DynamicObject.
                    value = requestEntry.get(spilt[i]);
                }else {
                    if(value == null){
                        //中间值为空时直接返回
                        return value;
                    }
                    value = ((DynamicObject)value).get(spilt[i]);
                }
            }
        }

        // Multi-language values are reduced to the text for the current locale.
        if(value instanceof OrmLocaleValue){
            value = ((OrmLocaleValue)value).getLocaleValue();
        }

        return value;
    }

    /**
     * 判断是否为预计入预留
     * @param formIds 业务对象
     * @return
     */
    public static Map<String,Boolean> getIsPredictMap(Collection<String> formIds){
        // Loads entity-object metadata for the given form ids. A form maps to true, meaning
        // predict reservation, unless its modeltype is "BalanceModel". Ids not found are absent
        // from the map.
        Map<Object, DynamicObject> objMaps = BusinessDataServiceHelper.loadFromCache("bos_entityobject", "id,modeltype", new QFilter("id", "in", formIds).toArray());
        Map<String,Boolean> isPredictMap = new HashMap<>(objMaps.size());
        for(DynamicObject obj : objMaps.values()){
            String modelType = obj.getString("modeltype");
            isPredictMap.put(obj.getString("id"), !"BalanceModel".equals(modelType));
        }
        return isPredictMap;
    }

    /**
     * 过滤校验预留单据
     * 若来源单据已存在预留记录，不允许再次预留
     * @param formId
     * @param reserveBills
     * @return
     */
    public static DynamicObject[] filterValidateReserveBills(String formId, DynamicObject[] reserveBills){
        //当前来源单据预留
        Set<Long> srcBillIds = new HashSet<>(16);
        // Collects the bills' pks, which are cast to Long, for a single upstream lookup.
        Set<Long> reserveBillIdsSet = new HashSet<>(16);
        for(DynamicObject reserveBill : reserveBills){
            Long pkValue = (Long) reserveBill.getPkValue();
            reserveBillIdsSet.add(pkValue);
        }
        Map<Long, Set<Long>> srcIdsMap = getSrcBotpIds(formId, reserveBillIdsSet.toArray(new Long[reserveBillIdsSet.size()]));
        for(Set<Long> srcIds : srcIdsMap.values()){
            srcBillIds.addAll(srcIds);
        }
        // If no bill has any upstream bill, every bill is kept.
        if(srcBillIds.isEmpty()){
            return reserveBills;
        }
        //若来源单据已存在预留记录，不允许再次预留
        QFilter reF = new QFilter("bill_id", "in", srcBillIds);
        reF = reF.and(new QFilter("base_qty", ">", BigDecimal.ZERO));
        DynamicObjectCollection reserveRecords = QueryServiceHelper.query("msmod_reserve_record", "bill_id", reF.toArray());
        Set<Long> reserveBillIds = new HashSet<>(16);
        for(DynamicObject	reserveRecord : reserveRecords){
            reserveBillIds.add(reserveRecord.getLong("bill_id"));
        }
        if(reserveBillIds.isEmpty()){
            return reserveBills;
        }
        List<DynamicObject> resBillDynamic = new ArrayList<>(reserveRecords.size());
        // A bill without upstream ids is kept. A bill is dropped when any of its upstream ids has
        // a record. For example, a bill with upstream ids {10, 11} and records on {11} is dropped.
        for(DynamicObject reserveBill : reserveBills){
            Long pkValue = (Long) reserveBill.getPkValue();
            Set<Long> srcIds = srcIdsMap.get(pkValue);
            if(srcIds == null || srcIds.isEmpty()){
                resBillDynamic.add(reserveBill);
                continue;
            }
            logger.info("来源单据id为：" + srcIds);
            logger.info("预留记录单据id为：" + reserveBillIds);
            // removeAll returns true when at least one id was removed, meaning an overlap. It also
            // trims the set held in srcIdsMap.
            if(srcIds.removeAll(reserveBillIds)){
                //上游单据存在预留记录,不允许再次预留
                logger.info("上游单据已存在预留记录，不允许继续预留");
            }else {
                resBillDynamic.add(reserveBill);
            }
        }
        return resBillDynamic.toArray(new DynamicObject[resBillDynamic.size()]);
    }

    /**
     * 获取BOTP上游单据pk
     * @param formId
     * @param billIds
     * @return
     */
    public static Map<Long, Set<Long>> getSrcBotpIds(String formId, Long[] billIds){
        Map<Long, Set<Long>> srcBillIds = new HashMap<>(16);
        // Loads the link-up node for each bill; the false flag is passed through unchanged. Each
        // bill id maps to the bill ids of all its source nodes.
        Map<Long, BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadBillLinkUpNodes(formId, billIds, false);
        for(Map.Entry<Long, BFRowLinkUpNode> UpNode : linkUpNodes.entrySet()){
            List<BFRowLinkUpNode> srcNodes = UpNode.getValue().findAllSourceNodes();
            Set<Long> ids = new HashSet<>(srcNodes.size());
            for (BFRowLinkUpNode row : srcNodes) {
                ids.add(row.getRowId().getBillId());
            }
            srcBillIds.put(UpNode.getKey(), ids);
        }
        return srcBillIds;
    }

    /**校验上游单据是否已存在预留记录*/
    public static String checkBOTPExitReserveRecord(String billName, long billId) {
        // The lookup includes the bill itself, so its own id is removed before querying. This way
        // only upstream records are reported.
        Set<Object> srcIds = ReserveHelper.getBotpLinkBillIds(billName, new Long[]{billId});
        Iterator it = srcIds.iterator();
        while (it.hasNext()){
            // Unboxes each Long for comparison with the primitive billId.
            if(billId == ((Long)it.next())){
                it.remove();
            }
        }
        QFilter recordFilter = new QFilter("bill_id", "in", srcIds);
        recordFilter = recordFilter.and(new QFilter("base_qty", ">", BigDecimal.ZERO));
        // Only records with a positive base_qty count, and only their bill numbers are read.
        DataSet recordDataSet = QueryServiceHelper.queryDataSet("ReserveHelper:checkBOTPExitReserveRecord", "msmod_reserve_record", "bill_no", recordFilter.toArray(), null);
        String exitReserveRecordMsg = null;
        StringBuilder upperBillNoSb = new StringBuilder();
        // The set removes duplicate numbers when one upstream bill has several records.
        Set<String> billNoSet = new HashSet<>(16);
        while(recordDataSet.hasNext()){
            String bill_no = recordDataSet.next().getString("bill_no");
            billNoSet.add(bill_no);
        }
        recordDataSet.close();
        for(String billNo : billNoSet){
            upperBillNoSb.append(billNo).append(',');
        }
        // Returns null when no record exists. Otherwise the numbers are joined with commas, the
        // trailing comma is dropped, and the result fills %s. For example, {A, B} gives "A,B", in
        // HashSet order.
        if(upperBillNoSb.length() > 0){
            exitReserveRecordMsg = String.format(getBOTPExitRecordErrMsg(), upperBillNoSb.deleteCharAt(upperBillNoSb.length() - 1));
        }

        return exitReserveRecordMsg;
    }

    private static String getBOTPExitRecordErrMsg() {
        return ResManager.loadKDString("当前单据的上游单据%s存在预留记录，不允许重复预留。", "ManualReserveMainPlugin_15", "mpscmm-mscommon-reserve", new Object[0]);
    }

    /** 过滤不存在上游的单据 */
    public static Set<Long> filterNoBOTPReserveBill(String billName, Set<Long> billIdSet) {
        //当前来源单据预留
        Set<Long> srcBillIds = new HashSet<>(16);
        // Uses the same upstream lookup as filterValidateReserveBills, across all given bills.
        Map<Long, Set<Long>> srcIdsMap = getSrcBotpIds(billName, billIdSet.toArray(new Long[billIdSet.size()]));
        for(Set<Long> srcIds : srcIdsMap.values()){
            srcBillIds.addAll(srcIds);
        }
        //无上游单据时返回空集合
        if(srcBillIds.isEmpty()){
            // When no bill has upstream bills, a new empty set is returned rather than the input.
            return new HashSet<>(16);
        }
        // Unlike the other record checks, this query has no base_qty filter.
        QFilter reF = new QFilter("bill_id", "in", srcBillIds);
        DynamicObjectCollection reserveRecords = QueryServiceHelper.query("msmod_reserve_record", "bill_id", reF.toArray());
        //移除预留记录中的单据id
        for(DynamicObject	reserveRecord : reserveRecords){
            // Removes from the caller's own set any id equal to a record's bill_id, then returns
            // that same set instance.
            billIdSet.remove(reserveRecord.getLong("bill_id"));
        }
        return billIdSet;
    }

    /** 校验当前单据标准需求配置 */
    private static ColsMap getColsMapForAutoReserve(String billName){
        // Mapping between the bill and the standard request model. Without one, auto reserve
        // cannot read quantities at all.
        ColsMap colMap = ColsMapHelper.findBillColMap(billName, "msmod_std_request_bill");
        if (colMap == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未找到相应的预留映射配置：%1$s。", "ReserveContext_3" ,"mpscmm-mscommon-reserve",new Object[0]),
                    billName));
        }
        Map<String, String> balColMap = colMap.getBalColMap();
        // Base quantity and unit must both be mapped. When both are missing, the message lists
        // "bill_entry.base_qty,bill_entry.unit".
        List<String> mustSetFieldList = Arrays.asList("bill_entry.base_qty", "bill_entry.unit");
        StringBuilder sb = new StringBuilder();
        for (String field : mustSetFieldList) {
            if (balColMap.get(field) == null) {
                sb.append(field).append(",");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
            throw new KDBizException(String.format(ResManager.loadKDString("预留失败，%1$s没有配置，请检查预留需求单据的预留映射配置（预留需求模型）。",
                    "ReserveService_8",  "mpscmm-mscommon-reserve",new Object[0]), sb));
        }

        return colMap;
    }

    /**单据级别自动预留预测*/
    public static List<BillReserveResult> autoReservePredict(String billName, DynamicObject[] requestBillList) {
        List<BillReserveResult> resultList = new ArrayList<>(requestBillList.length);
        //1. 校验需求单据生成规则的“预留映射配置（预留需求模型）”下的基本数量、单位
        ColsMap colMap = getColsMapForAutoReserve(billName);

        //2. 校验方案配置
        //缓存全部单据类型的方案，减少查询
        Map<Object, DynamicObject> schemeMap = SchemeHelper.getAllSchemeByBillType(billName);
        Map<Long, DynamicObject> schemeBillMap = new HashMap<>(requestBillList.length);
        for(DynamicObject requestBill : requestBillList){
            schemeBillMap.put(requestBill.getLong("id"), SchemeHelper.getScheme(schemeMap, requestBill));
        }

        //总量预留参数
        Map<String, Object> aggregateCfg = ReserveAggregateHelper.getAggregateConfig();
        // Checked once for the whole batch. If aggregation is on but not initialised, every bill
        // is rejected before any reservation starts.
        if ((Boolean) aggregateCfg.get("isAggregate") && !(Boolean) aggregateCfg.get("isAggregateInit")) {
            throw new KDBizException(
                    ResManager.loadKDString("总量预留设置启用后未完成初始化，请进行初始化。", "ReserveHelper_1", "mpscmm-mscommon-reserve", new Object[0]));
        }

        for(DynamicObject requestBill : requestBillList){
            DynamicObject usableScheme = schemeBillMap.get(requestBill.getLong("id"));
            // Failures are handled per bill. A failing bill is only logged by stack trace and is
            // left out of resultList, so the list can be shorter than the input.
            try {
                if (usableScheme == null) {
                    throw new KDBizException(ResUtil.formatMsg(
                            ResManager.loadKDString("未找到合适预留方案，请先增加预留方案。", "ReserveContext_0", "mpscmm-mscommon-reserve", new Object[0]),
                            "ReserveContext_0", requestBill.getPkValue()));
                }

                // Runs without saving. The bill's existing records are still removed first inside
                // reserveSingleBillForBatch.
                BillReserveResult reserveResult = ReserveHelper.reserveSingleBillForBatch(requestBill, false, usableScheme, aggregateCfg);

                //完全成功时不返回分录结果
                if (ReserveResultType.FullSuccess == reserveResult.getReserveResultType()) {
                    // A full success keeps only the bill-level outcome.
                    reserveResult.setEntryResultList(null);
                } else {
                    Map<Long, DynamicObject> entryMap = getEntryMap(requestBill, colMap);

                    // For each entry without an error, reservedQty is set to the required base
                    // quantity and reservedQty2nd to the absolute shortfall. For example, a need
                    // of 10 with 6 reserved gives 10 and 4. The lookup key is the bill id when
                    // material is mapped on the header.
                    List<EntryReserveResult> entryList = new ArrayList<>(reserveResult.getEntryResultList());
                    String baseQtyKey = colMap.getByBalCol(StdRequestBillConst.getEntryField("base_qty"));
                    for(EntryReserveResult entryResult : entryList){
                        String error = entryResult.getErrorMsg();
                        if(StringUtils.isBlank(error)){
                            Object entryId = entryResult.getEntryId();
                            DynamicObject entry = entryMap.get(entryId);
                            BigDecimal baseQty = ColsMapHelper.getMpingQty(entry, baseQtyKey);
                            BigDecimal reservedBaseQty = entryResult.getReservedBaseQty();
                            BigDecimal subQty = baseQty.subtract(reservedBaseQty).abs();
                            entryResult.setReservedQty(baseQty);
                            entryResult.setReservedQty2nd(subQty);
                        }
                        // Detailed inventory results are cleared from every entry, including
                        // entries with errors.
                        entryResult.setStdInvResultList(null);
                    }
                }
                resultList.add(reserveResult);
            }catch (Exception e){
                if(e.getStackTrace() != null){
                    logger.info(Arrays.toString(e.getStackTrace()));
                }
            }
        }
        return resultList;
    }

    /**获取预留结果msg*/
    private static List<String> getReserveMsg(BillReserveResult reserveResult, DynamicObject requestBill, ColsMap colMap, String entryMsg) {
        // Entries are looked up by entry id, or by bill id when material sits on the header.
        List<String> msgList = new ArrayList<>(16);
        Map<Long, DynamicObject> entryMap = getEntryMap(requestBill, colMap);

        List<EntryReserveResult> entryResultList = reserveResult.getEntryResultList();
        List<EntryReserveResult> entryList = new ArrayList<>(entryResultList);
        // Sorts a copy by seq, because reserveForStrategy fills the result list in HashMap order.
        entryList.sort(new Comparator<EntryReserveResult>() {
            @Override
            public int compare(EntryReserveResult o1, EntryReserveResult o2) {
                return o1.getSeq() - o2.getSeq();
            }
        });

        String materialKey = colMap.getByBalCol(StdRequestBillConst.getEntryField("material"));
        String baseQtyKey = colMap.getByBalCol(StdRequestBillConst.getEntryField("base_qty"));
        String billNoKey = colMap.getByBalCol("bill_no");
        // Without a material or base quantity mapping, no messages are built and an empty list is
        // returned.
        if(StringUtils.isEmpty(materialKey) || StringUtils.isEmpty(baseQtyKey)){
            return msgList;
        }

        String billNo = "";
        if(StringUtils.isNotEmpty(billNoKey)){
            billNo = requestBill.getString(billNoKey);
        }

        for(EntryReserveResult entryResult : entryList){
            String error = entryResult.getErrorMsg();
            // An entry's own error message is passed through as is, without quantity details.
            if(StringUtils.isNotBlank(error)){
                msgList.add(error);
                continue;
            }

            Object entryId = entryResult.getEntryId();
            DynamicObject entry = entryMap.get(entryId);
            DynamicObject material = (DynamicObject) getSpiltValue(materialKey, requestBill, entry);
            if(material != null){
                // Non-material base data such as a material sub-record is resolved through its
                // "masterid" to get the material's number and name.
                if(!"bd_material".equals(material.getDynamicObjectType().getName())){
                    material = material.getDynamicObject("masterid");
                }

                // Works on absolute values, so return-type negative quantities compare correctly.
                // For example, a need of -5 with 3 reserved gives 5, 3 and a difference of 2. A
                // difference of zero gives no message.
                BigDecimal baseQty = ColsMapHelper.getMpingQty(entry, baseQtyKey).abs();
                BigDecimal reservedBaseQty = entryResult.getReservedBaseQty().abs();
                BigDecimal subQty = baseQty.subtract(reservedBaseQty).abs();
                if(BigDecimal.ZERO.compareTo(subQty) == 0){
                    //差异为0时不提示
                    continue;
                }
                // The template's arguments are, in order: bill number, entry seq, material number,
                // material name, required quantity, reserved quantity and difference. An entry
                // with no material gives no message.
                msgList.add(String.format(entryMsg, billNo, entryResult.getSeq(), material.getString("number"), material.getString("name"),
                        baseQty.stripTrailingZeros().toPlainString(), reservedBaseQty.stripTrailingZeros().toPlainString(),
                        subQty.stripTrailingZeros().toPlainString()));
            }
        }
        return msgList;
    }

    private static Map<Long, DynamicObject> getEntryMap(DynamicObject requestBill, ColsMap colMap) {
        // The mapped material path shows where entries live. A single segment means the material
        // is on the header, and the bill is its own single entry.
        String matrial = colMap.getBalColMap().get("bill_entry.material");
        String[] materials = matrial.split("\\.");

        Map<Long, DynamicObject> entryMap = new HashMap<>(6);
        if(materials.length == 1){ //物料字段在单据头
            entryMap.put(requestBill.getLong("id"), requestBill);
        }else{
            //物料字段在分录
            String entryKey = colMap.getByBalCol("bill_entry");
            // The entry collection key comes from the mapping of "bill_entry", and each row is
            // keyed by its own id.
            DynamicObjectCollection entrys = requestBill.getDynamicObjectCollection(entryKey);
            for (DynamicObject entry : entrys) {
                entryMap.put(entry.getLong("id"), entry);
            }
        }
        return entryMap;
    }

    /**参数INV0007启用时，合并预留量*/
    public static void mergeQtyForHighHot(String barNumber, DynamicObjectCollection col){
        // Does nothing unless the INV0007 parameter is enabled, or when the collection is empty.
        if(!ReserveCommonHelper.getScmParam("INV0007")){
            return;
        }

        List<Long> invIdList = new ArrayList<>(col.size());
        Map<Long, DynamicObject> invMap = new HashMap<>(col.size());
        for(DynamicObject obj : col){
            invIdList.add(obj.getLong("id"));
            invMap.put(obj.getLong("id"), obj);
        }
        if(invIdList.size() == 0){
            return;
        }
        QFilter spFilter = new QFilter("invid", "in", invIdList);
        // Sums the base, main and secondary quantities per inventory id from msmod_reserve_bal_sp.
        // For example, two rows of 2 and 3 for one invid add 5.
        DataSet spDataSet = QueryServiceHelper.queryDataSet("getDetailInventoryAvbQty", "msmod_reserve_bal_sp", "invid,baseqty,qty,qty2nd", spFilter.toArray(), null);
        spDataSet = spDataSet.groupBy(new String[] {"invid"}).sum("baseqty").sum("qty").sum("qty2nd").finish();
        // Resolves the inventory columns that hold reserved quantities for this bill type.
        ColsMap colsMap = ColsMapHelper.findBillColMaps(barNumber, "msmod_std_inv_field");
        Map<String, String> balColMap = colsMap.getBalColMap();
        while (spDataSet.hasNext()) {
            // 返回每行数据
            Row row = spDataSet.next();
            long invId = row.getLong("invid");
            DynamicObject invObj = invMap.get(invId);
            if(invObj == null){
                continue;
            }
            // Null sums count as zero, so the existing value is kept.
            BigDecimal baseQty = row.getBigDecimal("baseqty") == null ? BigDecimal.ZERO : row.getBigDecimal("baseqty");
            BigDecimal qty = row.getBigDecimal("qty") == null ? BigDecimal.ZERO : row.getBigDecimal("qty");
            BigDecimal qty2nd = row.getBigDecimal("qty2nd") == null ? BigDecimal.ZERO : row.getBigDecimal("qty2nd");
            // The reserved base quantity is always updated, in place on the caller's objects. The
            // reserved main and secondary quantities are updated only when they are mapped.
            invObj.set(balColMap.get("reserve_base_qty"), invObj.getBigDecimal(balColMap.get("reserve_base_qty")).add(baseQty));
            if(balColMap.get("reserve_qty") != null){
                invObj.set(balColMap.get("reserve_qty"), invObj.getBigDecimal(balColMap.get("reserve_qty")).add(qty));
            }
            if(balColMap.get("reserve_qty2nd") != null){
                invObj.set(balColMap.get("reserve_qty2nd"), invObj.getBigDecimal(balColMap.get("reserve_qty2nd")).add(qty2nd));
            }
        }
        spDataSet.close();
    }

    /**单据级别自动预留*/
    public static OperationResult autoReserve(String billName, DynamicObject[] requestBillArray) {

        OperationResult result = new OperationResult();
        //1. 校验需求单据生成规则的“预留映射配置（预留需求模型）”下的基本数量、单位
        ColsMap colMap = getColsMapForAutoReserve(billName);

        //2. 校验方案配置
        List<String> showMsgList = new ArrayList<>();
        List<String> errMsgList = new ArrayList<>();
        //缓存全部单据类型的方案，减少查询
        Map<Object, DynamicObject> schemeMap = SchemeHelper.getAllSchemeByBillType(billName);
        Map<Long, DynamicObject> schemeBillMap = new HashMap<>(requestBillArray.length);
        for(DynamicObject requestBill : requestBillArray){
            schemeBillMap.put(requestBill.getLong("id"), SchemeHelper.getScheme(schemeMap, requestBill));
        }

        //总量预留参数
        Map<String, Object> aggregateCfg = ReserveAggregateHelper.getAggregateConfig();
        // One initialisation check for the batch. A failure throws before any bill is processed.
        if ((Boolean) aggregateCfg.get("isAggregate") && !(Boolean) aggregateCfg.get("isAggregateInit")) {
            throw new KDBizException(
                    ResManager.loadKDString("总量预留设置启用后未完成初始化，请进行初始化。", "ReserveHelper_1", "mpscmm-mscommon-reserve", new Object[0]));
        }

        for (DynamicObject requestBill : requestBillArray) {
            BillReserveResult reserveResult = null;
            DynamicObject usableScheme = schemeBillMap.get(requestBill.getLong("id"));
            try {
                if (usableScheme == null) {
                    throw new KDBizException(ResUtil.formatMsg(
                            ResManager.loadKDString("未找到合适预留方案，请先增加预留方案。", "ReserveContext_0", "mpscmm-mscommon-reserve", new Object[0]),
                            "ReserveContext_0", requestBill.getPkValue()));
                }
                // Reserves with saving and up to five save attempts, reusing the already-checked
                // aggregate configuration.
                reserveResult = ReserveHelper.reserveSingleBillForBatch(requestBill, true, usableScheme, aggregateCfg);

            }catch (Exception e){
                if(e.getStackTrace() != null){
                    logger.info(Arrays.toString(e.getStackTrace()));
                }
                // A failed bill marks the whole operation unsuccessful. If the scheme's supdiff is
                // ERRORMSG_OP, the failure is rethrown and the remaining bills are not processed.
                result.setSuccess(false);
                logger.info(result.getMessage());
                if(usableScheme != null){
                    String supDiff = usableScheme.getString("supdiff");
                    if(ReserveSpuDiff.ERRORMSG_OP.getValue().equals(supDiff)){
                        throw new KDBizException(e.getMessage());
                    }
                }
                // Otherwise the failure text is kept for the summary and the next bill is tried.
                showMsgList.add(e.getMessage());
                continue;
            }
            //处理预留结果
            dealResultForAutoReserve(result, colMap, showMsgList, errMsgList, requestBill, reserveResult);
        }
        // Messages are concatenated without separators. Success is set to true only when no
        // message was collected at all.
        if(showMsgList.size() > 0){
            StringBuilder showMsyStringBuilder = new StringBuilder();
            for(String s : showMsgList){
                showMsyStringBuilder.append(s);
            }
            //汇总提示信息
            result.setMessage(showMsyStringBuilder.toString());
        } else {
            result.setSuccess(true);
        }
        return result;
    }

    /**处理自动预留的结果*/
    private static void dealResultForAutoReserve(OperationResult result, ColsMap colMap, List<String> showMsgList,
            List<String> errMsgList, DynamicObject requestBill, BillReserveResult reserveResult) {
        // A null result means the bill already failed and was reported by the caller.
        if(reserveResult == null){
            return;
        }

        //总量预留配置相关的错误
        if(reserveResult.getErrorMsg()!=null&&reserveResult.getErrorMsg().contains("msmod_reserveaggre")){
            if( ReserveSpuDiff.ERRORMSG_OP.getValue().equals(reserveResult.getSupDiff())) {
                throw new KDBizException(reserveResult.getErrorMsg());
            }else {
                result.setSuccess(false);
                showMsgList.add(reserveResult.getErrorMsg());
                return;
            }
        }

        ReserveResultType resultType = reserveResult.getReserveResultType();
        if(ReserveResultType.FullSuccess == resultType){
            return;
        }

        // supdiff decides the template and the target list. SHOWMSG_NORESERVE and SHOWMSG_RESERVE
        // add to showMsgList, and ERRORMSG_OP adds to errMsgList. Any other value produces no
        // message.
        String supDiff = reserveResult.getSupDiff();
        try {
            if(ReserveSpuDiff.SHOWMSG_NORESERVE.getValue().equals(supDiff)){
                String entryMsg = ResManager.loadKDString(
                        "单据%1$s：分录%2$s，物料（%3$s 、%4$s）需求基本数量%5$s，可用基本数量%6$s，差异%7$s，整单预留处理失败。",
                        "MpsReserveService_4", "mpscmm-mscommon-reserve", new Object[0]);
                showMsgList.addAll(getReserveMsg(reserveResult, requestBill, colMap, entryMsg));
            }else if(ReserveSpuDiff.SHOWMSG_RESERVE.getValue().equals(supDiff)){
                String entryMsg = ResManager.loadKDString(
                        "单据%1$s：分录%2$s，物料（%3$s、%4$s）需求基本数量%5$s，已预留基本数量%6$s，差异%7$s",
                        "MpsReserveService_3", "mpscmm-mscommon-reserve", new Object[0]);
                showMsgList.addAll(getReserveMsg(reserveResult,requestBill, colMap, entryMsg));
            }else if(ReserveSpuDiff.ERRORMSG_OP.getValue().equals(supDiff)){
                String entryMsg = ResManager.loadKDString(
                        "单据%1$s：分录%2$s，物料（%3$s、%4$s）需求基本数量%5$s，可用基本数量%6$s，差异%7$s，整单预留处理失败。",
                        "MpsReserveService_4", "mpscmm-mscommon-reserve", new Object[0]);
                errMsgList.addAll(getReserveMsg(reserveResult,requestBill, colMap, entryMsg));
            }

        }catch(Exception qe){
            //生成提示信息时的异常作为错误信息
            errMsgList.add(qe.getMessage());
        }

        // errMsgList and showMsgList are shared across the whole batch. Once any error exists, the
        // throw carries every message collected so far, including those from earlier bills, and
        // processing stops.
        if(errMsgList.isEmpty() && showMsgList.isEmpty()){
            return;
        }else if(!errMsgList.isEmpty()){
            errMsgList.addAll(showMsgList);
            StringBuilder errMsyStringBuilder = new StringBuilder();
            for(String s : errMsgList){
                errMsyStringBuilder.append(s);
            }
            throw new KDBizException(errMsyStringBuilder.toString());
        }
    }
}
