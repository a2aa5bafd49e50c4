/*
 * Writes reserve records back to the lock quantities of their supply. Each record adds its
 * base_qty, qty and qty2nd to the columns that the supply's column map names for
 * reserve_base_qty, reserve_qty and reserve_qty2nd (on a balance: lockbaseqty, lockqty,
 * lockqty2nd in table group "a", so <table>_a.flockbaseqty ...). The balance row is bal_id; a
 * record with bal_id 0 exists only on the aggregate. A record with an aggregateid also adds to
 * that row of msmod_reserveaggre. The sign travels with the quantities: releases and removals
 * pass negated records. Quantities are summed per row and the rows updated in id order.
 *
 * With checkNegative, every row whose lock grew is then read back, and a lock above the row's
 * base quantity throws KDBizException; the message of an aggregate shortage names
 * msmod_reserveaggre. The update and its check run in TX.required, so a refusal takes the update
 * back (inside a caller's transaction, it marks that one for rollback).
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Static-only and stateless: every call looks up column maps and entity metadata again, so a
 * mapping change applies to the next write-back.
 */
public class BalanceHelper {

    /** 预留供应模型 */
    private static final String STD_INV = "msmod_std_inv_field";

    /** 总量预留表 */
    private static final String AGGREGATE = "msmod_reserveaggre";

    /** 预留供应模型的预留数量字段，与预留记录的数量字段一一对应 */
    private static final String[] RESERVE_QTY_PROS = new String[] {"reserve_base_qty", "reserve_qty", "reserve_qty2nd"};

    /**
     * Index i here matches index i of RESERVE_QTY_PROS; index 0, the base quantity, is also the
     * one that decides which rows are checked for over-locking.
     */
    private static final String[] RECORD_QTY_PROS = new String[] {"base_qty", "qty", "qty2nd"};

    private BalanceHelper() {
    }

    /**
     * 获取预留记录的供应字段映射：每个供应单据（bal_obj）一个，有总量预留的记录时再加总量预留表的
     *
     * @return 供应单据标识 → 字段映射
     */
    public static Map<String, ColsMap> provideColsMap(Collection<DynamicObject> records) {
        // Records with a blank bal_obj add no form, but they can still bring in the aggregate map.
        Set<String> balNames = new HashSet<>(4);
        for (DynamicObject record : records) {
            String balName = record.getString("bal_obj");
            if (StringUtils.isNotBlank(balName)) {
                balNames.add(balName);
            }
        }
        return provideColsMap(records, balNames);
    }

    /**
     * 获取同一供应单据的预留记录的字段映射
     *
     * @param balName 供应单据标识
     * @return 供应单据标识 → 字段映射
     */
    public static Map<String, ColsMap> provideColsMapNew(Collection<DynamicObject> records, String balName) {
        // Used when all records share one supply form, which saves a pass over bal_obj.
        Set<String> balNames = new HashSet<>(2);
        if (StringUtils.isNotBlank(balName)) {
            balNames.add(balName);
        }
        return provideColsMap(records, balNames);
    }

    private static Map<String, ColsMap> provideColsMap(Collection<DynamicObject> records, Set<String> balNames) {
        for (DynamicObject record : records) {
            // One record with a nonzero aggregateid is enough to add the aggregate map, so the
            // scan stops there; balNames is changed in place.
            if (record.getLong("aggregateid") != 0L) {
                balNames.add(AGGREGATE);
                break;
            }
        }
        // Forms without a mapping are absent from the result, and getColsMap throws for them only
        // if a record actually needs them.
        return ColsMapHelper.findBillColMaps(balNames, STD_INV);
    }

    /**
     * 按预留记录的数量回写供应的锁定数量
     *
     * @param balName       供应单据标识
     * @param records       预留记录（数量带正负号）
     * @param colsMap       供应单据标识 → 字段映射
     * @param checkNegative 是否检查锁定数量超过数量（负库存）
     */
    public static void writeBackBalQty(String balName, Collection<DynamicObject> records, Map<String, ColsMap> colsMap,
                                       boolean checkNegative) {
        // The quantities are applied as given, so the caller passes negated records to release
        // locks.
        writeBack(balName, records, colsMap, false, checkNegative);
    }

    /**
     * 退预留：把预留记录的数量从供应的锁定数量中扣回，不修改记录本身
     * <p>
     * 调用方（解除预留）已去掉预计入的记录；它只加载数量、供应和总量预留字段，所以这里不读其他字段。
     */
    public static void removeReservedBalance(List<DynamicObject> reserveRecords) {
        Map<String, List<DynamicObject>> balRecords = new LinkedHashMap<>(4);
        for (DynamicObject record : reserveRecords) {
            // Records are grouped by bal_obj in first-seen order, and each group is written back
            // with its own column map.
            balRecords.computeIfAbsent(record.getString("bal_obj"), k -> new ArrayList<>(8)).add(record);
        }
        for (Map.Entry<String, List<DynamicObject>> entry : balRecords.entrySet()) {
            // Negated and never checked, because a removal only lowers the locks.
            writeBack(entry.getKey(), entry.getValue(), provideColsMapNew(entry.getValue(), entry.getKey()), true, false);
        }
    }

    /**
     * 批量SQL参数按最后一个参数（行ID）排序，使并发的批量更新按相同顺序锁行
     *
     * @return 排好序的新列表，参数行本身不变
     */
    public static List<Object[]> sortSqlParamList(List<Object[]> params) {
        // A null list returns null rather than an empty list.
        if (params == null) {
            return null;
        }
        List<Object[]> sorted = new ArrayList<>(params);
        // Rows that are null or empty sort first through a null key; for example, ids 12, 3 and 7
        // become 3, 7, 12.
        sorted.sort(Comparator.comparing((Object[] param) -> param == null || param.length == 0 ? null : param[param.length - 1],
                BalanceHelper::compareKey));
        return sorted;
    }

    private static int compareKey(Object left, Object right) {
        if (left == null || right == null) {
            // Nulls sort before everything else, and two nulls are equal.
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        if (left instanceof Number && right instanceof Number) {
            // Numbers compare by value across types, so Integer 9 comes before Long 10; any other
            // values compare as text, where "10" comes before "9".
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        return left.toString().compareTo(right.toString());
    }

    private static void writeBack(String balName, Collection<DynamicObject> records, Map<String, ColsMap> colsMap,
                                  boolean negate, boolean checkNegative) {
        // A null or empty collection updates nothing and opens no transaction.
        if (records == null || records.isEmpty()) {
            return;
        }
        // row id → summed quantities; the aggregate rows are collected apart
        Map<Long, BigDecimal[]> balQtyMap = new LinkedHashMap<>(16);
        Map<Long, BigDecimal[]> aggQtyMap = new LinkedHashMap<>(16);
        for (DynamicObject record : records) {
            BigDecimal[] qtys = new BigDecimal[RECORD_QTY_PROS.length];
            for (int i = 0; i < RECORD_QTY_PROS.length; i++) {
                BigDecimal qty = record.getBigDecimal(RECORD_QTY_PROS[i]);
                // A null quantity counts as zero; on removal, a base_qty of 5 becomes -5.
                qty = qty == null ? BigDecimal.ZERO : qty;
                qtys[i] = negate ? qty.negate() : qty;
            }
            long balId = record.getLong("bal_id");
            // A bal_id of 0 marks an aggregate-only record, which gets no balance-row update.
            if (balId != 0L) {
                addQty(balQtyMap, balId, qtys);
            }
            long aggregateId = record.getLong("aggregateid");
            // Both sums can apply: a record with bal_id 100 and aggregateid 7 adds to balance row
            // 100 and to aggregate row 7.
            if (aggregateId != 0L) {
                addQty(aggQtyMap, aggregateId, qtys);
            }
        }
        if (!balQtyMap.isEmpty()) {
            // Balance rows are updated before aggregate rows, and each updateLockQty call opens
            // its own TX.required scope.
            updateLockQty(balName, getColsMap(colsMap, balName), balQtyMap, checkNegative);
        }
        if (!aggQtyMap.isEmpty()) {
            updateLockQty(AGGREGATE, getColsMap(colsMap, AGGREGATE), aggQtyMap, checkNegative);
        }
    }

    private static void addQty(Map<Long, BigDecimal[]> qtyMap, Long id, BigDecimal[] qtys) {
        BigDecimal[] sum = qtyMap.get(id);
        if (sum == null) {
            // The first array is cloned so later sums never change the arrays that were passed in;
            // for example, 5 and then -2 for the same id leave 3.
            qtyMap.put(id, qtys.clone());
            return;
        }
        for (int i = 0; i < sum.length; i++) {
            sum[i] = sum[i].add(qtys[i]);
        }
    }

    private static ColsMap getColsMap(Map<String, ColsMap> colsMap, String balName) {
        ColsMap balColsMap = colsMap.get(balName);
        if (balColsMap == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("请检查预留映射配置（预留供应模型）：%1$s",
                    "BalanceHelper_0", "mpscmm-mscommon-reserve"), balName));
        }
        return balColsMap;
    }

    /**
     * UPDATE <table>[_<group>] SET c = COALESCE(c, 0) + ? ... WHERE fid = ?, with the columns of the
     * mapped reserve quantities in the order of RESERVE_QTY_PROS.
     */
    private static void updateLockQty(String balName, ColsMap colsMap, Map<Long, BigDecimal[]> qtyMap, boolean checkNegative) {
        Map<String, String> balColMap = colsMap.getBalColMap();
        MainEntityType balType = MetadataServiceHelper.getDataEntityType(balName);
        List<String> lockCols = new ArrayList<>(3);
        List<Integer> qtyIndexes = new ArrayList<>(3);
        String tableGroup = null;
        for (int i = 0; i < RESERVE_QTY_PROS.length; i++) {
            // Each mapped reserve quantity is resolved to a column; an unmapped key, an unknown
            // property or a column already used is skipped, so a column is never set twice.
            String prop = balColMap.get(RESERVE_QTY_PROS[i]);
            if (prop == null) {
                continue;
            }
            IDataEntityProperty property = balType.findProperty(prop);
            if (property == null || lockCols.contains(property.getAlias())) {
                continue;
            }
            // The table suffix comes from the last property that has a group; properties without a
            // group don't reset it.
            if (StringUtils.isNotBlank(property.getTableGroup())) {
                tableGroup = property.getTableGroup();
            }
            lockCols.add(property.getAlias());
            qtyIndexes.add(i);
        }
        // Without a single lock column, no quantity can be written, so the call fails instead of
        // updating nothing.
        if (lockCols.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("预留映射配置（预留供应模型）没有配置预留基本数量：%1$s",
                    "BalanceHelper_1", "mpscmm-mscommon-reserve"), balName));
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(balType.getAlias());
        if (tableGroup != null) {
            sql.append('_').append(tableGroup);
        }
        sql.append(" SET ");
        for (int i = 0; i < lockCols.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            // COALESCE lets a null lock start from zero instead of the sum staying null.
            sql.append(lockCols.get(i)).append(" = COALESCE(").append(lockCols.get(i)).append(", 0) + ?");
        }
        sql.append(" WHERE fid = ?");

        List<Object[]> params = new ArrayList<>(qtyMap.size());
        Set<Long> raisedIds = new HashSet<>(qtyMap.size());
        for (Map.Entry<Long, BigDecimal[]> entry : qtyMap.entrySet()) {
            // Each row holds the summed quantities in column order, then the row id last, which
            // matches the trailing WHERE fid = ? and is the sort key.
            Object[] param = new Object[qtyIndexes.size() + 1];
            for (int i = 0; i < qtyIndexes.size(); i++) {
                param[i] = entry.getValue()[qtyIndexes.get(i)];
            }
            param[param.length - 1] = entry.getKey();
            params.add(param);
            // Only rows whose base-quantity sum went up are checked; +3 is checked, while 0 or -3
            // is not, because the lock couldn't have grown.
            if (entry.getValue()[0].compareTo(BigDecimal.ZERO) > 0) {
                raisedIds.add(entry.getKey());
            }
        }
        try (TXHandle tx = TX.required("updateLockQty")) {
            try {
                // The check runs in the same transaction after the update, so it reads the new
                // locks.
                DB.executeBatch(DBRoute.of(balType.getDBRouteKey()), sql.toString(), sortSqlParamList(params));

                if (checkNegative && !raisedIds.isEmpty()) {
                    checkNegative(balName, balColMap, raisedIds);
                }
            } catch (RuntimeException e) {
                // Marking the rollback before rethrowing makes sure the transaction's partial
                // update is taken back even inside a caller's transaction.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Rows whose locked base quantity now exceeds their base quantity.
     */
    private static void checkNegative(String balName, Map<String, String> balColMap, Set<Long> ids) {
        String baseQtyCol = balColMap.get("baseqty");
        String lockCol = balColMap.get("reserve_base_qty");
        // Without a mapped baseqty or reserve_base_qty, the check is skipped without an error.
        if (baseQtyCol == null || lockCol == null) {
            return;
        }
        // Reads back only the raised rows, aliasing the mapped columns so the loop below can read
        // them by fixed names.
        DynamicObjectCollection rows = QueryServiceHelper.query(balName,
                "id," + baseQtyCol + " as baseqty," + lockCol + " as lockbaseqty", new QFilter("id", "in", ids).toArray());
        List<Object> negativeIds = new ArrayList<>(4);
        for (DynamicObject row : rows) {
            BigDecimal baseQty = row.getBigDecimal("baseqty");
            BigDecimal lockQty = row.getBigDecimal("lockbaseqty");
            baseQty = baseQty == null ? BigDecimal.ZERO : baseQty;
            lockQty = lockQty == null ? BigDecimal.ZERO : lockQty;
            // A baseqty of 10 with a lock of 12 gives -2, so the id is listed; a lock equal to
            // baseqty passes.
            if (baseQty.subtract(lockQty).compareTo(BigDecimal.ZERO) < 0) {
                negativeIds.add(row.get("id"));
            }
        }
        if (!negativeIds.isEmpty()) {
            // All over-locked ids are joined into one message, so one refusal reports every
            // shortage in the batch.
            throw new KDBizException(String.format(ResManager.loadKDString("预留数量超过可用数量：%1$s，ID【%2$s】",
                    "BalanceHelper_2", "mpscmm-mscommon-reserve"), balName, StringUtils.join(negativeIds, ',')));
        }
    }
}
