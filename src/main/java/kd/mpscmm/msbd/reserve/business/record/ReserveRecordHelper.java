/*
 * Builds and reads reserve records (msmod_reserve_record).
 *
 * A record is made for every supply line (StdInvResult) of an entry result. The demand side comes
 * from the context: bill_obj/bill_id are the source bill (for a standard request bill its bill_obj
 * and bill_id), billentry_id the source entry id, and every r_<x> field the demand value mapped to
 * bill_entry.<x> (or <x> on the header). The supply side comes from the line's invInfo, and from
 * the supply row loaded by getSupInfoMap where invInfo lacks a value: s_<x> is the supply value of
 * standard field <x>. A detail line points at its balance row (bal_obj, bal_id, bal_entryid) and,
 * once aggregate reservation is initialised, at its aggregate row (aggregateid). An aggregate line
 * (source msmod_reserveaggre, or aggid without id and entryid) has bal_id 0, aggregateid = aggid
 * and bal_obj = the aggregate row's barobj.
 *
 * Supply lines are keyed "<supply form>#<row id>" in the supply info map and by row id in the
 * expiry map (reservation period in days, only with parameter RESERVE002).
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveCommonHelper;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.replace.ReserveReplaceHelper;
import kd.mpscmm.msbd.reserve.business.strategy.RuleEngine;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.StdInvResult;

import org.apache.commons.lang3.StringUtils;

/**
 * Only static helpers, and fields are read from metadata on each call, so changes to the record
 * model need no cache reset.
 */
public class ReserveRecordHelper {

    private static final String RECORD = "msmod_reserve_record";

    /**
     * Supply-side model passed to ColsMapHelper to map a supply form's columns to standard
     * inventory field names.
     */
    private static final String STD_INV = "msmod_std_inv_field";

    /**
     * When the demand form is this standard request bill, the record takes its bill_obj from the
     * request bill's own bill_obj, provided that is filled.
     */
    private static final String STD_REQUEST_BILL = "msmod_std_request_bill";

    /** 预留方式：按预留对象预留 */
    private static final String RESERVE_METHOD_OBJ = "2";

    /** 预留方式：按需求预留 */
    private static final String RESERVE_METHOD_BILL = "1";

    private ReserveRecordHelper() {
    }

    /**
     * 查询预留记录的全部字段（引用字段为其ID，例如 bal_obj 为供应单据标识）
     *
     * @param filter 过滤条件
     * @return 预留记录，没有时为空集合
     */
    public static DynamicObjectCollection queryReserveRecordList(QFilter filter) {
        // Selects every field key of the entity and then id. Appending id last means the list
        // never ends with a comma: fields a and b give "a,b,id".
        MainEntityType recordType = MetadataServiceHelper.getDataEntityType(RECORD);
        StringBuilder select = new StringBuilder();
        for (String field : recordType.getFields().keySet()) {
            select.append(field).append(',');
        }
        select.append("id");
        return QueryServiceHelper.query(RECORD, select.toString(), filter == null ? null : filter.toArray());
    }

    /**
     * 删除预留记录：按记录上的数量扣减，基本数量扣完的记录删除
     *
     * @param reserveRecords 预留记录，数量为要删除的数量
     */
    public static void removeReserveRecord(List<DynamicObject> reserveRecords) {
        // Null or empty input touches nothing.
        if (reserveRecords == null || reserveRecords.isEmpty()) {
            return;
        }
        MainEntityType recordType = MetadataServiceHelper.getDataEntityType(RECORD);
        // Aliases come from metadata, so the raw SQL uses physical column names rather than field
        // keys.
        String baseQtyCol = recordType.findProperty("base_qty").getAlias();
        String qtyCol = recordType.findProperty("qty").getAlias();
        String qty2ndCol = recordType.findProperty("qty2nd").getAlias();
        // The subtraction runs in the database, so the result depends on the stored value when the
        // statement executes, not on values the caller loaded. Each record's quantities are the
        // amount to take off.
        String sql = "UPDATE " + recordType.getAlias() + " SET " + baseQtyCol + " = " + baseQtyCol + " - ?, "
                + qtyCol + " = " + qtyCol + " - ?, " + qty2ndCol + " = " + qty2ndCol + " - ? WHERE fid = ?";
        List<Object[]> params = new ArrayList<>(reserveRecords.size());
        List<Object> ids = new ArrayList<>(reserveRecords.size());
        for (DynamicObject record : reserveRecords) {
            // Null quantities subtract zero. The parameter order matches the placeholders: base,
            // main and secondary quantity, then fid.
            params.add(new Object[] {nvl(record.getBigDecimal("base_qty")), nvl(record.getBigDecimal("qty")),
                    nvl(record.getBigDecimal("qty2nd")), record.getPkValue()});
            ids.add(record.getPkValue());
        }
        // The batch runs on the record entity's own DB route. The delete that follows relies on it
        // having finished, because it checks the reduced base_qty.
        DB.executeBatch(DBRoute.of(recordType.getDBRouteKey()), sql, BalanceHelper.sortSqlParamList(params));

        // Records with no base quantity left are gone for good.
        DeleteServiceHelper.delete(RECORD, new QFilter[] {new QFilter("id", "in", ids), new QFilter("base_qty", "<=", BigDecimal.ZERO)});
    }

    /**
     * 加载预留供应行的供应信息，列名为预留供应模型字段
     *
     * @return "供应单据#供应行ID" → 供应行
     */
    public static Map<Object, DynamicObject> getSupInfoMap(List<StdInvResult> invResults) {
        Map<Object, DynamicObject> supInfoMap = new HashMap<>(16);
        // Groups ids by supply form so each form is queried once. The linked collections keep
        // forms and ids in first-seen order.
        Map<String, Set<Object>> formIdMap = new LinkedHashMap<>(2);
        for (StdInvResult invResult : invResults) {
            Map<String, Object> invInfo = invResult.getInvInfo();
            Object supplyId = invInfo == null ? null : getSupplyId(invInfo);
            // Lines without invInfo or a usable supply id get no supply row.
            if (supplyId == null) {
                continue;
            }
            formIdMap.computeIfAbsent(getSupplyForm(invInfo), k -> new LinkedHashSet<>(16)).add(supplyId);
        }
        for (Map.Entry<String, Set<Object>> formIds : formIdMap.entrySet()) {
            String form = formIds.getKey();
            ColsMap colsMap = ColsMapHelper.findBillColMaps(form, STD_INV);
            // A form without a column map for the standard inventory model is skipped, so its
            // lines rely on invInfo alone.
            if (colsMap == null) {
                continue;
            }
            for (DynamicObject row : querySupplyRows(form, colsMap, true, formIds.getValue())) {
                // The key uses supplyrowid, which matches getSupplyId for detail lines, since that
                // prefers entryid over id. For example, form X with row 42 gives "X#42".
                supInfoMap.put(getSupplyKey(form, row.get("supplyrowid")), row);
            }
        }
        return supInfoMap;
    }

    /**
     * 查询供应行，列名为预留供应模型字段：supplyid 为供应内码，supplyrowid 为供应分录内码（无分录时为供应内码），
     * 另有映射的供应维度，总量预留表再加 barobj
     *
     * @param byRow 按 supplyrowid 过滤，否则按 supplyid 过滤
     */
    public static DynamicObjectCollection querySupplyRows(String form, ColsMap colsMap, boolean byRow,
                                                          Collection<?> ids) {
        Map<String, String> balColMap = colsMap.getBalColMap();
        String entryKey = balColMap.get("billentry");
        // Without a billentry mapping the form has no entry, so the row id is the header id and
        // supplyrowid equals supplyid.
        String rowIdCol = StringUtils.isBlank(entryKey) ? "id" : entryKey + ".id";
        StringBuilder select = new StringBuilder("id as supplyid,").append(rowIdCol).append(" as supplyrowid");
        for (Map.Entry<String, String> col : balColMap.entrySet()) {
            // Keys in RuleEngine.NOT_DIM_KEYS and dotted keys are not selected. Every other mapped
            // column is aliased to its standard key, so a row reads like invInfo for the s_ field
            // copy.
            if (!RuleEngine.NOT_DIM_KEYS.contains(col.getKey()) && !col.getKey().contains(".")) {
                select.append(',').append(col.getValue()).append(" as ").append(col.getKey());
            }
        }
        // Only the aggregate supply form has barobj selected; getAggregateBalObj reads it as a
        // fallback for bal_obj.
        if (RuleEngine.AGGREGATE_SUPPLY.equals(form)) {
            select.append(",barobj");
        }
        // byRow filters on the row-id column, e.g. an entry's id; otherwise the filter is on the
        // header id.
        return QueryServiceHelper.query(form, select.toString(), new QFilter(byRow ? rowIdCol : "id", "in", ids).toArray());
    }

    /**
     * 获取供应行物料的预留期限（天），参数 RESERVE002 启用时才有
     *
     * @param orgFilterMap 业务单元的库存信息过滤条件缓存，可为空
     * @return 供应行ID → 预留天数
     */
    public static Map<Long, Integer> getInventoryExpireMap(List<StdInvResult> invResults, Map<Long, QFilter> orgFilterMap) {
        Map<Long, Integer> expireMap = new HashMap<>(16);
        // The map stays empty unless parameter RESERVE002 is on, and then no record gets an expiry
        // date.
        if (invResults == null || invResults.isEmpty() || !ReserveCommonHelper.getScmParam("RESERVE002")) {
            return expireMap;
        }
        Map<String, Integer> periodCache = new HashMap<>(16);
        for (StdInvResult invResult : invResults) {
            Map<String, Object> invInfo = invResult.getInvInfo();
            Long supplyId = invInfo == null ? null : toLong(getSupplyId(invInfo));
            Long orgId = invInfo == null ? null : toLong(invInfo.get("org"));
            Long materialId = invInfo == null ? null : toLong(invInfo.get("materiel"));
            // Lines without a supply id or material are skipped. A missing org becomes 0 and is
            // still looked up.
            if (supplyId == null || materialId == null) {
                continue;
            }
            long org = orgId == null ? 0L : orgId;
            String cacheKey = org + "_" + materialId;
            // containsKey is used instead of a null check on get, so a null period is cached too.
            // A second line with the same org and material, e.g. key "100_200", then causes no
            // extra query.
            if (!periodCache.containsKey(cacheKey)) {
                periodCache.put(cacheKey, getReservationPeriod(org, materialId, orgFilterMap));
            }
            Integer period = periodCache.get(cacheKey);
            // Only found periods enter the map, and it is keyed by supply id, the same key
            // createRecords uses for expiredate.
            if (period != null) {
                expireMap.put(supplyId, period);
            }
        }
        return expireMap;
    }

    /**
     * Loads the material's inventory info within the org's base-data scope and returns its
     * reservationperiod, or null when no row has a non-null, non-zero period. The org filter is
     * built once per org and stored back into orgFilterMap when a map is given, so passing the
     * same map across calls avoids rebuilding it.
     */
    public static Integer getReservationPeriod(long orgId, Long materialId, Map<Long, QFilter> orgFilterMap) {
        String entityId = "bd_materialinventoryinfo";
        QFilter orgFilter = orgFilterMap == null ? null : orgFilterMap.get(orgId);
        if (orgFilter == null) {
            orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
            if (orgFilterMap != null) {
                orgFilterMap.put(orgId, orgFilter);
            }
        }
        QFilter materialFilter = new QFilter("masterid", "=", materialId);
        // Null and zero periods are excluded in the query itself, so a found row always yields a
        // period to add.
        materialFilter.and("reservationperiod", "!=", null);
        materialFilter.and("reservationperiod", "!=", 0);
        DynamicObject inventoryInfo = BusinessDataServiceHelper.loadSingle(entityId, "reservationperiod",
                new QFilter[] {orgFilter, materialFilter});
        return inventoryInfo == null ? null : inventoryInfo.getInt("reservationperiod");
    }

    /**
     * 由分录预留结果生成预留记录（不保存）
     *
     * @param supInfoMap getSupInfoMap 的结果
     * @param expireMap  getInventoryExpireMap 的结果
     * @return 预留记录，每个供应行一条
     */
    public static List<DynamicObject> fromEntryResult(EntryReserveResult entryResult, ReserveContext context,
                                                      Map<Object, DynamicObject> supInfoMap, Map<Long, Integer> expireMap) {
        // Uses the entry's full supply list. The list is sized to it, but lines whose quantities
        // are all zero add no record.
        List<DynamicObject> records = new ArrayList<>(entryResult.getStdInvResultList().size());
        createRecords(entryResult, context, records, entryResult.getStdInvResultList(), supInfoMap, expireMap);
        return records;
    }

    /**
     * 选择信息初始化：预留记录的字段每次从元数据读取，调用之间没有缓存，无需清除
     */
    public static void initSelectInfo() {
    }

    /**
     * 生成总量预留的预留记录（不保存），供应行为总量预留表的行
     */
    public static void createAggregateReserveRecord(EntryReserveResult entryResult, ReserveContext context, List<DynamicObject> records,
                                                    List<StdInvResult> invResults, Map<Long, Integer> expireMap) {
        // Loads the supply rows itself, unlike the detail variant, which takes the caller's map.
        createRecords(entryResult, context, records, invResults, getSupInfoMap(invResults), expireMap);
    }

    /**
     * 生成明细预留的预留记录（不保存）
     */
    public static void createDetailReserveRecord(EntryReserveResult entryResult, ReserveContext context, List<DynamicObject> records,
                                                 List<StdInvResult> invResults, Map<Object, DynamicObject> supInfoMap,
                                                 Map<Long, Integer> expireMap) {
        createRecords(entryResult, context, records, invResults, supInfoMap, expireMap);
    }

    private static void createRecords(EntryReserveResult entryResult, ReserveContext context, List<DynamicObject> records,
                                      List<StdInvResult> invResults, Map<Object, DynamicObject> supInfoMap,
                                      Map<Long, Integer> expireMap) {
        if (invResults == null || invResults.isEmpty()) {
            return;
        }
        // The field set is read once per call. Optional fields go through setIfExists, so a record
        // model without such a field does not fail.
        Set<String> recordFields = getRecordFields();
        DynamicObject requestBill = context.getRequestBill();
        // May be null, e.g. when the context has no request bill; r_ fields with entry paths are
        // then skipped.
        DynamicObject requestEntry = findEntry(context, entryResult.getEntryId());
        // Per-form cache from detail balance id to aggregate id. It is filled only when a detail
        // line lacks aggid and aggregate init is on.
        Map<String, Map<Long, Long>> aggIdMaps = new HashMap<>(2);
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();

        for (StdInvResult invResult : invResults) {
            // A missing invInfo becomes an empty map, so the lookups below yield null instead of
            // throwing.
            Map<String, Object> invInfo = invResult.getInvInfo() == null ? new HashMap<>(0) : invResult.getInvInfo();
            // A line with zero or null quantities in all three units produces no record.
            if (isZero(invResult.getBaseQty()) && isZero(invResult.getQty()) && isZero(invResult.getQty2nd())) {
                continue;
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
            setDemandInfo(record, recordFields, context, requestBill, requestEntry, entryResult);

            String form = getSupplyForm(invInfo);
            Object supplyId = getSupplyId(invInfo);
            // A missing supply row is allowed; s_ fields then come from invInfo only.
            DynamicObject supplyRow = supInfoMap == null ? null : supInfoMap.get(getSupplyKey(form, supplyId));
            // aggregateid here is toLong of aggid, so it is null when a line counts as aggregate
            // only because of source_bal_obj and carries no aggid.
            if (isAggregateLine(invInfo)) {
                record.set("bal_obj", getAggregateBalObj(invInfo, supplyRow));
                record.set("bal_id", 0L);
                setIfExists(record, recordFields, "bal_entryid", 0L);
                setIfExists(record, recordFields, "aggregateid", toLong(invInfo.get("aggid")));
            } else {
                record.set("bal_obj", form);
                Long balId = toLong(invInfo.get("id"));
                // bal_id falls back to the supply id when invInfo has no id. For example, id null
                // and entryid 7 give bal_id 7 and bal_entryid 7.
                record.set("bal_id", balId == null ? toLong(supplyId) : balId);
                setIfExists(record, recordFields, "bal_entryid", toLong(supplyId));
                Long aggId = toLong(invInfo.get("aggid"));
                // A missing or zero aggid is looked up only after aggregate init. The first line
                // of a form triggers one query over all that form's balance ids, and later lines
                // of the form reuse the result.
                if ((aggId == null || aggId == 0L) && context.isAggregateInit()) {
                    aggId = aggIdMaps.computeIfAbsent(form, k -> getAggIdMap(k, invResults)).get(toLong(invInfo.get("id")));
                }
                if (aggId != null && aggId != 0L) {
                    setIfExists(record, recordFields, "aggregateid", aggId);
                }
            }
            // s_<x> is the supply value of the standard field x.
            for (String field : recordFields) {
                if (!field.startsWith("s_")) {
                    continue;
                }
                String stdField = field.substring(2);
                // invInfo wins even when its value is null, because containsKey is tested. The
                // supply row is used only when the key is absent from invInfo and the row's value
                // is non-null.
                if (invInfo.containsKey(stdField)) {
                    record.set(field, invInfo.get(stdField));
                } else if (supplyRow != null && supplyRow.get(stdField) != null) {
                    record.set(field, supplyRow.get(stdField));
                }
            }
            // Quantities are stored as the result gives them, with null stored as zero.
            record.set("base_qty", nvl(invResult.getBaseQty()));
            record.set("qty", nvl(invResult.getQty()));
            record.set("qty2nd", nvl(invResult.getQty2nd()));
            record.set("ispredict", invResult.isPredict());
            setIfExists(record, recordFields, "isweak", Boolean.FALSE);
            // Expiry is looked up by the same supply-id key that getInventoryExpireMap used; with
            // no period, expiredate stays null.
            setIfExists(record, recordFields, "expiredate", getExpireDate(now, expireMap == null ? null
                    : expireMap.get(toLong(supplyId))));
            setIfExists(record, recordFields, "creater", userId);
            setIfExists(record, recordFields, "create_date", now);
            records.add(record);
        }
    }

    private static void setDemandInfo(DynamicObject record, Set<String> recordFields, ReserveContext context,
                                      DynamicObject requestBill, DynamicObject requestEntry, EntryReserveResult entryResult) {
        String billObj = context.getRequestFormId();
        // For the standard request bill, requestBill must be non-null here, because its bill_obj
        // is read.
        if (STD_REQUEST_BILL.equals(billObj) && StringUtils.isNotBlank(requestBill.getString("bill_obj"))) {
            billObj = requestBill.getString("bill_obj");
        }
        record.set("bill_obj", billObj);
        record.set("bill_id", context.getRequestBillId());
        Object billNo = context.getBillNo();
        record.set("bill_no", billNo == null ? null : billNo.toString());
        // With a matched entry, the context derives the entry id; otherwise the result's own entry
        // id is kept.
        record.set("billentry_id", requestEntry == null ? entryResult.getEntryId() : context.getEntryId(requestEntry));
        setIfExists(record, recordFields, "billentry_seq", entryResult.getSeq());
        Object entryName = null;
        // Failures to get the entry name are swallowed, and entry_name is stored as null.
        try {
            entryName = context.getEntryName();
        } catch (Exception e) {
            // A bill without a demand mapping has no entry name.
        }
        setIfExists(record, recordFields, "entry_name", entryName);
        DynamicObject scheme = context.getScheme();
        setIfExists(record, recordFields, "reserve_scheme", scheme == null ? null : scheme.getPkValue());
        // Method 2 (by reserve object) is used whenever the result has a reserve object; otherwise
        // it is 1 (by demand).
        setIfExists(record, recordFields, "reservemethod", entryResult.getReserveObj() == null ? RESERVE_METHOD_BILL : RESERVE_METHOD_OBJ);
        setIfExists(record, recordFields, "reserveobjtype", entryResult.getReserveObjTypeId());
        setIfExists(record, recordFields, "reserveobj", entryResult.getReserveObj());
        setIfExists(record, recordFields, "reserveprctype", context.getReserveType());

        // r_<x> is the demand value mapped to bill_entry.<x>, or to <x> on the header.
        ColsMap demandColsMap = null;
        for (String field : recordFields) {
            if (!field.startsWith("r_")) {
                continue;
            }
            // The demand column map is fetched on the first r_ field. If the form has none, the
            // return only skips the remaining r_ fields, because this loop is the last step.
            if (demandColsMap == null) {
                demandColsMap = context.getDemandColsMap(context.getRequestFormId());
                if (demandColsMap == null) {
                    return;
                }
            }
            String stdField = field.substring(2);
            // The entry-level mapping is tried before the header: r_qty looks up bill_entry.qty
            // first, then qty.
            String path = demandColsMap.getByBalCol("bill_entry." + stdField);
            if (path == null) {
                path = demandColsMap.getByBalCol(stdField);
            }
            // Entry paths contain a dot and need an entry, so without one the field is left unset.
            if (path == null || (path.contains(".") && requestEntry == null)) {
                continue;
            }
            Object value = ReserveHelper.getProValue(path, requestBill, requestEntry);
            // Values that are entry collections are not written to the single-valued record field.
            if (!(value instanceof DynamicObjectCollection)) {
                record.set(field, value);
            }
        }
    }

    /**
     * The demand entry of a result: its id is the entry's primary key (batch path) or its source
     * entry id (entry path).
     */
    private static DynamicObject findEntry(ReserveContext context, Object entryId) {
        if (entryId == null || context.getRequestBill() == null) {
            return null;
        }
        DynamicObjectCollection entries;
        try {
            // A context that cannot supply its entry list yields null instead of an error.
            entries = context.getRequestEntryList();
        } catch (Exception e) {
            return null;
        }
        if (entries == null) {
            return null;
        }
        // All entries are tried by primary key before any source-entry-id match, so a value that
        // is one entry's key and another entry's source id resolves to the key match.
        for (DynamicObject entry : entries) {
            if (entryId.equals(entry.getPkValue())) {
                return entry;
            }
        }
        for (DynamicObject entry : entries) {
            if (entryId.equals(context.getEntryId(entry))) {
                return entry;
            }
        }
        return null;
    }

    private static Map<Long, Long> getAggIdMap(String form, List<StdInvResult> invResults) {
        // Collects the balance ids of this form's detail lines only. The result maps balance id to
        // aggregate id for createRecords.
        Set<Long> balIds = new HashSet<>(invResults.size());
        for (StdInvResult invResult : invResults) {
            Map<String, Object> invInfo = invResult.getInvInfo();
            if (invInfo != null && !isAggregateLine(invInfo) && form.equals(getSupplyForm(invInfo))) {
                Long balId = toLong(invInfo.get("id"));
                if (balId != null) {
                    balIds.add(balId);
                }
            }
        }
        // With no balance ids, no query is made and the map is empty.
        if (balIds.isEmpty()) {
            return new HashMap<>(0);
        }
        return ReserveReplaceHelper.getAggInvMap(form, balIds, null);
    }

    private static String getAggregateBalObj(Map<String, Object> invInfo, DynamicObject supplyRow) {
        // The order of choice is invInfo barobj, then the supply row's barobj, then a non-blank,
        // non-aggregate source_bal_obj, then the detail supply form.
        Object barObj = invInfo.get("barobj");
        if ((barObj == null || StringUtils.isBlank(barObj.toString())) && supplyRow != null) {
            barObj = supplyRow.get("barobj");
        }
        if (barObj != null && StringUtils.isNotBlank(barObj.toString())) {
            return barObj.toString();
        }
        Object source = invInfo.get("source_bal_obj");
        if (source != null && !RuleEngine.AGGREGATE_SUPPLY.equals(source) && StringUtils.isNotBlank(source.toString())) {
            return source.toString();
        }
        return RuleEngine.DETAIL_SUPPLY;
    }

    private static boolean isAggregateLine(Map<String, Object> invInfo) {
        // A line is aggregate either by its declared source or by its shape. For example, aggid 5
        // with id 0 and entryid null is aggregate, while aggid 5 with id 9 is detail.
        if (RuleEngine.AGGREGATE_SUPPLY.equals(invInfo.get("source_bal_obj"))) {
            return true;
        }
        return isNonZero(invInfo.get("aggid")) && !isNonZero(invInfo.get("id")) && !isNonZero(invInfo.get("entryid"));
    }

    private static String getSupplyForm(Map<String, Object> invInfo) {
        // Aggregate lines use the aggregate form. For other lines a null or blank source falls
        // back to the detail form.
        if (isAggregateLine(invInfo)) {
            return RuleEngine.AGGREGATE_SUPPLY;
        }
        Object source = invInfo.get("source_bal_obj");
        return source == null || StringUtils.isBlank(source.toString()) ? RuleEngine.DETAIL_SUPPLY : source.toString();
    }

    private static Object getSupplyId(Map<String, Object> invInfo) {
        if (isAggregateLine(invInfo)) {
            // Aggregate lines use aggid when present, else id. Detail lines prefer a non-zero
            // entryid, so entryid 0 with id 12 gives 12.
            return toLong(invInfo.get(invInfo.get("aggid") != null ? "aggid" : "id"));
        }
        return toLong(isNonZero(invInfo.get("entryid")) ? invInfo.get("entryid") : invInfo.get("id"));
    }

    private static String getSupplyKey(String form, Object supplyId) {
        // toLong normalises the id, so 42, 42L and "42" give the same key, and a null id gives
        // "form#null".
        return form + "#" + toLong(supplyId);
    }

    private static Set<String> getRecordFields() {
        return MetadataServiceHelper.getDataEntityType(RECORD).getAllFields().keySet();
    }

    private static void setIfExists(DynamicObject record, Set<String> recordFields, String field, Object value) {
        if (recordFields.contains(field)) {
            record.set(field, value);
        }
    }

    /**
     * Today plus the reservation period, at 00:00:00; none without a period.
     */
    public static Date getExpireDate(Date now, Integer expireDays) {
        // Without a period no date is returned. Otherwise the day is shifted first and the time is
        // then cut to midnight in the default time zone, so three days from any time today gives
        // midnight three days ahead.
        if (expireDays == null) {
            return null;
        }
        // Only the date of now is kept after the shift; its time of day is discarded.
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        cal.add(Calendar.DAY_OF_MONTH, expireDays);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Accepts entities by primary key, numbers truncated (3.9 gives 3) and digit-only strings.
     * Other values, including "-5" because isNumeric rejects signs, give null. A digit string too
     * long for a long throws NumberFormatException.
     */
    public static Long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null && StringUtils.isNumeric(value.toString().trim())) {
            return Long.valueOf(value.toString().trim());
        }
        return null;
    }

    private static boolean isNonZero(Object value) {
        Long longValue = toLong(value);
        return longValue != null && longValue != 0L;
    }

    /**
     * compareTo is used so that 0.00 counts as zero, which equals would not do.
     */
    private static boolean isZero(BigDecimal value) {
        return value == null || value.compareTo(BigDecimal.ZERO) == 0;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
