/*
 * Decides whether a balance update may leave available stock negative, and aborts the update with
 * a detailed message when it may not. check4Update loads the balance rows whose available quantity
 * is negative after deducting locked quantities, and also any reserved quantities when a scm
 * parameter is enabled. Each row is judged against per-org check flags and warehouse and material
 * settings. A row that still fails can be excused in one of two ways: its bill matches the
 * ignore-reserve configuration, or the released reserve covers the bill's outbound quantity, and
 * in either case the row's end quantities must not be negative. The rows left over are rendered
 * into a JSON message, built either from a configured tip layout or from a default layout, and
 * thrown as a KDInteractionException. Per-org flags are cached only for the length of one call,
 * and every DataSet that is opened here is closed by the method that opens it.
 */
package kd.mpscmm.msbd.reserve.business.check;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.ReserveCommonHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.helper.NegativeTipHelper;
import kd.mpscmm.msbd.reserve.common.constant.ReserveIgnoreCfgConst;

import org.apache.commons.lang3.StringUtils;

/**
 * 负库存校验工具类
 */
public class NegativeChecker {
    /**
     * Balance columns requested from getBalData4NegativeCheck; getBalDataDataSet later renames
     * them to the f-prefixed names used by every other method.
     */
    private static final String[] SELECT_COLS = {"id", "keycol", "warehouse", "material", "org", "baseqty", "qty", "qty2nd", "lockbaseqty", "lockqty", "lockqty2nd"};
    /**
     * Logical field keys, not real column names: checkIsAllowOut maps each of them through the
     * release-bill column map to the outbound bill's actual field before it queries the bill.
     */
    private static final String[] outBillQtyArr = {"entryentity.baseqty", "entryentity.qty", "entryentity.qty2nd", "org"};
    /**
     * Base data entity that holds the per-material isallowneginv setting queried in checkMaterial.
     */
    public static final String ENTITY_MATERIALINVINFO = "bd_materialinventoryinfo";
    /**
     * Application id passed to getAppParameter when the per-org negative-inventory flags are read.
     */
    public static final String IMAPP_ID = "=9Q86DR2P+Q";
    /**
     * Parameter keys read by getNeginvParams; each key enables the negative check for one of the
     * three quantities: qty, base qty and the second quantity.
     */
    public static final String CHECKQTYNEGIV = "ckqtynegiv";
    public static final String CHECKBASEQTYNEGIV = "ckbaseqtynegiv";
    public static final String CHECKTNDQTYNEGIV = "cktndqtynegiv";

    /**
     * Public entry point for a balance update; it returns normally when nothing fails and throws
     * KDInteractionException otherwise.
     */
    public static void check4Update(BalanceUpdateArgs args) {
        check(args);
    }

    /**
     * A negative row only triggers the full check; when getNegativeBalance returns an empty
     * DataSet, no parameters, materials or bills are queried.
     */
    private static void check(BalanceUpdateArgs args) {
        DataSet negativeBalance = getNegativeBalance(args);
        if (negativeBalance.hasNext()) {
            checkNegative(args, negativeBalance);
        }

    }

    /**
     * Sorts the negative rows into two groups. Rows whose warehouse does not allow partial
     * negative inventory go straight into negativeResultMap as failures. The other rows are
     * grouped by org in resultMaps and fail only if checkMaterial finds that their material
     * forbids negative stock. The failures are then filtered by checkOutQty and thrown. Both maps
     * are keyed by the balance record id, so a record is reported at most once.
     */
    private static void checkNegative(BalanceUpdateArgs args, DataSet negativeBalance) {
        Map<Long, NegativeResult> negativeResultMap = new HashMap(1024);
        Long orgId = null;
        NegativeFlag flag = null;
        NegativeResult flagResult = null;
        Map<Long, List<NegativeResult>> resultMaps = new HashMap(1024);
        List<NegativeResult> flagResults = null;
        Map<Long, NegativeFlag> params = new HashMap(64);
        Map<Long, Long> invIdOrgMap = new HashMap(16);

        // A copy is iterated because the original negativeBalance is still needed later, where
        // checkOutQty joins it with the outbound snapshot data.
        DataSet negativeBalanceCopy = negativeBalance.copy();
        Iterator rowIterator = negativeBalanceCopy.iterator();
        // The outer loop body runs once: it drains the iterator, runs the checks and returns.
        while (true) {
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                orgId = row.getLong("forgid");
                // Flags are cached per org, so each org's three parameters are read once per call,
                // however many rows that org has.
                flag = params.get(orgId);
                if (flag == null) {
                    flag = getNeginvParams(orgId);
                    params.put(orgId, flag);
                }

                // Records the org of every negative row, whether or not it later fails, so
                // checkIsAllowOut can resolve the org for a balance id without querying the bill.
                invIdOrgMap.put(row.getLong("fid"), row.getLong("forgid"));
                flagResult = new NegativeResult(flag, row);
                if (flagResult.needCheck()) {
                    // A null flag counts as not allowed, so a row with no matching warehouse setup
                    // value fails at once and skips the material check.
                    if (row.get("isallowpartialneginv") == null || !row.getBoolean("isallowpartialneginv")) {
                        negativeResultMap.put(flagResult.getRecordId(), flagResult);
                        continue;
                    }

                    flagResults = resultMaps.get(orgId);
                    if (flagResults == null) {
                        flagResults = new ArrayList();
                        resultMaps.put(orgId, flagResults);
                    }

                    flagResults.add(flagResult);
                }
            }
            negativeBalanceCopy.close();

            // This must run before the isEmpty test, because checkMaterial can add failures to
            // negativeResultMap even when the strict path added none.
            checkMaterial(args, resultMaps, negativeResultMap);
            if (!negativeResultMap.isEmpty()) {
                checkOutQty(args, negativeBalance, negativeResultMap, invIdOrgMap);
                if (!negativeResultMap.isEmpty()) {
                    throwNegativeException(args, negativeResultMap);
                }
            }
            return;
        }
    }

    /**
     * Collects the distinct keycol values of the negative rows and asks the update args for the
     * snapshot of the bill entries that touched those balance keys. The snapshot supplies the
     * outbound bill id joined in checkOutQty.
     */
    private static DataSet getOutBillData(BalanceUpdateArgs args, DataSet negativeBalanceCopy) {
        Set<Object> billKeycols = new HashSet<>(8);
        DataSet copy = negativeBalanceCopy.copy();
        while (copy.hasNext()) {
            Row next = copy.next();
            billKeycols.add(next.getString("fkeycol"));
        }
        copy.close();
        String[] keyStr = billKeycols.toArray(new String[billKeycols.size()]);
        return args.getUpdatedSnapData(new String[]{"fbillid as outbillid", "fentryid", "fkeycol as keycol", "fbillno", "fentryseq"}, new String[]{"baseqty", "qty", "qty2nd"}, keyStr);
    }

    /**
     *
     * negativeBalance : 需要检查的负的现存量
     * negativeResultMap: 负的现存量详细
     * invIdOrgMap : 负的现存量Map.Entry<负的现存量ID，负的现存量的库存组织>
     */
    private static void checkOutQty(BalanceUpdateArgs args, DataSet negativeBalance, Map<Long, NegativeResult> negativeResultMap, Map<Long, Long> invIdOrgMap) {
        Long orgId = null;
        NegativeFlag flag = null;
        Map<Long, NegativeFlag> params = new HashMap(64);
        // 获取忽略预占校验的单据Id列表
        List<Long> noCheckBillList = checkIsIgnoreReserve(args);
        //获取需要检查的现存量行的分录行号
        DataSet outBillData = getOutBillData(args, negativeBalance);
        // The original field names are captured before the join so the joined result keeps exactly
        // those columns plus outbillid.
        String[] leftFieldNames = negativeBalance.getRowMeta().getFieldNames();
        //将需要检查的现存量行和出库单进行join，获取出库单Id
        negativeBalance = negativeBalance.join(outBillData, JoinType.INNER).on("fkeycol", "keycol")
                .select(leftFieldNames, new String[]{"outbillid"}).finish();
        //判断预占释放数量是否覆盖出库数量
        Set<Long> canOutSet = checkIsAllowOut(args, invIdOrgMap);
        Iterator rowIterator = negativeBalance.iterator();
        while (rowIterator.hasNext()) {
            Row row = (Row) rowIterator.next();
            // A balance id can appear on several joined rows, one per bill entry touching its key.
            // Any single qualifying row removes it, and rows whose id was never failing are
            // skipped. A failing record with no snapshot row is dropped by the inner join and
            // stays failing.
            if (negativeResultMap.get(row.getLong("fid")) != null) {
                orgId = row.getLong("forgid");
                flag = params.get(orgId);
                if (flag == null) {
                    flag = getNeginvParams(orgId);
                    params.put(orgId, flag);
                }
                if (isOutQtyLessThanInvQty(flag, row) &&
                        (noCheckBillList.contains(row.getLong("outbillid"))
                                || canOutSet.contains(row.getLong("fid")))) {
                    negativeResultMap.remove(row.getLong("fid"));
                }
            }
        }
        negativeBalance.close();

    }

    /**
     * Returns the balance ids (or aggregate ids for the reserve-aggregate balance) whose reserve
     * released by the current bills covers each bill entry's outbound quantity. It reads release
     * records for the bills, joins them to reserve records, sums the release quantities per bill
     * entry, joins those sums to the bill's own entry quantities, then joins back to the reserve
     * records to recover the balance key. An empty set is returned when nothing was released or
     * the bill has no release column map.
     */
    private static Set<Long> checkIsAllowOut(BalanceUpdateArgs args, Map<Long, Long> invIdOrgMap) {
        Set<Long> canOutSet = new HashSet<>(8);
        Set<Long> reserveRecordId = new HashSet<>(16);
        QFilter reserveReleaseQFilter = new QFilter("billid", "in", args.getCtx().getBillIds());
        QFilter reserveRecordQFilter = new QFilter("id", "in", reserveRecordId);
        // 查询预占出库记录
        DataSet reserveReleaseDataSet = QueryServiceHelper.queryDataSet(NegativeChecker.class.getName(),
                "msmod_release_record",
                "reserve_record,billid,entryid,base_qty as releasebaseqty,qty as releaseqty,qty2nd as releaseqty2nd",
                reserveReleaseQFilter.toArray(), null);
        // The copy is used only to collect reserve record ids. The original is kept for the later
        // join with reserve records.
        DataSet resveReleaseCopy = reserveReleaseDataSet.copy();
        if (!resveReleaseCopy.hasNext()) {
            resveReleaseCopy.close();
            reserveReleaseDataSet.close();
            return canOutSet;
        }
        while (resveReleaseCopy.hasNext()) {
            Row releaseRow = resveReleaseCopy.next();
            Long reserve_record = releaseRow.getLong("reserve_record");
            reserveRecordId.add(reserve_record);
        }
        resveReleaseCopy.close();
        //根据预占出库记录查询预占记录表
        DataSet reserveRecordDataSet = QueryServiceHelper.queryDataSet(NegativeChecker.class.getName(),
                "msmod_reserve_record",
                "id as recordid,bal_id,aggregateid,base_qty as recordbaseqty,qty as recordqty,qty2nd as recordqty2nd",
                reserveRecordQFilter.toArray(), null);
        //预占记录表和预占出库表join
        JoinDataSet joinData = reserveRecordDataSet.join(reserveReleaseDataSet, JoinType.INNER)
                .on("recordid", "reserve_record");
        // Each joined row pairs one release record with its reserve record, so the ids needed
        // later (aggregateid and bal_id) stay next to the release quantities.
        reserveRecordDataSet = joinData.select(new String[]{"recordid", "aggregateid", "bal_id", "billid", "entryid",
                "releasebaseqty", "releaseqty", "releaseqty2nd", "recordbaseqty", "recordqty", "recordqty2nd"}).finish();
        //复制一份，用于后续获取预占对应的主键ID
        DataSet invInfoDataSet = reserveRecordDataSet.copy();
        //预占出库表按单据分组弄聚合
        DataSet groupDataSet = reserveRecordDataSet
                .groupBy(new String[]{"billid", "entryid"}).sum("releasebaseqty")
                .sum("releaseqty").sum("releaseqty2nd").finish();
        DataSet copy = groupDataSet.copy();
        Set<Long> outBillIds = new HashSet<>(16);
        Set<Long> outEntryIds = new HashSet<>(16);
        while (copy.hasNext()) {
            Row next = copy.next();
            // billid and entryid are read as strings and parsed to Long, to build the id filters
            // for the outbound bill query.
            outBillIds.add(Long.valueOf(next.getString("billid")));
            outEntryIds.add(Long.valueOf(next.getString("entryid")));
        }
        copy.close();
        // The column map translates release-bill field keys into this bill's own field names.
        // Without a map the bill quantities cannot be read, so nothing is marked as covered.
        ColsMap colsMap = ColsMapHelper.findBillColMap(args.getCtx().getEntityNumber(), "msmod_releasebill");
        if (colsMap == null) {
            groupDataSet.close();
            invInfoDataSet.close();
            return canOutSet;
        }
        //查询出库单
        Map<String, String> balColMap = colsMap.getBalColMap();
        String entryentity = balColMap.get("entryentity");
        StringBuilder builder = new StringBuilder();
        for (String col : outBillQtyArr) {
            builder.append(balColMap.get(col));
            builder.append(",");
        }
        // The select list ends with the header id and the entry id, which serve as the join keys
        // against billid and entryid in the grouped release data.
        builder.append("id,").append(entryentity).append(".id");
        QFilter billQFilter = new QFilter("id", "in", outBillIds);
        billQFilter.and(entryentity + ".id", "in", outEntryIds);
        DataSet outBillDataSet = QueryServiceHelper.queryDataSet(NegativeChecker.class.getName(),
                args.getCtx().getEntityNumber(),
                builder.toString(),
                billQFilter.toArray(), null);
        //拿到出库单和预占出库单
        String[] leftCols = groupDataSet.getRowMeta().getFieldNames();
        String[] rightCols = outBillDataSet.getRowMeta().getFieldNames();
        DataSet outBillAndRecordDataSet = groupDataSet.join(outBillDataSet, JoinType.INNER)
                .on("billid", "id").on("entryid", entryentity + ".id")
                .select(leftCols, rightCols)
                .finish();
        String[] outBillRecordCols = outBillAndRecordDataSet.getRowMeta().getFieldNames();

        //获取主键id
        outBillAndRecordDataSet = invInfoDataSet.join(outBillAndRecordDataSet, JoinType.INNER)
                .on("billid", "id").on("entryid", entryentity + ".id")
                .select(new String[]{"aggregateid", "bal_id"}, outBillRecordCols)
                .finish();
        Map<Long, NegativeFlag> params = new HashMap(64);
        while (outBillAndRecordDataSet.hasNext()) {
            Row row = outBillAndRecordDataSet.next();
            Long supId = null;
            Long orgId = null;
            NegativeFlag flag = null;
            // For the reserve-aggregate balance the failing records are aggregate rows, so
            // aggregateid is the key that matches negativeResultMap. Every other balance uses
            // bal_id.
            if ("msmod_reserveaggre".equals(args.getRule().getBalanceNo())) {
                supId = row.getLong("aggregateid");
            } else {
                supId = row.getLong("bal_id");
            }
            // A balance id that is not among the negative rows has no cached org, so the org is
            // taken from the bill's own org column.
            if (invIdOrgMap.get(supId) == null) {
                orgId = row.getLong(balColMap.get("org"));
            } else {
                orgId = invIdOrgMap.get(supId);
            }
            flag = params.get(orgId);
            if (flag == null) {
                flag = getNeginvParams(orgId);
                params.put(orgId, flag);
            }
            if (isNeedReleaseQtyCheck(flag, row, balColMap)) {
                canOutSet.add(supId);
            }
        }
        outBillAndRecordDataSet.close();

        return canOutSet;

    }


    /**
     * 判断现存量结存数量是否非负（仅校验参数要求检查的数量）
     */
    private static boolean isOutQtyLessThanInvQty(NegativeFlag flag, Row row) {
        BigDecimal baseQty = row.getBigDecimal("fendbaseqty") == null ? BigDecimal.ZERO : row.getBigDecimal("fendbaseqty");
        BigDecimal qty = row.getBigDecimal("fendqty") == null ? BigDecimal.ZERO : row.getBigDecimal("fendqty");
        BigDecimal tndQty = row.getBigDecimal("fendqty2nd") == null ? BigDecimal.ZERO : row.getBigDecimal("fendqty2nd");
        boolean baseQtyOk = !flag.isCheckBaseQty() || baseQty.compareTo(BigDecimal.ZERO) >= 0;
        boolean qtyOk = !flag.isCheckQty() || qty.compareTo(BigDecimal.ZERO) >= 0;
        boolean tndQtyOk = !flag.isCheckTndQty() || tndQty.compareTo(BigDecimal.ZERO) >= 0;
        return baseQtyOk && qtyOk && tndQtyOk;
    }

    /**
     * 判断预占释放数量是否不小于出库单数量（取绝对值）
     */
    private static boolean isNeedReleaseQtyCheck(NegativeFlag flag, Row row, Map<String, String> balColMap) {
        BigDecimal releasebaseQty = row.getBigDecimal("releasebaseqty") == null ? BigDecimal.ZERO : row.getBigDecimal("releasebaseqty");
        BigDecimal releaseQty = row.getBigDecimal("releaseqty") == null ? BigDecimal.ZERO : row.getBigDecimal("releaseqty");
        BigDecimal releaseQty2nd = row.getBigDecimal("releaseqty2nd") == null ? BigDecimal.ZERO : row.getBigDecimal("releaseqty2nd");
        BigDecimal outBillBaseQty = row.getBigDecimal(balColMap.get("entryentity.baseqty")) == null ? BigDecimal.ZERO : row.getBigDecimal(balColMap.get("entryentity.baseqty")).abs();
        BigDecimal outBillQty = row.getBigDecimal(balColMap.get("entryentity.qty")) == null ? BigDecimal.ZERO : row.getBigDecimal(balColMap.get("entryentity.qty")).abs();
        BigDecimal outBillQty2nd = row.getBigDecimal(balColMap.get("entryentity.qty2nd")) == null ? BigDecimal.ZERO : row.getBigDecimal(balColMap.get("entryentity.qty2nd")).abs();
        boolean baseQtyCovered = !flag.isCheckBaseQty() || releasebaseQty.compareTo(outBillBaseQty) >= 0;
        boolean qtyCovered = !flag.isCheckQty() || releaseQty.compareTo(outBillQty) >= 0;
        boolean tndQtyCovered = !flag.isCheckTndQty() || releaseQty2nd.compareTo(outBillQty2nd) >= 0;
        return baseQtyCovered && qtyCovered && tndQtyCovered;
    }

    /**
     * Returns the ids of the current bills that the ignore-reserve configuration matches. Each
     * bill is tested separately, so one bill can be excused while another from the same update is
     * not.
     */
    private static List<Long> checkIsIgnoreReserve(BalanceUpdateArgs args) {
        List<Long> resultNoCheckBillList = new ArrayList<>(8);
        Map<String, Map<QFilter, String>> ignoreCft = getIgnoreCft();
        String entityNumber = args.getCtx().getEntityNumber();
        String entryName = args.getRule().getEntryName();
        Set<Object> billIds = args.getCtx().getBillIds();
        for (Object billId : billIds) {
            boolean ignoreId = isIgnoreId(entityNumber, ignoreCft, billId, entryName);
            if (ignoreId) {
                resultNoCheckBillList.add((Long) billId);
            }
        }
        return resultNoCheckBillList;
    }

    /**
     * Decides whether one bill matches the ignore-reserve configuration for its entity. A null
     * config value means the entity is ignored without any condition. Otherwise the bill is loaded
     * through the stored filter, restricted to its own id. If the bill does not match the filter,
     * the answer is false. If it does, its entries are tested against the stored expression, and
     * an empty expression lets any entry match.
     */
    private static boolean isIgnoreId(String entityNumber,
                                      Map<String, Map<QFilter, String>> ignoreCft,
                                      Object billId,
                                      String entryentity) {
        QFilter chain = null;
        for (Map.Entry<String, Map<QFilter, String>> stringQFilterEntry : ignoreCft.entrySet()) {
            if (StringUtils.equals(stringQFilterEntry.getKey(), entityNumber)) {
                String highFilter = "";
                Map<QFilter, String> filtAndHighFilter = stringQFilterEntry.getValue();
                if (filtAndHighFilter != null) {
                    // getIgnoreCft puts at most one filter per entity, so this loop leaves chain
                    // and highFilter holding that single entry.
                    for (Map.Entry<QFilter, String> qFilterStringEntry : filtAndHighFilter.entrySet()) {
                        QFilter qFilter = qFilterStringEntry.getKey();
                        chain = new QFilter("id", "=", billId);
                        chain.and(qFilter);
                        highFilter = qFilterStringEntry.getValue();
                    }
                } else {
                    // Only an enabled entry without a condition stores a null value, so this
                    // branch ignores the bill unconditionally.
                    return true;
                }
                DynamicObject autoBill = null;
                if (chain != null) {
                    autoBill = BusinessDataServiceHelper.loadSingle(entityNumber, chain.toArray());

                } else {
                    // An empty filter map gives no filter to load with, so the search moves on to
                    // the next configured entity.
                    continue;
                }
                if (autoBill == null) {
                    return false;
                }
                DynamicObjectCollection entryCollection = autoBill.getDynamicObjectCollection(entryentity);
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                boolean flag = false;
                if (entryCollection != null) {
                    // The bill is ignored as soon as one entry meets the condition, whatever the
                    // entry order. An empty entry collection gives false.
                    for (DynamicObject entryDynamic : entryCollection) {
                        if (StringUtils.isEmpty(highFilter)) {
                            flag = true;
                        } else if (StringUtils.isNotEmpty(highFilter)) {
                            flag = checkHighCondition(highFilter, entryDynamic, dataEntityType);
                        }
                        if (flag) {
                            break;
                        }
                    }
                }
                return flag;
            }
        }
        return false;
    }

    /**
     * Reads the single ignore-reserve config record and builds, per business entity number, either
     * a map from its built filter to its expression, or null when the entry is enabled without a
     * condition. Disabled entries are left out. If an entity number appears twice, the later entry
     * replaces the earlier one.
     */
    private static Map<String, Map<QFilter, String>> getIgnoreCft() {
        DynamicObject reserveIgnoreCfg = BusinessDataServiceHelper.loadSingle("msmod_ignorereserve_cfg", new QFilter("id", "=", ReserveIgnoreCfgConst.ID).toArray());
        DynamicObjectCollection billCfgEntry = reserveIgnoreCfg.getDynamicObjectCollection("entryentity");
        Map<String, Map<QFilter, String>> billFilter = new HashMap<>(billCfgEntry.size());
        for (DynamicObject billCfg : billCfgEntry) {
            DynamicObject bizEntry = billCfg.getDynamicObject("bizentity");
            String number = bizEntry.getString("number");
            String condition = billCfg.getString("condition");
            boolean enable = billCfg.getBoolean("entryenable");
            if (StringUtils.isNotEmpty(number)) {
                Map<QFilter, String> highFilterMap = new HashMap<>(billCfgEntry.size());
                if (StringUtils.isNotEmpty(condition) && enable) {
                    MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(number);
                    // The stored JSON condition is turned into a QFilter for loading the bill,
                    // while its expression is kept as text and is evaluated per entry by
                    // checkHighCondition.
                    CRCondition crCondition = SerializationUtils.fromJsonString(billCfg.getString("conditionjson_tag"), CRCondition.class);
                    FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, crCondition.getFilterCondition());
                    filterBuilder.buildFilter();
                    QFilter filter = filterBuilder.getQFilter();
                    highFilterMap.put(filter, crCondition.getExpression());
                    billFilter.put(number, highFilterMap);
                } else if (StringUtils.isEmpty(condition) && enable) {
                    billFilter.put(number, null);
                }
            }
        }
        return billFilter;
    }

    /**
     * Balances of the reserve-aggregate kind use a different result form from the other balances.
     * The full JSON goes in the form parameter "msg", and the short text comes from
     * NegativeTipHelper. Throwing here stops the balance update.
     */
    private static void throwNegativeException(BalanceUpdateArgs args, Map<Long, NegativeResult> msgs) {
        String negativeMsg = getNegativeDetail(args, msgs);
        InteractionContext ctx = new InteractionContext();
        if ("msmod_reserveaggre".equals(args.getRule().getBalanceNo())) {
            ctx.setCustShowFormId("mscommon_bal_opresult");
        } else {
            ctx.setCustShowFormId("im_bal_opresult");
        }
        ctx.getCustShowParameter().put("msg", negativeMsg);
        ctx.setSimpleMessage(NegativeTipHelper.dealSimpleMsg(negativeMsg));
        throw new KDInteractionException("", ctx);
    }

    /**
     * Returns the negative rows enriched with isallowpartialneginv. An empty input is returned
     * unchanged, which is what check tests.
     */
    private static DataSet getNegativeBalance(BalanceUpdateArgs args) {
        DataSet balData = getBalDataDataSet(args);
        if (!balData.hasNext()) {
            return balData;
        } else {
            List<String> aggField;
            if ("msmod_reserveaggre".equals(args.getRule().getBalanceNo())) {
                aggField = ReserveAggregateHelper.getAggregateField();
                // Without a warehouse among the aggregate fields there is no warehouse setup to
                // join. The rows get a constant 0 instead, so they are treated as not allowing
                // partial negative inventory.
                if (!aggField.contains("warehouse")) {
                    balData = balData.addField("0", "isallowpartialneginv");
                    return balData.select(new String[]{"fid", "fkeycol", "fwarehouseid", "fmaterialid", "forgid", "fbaseqty", "fqty", "fqty2nd", "isallowpartialneginv", "fendbaseqty", "fendqty", "fendqty2nd"});
                }
            }

            DataSet forWarehouseData = balData.copy();
            Set<Long> orgIdSet = new HashSet(8);
            Set<Long> wareHouseIdSet = new HashSet(8);

            while (forWarehouseData.hasNext()) {
                Row row = forWarehouseData.next();
                Long forgid = row.getLong("forgid");
                Long wareHouseid = row.getLong("fwarehouseid");
                orgIdSet.add(forgid);
                wareHouseIdSet.add(wareHouseid);
            }
            forWarehouseData.close();

            // Only setups with isallowallneginv = 0 are fetched, limited to the orgs and
            // warehouses that occur in the negative rows.
            QFilter fs = (new QFilter("org", "in", orgIdSet)).and("warehouse", "in", wareHouseIdSet).and(new QFilter("isallowallneginv", "=", "0"));

            DataSet warehouseData = QueryServiceHelper.queryDataSet(NegativeChecker.class.getName(), "im_warehousesetup", "org,warehouse,isallowpartialneginv", fs.toArray(), null);
            String[] leftCols = balData.getRowMeta().getFieldNames();
            String[] rightCols = warehouseData.getRowMeta().getFieldNames();
            // Rows are matched on both org and warehouse, which adds the warehouse's
            // isallowpartialneginv to each balance row.
            return balData.join(warehouseData).on("forgid", "org").on("fwarehouseid", "warehouse").select(leftCols, rightCols).finish();
        }
    }

    /**
     * Computes the available quantity as the stored quantity minus the locked quantity, and also
     * minus the summed special reserve when INV0007 is on. It returns only rows where at least one
     * available quantity is negative. The raw stored quantities are kept as fend* for checkOutQty.
     * Example: baseqty 10, lockbaseqty 6 and spbaseqty 5 give fbaseqty -1, so the row is kept.
     */
    private static DataSet getBalDataDataSet(BalanceUpdateArgs args) {
        DataSet balData = args.getBalData4NegativeCheck(SELECT_COLS);
        if(ReserveCommonHelper.getScmParam("INV0007")){
           //启用参数INV0007时，可用数量还需扣减msmod_reserve_bal_sp中的数量
            DataSet balDataCopy = balData.copy();
            List<Long> invIdList = new ArrayList<>(16);
            while (balDataCopy.hasNext()) {
                Row next = balDataCopy.next();
                invIdList.add(next.getLong("id"));
            }
            balDataCopy.close();
            QFilter spFilter = new QFilter("invid", "in", invIdList);
            DataSet spReserveDataSet = QueryServiceHelper.queryDataSet("NegativeChecker.getBalDataDataSet",
                    "msmod_reserve_bal_sp",
                    "invid,baseqty as spbaseqty,qty as spqty,qty2nd as spqty2nd",
                    spFilter.toArray(), null);
            if(spReserveDataSet.hasNext()){
                // Several reserve rows can exist for one balance id, so they are summed per invid
                // before the left join. This keeps one row per balance.
                spReserveDataSet = spReserveDataSet.groupBy(new String[]{"invid"})
                        .sum("spbaseqty").sum("spqty").sum("spqty2nd").finish();
                // The case expressions turn a missing reserve into 0, so the subtraction below
                // does not yield null for balances that have no reserve.
                balData = balData.leftJoin(spReserveDataSet).on("id", "invid")
                        .select(balData.getRowMeta().getFieldNames(),
                                new String[]{"case when spbaseqty is null then 0 else spbaseqty end as spbaseqty",
                                        "case when spqty is null then 0 else spqty end as spqty",
                                        "case when spqty2nd is null then 0 else spqty2nd end as spqty2nd"
                                        }).finish();
            }else{
                // With no reserve rows at all, constant zero columns keep the same formula
                // working.
                balData = balData.addField("0","spbaseqty").addField("0","spqty").addField("0","spqty2nd");
            }
            balData = balData.addFields(new String[]{
                    "baseqty-lockbaseqty-spbaseqty", "qty-lockqty-spqty", "qty2nd-lockqty2nd-spqty2nd"},
                    new String[]{"fbaseqty", "fqty", "fqty2nd"});
        }else{
            balData = balData.addFields(new String[]{"baseqty-lockbaseqty", "qty-lockqty", "qty2nd-lockqty2nd"},
                    new String[]{"fbaseqty", "fqty", "fqty2nd"});
        }
        balData = balData.select(new String[]{"id as fid", "keycol as fkeycol", "warehouse as fwarehouseid",
                "material as fmaterialid", "org as forgid", "fbaseqty", "fqty", "fqty2nd",
                "baseqty as fendbaseqty", "qty as fendqty", "qty2nd as fendqty2nd"});
        //查询结果只需要负数的
        return balData.filter("fbaseqty < 0 or fqty < 0 or fqty2nd < 0");
    }

    /**
     * 获取组织的负库存检查参数
     */
    private static NegativeFlag getNeginvParams(Long orgId) {
        NegativeFlag flag = new NegativeFlag();
        Object ckBaseQty = getAppParameter(IMAPP_ID, "05", orgId, CHECKBASEQTYNEGIV);
        Object ckQty = getAppParameter(IMAPP_ID, "05", orgId, CHECKQTYNEGIV);
        Object cktndQty = getAppParameter(IMAPP_ID, "05", orgId, CHECKTNDQTYNEGIV);
        flag.setCheckBaseQty(ckBaseQty != null && "true".equalsIgnoreCase(ckBaseQty.toString()));
        flag.setCheckQty(ckQty != null && "true".equalsIgnoreCase(ckQty.toString()));
        flag.setCheckTndQty(cktndQty != null && "true".equalsIgnoreCase(cktndQty.toString()));
        return flag;
    }

    /**
     * Groups results by material id, preserving list order within each group, so one material
     * query row can mark every record of that material.
     */
    private static Map<Object, List<NegativeResult>> getMaterialIdMap(List<NegativeResult> results) {
        Map<Object, List<NegativeResult>> materialIdMap = new HashMap(results.size());
        Iterator resultIterator = results.iterator();

        while (resultIterator.hasNext()) {
            NegativeResult result = (NegativeResult) resultIterator.next();
            materialIdMap.computeIfAbsent(result.getMaterialId(), k -> new ArrayList<>()).add(result);
        }

        return materialIdMap;
    }

    /**
     * For each org in resultMaps, queries the material inventory info visible to that org for the
     * listed materials, and copies the deferred results into msgs when their material is returned.
     */
    private static void checkMaterial(BalanceUpdateArgs args, Map<Long, List<NegativeResult>> resultMaps, Map<Long, NegativeResult> msgs) {
        QFilter fs = null;
        Map<Object, List<NegativeResult>> materialIdMap = null;

        for (Map.Entry<Long, List<NegativeResult>> result : resultMaps.entrySet()) {
            materialIdMap = getMaterialIdMap(result.getValue());
            fs = BaseDataServiceHelper.getBaseDataFilter(ENTITY_MATERIALINVINFO, result.getKey());
            // The NegativeResults are grouped by material, so every result of a material that
            // one org has several of (e.g. in different warehouses) is kept.
            fs.and("masterid", "in", materialIdMap.keySet());
            // Only materials that disallow negative inventory are returned. Each returned material
            // turns its deferred rows into failures.
            fs.and("isallowneginv", "=", "0");

            DataSet datas = QueryServiceHelper.queryDataSet(NegativeChecker.class.getName(), ENTITY_MATERIALINVINFO, "masterid", fs.toArray(), null);
            Iterator rowIterator = datas.iterator();

            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                for (NegativeResult tempResult : materialIdMap.get(row.getLong("masterid"))) {
                    msgs.put(tempResult.getRecordId(), tempResult);
                }
            }
            datas.close();
        }

    }

    /**
     * Builds the key array with one entry per failing result, filled as the iterator advances. It
     * then keeps only the snapshot entries in which at least one quantity is negative, so the
     * message lists only the bill lines that caused shortages.
     */
    private static DataSet getSpData(BalanceUpdateArgs args, Map<Long, NegativeResult> msgMap) {
        String[] keyStr = new String[msgMap.size()];
        int index = 0;

        NegativeResult result;
        for (Iterator resultIterator = msgMap.values().iterator(); resultIterator.hasNext(); keyStr[index++] = result.getKey()) {
            result = (NegativeResult) resultIterator.next();
        }

        DataSet record = args.getUpdatedSnapData(new String[]{"fentryid", "fkeycol", "fbillno", "fentryseq"}, new String[]{"baseqty", "qty", "qty2nd"}, keyStr);
        return record.filter("baseqty < 0 or qty < 0 or qty2nd < 0");
    }

    /**
     * Builds the shortage text for each record id by appending a localised segment for every
     * quantity that NegativeResult reports as negative. The value is the absolute shortage with
     * trailing zeros removed, so a base quantity of -3.500 shows as 3.5. A record with no negative
     * quantity maps to an empty string.
     */
    private static Map<Long, String> getBalQtyMsg(Map<Long, NegativeResult> results) {
        Map<Long, String> msg = new HashMap(results.size());
        NegativeResult result = null;

        for (Map.Entry<Long, NegativeResult> entry : results.entrySet()) {
            String oneMsg = "";
            result = entry.getValue();
            if (result.isBaseQtyNegative()) {
                oneMsg = oneMsg + String.format(ResManager.loadResFormat("，基本数量短缺：%s",
                        "NegativeChecker_1", "scmc-im-business", new Object[0]), result.getBaseQty().abs().stripTrailingZeros().toPlainString());
            }

            if (result.isQtyNegative()) {
                oneMsg = oneMsg + String.format(ResManager.loadResFormat("，数量短缺：%s",
                        "NegativeChecker_2", "scmc-im-business", new Object[0]), result.getQty().abs().stripTrailingZeros().toPlainString());
            }

            if (result.isTndQtyNegative()) {
                oneMsg = oneMsg + String.format(ResManager.loadResFormat("，辅助数量短缺：%s",
                        "NegativeChecker_3", "scmc-im-business", new Object[0]), result.getTndQty().abs().stripTrailingZeros().toPlainString());
            }
            msg.put(entry.getKey(), oneMsg);
        }

        return msg;
    }

    /**
     * A null or empty configured tip falls back to the default layout.
     */
    private static String getNegativeDetail(BalanceUpdateArgs args, Map<Long, NegativeResult> msgs) {
        String msg = getConfigTip(args, msgs);
        if (StringUtils.isNotEmpty(msg)) {
            return msg;
        } else {
            return getDefaultTip(args, msgs);
        }
    }

    /**
     * Returns null when no tip columns are configured. Otherwise it returns a JSON array with one
     * map per negative snapshot line, ordered by bill number and entry sequence. Each map carries
     * the bill line text, the shortage text, the balance id and table, and the configured field
     * descriptors; their seq follows the configuration order.
     */
    private static String getConfigTip(BalanceUpdateArgs args, Map<Long, NegativeResult> msgs) {
        List<Map<String, Object>> resultList = new ArrayList<>();

        List<DynamicObject> tipFileds = getConfig(args);
        if (CollectionUtils.isEmpty(tipFileds)) {
            return null;
        } else {
            List<Map<String, Object>> confFields = new ArrayList(tipFileds.size());
            List<String> fields = new ArrayList(tipFileds.size());

            for (int i = 0; i < tipFileds.size(); ++i) {
                Map<String, Object> map = new HashMap<>(8);
                map.put("seq", i);
                map.put("field", tipFileds.get(i).getString("balfield"));
                map.put("fieldName", tipFileds.get(i).getString("balfieldname"));
                map.put("showprop", tipFileds.get(i).getString("showprop"));
                map.put("basedataprop", tipFileds.get(i).getString("basedataprop"));

                confFields.add(map);
                fields.add(tipFileds.get(i).getString("balfield"));
            }

            QFilter fs = new QFilter("id", "in", msgs.keySet());
            BalanceTB tb = args.getRule().getBalanceTB();
            DataSet balData = QueryServiceHelper.queryDataSet(NegativeChecker.class.getName(), tb.getName(), getBalanceShowCols(), fs.toArray(), null);
            DataSet spData = getSpData(args, msgs);
            // The inner join on keycol keeps only balance records that have a negative snapshot
            // line. A record with several lines yields several messages.
            DataSet data = balData.join(spData, JoinType.INNER).on("keycol", "fkeycol").
                    select(balData.getRowMeta().getFieldNames(), spData.getRowMeta().getFieldNames()).finish();
            data = data.orderBy(new String[]{"fbillno", "fentryseq"});
            Map<Long, String> msgGroup = getBalQtyMsg(msgs);
            String template = ResManager.loadKDString("%1$s，第%2$s行分录",
                    "NegativeChecker_1", "mpscmm-mscommon-reserve", new Object[0]);

            for (Row row : data) {
                Map<String, Object> map = new HashMap<>(8);
                map.put("bill", String.format(template, row.getString("fbillno"), row.get("fentryseq")));
                map.put("qty", msgGroup.get(row.getLong("id")));
                map.put("balId", row.getLong("id"));
                map.put("balentityname", tb.getName());
                map.put("config", confFields);
                map.put("fields", fields);
                resultList.add(map);
            }
            data.close();

            return JSONArray.toJSONString(resultList);
        }
    }

    /**
     * Loads the enabled tip configs for this balance table and keeps those whose billscope lists
     * the entity as ",number,". Wrapping the number in commas stops a partial match against a
     * longer entity number. If several configs match, the last one's columns win. Only columns
     * flagged as tip columns that are balance key columns or keycol are returned, and the result
     * is an empty list rather than null.
     */
    private static List<DynamicObject> getConfig(BalanceUpdateArgs args) {
        BalanceTB tb = args.getRule().getBalanceTB();
        String billNumStr = "," + args.getRule().getEntityNumber() + ",";

        List<DynamicObject> tipColList = null;

        QFilter qFilter = new QFilter("baltb", "=", tb.getName());
        qFilter.and(new QFilter("enable", "=", "1"));

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("im_negative_tip_cf", "id,baltb,billscope,entryentity.id,entryentity.balfield,entryentity.balfieldname,entryentity.tipcol,entryentity.showprop,entryentity.basedataprop", qFilter.toArray());
        if (dynamicObjects != null) {
            for (DynamicObject config : dynamicObjects) {
                String billScope = config.getString("billscope");
                if (!StringUtils.isEmpty(billScope) && billScope.contains(billNumStr)) {
                    DynamicObjectCollection collection = config.getDynamicObjectCollection("entryentity");
                    tipColList = collection.stream().filter((item) -> {
                        return item.getBoolean("tipcol");
                    }).collect(Collectors.toList());
                }
            }
        }

        List<DynamicObject> list = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(tipColList)) {
            for (DynamicObject dyObj : tipColList) {
                if (tb.getKeyCols().contains(dyObj.getString("balfield")) || "keycol".equals(dyObj.getString("balfield"))) {
                    list.add(dyObj);
                }
            }
        }

        return list;
    }

    /**
     * Uses the same balance and snapshot join as getConfigTip. Each line gets bill number, entry
     * sequence, material name and number, plus the lot number when it is not blank.
     */
    private static String getDefaultTip(BalanceUpdateArgs args, Map<Long, NegativeResult> msgs) {
        List<Map<String, Object>> resultList = new ArrayList<>();

        QFilter fs = new QFilter("id", "in", msgs.keySet());
        BalanceTB tb = args.getRule().getBalanceTB();
        DataSet balData = QueryServiceHelper.queryDataSet(NegativeChecker.class.getName(), tb.getName(), getBalanceShowCols(), fs.toArray(), null);
        DataSet spData = getSpData(args, msgs);
        DataSet data = balData.join(spData, JoinType.INNER).on("keycol", "fkeycol").
                select(balData.getRowMeta().getFieldNames(), spData.getRowMeta().getFieldNames()).finish();
        data = data.orderBy(new String[]{"fbillno", "fentryseq"});
        String template = ResManager.loadKDString("%1$s，第%2$s行分录，库存不足：物料：%3$s（%4$s）",
                "NegativeChecker_0", "scmc-im-business", new Object[0]);
        String lotnum = ResManager.loadKDString("，批号：%s",
                "NegativeChecker_4", "scmc-im-business", new Object[0]);
        Map<Long, String> msgGroup = getBalQtyMsg(msgs);

        for (Row row : data) {
            StringBuilder msg = new StringBuilder();
            msg.append(String.format(template, row.getString("fbillno"), row.get("fentryseq"),
                    row.get("material.name"), row.get("material.number")));
            if (StringUtils.isNoneBlank(new CharSequence[]{row.getString("lotnum")})) {
                msg.append(String.format(lotnum, row.getString("lotnum")));
            }

            Map<String, Object> map = new HashMap<>(4);
            map.put("bill", msg.toString());
            map.put("qty", msgGroup.get(row.getLong("id")));
            map.put("balentityname", tb.getName());
            map.put("balId", row.getLong("id"));
            resultList.add(map);
        }
        data.close();

        return JSONArray.toJSONString(resultList);
    }

    /**
     * keycol is needed for the join with the snapshot data, and id links each row back to its
     * shortage text.
     */
    private static String getBalanceShowCols() {
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",material.number");
        sb.append(",material.name");
        sb.append(",lotnum");
        sb.append(",keycol");

        return sb.toString();
    }


    /**
     * Uses the entry's own type name as the row model entry, so the expression's fields resolve
     * against that entry row.
     */
    public static boolean checkHighCondition(String preCondition, DynamicObject checkObj, MainEntityType checkObjMainEntiy) {
        String entry = checkObj.getDynamicObjectType().getName();
        return checkHighCondition(entry, checkObjMainEntiy, preCondition, checkObj);
    }

    /**
     * Evaluates the condition expression with the given object as the active row, using the shared
     * function library, and returns the result as a Boolean.
     */
    private static boolean checkHighCondition(String entry, MainEntityType type, String preCondition, DynamicObject dynamicObject) {
        RowDataModel rowDataModel = new RowDataModel(entry, type);
        ExpressionParameter preConditionParam = new ExpressionParameter(preCondition, rowDataModel);
        preConditionParam.setFcunLib(FunctionManage.get());
        preConditionParam.setActiveRow(dynamicObject);
        return (Boolean) CalcExprParser.getExpressionValue(preConditionParam);
    }

    /**
     * Reads the parameter for the given app, view type and org from the parameter cache. The last
     * AppParam argument is always 0 here.
     */
    private static Object getAppParameter(String appId, String viewType, Long orgId, String key) {
        AppParam appParam = new AppParam(appId, viewType, orgId, 0L);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }

}
