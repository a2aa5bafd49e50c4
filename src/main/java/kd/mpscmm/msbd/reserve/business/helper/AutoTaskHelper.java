/*
 * Runs two scheduled jobs on reservation data. autoReleaseReserveRecord finds expired reserve
 * records that still hold a base quantity and builds one end-release record for each. It hands
 * each batch of 1000 to ReserveRecordHandler in a new transaction, and when a batch fails it falls
 * back to one transaction per record. dealHighHotTask sums the high-concurrency rows for each
 * supply row and finds which supply entity holds each row id. It then writes the sums into lock
 * quantities and deletes the merged rows in one transaction, and clears the async transaction
 * table when INV0007 is on.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.reserve.business.InItReserveAggHelper;
import kd.mpscmm.msbd.reserve.business.ReserveCommonHelper;
import kd.mpscmm.msbd.reserve.business.ReserveRecordHandler;
import kd.mpscmm.msbd.reserve.business.record.BalanceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 预留定时任务
 * <ul>
 * <li>自动释放：预留记录到了失效日期（expiredate，按物料库存信息的预留期限生成）后，释放其剩余数量；</li>
 * <li>高并发处理：高并发模式（参数 INV0007）下预留数量先记在 msmod_reserve_bal_sp，
 * 定时把这些数量并入供应的锁定数量并删除，再清理高并发事务登记。</li>
 * </ul>
 */
public class AutoTaskHelper {

    private static final Log logger = LogFactory.getLog(AutoTaskHelper.class);

    private static final String RESERVE_RECORD = "msmod_reserve_record";

    private static final String RELEASE_RECORD = "msmod_release_record";

    private static final String BAL_SP = "msmod_reserve_bal_sp";

    private static final String AGGREGATE = "msmod_reserveaggre";

    /** 自动释放记在释放记录上的操作标识 */
    private static final String AUTO_RELEASE_OP = "autorelease";

    /** 自动释放的释放类型：释放预留记录的全部剩余数量 */
    private static final String RELEASE_TYPE_END = "endrelease";

    /** 每个事务释放的预留记录数 */
    private static final int BATCH_SIZE = 1000;

    private AutoTaskHelper() {
    }

    /**
     * 自动释放已失效的预留记录
     * <p>
     * 失效日期早于当前时间、仍有基本数量的预留记录，按剩余数量生成终止释放记录（endrelease，操作 autorelease），
     * 预留记录数量扣为 0 并退回供应的锁定数量。每批记录在独立事务中释放，一批失败时逐条重试，
     * 失败的记录留待下次执行。
     */
    public static void autoReleaseReserveRecord() {
        try (TraceSpan span = Tracer.create("AutoTaskHelper", "autoReleaseReserveRecord")) {
            // Read once, so every record in the run is compared against the same instant.
            Date now = TimeServiceHelper.now();
            QFilter filter = new QFilter("expiredate", "<", now);
            filter.and(new QFilter("base_qty", ">", BigDecimal.ZERO));
            // Sorted by id, so batches are always cut in a fixed order.
            DynamicObjectCollection records = QueryServiceHelper.query(RESERVE_RECORD,
                    "id,bill_obj,bill_id,billentry_id,base_qty,qty,qty2nd", filter.toArray(), "id");
            logger.info("自动释放预留记录：到期记录数 " + records.size());
            // Example: 2500 records give the batches 0–999, 1000–1999 and 2000–2499.
            for (int from = 0; from < records.size(); from += BATCH_SIZE) {
                List<DynamicObject> batch = records.subList(from, Math.min(from + BATCH_SIZE, records.size()));
                // A failing batch of n records costs up to n + 1 transactions. A single-record
                // batch that fails is not retried and waits for the next run.
                if (!releaseInNewTx(batch) && batch.size() > 1) {
                    for (DynamicObject record : batch) {
                        releaseInNewTx(Collections.singletonList(record));
                    }
                }
            }
        }
    }

    /**
     * 在独立事务中释放预留记录的全部剩余数量
     *
     * @return 是否成功
     */
    private static boolean releaseInNewTx(List<DynamicObject> records) {
        // Release rows are built in memory from the entity type and handed straight to
        // ReserveRecordHandler.
        MainEntityType dt = MetadataServiceHelper.getDataEntityType(RELEASE_RECORD);
        List<DynamicObject> releaseList = new ArrayList<>(records.size());
        for (DynamicObject record : records) {
            DynamicObject release = (DynamicObject) dt.createInstance();
            release.set("reserve_record", record.getLong("id"));
            release.set("bill_obj", record.getString("bill_obj"));
            release.set("billid", record.getLong("bill_id"));
            release.set("entryid", record.getLong("billentry_id"));
            // Each release carries the record's full remaining quantities, with null read as zero,
            // which makes it an end release of everything left.
            release.set("base_qty", zeroIfNull(record.getBigDecimal("base_qty")));
            release.set("qty", zeroIfNull(record.getBigDecimal("qty")));
            release.set("qty2nd", zeroIfNull(record.getBigDecimal("qty2nd")));
            release.set("op", AUTO_RELEASE_OP);
            release.set("release_type", RELEASE_TYPE_END);
            release.set("deletestatus", Boolean.FALSE);
            releaseList.add(release);
        }
        // A new transaction commits or rolls back on its own, so one failing batch does not undo
        // batches released before it.
        try (TXHandle tx = TX.requiresNew("AutoTaskHelper-autoReleaseReserveRecord")) {
            try {
                ReserveRecordHandler.reserveReleaseQty(releaseList);
                return true;
            } catch (Exception e) {
                // A record changed since it was read (for example released by an outbound bill in
                // the meantime) fails the check for over-release; the batch is retried per record.
                tx.markRollback();
                logger.error("自动释放预留记录失败：" + e.getMessage(), e);
                // Returning false instead of throwing lets the caller retry record by record and
                // then carry on with later batches.
                return false;
            }
        }
    }

    private static BigDecimal zeroIfNull(BigDecimal qty) {
        return qty == null ? BigDecimal.ZERO : qty;
    }

    /**
     * 高并发任务处理
     * <p>
     * msmod_reserve_bal_sp 按供应行（invid）汇总后加到该供应行的锁定数量上，并删除已并入的行，
     * 在同一事务中完成；找不到供应行的数量保留不动。参数 INV0007 启用时，再清理高并发事务登记（T_RESERVE_ASYNC_INFO），
     * 只保留当前线程正在使用的事务。
     */
    public static void dealHighHotTask() {
        try (TraceSpan span = Tracer.create("AutoTaskHelper", "dealHighHotTask")) {
            // No filter is applied: every pending row is read, whatever its supply row.
            DynamicObjectCollection spRows = QueryServiceHelper.query(BAL_SP, "id,invid,baseqty,qty,qty2nd", null);
            if (!spRows.isEmpty()) {
                mergeHighHotQty(spRows);
            }
            // The merge runs whatever INV0007 says; only the clean-up depends on it.
            if (ReserveCommonHelper.getScmParam("INV0007")) {
                clearAsyncInfo();
            }
        }
    }

    private static void mergeHighHotQty(DynamicObjectCollection spRows) {
        // supply row id → summed quantities, and the sp rows behind them
        Map<Long, BigDecimal[]> invQtyMap = new LinkedHashMap<>(spRows.size());
        Map<Long, List<Object>> invSpIdMap = new LinkedHashMap<>(spRows.size());
        for (DynamicObject spRow : spRows) {
            long invId = spRow.getLong("invid");
            // A row without a supply id is never added to the merged list, so it is not deleted
            // and stays in the table.
            if (invId == 0L) {
                continue;
            }
            BigDecimal[] qtys = invQtyMap.get(invId);
            if (qtys == null) {
                // Index order is base quantity, quantity, auxiliary quantity, the same order
                // buildLockRow reads.
                qtys = new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
                invQtyMap.put(invId, qtys);
                invSpIdMap.put(invId, new ArrayList<>(4));
            }
            // Example: two rows for supply 500 with base quantities 3 and 4 become a single lock
            // row with base quantity 7.
            qtys[0] = qtys[0].add(zeroIfNull(spRow.getBigDecimal("baseqty")));
            qtys[1] = qtys[1].add(zeroIfNull(spRow.getBigDecimal("qty")));
            qtys[2] = qtys[2].add(zeroIfNull(spRow.getBigDecimal("qty2nd")));
            invSpIdMap.get(invId).add(spRow.get("id"));
        }
        // Supply ids found in no candidate entity are missing from the map, so their rows are
        // neither merged nor deleted.
        Map<String, Set<Long>> balInvMap = getBalanceInvMap(invQtyMap.keySet());
        if (balInvMap.isEmpty()) {
            logger.info("高并发预留数量没有找到对应的供应行：" + invQtyMap.keySet());
            return;
        }
        // Write-back and deletion share one transaction, so a failure cannot leave quantities
        // added to the lock while their pending rows remain.
        try (TXHandle tx = TX.requiresNew("AutoTaskHelper-dealHighHotTask")) {
            try {
                List<Object> mergedSpIds = new ArrayList<>(spRows.size());
                for (Map.Entry<String, Set<Long>> balInv : balInvMap.entrySet()) {
                    String balName = balInv.getKey();
                    List<DynamicObject> lockRows = new ArrayList<>(balInv.getValue().size());
                    for (Long invId : balInv.getValue()) {
                        lockRows.add(buildLockRow(balName, invId, invQtyMap.get(invId)));
                        mergedSpIds.addAll(invSpIdMap.get(invId));
                    }
                    // The rows have the shape of reserve records, so the lock columns are written
                    // exactly as a reservation writes them; they are never saved.
                    BalanceHelper.writeBackBalQty(balName, lockRows, BalanceHelper.provideColsMapNew(lockRows, balName), false);
                }
                // Only the rows of supply ids that were just written back are deleted.
                DeleteServiceHelper.delete(BAL_SP, new QFilter("id", "in", mergedSpIds).toArray());
                logger.info("高并发预留数量已并入锁定数量：" + balInvMap);
            } catch (Exception e) {
                tx.markRollback();
                // The exception is rethrown after rollback, so the job fails and the INV0007
                // clean-up is skipped for this run.
                throw e;
            }
        }
    }

    /**
     * 构造只用于回写锁定数量的预留记录：供应行为汇总表时记在 aggregateid 上，否则记在 bal_id 上
     */
    private static DynamicObject buildLockRow(String balName, Long invId, BigDecimal[] qtys) {
        DynamicObject lockRow = BusinessDataServiceHelper.newDynamicObject(RESERVE_RECORD);
        lockRow.set("bal_obj", balName);
        // Aggregate-table rows are found by aggregateid and every other supply row by bal_id; the
        // unused field is set to 0.
        if (AGGREGATE.equals(balName)) {
            lockRow.set("bal_id", 0L);
            lockRow.set("aggregateid", invId);
        } else {
            lockRow.set("bal_id", invId);
            lockRow.set("aggregateid", 0L);
        }
        lockRow.set("base_qty", qtys[0]);
        lockRow.set("qty", qtys[1]);
        lockRow.set("qty2nd", qtys[2]);
        return lockRow;
    }

    /**
     * 找出供应行所在的供应单据：供应单据标识 → 供应行内码
     * <p>
     * 候选为预留供应模型中的余额类单据、预留记录上引用这些供应行的单据以及总量预留表，逐个按内码查找。
     */
    private static Map<String, Set<Long>> getBalanceInvMap(Collection<Long> invIds) {
        // The linked set keeps candidate order and ignores names that are added twice.
        Set<String> balNames = new LinkedHashSet<>(8);
        try {
            for (Object balName : InItReserveAggHelper.getBalanceTable()) {
                balNames.add(balName.toString());
            }
        } catch (KDBizException e) {
            // No balance model is mapped to the supply model; the other candidates remain.
            logger.info("没有余额类供应单据：" + e.getMessage());
        }
        // Reserve records that point at these ids through bal_id add supply entities the model
        // lookup did not name.
        DynamicObjectCollection records = QueryServiceHelper.query(RESERVE_RECORD, "bal_obj",
                new QFilter("bal_id", "in", invIds).toArray());
        for (DynamicObject record : records) {
            if (StringUtils.isNotBlank(record.getString("bal_obj"))) {
                balNames.add(record.getString("bal_obj"));
            }
        }
        // The aggregate table is tried last, unless an earlier step already named it.
        balNames.add(AGGREGATE);

        Map<String, Set<Long>> balInvMap = new LinkedHashMap<>(4);
        Set<Long> remaining = new HashSet<>(invIds);
        for (String balName : balNames) {
            // Querying stops as soon as every id has been placed.
            if (remaining.isEmpty()) {
                break;
            }
            DynamicObjectCollection rows = QueryServiceHelper.query(balName, "id",
                    new QFilter("id", "in", remaining).toArray());
            for (DynamicObject row : rows) {
                Long invId = row.getLong("id");
                // remove succeeds only the first time, so an id present in two entities is
                // assigned to the earlier candidate only.
                if (remaining.remove(invId)) {
                    balInvMap.computeIfAbsent(balName, k -> new LinkedHashSet<>(16)).add(invId);
                }
            }
        }
        return balInvMap;
    }

    /**
     * 清理高并发事务登记，保留当前线程正在使用的事务
     */
    private static void clearAsyncInfo() {
        // The current thread's transaction id, if there is one, is kept out of the delete.
        Object transId = ThreadCache.get("reserveHighHotTransId");
        // The reserve record entity's route is used, so the table is reached on the same database
        // as the reserve records.
        DBRoute route = DBRoute.of(MetadataServiceHelper.getDataEntityType(RESERVE_RECORD).getDBRouteKey());
        try {
            if (transId == null) {
                // With no current transaction, every registration is removed.
                DB.execute(route, "delete from T_RESERVE_ASYNC_INFO");
            } else {
                DB.execute(route, "delete from T_RESERVE_ASYNC_INFO where FTRANSID <> ?",
                        new SqlParameter[] {new SqlParameter(":FTRANSID", Types.BIGINT, transId)});
            }
        } catch (RuntimeException e) {
            // The table is created by the first high-concurrency reservation; before that there
            // is nothing to clear.
            logger.info("清理高并发事务登记失败：" + e.getMessage());
        }
    }
}
