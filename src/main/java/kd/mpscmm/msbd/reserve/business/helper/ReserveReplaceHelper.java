/*
 * Turns a material substitution into reserve changes through two separate entry points.
 * reserveReplace loads the demand bills, removes every reserve record tied to their source bill
 * ids, and then runs the scheme-driven auto reservation again. doNewTransAndReserveRecord loads
 * the supply rows of each substitute form through its msmod_std_inv_field column map. It then
 * builds, for each parameter row, one new reserve record and one msmod_reservetrans row that
 * points back to the original record. Finally it passes the new records to ReserveRecordHandler
 * for locking and saves the transfer rows after them. The two paths share only the constant entity
 * keys and keep no state between calls.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.reserve.business.RequestBillHelper;
import kd.mpscmm.msbd.reserve.business.ReserveCommonHelper;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.ReserveRecordHandler;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.record.ReserveRecordHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 物料替换的预留处理
 * <ul>
 * <li>重新预留：需求单据的物料被替换后，按单据当前的内容重新预留；</li>
 * <li>替换预留：替换单据从原预留记录上取走的数量，在替换供应上生成新的预留记录，并用预留转移记录
 * （msmod_reservetrans）把原记录与新记录关联起来，撤销替换时据此恢复。</li>
 * </ul>
 * 与 {@link kd.mpscmm.msbd.reserve.business.replace.ReserveReplaceHelper}（库存转移带动预留转移）不同。
 */
public class ReserveReplaceHelper {

    private static final Log logger = LogFactory.getLog(ReserveReplaceHelper.class);

    private static final String RESERVE_RECORD = "msmod_reserve_record";

    private static final String RESERVE_TRANS = "msmod_reservetrans";

    private static final String STD_INV = "msmod_std_inv_field";

    /**
     * Supply form of aggregate reservations; a record against it gets no balance row of its own,
     * only an aggregateid, so its lock is written back to the aggregate table alone.
     */
    private static final String AGGREGATE = "msmod_reserveaggre";

    /** 预留处理类型：由转移（替换）生成的预留记录 */
    private static final String RESERVE_PRC_TYPE_TRANS = "2";

    /** 供应来源：由转移（替换）生成 */
    private static final String BAL_SOURCE_TRANS = "1";

    /** 预留转移类型 */
    private static final String TRANS_TYPE = "trans";

    /** 从原预留记录复制到新预留记录的需求字段，另加全部 r_ 字段 */
    private static final String[] DEMAND_FIELDS = new String[] {"bill_obj", "bill_no", "bill_id", "billentry_id",
            "billentry_seq", "bill_source", "entry_name", "reserve_scheme", "reservemethod", "reserveobjtype", "reserveobj", "isweak"};

    private ReserveReplaceHelper() {
    }

    /**
     * 物料替换后重新预留
     * <p>
     * 加载单据，先解除单据已有的全部预留，再按自动预留（预留方案）重新预留。
     * 预留不足等提示只记日志；找不到单据或预留出错时抛出异常。
     *
     * @param billName 需求单据标识
     * @param ids      单据内码
     */
    public static void reserveReplace(String billName, List<Object> ids) {
        // A null or empty id list returns before any bill is loaded or any trace span is opened.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        try (TraceSpan span = Tracer.create("ReserveReplaceHelper", "reserveReplace")) {
            // Bills are loaded by the runtime metadata of billName; only an empty result is
            // treated as an error here, and the message lists all requested ids.
            DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(billName));
            if (bills.length == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("重新预留失败，没有找到单据：%1$s",
                        "ReserveReplaceHelper_0", "mpscmm-mscommon-reserve"), ids));
            }
            // Records hold the source bill id (bill_id of a standard request bill), which is not
            // always the pk that the auto-reserve path clears by, so they are cleared here first.
            Set<Object> billIds = new HashSet<>(bills.length);
            // Bills whose id can't be resolved are skipped, and the set collapses bills that
            // resolve to the same source id.
            for (DynamicObject bill : bills) {
                Object billId = RequestBillHelper.getBillId(bill);
                if (billId != null) {
                    billIds.add(billId);
                }
            }
            if (!billIds.isEmpty()) {
                // Removal runs before autoReserve so that the released quantities are available
                // again when the schemes reserve anew; with no resolvable id, nothing is removed.
                ReserveRecordHandler.batchReserveRemoveByBillId(billIds);
            }
            // A failed result, such as a shortage, is only logged, while exceptions thrown by
            // removal or autoReserve still propagate out of the span.
            OperationResult result = ReserveHelper.autoReserve(billName, bills);
            if (!result.isSuccess()) {
                logger.info("物料替换重新预留：" + result.getMessage());
            }
        }
    }

    /**
     * 在替换供应上生成新的预留记录及预留转移记录
     * <p>
     * 每个替换参数生成一条新预留记录：需求信息取自原预留记录，供应为 supObj/supId（有分录的供应可用 supEntryId
     * 指定分录），数量为参数中的 base_qty、qty、qty2nd；同时生成一条预留转移记录，
     * bfrecordid 为原记录、afrecordid 为新记录，单据为替换单据（transBill/transBillId/transBillEntryId）。
     * 新记录锁定替换供应的数量（超过可用量时抛出异常），原记录的数量由调用方先行释放。
     *
     * @param paramCol      替换参数
     * @param tranSupMap    按原预留记录内码分组的替换参数（与 paramCol 内容相同）
     * @param supInfoMap    替换供应单据标识 → 供应内码
     * @param recordDynaMap 原预留记录内码 → 原预留记录
     */
    public static void doNewTransAndReserveRecord(List<Map<String, Object>> paramCol, Map<Object, Map<Object, Object>> tranSupMap,
            Map<String, Set<Long>> supInfoMap, Map<Object, DynamicObject> recordDynaMap) {
        // Null or empty parameters return before any metadata or supply row is loaded.
        if (paramCol == null || paramCol.isEmpty()) {
            return;
        }
        try (TraceSpan span = Tracer.create("ReserveReplaceHelper", "doNewTransAndReserveRecord")) {
            MainEntityType recordType = MetadataServiceHelper.getDataEntityType(RESERVE_RECORD);
            // The record entity's own field keys drive the copying: demand fields it lacks are
            // skipped, and every s_ and r_ field is filled by name.
            Set<String> recordFields = recordType.getAllFields().keySet();
            // supply form → supply id → supply rows (one per entry for a supply with entries)
            Map<String, Map<Long, List<DynamicObject>>> supplyRowMap = new HashMap<>(supInfoMap.size());
            // Each substitute form is queried once for all its ids; a form with no supply column
            // map throws here, before any record is built.
            for (Map.Entry<String, Set<Long>> supInfo : supInfoMap.entrySet()) {
                supplyRowMap.put(supInfo.getKey(), loadSupplyRows(supInfo.getKey(), supInfo.getValue()));
            }
            Map<String, Boolean> isPredictMap = ReserveHelper.getIsPredictMap(supInfoMap.keySet());
            // Lazily filled cache of supply form → supply id → aggregate id, computed the first
            // time a parameter row uses that form.
            Map<String, Map<Long, Long>> aggIdMap = new HashMap<>(supInfoMap.size());
            // Shared across every getReservationPeriod call in this run, so the rows of one batch
            // reuse the same map.
            Map<Long, QFilter> orgFilterMap = new HashMap<>(16);
            // RESERVE002 decides whether new records get an expiry date at all; when it is off,
            // expiredate is set to null.
            boolean useExpireDate = ReserveCommonHelper.getScmParam("RESERVE002");

            // One user and one timestamp stamp every reserve record and transfer row built in this
            // call.
            long userId = RequestContext.get().getCurrUserId();
            Date now = TimeServiceHelper.now();
            // Ids are drawn in one batch up front, so newIds[i] belongs to paramCol[i] and the
            // transfer row can name its new record before either one is saved.
            long[] newIds = DB.genLongIds(recordType.getAlias(), paramCol.size());
            List<DynamicObject> newRecords = new ArrayList<>(paramCol.size());
            List<DynamicObject> transRecords = new ArrayList<>(paramCol.size());
            for (int i = 0; i < paramCol.size(); i++) {
                Map<String, Object> param = paramCol.get(i);
                Object recordId = param.get("recordId");
                DynamicObject oldRecord = recordDynaMap.get(recordId);
                String supObj = (String) param.get("supObj");
                Long supId = ReserveRecordHelper.toLong(param.get("supId"));
                // A missing original record, a blank supply form or an unparsable supply id
                // rejects the whole batch before anything is saved.
                if (oldRecord == null || StringUtils.isBlank(supObj) || supId == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("替换参数不完整，预留记录：%1$s，供应：%2$s %3$s",
                            "ReserveReplaceHelper_1", "mpscmm-mscommon-reserve"), recordId, supObj, param.get("supId")));
                }
                // Without supEntryId, the first loaded row of the supply is taken; with it, only
                // the row whose supplyrowid matches is taken, and no match throws below.
                DynamicObject supplyRow = findSupplyRow(supplyRowMap.get(supObj), supId, ReserveRecordHelper.toLong(param.get("supEntryId")));
                if (supplyRow == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("替换供应不存在：%1$s %2$s",
                            "ReserveReplaceHelper_2", "mpscmm-mscommon-reserve"), supObj, supId));
                }
                // Missing or blank quantities count as zero, and the same three values are parsed
                // again for the transfer row.
                BigDecimal baseQty = toQty(param.get("base_qty"));
                BigDecimal qty = toQty(param.get("qty"));
                BigDecimal qty2nd = toQty(param.get("qty2nd"));

                DynamicObject newRecord = BusinessDataServiceHelper.newDynamicObject(RESERVE_RECORD);
                newRecord.set("id", newIds[i]);
                copyDemandInfo(oldRecord, newRecord, recordFields);
                Long supplyRowId = ReserveRecordHelper.toLong(supplyRow.get("supplyrowid"));
                // Aggregate supply: bal_obj is the aggregate's barobj, and bal_id and bal_entryid
                // are 0, so the lock write-back touches only the msmod_reserveaggre row named by
                // aggregateid.
                if (AGGREGATE.equals(supObj)) {
                    newRecord.set("bal_obj", supplyRow.getString("barobj"));
                    newRecord.set("bal_id", 0L);
                    newRecord.set("bal_entryid", 0L);
                    newRecord.set("aggregateid", supId);
                } else {
                    // Ordinary supply: the record points to the supply row, and also to that
                    // supply's aggregate row if one exists, so its lock is added to both.
                    newRecord.set("bal_obj", supObj);
                    newRecord.set("bal_id", supId);
                    newRecord.set("bal_entryid", supplyRowId);
                    // Aggregate ids are looked up for all loaded ids of the form at once; a supply
                    // without an aggregate row leaves aggregateid unset.
                    Long aggId = aggIdMap.computeIfAbsent(supObj, k -> kd.mpscmm.msbd.reserve.business.replace.ReserveReplaceHelper
                            .getAggInvMap(k, supplyRowMap.get(k).keySet(), null)).get(supId);
                    if (aggId != null) {
                        newRecord.set("aggregateid", aggId);
                    }
                }
                // s_<x> is the supply value of the standard field x.
                for (String field : recordFields) {
                    // Only non-null supply values are copied, so a null supply value leaves the s_
                    // field at its default.
                    if (field.startsWith("s_") && supplyRow.get(field.substring(2)) != null) {
                        newRecord.set(field, supplyRow.get(field.substring(2)));
                    }
                }
                newRecord.set("base_qty", baseQty);
                newRecord.set("qty", qty);
                newRecord.set("qty2nd", qty2nd);
                // A form missing from isPredictMap counts as not predicted.
                newRecord.set("ispredict", Boolean.TRUE.equals(isPredictMap.get(supObj)));
                newRecord.set("bal_source", BAL_SOURCE_TRANS);
                newRecord.set("reserveprctype", RESERVE_PRC_TYPE_TRANS);
                newRecord.set("creater", userId);
                newRecord.set("create_date", now);
                Long materialId = ReserveRecordHelper.toLong(supplyRow.get("materiel"));
                // The org falls back to 0 when the supply row has none; a row with no material
                // gets no expiry date even when RESERVE002 is on.
                newRecord.set("expiredate", useExpireDate && materialId != null ? ReserveRecordHelper.getExpireDate(now,
                        ReserveRecordHelper.getReservationPeriod(nvl(ReserveRecordHelper.toLong(supplyRow.get("org"))),
                                materialId, orgFilterMap)) : null);
                newRecords.add(newRecord);

                // For an aggregate supply, the transfer row's invid is the aggregate id, and its
                // table name is the alias of msmod_reserveaggre.
                transRecords.add(buildTransRecord(param, oldRecord, newIds[i], supId, getTableName(supObj), userId, now));
            }
            // Locks the substitute supply (non-predicted records only) and saves the records in the
            // caller's transaction; a lock beyond the available quantity throws and rolls back.
            ReserveRecordHandler.createReserveRecordNew(newRecords);
            // Transfer rows are saved only after the reserve records, so a lock that fails throws
            // before any transfer row is written.
            SaveServiceHelper.save(transRecords.toArray(new DynamicObject[0]));
            logger.info("物料替换生成预留记录：" + newRecords.size());
        }
    }

    /**
     * 复制原预留记录的需求信息：需求单据、分录、方案、预留方式、预留对象及全部 r_ 字段
     */
    private static void copyDemandInfo(DynamicObject oldRecord, DynamicObject newRecord, Set<String> recordFields) {
        // Demand fields the record entity doesn't define are skipped instead of failing the set.
        for (String field : DEMAND_FIELDS) {
            if (!recordFields.contains(field)) {
                continue;
            }
            Object value = oldRecord.get(field);
            // The scheme is a reference; the new record takes its id.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            newRecord.set(field, value);
        }
        // r_ fields are copied exactly as read, including nulls, without turning references into
        // ids as the loop above does.
        for (String field : recordFields) {
            if (field.startsWith("r_")) {
                newRecord.set(field, oldRecord.get(field));
            }
        }
    }

    /**
     * Builds the msmod_reservetrans row that links the original record (bfrecordid) to the new one
     * (afrecordid) for the substituting bill line.
     */
    private static DynamicObject buildTransRecord(Map<String, Object> param, DynamicObject oldRecord, long newRecordId,
            Long supId, String tableName, long userId, Date now) {
        BigDecimal baseQty = toQty(param.get("base_qty"));
        BigDecimal qty = toQty(param.get("qty"));
        BigDecimal qty2nd = toQty(param.get("qty2nd"));
        DynamicObject transRecord = BusinessDataServiceHelper.newDynamicObject(RESERVE_TRANS);
        transRecord.set("transbill", param.get("transBill"));
        transRecord.set("bfrecordid", oldRecord.getPkValue());
        transRecord.set("afrecordid", newRecordId);
        transRecord.set("billid", ReserveRecordHelper.toLong(param.get("transBillId")));
        transRecord.set("billentryid", ReserveRecordHelper.toLong(param.get("transBillEntryId")));
        transRecord.set("transtype", TRANS_TYPE);
        transRecord.set("creater", userId);
        transRecord.set("createdate", now);
        // The whole replaced quantity moves at once, so the in and out totals are equal.
        transRecord.set("intotalbaseqty", baseQty);
        transRecord.set("outtotalbaseqty", baseQty);
        transRecord.set("replacebaseqty", baseQty);
        transRecord.set("replaceqty", qty);
        transRecord.set("replaceqty2nd", qty2nd);
        transRecord.set("outbaseqty", baseQty);
        transRecord.set("outqty", qty);
        transRecord.set("outqty2nd", qty2nd);
        transRecord.set("invid", supId);
        transRecord.set("baltablename", tableName);
        // New transfer rows are written as not deleted.
        transRecord.set("deletestatus", Boolean.FALSE);
        return transRecord;
    }

    /**
     * 按供应内码加载供应行，列名为预留供应模型字段；supplyrowid 为供应分录内码（无分录时为供应内码）
     *
     * @return 供应内码 → 供应行
     */
    private static Map<Long, List<DynamicObject>> loadSupplyRows(String supObj, Collection<Long> supIds) {
        // A supply form without an msmod_std_inv_field mapping can't be read as supply, so the
        // whole call stops here.
        ColsMap colsMap = ColsMapHelper.findBillColMaps(supObj, STD_INV);
        if (colsMap == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("请检查预留映射配置（预留供应模型）：%1$s",
                    "ReserveReplaceHelper_3", "mpscmm-mscommon-reserve"), supObj));
        }
        Map<Long, List<DynamicObject>> supplyRowMap = new LinkedHashMap<>(supIds.size());
        // Rows are grouped by supplyid in query order; a supply with entries yields one row per
        // entry, and findSupplyRow falls back to the first of them.
        for (DynamicObject row : ReserveRecordHelper.querySupplyRows(supObj, colsMap, false, supIds)) {
            supplyRowMap.computeIfAbsent(row.getLong("supplyid"), k -> new ArrayList<>(1)).add(row);
        }
        return supplyRowMap;
    }

    private static DynamicObject findSupplyRow(Map<Long, List<DynamicObject>> supplyRows, Long supId, Long supEntryId) {
        // An unloaded form or supply id gives null, which the caller turns into an error.
        List<DynamicObject> rows = supplyRows == null ? null : supplyRows.get(supId);
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        if (supEntryId == null) {
            return rows.get(0);
        }
        for (DynamicObject row : rows) {
            if (supEntryId.equals(ReserveRecordHelper.toLong(row.get("supplyrowid")))) {
                return row;
            }
        }
        return null;
    }

    private static String getTableName(String supObj) {
        // The supply form's table alias is stored on the transfer row as baltablename.
        return MetadataServiceHelper.getDataEntityType(supObj).getAlias();
    }

    /**
     * A BigDecimal is returned as is and anything else is parsed from its text, so Integer 5
     * becomes 5, blank text becomes 0, and non-numeric text throws NumberFormatException.
     */
    private static BigDecimal toQty(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    private static long nvl(Long value) {
        // Maps a missing org id to 0 for getReservationPeriod.
        return value == null ? 0L : value;
    }
}
