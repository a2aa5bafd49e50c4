/*
 * Runs one reservation rule (msmod_reserve_inv_rule) against the supply and returns the rows that
 * can still be reserved. The supply is the real-time balance im_inv_realbalance, or the aggregate
 * msmod_reserveaggre when aggregate reservation is on and the scheme is an aggregate scheme. A
 * rule on predicted supply (ispredict) finds nothing, since no planned supply is mapped here.
 *
 * The filter is the rule's conditions translated through the supply's column map
 * (RuleParser.toQFilter), ANDed with the scheme filter of a total reservation and any extra filter
 * of the caller. Every column comes back under its standard-model name (msmod_std_inv_field):
 * id, entryid (the supply row or entry id), the mapped dimensions (org, materiel, warehouse,
 * owner, lotnum, baseunit, unit ...), the quantities baseqty, qty, qty2nd, the locked quantities
 * lockbaseqty, lockqty, lockqty2nd, and the available quantities avbbaseqty, avbqty, avbqty2nd
 * (quantity less locked, less the high-concurrency reserved quantities when INV0007 is on). An
 * aggregate row also has aggid (its id) and barobj, and every row has source_bal_obj, the form id
 * of the supply. Rows without available base quantity are dropped; the rest are ordered by
 * entryid.
 *
 * executeBatch builds one DataSet for several request entries: the OR of each entry's filter.
 * It also gives each entry its match conditions (RequestBillEntryParam.addMatch): material and base
 * unit of the default filter, and every rule row of compare type G, so that a handler can tell
 * which rows belong to which entry. All entries get the same match keys, each of them a column.
 */
package kd.mpscmm.msbd.reserve.business.strategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.reserve.business.ReserveCommonHelper;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam;
import kd.mpscmm.msbd.reserve.business.strategy.engine.parser.RuleParser;

import org.apache.commons.lang3.StringUtils;

public class RuleEngine {

    private static final Log logger = LogFactory.getLog(RuleEngine.class);

    /** 明细供应：即时库存余额 */
    public static final String DETAIL_SUPPLY = "im_inv_realbalance";

    /** 总量供应：总量预留表 */
    public static final String AGGREGATE_SUPPLY = "msmod_reserveaggre";

    private static final String ALGO_KEY = RuleEngine.class.getName();

    /** 规则比较符：保持与需求一致 */
    private static final String KEEP_SAME = "G";

    /**
     * Standard keys that are not plain dimension columns: the entry key, and the quantities that
     * are selected under their own aliases below.
     */
    public static final Set<String> NOT_DIM_KEYS = new HashSet<>(Arrays.asList("billentry", "baseqty", "qty",
            "qty2nd", "reserve_base_qty", "reserve_qty", "reserve_qty2nd"));

    /** Quantity keys that come back under their own name. */
    private static final Set<String> QTY_KEYS = new HashSet<>(Arrays.asList("baseqty", "qty", "qty2nd"));

    /** 数量标准字段 → 结果列 */
    private static final String[][] QTY_COLS = new String[][] {
            {"baseqty", "baseqty"}, {"qty", "qty"}, {"qty2nd", "qty2nd"},
            {"reserve_base_qty", "lockbaseqty"}, {"reserve_qty", "lockqty"}, {"reserve_qty2nd", "lockqty2nd"}};

    private RuleEngine() {
    }

    /**
     * 执行规则，查找一行需求分录的可用供应
     *
     * @param context      预留上下文
     * @param rule         预留规则
     * @param requestEntry 需求分录
     * @return 可用供应
     */
    public static DataSet execute(ReserveContext context, DynamicObject rule, DynamicObject requestEntry) {
        return execute(context, rule, requestEntry, null);
    }

    /**
     * 执行规则，查找一行需求分录的可用供应
     *
     * @param extraFilter 附加条件（例如套装预留的仓库、货主），可为空
     */
    public static DataSet execute(ReserveContext context, DynamicObject rule, DynamicObject requestEntry, QFilter extraFilter) {
        try (TraceSpan span = Tracer.create("RuleEngine", "execute")) {
            String supply = getSupplyFormId(context);
            Map<String, String> stdInv2Inv = getStdInv2Inv(context, supply);
            QFilter ruleFilter = RuleParser.toQFilter(rule, stdInv2Inv, context.getRequestBill(), requestEntry);
            return query(context, rule, supply, stdInv2Inv, ruleFilter, extraFilter, new LinkedHashMap<>(0));
        }
    }

    /**
     * 执行规则，查找多行需求分录的可用供应，并为每行分录准备匹配条件
     *
     * @param context     预留上下文
     * @param rule        预留规则
     * @param entryParams 需求分录参数
     * @return 可用供应；没有分录时为null
     */
    public static DataSet executeBatch(ReserveContext context, DynamicObject rule, List<RequestBillEntryParam> entryParams) {
        if (entryParams == null || entryParams.isEmpty()) {
            return null;
        }
        try (TraceSpan span = Tracer.create("RuleEngine", "executeBatch")) {
            String supply = getSupplyFormId(context);
            Map<String, String> stdInv2Inv = getStdInv2Inv(context, supply);
            DynamicObject requestBill = context.getRequestBill();
            // match column alias → supply property path, for the G rows read from nested paths
            Map<String, String> matchCols = new LinkedHashMap<>(8);
            List<DynamicObject> keepSameRows = getKeepSameRows(rule, stdInv2Inv, matchCols);

            QFilter filter = null;
            Set<String> filterTexts = new HashSet<>(entryParams.size());
            for (RequestBillEntryParam entryParam : entryParams) {
                DynamicObject requestEntry = entryParam.getBillEntry();
                QFilter entryFilter = RuleParser.toQFilter(rule, stdInv2Inv, requestBill, requestEntry);
                // Entries with the same conditions (same material, same lot ...) share one term.
                if (filterTexts.add(entryFilter.toString())) {
                    filter = filter == null ? entryFilter : filter.or(entryFilter);
                }
                addEntryMatchs(entryParam, stdInv2Inv, keepSameRows, requestBill);
            }
            return query(context, rule, supply, stdInv2Inv, filter, null, matchCols);
        }
    }

    /**
     * 供应单据：方案为总量预留且启用总量预留时为总量预留表，否则为即时库存余额
     */
    private static String getSupplyFormId(ReserveContext context) {
        DynamicObject scheme = context.getScheme();
        if (context.isAggregate() && scheme != null && scheme.getBoolean("aggregate")) {
            return AGGREGATE_SUPPLY;
        }
        return DETAIL_SUPPLY;
    }

    private static Map<String, String> getStdInv2Inv(ReserveContext context, String supply) {
        ColsMap colsMap = context.getSupColsMap(supply);
        if (colsMap == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("请检查预留映射配置（预留供应模型）：%1$s",
                    "RuleEngine_0", "mpscmm-mscommon-reserve"), supply));
        }
        return colsMap.getBalColMap();
    }

    /**
     * The rule rows whose value is taken from the request entry (compare type G). A row on a nested
     * path (warehouse.number) gets its own column, named with "_" for ".".
     */
    private static List<DynamicObject> getKeepSameRows(DynamicObject rule, Map<String, String> stdInv2Inv,
                                                       Map<String, String> matchCols) {
        List<DynamicObject> keepSameRows = new ArrayList<>(4);
        DynamicObjectCollection ruleRows = rule == null ? null : rule.getDynamicObjectCollection("rule_entry");
        if (ruleRows == null) {
            return keepSameRows;
        }
        for (DynamicObject ruleRow : ruleRows) {
            String stdField = ruleRow.getString("std_inv_col_no");
            if (!KEEP_SAME.equals(ruleRow.getString("compare_type")) || StringUtils.isBlank(stdField)
                    || StringUtils.isBlank(ruleRow.getString("require_bill_col_no"))) {
                continue;
            }
            String supplyPath = getSupplyPath(stdInv2Inv, stdField);
            // An unmapped field puts no condition on the supply (RuleRowParser), so it matches all;
            // so does a field that is no column of the result (the entry key, the lock quantities).
            if (supplyPath == null || (NOT_DIM_KEYS.contains(stdField) && !QTY_KEYS.contains(stdField))) {
                continue;
            }
            if (stdField.contains(".")) {
                matchCols.put(getMatchKey(stdField), supplyPath);
            }
            keepSameRows.add(ruleRow);
        }
        return keepSameRows;
    }

    private static void addEntryMatchs(RequestBillEntryParam entryParam, Map<String, String> stdInv2Inv,
                                       List<DynamicObject> keepSameRows, DynamicObject requestBill) {
        DynamicObject requestEntry = entryParam.getBillEntry();
        entryParam.clearEntryMatchs();
        // The default filter of RuleParser: material (when it is a bd_material) and base unit.
        if (stdInv2Inv.get("materiel") != null) {
            Object material = null;
            DynamicObject materialObj = getRef(requestEntry, "material");
            if (materialObj != null && "bd_material".equals(materialObj.getDynamicObjectType().getName())) {
                material = materialObj.getPkValue();
            }
            entryParam.addMatch("=", normalize(material), "materiel");
        }
        if (stdInv2Inv.get("baseunit") != null) {
            DynamicObject baseUnit = getRef(requestEntry, "base_unit");
            entryParam.addMatch("=", baseUnit == null ? null : normalize(baseUnit.getPkValue()), "baseunit");
        }
        for (DynamicObject ruleRow : keepSameRows) {
            String stdField = ruleRow.getString("std_inv_col_no");
            Object value = ReserveHelper.getProValue(ruleRow.getString("require_bill_col_no"), requestBill, requestEntry);
            // A multi-value or empty request value is left to the filter: it matches every row.
            if (value instanceof DynamicObjectCollection || (value != null && value.toString().trim().isEmpty())) {
                value = null;
            }
            entryParam.addMatch("=", normalize(value), getMatchKey(stdField));
        }
    }

    private static DynamicObject getRef(DynamicObject requestEntry, String field) {
        try {
            return requestEntry.getDynamicObject(field);
        } catch (Exception e) {
            // The entry of a business bill may not have this property.
            return null;
        }
    }

    /**
     * Whole numbers are compared as Long, the type of id and long columns of the supply.
     */
    private static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return value;
    }

    private static String getMatchKey(String stdField) {
        return stdField.contains(".") ? stdField.replace('.', '_') : stdField;
    }

    /**
     * Same translation as RuleRowParser: the first segment of a nested path is mapped.
     */
    private static String getSupplyPath(Map<String, String> stdInv2Inv, String stdField) {
        if (!stdField.contains(".")) {
            return stdInv2Inv.get(stdField);
        }
        String first = stdInv2Inv.get(stdField.substring(0, stdField.indexOf('.')));
        return first == null ? null : first + stdField.substring(stdField.indexOf('.'));
    }

    private static DataSet query(ReserveContext context, DynamicObject rule, String supply, Map<String, String> stdInv2Inv,
                                 QFilter ruleFilter, QFilter extraFilter, Map<String, String> matchCols) {
        boolean isAggregate = AGGREGATE_SUPPLY.equals(supply);
        Set<String> aliases = new HashSet<>(32);
        List<String> selects = new ArrayList<>(32);
        addSelect(selects, aliases, "id", "id");
        String entryKey = stdInv2Inv.get("billentry");
        addSelect(selects, aliases, StringUtils.isBlank(entryKey) ? "id" : entryKey + ".id", "entryid");
        if (isAggregate) {
            addSelect(selects, aliases, "id", "aggid");
            addSelect(selects, aliases, "barobj", "barobj");
        }
        for (Map.Entry<String, String> col : stdInv2Inv.entrySet()) {
            if (!NOT_DIM_KEYS.contains(col.getKey()) && !col.getKey().contains(".")) {
                addSelect(selects, aliases, col.getValue(), col.getKey());
            }
        }
        for (Map.Entry<String, String> col : matchCols.entrySet()) {
            addSelect(selects, aliases, col.getValue(), col.getKey());
        }
        List<String> missingQtyCols = new ArrayList<>(6);
        for (String[] qtyCol : QTY_COLS) {
            String path = stdInv2Inv.get(qtyCol[0]);
            if (path == null) {
                missingQtyCols.add(qtyCol[1]);
            } else {
                addSelect(selects, aliases, path, qtyCol[1]);
            }
        }

        List<QFilter> filters = new ArrayList<>(4);
        if (ruleFilter != null) {
            filters.add(ruleFilter);
        }
        if (context.getSchemeFilter() != null) {
            filters.add(context.getSchemeFilter());
        }
        if (extraFilter != null) {
            filters.add(extraFilter);
        }
        if (rule != null && rule.getBoolean("ispredict")) {
            // No planned supply is mapped: the query keeps its columns but finds no row.
            filters.add(new QFilter("id", "=", 0L));
        }
        logger.info("RuleEngine 供应：" + supply + "，过滤条件：" + filters);

        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, supply, String.join(",", selects),
                filters.toArray(new QFilter[0]), null);
        for (String missingQtyCol : missingQtyCols) {
            dataSet = dataSet.addField("0", missingQtyCol);
        }
        boolean isHighHot = !isAggregate && ReserveCommonHelper.getScmParam("INV0007");
        if (isHighHot) {
            dataSet = joinHighHotQty(dataSet);
        }
        dataSet = dataSet.addField("'" + supply + "'", "source_bal_obj");
        dataSet = dataSet.addFields(new String[] {
                getAvbExpr("baseqty", "lockbaseqty", isHighHot ? "spbaseqty" : null),
                getAvbExpr("qty", "lockqty", isHighHot ? "spqty" : null),
                getAvbExpr("qty2nd", "lockqty2nd", isHighHot ? "spqty2nd" : null)},
                new String[] {"avbbaseqty", "avbqty", "avbqty2nd"});
        return dataSet.filter("avbbaseqty > 0").orderBy(new String[] {"entryid"});
    }

    private static void addSelect(List<String> selects, Set<String> aliases, String path, String alias) {
        if (StringUtils.isBlank(path) || !aliases.add(alias.toLowerCase())) {
            return;
        }
        selects.add(path + " as " + alias);
    }

    /**
     * Quantities parked by the high-concurrency mode (msmod_reserve_bal_sp) count as reserved.
     */
    private static DataSet joinHighHotQty(DataSet dataSet) {
        DataSet spDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY + ":highHot", "msmod_reserve_bal_sp",
                "invid,baseqty as spbaseqty,qty as spqty,qty2nd as spqty2nd", null, null);
        spDataSet = spDataSet.groupBy(new String[] {"invid"}).sum("spbaseqty").sum("spqty").sum("spqty2nd").finish();
        return dataSet.leftJoin(spDataSet).on("id", "invid")
                .select(dataSet.getRowMeta().getFieldNames(), new String[] {
                        "case when spbaseqty is null then 0 else spbaseqty end as spbaseqty",
                        "case when spqty is null then 0 else spqty end as spqty",
                        "case when spqty2nd is null then 0 else spqty2nd end as spqty2nd"})
                .finish();
    }

    /**
     * quantity - locked [- high-concurrency], a missing value counting as 0
     */
    private static String getAvbExpr(String qtyCol, String lockCol, String spCol) {
        StringBuilder expr = new StringBuilder();
        expr.append(nvlExpr(qtyCol)).append(" - ").append(nvlExpr(lockCol));
        if (spCol != null) {
            expr.append(" - ").append(nvlExpr(spCol));
        }
        return expr.toString();
    }

    private static String nvlExpr(String col) {
        return "(case when " + col + " is null then 0 else " + col + " end)";
    }
}
