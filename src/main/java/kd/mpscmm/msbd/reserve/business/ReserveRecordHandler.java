/*
 * Keeps reserve records and the balance tables they draw on in step. Creating records groups them
 * by balance object, skipping weak and predicted ones, and writes each group back through
 * BalanceHelper. It then saves every record. Releasing merges release rows per reserve record and
 * subtracts the totals from that record's quantities with a batch SQL update. It rejects any
 * result below zero, then feeds the negated totals to the balance write-back. Undo paths negate
 * the quantities in place first, so the same subtraction adds them back. Removal reverses a
 * record's balance effect and deletes it in its own transaction.
 */
package kd.mpscmm.msbd.reserve.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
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
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.record.BalanceHelper;
import kd.mpscmm.msbd.reserve.business.record.ReleaseData;
import kd.mpscmm.msbd.reserve.business.record.ReserveRecordHelper;
import kd.mpscmm.msbd.reserve.common.util.ResUtil;

import org.apache.commons.lang3.StringUtils;

public class ReserveRecordHandler {

    private static void checkReserveRecord(String balName, Collection<DynamicObject> records) {
    }

    /**
     * Writes every record back to the single named balance table using provideColsMap, with no
     * grouping by bal_obj and no skipping of weak or predicted records, then saves them.
     */
    @Deprecated
    public static void createReserveRecord(String balName, Collection<DynamicObject> records) {
        checkReserveRecord(balName, records);
        writeBackBalQty(balName, records);
        saveReserveRecord(records);
    }

    public static void createReserveRecord(Collection<DynamicObject> records) {
        // A null or empty input returns before any transaction is opened.
        if (records == null || records.size() == 0) return;
        // requiresNew runs in a transaction of its own, so the balance write-back and the save
        // commit or roll back together, apart from any caller transaction; the exception is
        // rethrown after marking rollback.
        try (TXHandle tx = TX.requiresNew("createReserveRecord")) {
            try {
                // 更新余额表
                createReserveRecordNew(records);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Follows the same grouping as createReserveRecordNew but passes false to the balance
     * write-back, as releases do, and adds no transaction of its own; the save joins whatever
     * transaction is active.
     */
    public static void saveReserveRecordNoTrans(Collection<DynamicObject> records) {
        Map<String, List<DynamicObject>> params = groupByBalanceTable(records);
        //计算余额
        for (Map.Entry<String, List<DynamicObject>> param : params.entrySet()) {
            Map<String, ColsMap> colsMap = BalanceHelper.provideColsMapNew(param.getValue(), param.getKey());
            writeBackBalQty4Release(param.getKey(), param.getValue(), colsMap);
        }
        saveReserveRecord(records);
    }

    /**
     * Balances are written per bal_obj group with the flag true, but the save at the end uses the
     * full input, so weak and predicted records are stored without any balance write-back.
     */
    public static void createReserveRecordNew(Collection<DynamicObject> records) {
        Map<String, List<DynamicObject>> params = groupByBalanceTable(records);
        //计算余额
        for (Map.Entry<String, List<DynamicObject>> param : params.entrySet()) {
            Map<String, ColsMap> colsMap = BalanceHelper.provideColsMapNew(param.getValue(), param.getKey());
            writeBackBalQty4Create(param.getKey(), param.getValue(), colsMap);
        }
        saveReserveRecord(records);
    }

    /**
     * Only writes balances, with the flag false; the records themselves are not saved here, so
     * callers may pass objects whose quantities were changed to deltas in memory.
     */
    public static void releaseReserveRecord(Collection<DynamicObject> records) {
        Map<String, List<DynamicObject>> groupedRecordMap = groupByBalanceTable(records);
        //计算余额
        for (Map.Entry<String, List<DynamicObject>> recordEntry : groupedRecordMap.entrySet()) {
            Map<String, ColsMap> colsMap = BalanceHelper.provideColsMapNew(recordEntry.getValue(), recordEntry.getKey());
            writeBackBalQty4Release(recordEntry.getKey(), recordEntry.getValue(), colsMap);
        }
    }

    /**
     * Same grouping as releaseReserveRecord but calls BalanceHelper with true, the same flag the
     * create path uses.
     */
    public static void unReleaseReserveRecord(Collection<DynamicObject> records){
        Map<String, List<DynamicObject>> groupedRecordMap = groupByBalanceTable(records);
        //计算余额
        for (Map.Entry<String, List<DynamicObject>> recordEntry : groupedRecordMap.entrySet()) {
            Map<String, ColsMap> colsMap = BalanceHelper.provideColsMapNew(recordEntry.getValue(), recordEntry.getKey());
            BalanceHelper.writeBackBalQty(recordEntry.getKey(), recordEntry.getValue(), colsMap, true);
        }
    }

    /**
     * TX.required joins a caller's transaction when one exists. Any save failure marks it for
     * rollback and is replaced by a generic business exception, so the cause's message is not
     * carried on.
     */
    private static void saveReserveRecord(Collection<DynamicObject> records) {
        try (TXHandle tx = TX.required("saveReserveRecord")) {
            try {
                SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                String msg = ResUtil.formatMsg(ResManager.loadKDString("保存余额记录失败",
                        "ReserveRecordHandler_1",
                        "mpscmm-mscommon-reserve"), "ReserveRecordHandler_1");
                throw new KDBizException(msg);
            }
        }
    }

    private static void writeBackBalQty(String bal, Collection<DynamicObject> records) {
        Map<String, ColsMap> colsMap = BalanceHelper.provideColsMap(records);
        writeBackBalQty4Create(bal, records, colsMap);
    }

    private static void writeBackBalQty4Create(String bal, Collection<DynamicObject> records, Map<String, ColsMap> colsMap) {
        BalanceHelper.writeBackBalQty(bal, records, colsMap, true);
    }

    private static void writeBackBalQty4Release(String bal, Collection<DynamicObject> records, Map<String, ColsMap> colsMap) {
        BalanceHelper.writeBackBalQty(bal, records, colsMap, false);
    }

    /**
     * Returns bal_obj mapped to its records in input order. For example, A(bal X), B(bal X, weak)
     * and C(bal Y) give {X:[A], Y:[C]}; a record that is both weak and predicted is also skipped.
     */
    private static Map<String, List<DynamicObject>> groupByBalanceTable(Collection<DynamicObject> records) {
        Map<String, List<DynamicObject>> paramGroup = new HashMap<>(8);
        for (DynamicObject record : records) {
            String balObjId = record.getString("bal_obj");
            boolean isWeak = record.getBoolean("isweak");
            boolean isPredict = record.getBoolean("ispredict");
            if (isWeak) continue;
            if (isPredict) continue;
            List<DynamicObject> params = paramGroup.get(balObjId);
            if (params == null) {
                params = new ArrayList<>();
                paramGroup.put(balObjId, params);
            }
            params.add(record);
        }
        return paramGroup;
    }

    /**
     * Each array matches the placeholders of the UPDATE built in releaseQty, in order: base
     * quantity, quantity, second quantity, then the reserve record id for the WHERE clause.
     */
    private static List<Object[]> getParam4Reserve(Collection<ReleaseData> releaseDatas) {
        List<Object[]> params = new ArrayList<>(releaseDatas.size());
        for (ReleaseData data : releaseDatas) {
            Object[] param = new Object[4];
            param[0] = data.getBaseQty();
            param[1] = data.getQty();
            param[2] = data.getQty2nd();
            param[3] = data.getReserveId();
            params.add(param);
        }
        return params;
    }

    /**
     * Gives new release rows their creator, time and primary key. One global id is generated per
     * row and assigned in iteration order, so the ids array length always equals the list size.
     */
    private static void initReleaseDatas(List<DynamicObject> releaseDatas) {
        Date now = TimeServiceHelper.now();
        Long creator = RequestContext.get().getCurrUserId();
        long[] ids = DB.genGlobalLongIds(releaseDatas.size());
        int count = 0;
        for (DynamicObject releaseData : releaseDatas) {
            releaseData.set("creater", creator);
            releaseData.set("create_date", now);
            releaseData.set("id", ids[count++]);
        }
    }

    /**
     * Shared path for releasing and undoing. For undo, the quantities are negated on the caller's
     * objects. Because releaseQty subtracts, a release of 5 lowers the reserve record by 5, and
     * the undo row of -5 raises it by 5.
     */
    private static void reserveReleaseQty(List<DynamicObject> releaseDatas, boolean isUnDo, boolean checkNegative, boolean needTransAction) {
        if (releaseDatas == null || releaseDatas.isEmpty()) return;
        if (isUnDo) {
            for (DynamicObject releaseData : releaseDatas) {
                releaseData.set("base_qty", releaseData.getBigDecimal("base_qty").negate());
                releaseData.set("qty", releaseData.getBigDecimal("qty").negate());
                releaseData.set("qty2nd", releaseData.getBigDecimal("qty2nd").negate());
            }
        } else {
            // Only new releases get fresh ids; undo rows keep theirs, since they are deleted by
            // primary key in releaseQty.
            initReleaseDatas(releaseDatas);
        }
        // Grouping runs after negation, so the merged totals already carry the sign used by both
        // the SQL update and writeBackBal.
        Map<Object, ReleaseData> releaseDataMap = groupReleaseData(releaseDatas);
        // The reserve record update and the balance write-back run in one required transaction;
        // the negative-quantity check in releaseQty throws inside it and so rolls back both.
        if (needTransAction) {
            try (TXHandle tx = TX.required("reserveReleaseQty")) {
                try {
                    releaseQty(releaseDatas, releaseDataMap, isUnDo, true);
                    writeBackBal(releaseDataMap, checkNegative);
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        } else {
            // Without a transaction here, a rejection from the negative check rolls back only if
            // the caller holds a transaction.
            releaseQty(releaseDatas, releaseDataMap, isUnDo, true);
            writeBackBal(releaseDataMap, checkNegative);
        }
    }

    /**
     * Undoes releases like unDoReserveReleaseQty but marks the release rows deleted instead of
     * removing them, and opens no transaction.
     */
    public static void unReleaseReserveQty(List<DynamicObject> releaseDataList, boolean checkNegative) {
        if (releaseDataList == null || releaseDataList.isEmpty()) return;
        for (DynamicObject releaseData : releaseDataList) {
            releaseData.set("base_qty", releaseData.getBigDecimal("base_qty").negate());
            releaseData.set("qty", releaseData.getBigDecimal("qty").negate());
            releaseData.set("qty2nd", releaseData.getBigDecimal("qty2nd").negate());
        }
        Map<Object, ReleaseData> releaseDataMap = groupReleaseData(releaseDataList);
        releaseQty(releaseDataList, releaseDataMap, true, false);
        writeBackBal(releaseDataMap, checkNegative);
    }


    /**
     * New release: ids and creator are assigned, balance write-back uses the release path, all in
     * one transaction.
     */
    public static void reserveReleaseQty(List<DynamicObject> releaseDatas) {
        reserveReleaseQty(releaseDatas, false, false, true);
    }

    public static void unDoReserveReleaseQty(List<DynamicObject> releaseDatas, boolean checkNegative) {
        reserveReleaseQty(releaseDatas, true, checkNegative, true);
    }

    /**
     * Undo with real delete and release-path balance write-back, run in the caller's transaction
     * rather than a new one.
     */
    public static void releaseReserveRollBackQty(List<DynamicObject> releaseData) {
        reserveReleaseQty(releaseData, true, false, false);
    }

    /**
     * Same as the two-argument overload with checkNegative true, which routes the balance
     * write-back through unReleaseReserveRecord.
     */
    public static void unDoReserveReleaseQty(List<DynamicObject> releaseDatas) {
        reserveReleaseQty(releaseDatas, true, true, true);
    }

    /**
     * 按释放数量回写余额表对应的数量
     */
    private static void writeBackBal(Map<Object, ReleaseData> releaseDataMap, Boolean checkNegative) {
        // The map keys are reserve record ids, so this loads the reserve records touched by the
        // release. Weak and predicted ones are filtered out here as well as in
        // groupByBalanceTable.
        QFilter idF = new QFilter("id", "in", releaseDataMap.keySet());
        QFilter predictF = new QFilter("ispredict", "=", false);
        QFilter weakF = new QFilter("isweak", "=", false);
        DynamicObjectCollection records = ReserveRecordHelper.queryReserveRecordList(idF.and(predictF).and(weakF));
        // Each loaded record's quantities are overwritten in memory with the negated merged
        // release total. For example, a release of 5 becomes -5, and that delta is what the
        // balance write-back receives; these objects are not saved here.
        for (DynamicObject record : records) {
            ReleaseData releaseData = releaseDataMap.get(record.get("id"));
            record.set("base_qty", releaseData.getBaseQty().negate());
            record.set("qty", releaseData.getQty().negate());
            record.set("qty2nd", releaseData.getQty2nd().negate());
        }
        // checkNegative only chooses which balance write-back runs: true passes the flag true
        // through unReleaseReserveRecord, false passes false through releaseReserveRecord.
        if (checkNegative) {
            ReserveRecordHandler.unReleaseReserveRecord(records);
        } else {
            ReserveRecordHandler.releaseReserveRecord(records);
        }
    }

    /**
     * 合并出入库单据预留记录中预留id相同的数据，便于后续数据处理
     */
    private static Map<Object, ReleaseData> groupReleaseData(List<DynamicObject> releaseDatas) {
        // Sums rows that share reserve_record. For example, two rows for record 100 with base
        // quantities 3 and 2 become one entry with 5; qty and qty2nd are summed the same way.
        Map<Object, ReleaseData> releaseDataMap = new HashMap<>();
        for (DynamicObject releaseData : releaseDatas) {
            ReleaseData tempRecord = new ReleaseData();
            long reserveId = releaseData.getLong("reserve_record");
            tempRecord.setReserveId(reserveId);
            tempRecord.setBaseQty(releaseData.getBigDecimal("base_qty"));
            tempRecord.setQty(releaseData.getBigDecimal("qty"));
            tempRecord.setQty2nd(releaseData.getBigDecimal("qty2nd"));
            // The first row for a reserve id is stored as is, and later rows are added into that
            // stored object by mergeReleaseData.
            ReleaseData release = releaseDataMap.get(reserveId);
            if (release != null) {
                mergeReleaseData(release, tempRecord);
            } else {
                releaseDataMap.put(tempRecord.getReserveId(), tempRecord);
            }
        }
        return releaseDataMap;
    }

    /**
     * Applies merged release totals to reserve records, then stores or removes the release rows
     * themselves. The UPDATE is built from the metadata aliases of msmod_reserve_record, so it
     * follows that entity's table and column names.
     */
    private static void releaseQty(List<DynamicObject> releaseDatas, Map<Object, ReleaseData> releaseDataMap, boolean isUnDo, boolean realDelete) {
        List<Object[]> params = getParam4Reserve(releaseDataMap.values());
        MainEntityType metaData = MetadataServiceHelper.getDataEntityType("msmod_reserve_record");
        String baseQtyCol = metaData.findProperty("base_qty").getAlias();
        String qtyCol = metaData.findProperty("qty").getAlias();
        String qty2ndCol = metaData.findProperty("qty2nd").getAlias();

        String routeKey = metaData.getDBRouteKey();
        String tb = metaData.getAlias();
        StringBuilder sql = new StringBuilder(" UPDATE ");
        sql.append(tb).append(" SET ");
        sql.append(baseQtyCol).append(" = ").append(baseQtyCol).append(" - ?,");
        sql.append(qtyCol).append(" = ").append(qtyCol).append(" - ?,");
        sql.append(qty2ndCol).append(" = ").append(qty2ndCol).append(" - ? WHERE FID = ?");

        // Undo removes the release rows: realDelete deletes them through the entity service,
        // otherwise they are only flagged with fdeletestatus '1'.
        if (isUnDo) {
            List<Object> ids = new ArrayList<>(releaseDatas.size());

            // The entity type comes from the last row and is used for every id, so all rows are
            // treated as one release entity type.
            IDataEntityType dataEntityType = null;
            for (DynamicObject releaseData : releaseDatas) {
                ids.add(releaseData.getPkValue());
                dataEntityType = releaseData.getDataEntityType();
            }
            if (realDelete) {
                DeleteServiceHelper.delete(dataEntityType, ids.toArray());
            } else {
                String updateSql = "update t_msmod_release_record set fdeletestatus ='1' where fid =?";
                List<Object[]> paramList = new ArrayList<>(ids.size());
                for (Object releaseId : ids) {
                    paramList.add(new Object[]{releaseId});
                }
                // The guard skips the batch when there are no ids, since no route key can be read
                // without an entity type.
                if (paramList.size() > 0 && dataEntityType != null) {
                    DB.executeBatch(new DBRoute(dataEntityType.getDBRouteKey()), updateSql,
                            BalanceHelper.sortSqlParamList(paramList));
                }
            }
        } else {
            // New release rows are saved with the ids, creator and date set in initReleaseDatas.
            SaveServiceHelper.save(releaseDatas.toArray(new DynamicObject[0]));
        }


        // 回写预留记录
        DB.executeBatch(DBRoute.of(routeKey), sql.toString(), params);

        // 校验回写之后的数据是否小于0
        QFilter fs = new QFilter("id", "in", releaseDataMap.keySet());
        // Matches touched reserve records where any of the three quantities went below zero,
        // meaning a release took more than was reserved.
        QFilter negativeFs = new QFilter("base_qty", "<", 0);
        negativeFs.or("qty", "<", 0);
        negativeFs.or("qty2nd", "<", 0);
        fs.and(negativeFs);
        String selectFields = "id,base_qty,qty,qty2nd";
        DataSet dataSet = QueryServiceHelper.queryDataSet("ReserveRecordHandler:releaseQty", "msmod_reserve_record", selectFields, fs.toArray(), null);
        StringBuilder msg = new StringBuilder();
        int i = 0;
        for (Row row : dataSet) {
            // Ids are joined with a full-width comma, for example 11 and 12 give "11，12".
            if (i++ > 0) {
                msg.append('，');
            }
            msg.append(row.get("id"));
        }
        dataSet.close();
        // Throwing here, after the SQL update has run, relies on an enclosing transaction to undo
        // the update and the release-row changes.
        if (msg.length() > 0) {
            String msgHead = ResUtil.formatMsg(ResManager.loadKDString("预留释放数量不能大于预留数量，预留记录ID【",
                    "ReserveRecordHandler_3",
                    "mpscmm-mscommon-reserve"), "ReserveRecordHandler_3");
            throw new KDBizException(msgHead + msg + '】');
        }
    }

    /**
     * Adds release's three quantities into targetRelease in place; release itself is left
     * unchanged.
     */
    private static void mergeReleaseData(ReleaseData targetRelease, ReleaseData release) {
        targetRelease.setBaseQty(targetRelease.getBaseQty().add(release.getBaseQty()));
        targetRelease.setQty(targetRelease.getQty().add(release.getQty()));
        targetRelease.setQty2nd(targetRelease.getQty2nd().add(release.getQty2nd()));
    }

    /**
     * Returns null, not an empty collection, when billId is null; the entry filter is added only
     * when billEntryId is given.
     */
    public static DynamicObjectCollection getReserveData(Object billId, Object billEntryId) {
        if (billId == null) {
            return null;
        }
        QFilter fs = new QFilter("bill_id", "=", billId);
        if (billEntryId != null) {
            fs.and("billentry_id", "=", billEntryId);
        }
        return ReserveRecordHelper.queryReserveRecordList(fs);
    }

    /**
     * Delegates with no entry sequence, so the filter is on bill and entry only.
     */
    public static void reserveRemoveByBillId(Object billId, Object billEntryId, String systemId, boolean queryCheck) {
        ReserveRecordHandler.reserveRemoveByBillId(billId, billEntryId, null, systemId, queryCheck);
    }

    public static void reserveRemoveByBillId(Object billId, Object billEntryId, Object billEntrySeq, String systemId , boolean queryCheck) {

        // A null billId gives no filter and returns quietly, even when queryCheck is true.
        QFilter fs = getQueryReserveRecordFilter(billId, billEntryId, billEntrySeq);
        if (fs == null) {
            return;
        }
        DynamicObjectCollection recordList = ReserveRecordHelper.queryReserveRecordList(fs);
        // With queryCheck an empty result is an error naming the bill, entry and sequence;
        // otherwise nothing is removed.
        if (recordList== null || recordList.isEmpty()) {
            if (queryCheck) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据ID【%1$s】分录ID【%2$s】分录序号【%3$s】没有预留记录",
                        "ReserveRecordHandler_10", "mpscmm-mscommon-reserve"), billId, billEntryId, billEntrySeq));
            } else {
                return;
            }
        }
        ReserveRecordHandler.removeRecord(recordList);

    }

    /**
     * Removes every reserve record of the given bills in one removeRecord call; an empty result
     * does nothing.
     */
    public static void batchReserveRemoveByBillId(Set<Object> billIds){
        QFilter filter = new QFilter("bill_id","in",billIds);
        DynamicObjectCollection recordList = ReserveRecordHelper.queryReserveRecordList(filter);
        if(!recordList.isEmpty()){
            ReserveRecordHandler.removeRecord(recordList);
        }
    }

    public static void reserveRemoveById(Long reserveId, boolean queryCheck) {


    }

    public static void reserveRemoveByBalId(Long billId, boolean queryCheck) {

    }

    public static void reserveRemoveByRecordList(List<DynamicObject> recordList){
        ReserveRecordHandler.removeRecord(recordList);
    }

    /**
     * Builds an AND filter on bill id, plus entry id and entry sequence only when each is
     * non-null.
     */
    private static QFilter getQueryReserveRecordFilter(Object billId, Object billEntryId, Object billEntrySeq) {
        if (billId == null) {
            return null;
        }
        QFilter fs = new QFilter("bill_id", "=", billId);
        if (billEntryId != null) {
            fs.and("billentry_id", "=", billEntryId);
        }
        if (billEntrySeq != null) {
            fs.and("billentry_seq", "=", billEntrySeq);
        }
        return fs;
    }

    /**
     * A blank bill number returns without querying, whatever queryCheck is.
     */
    public static void reserveRemoveByBillNo(String billNo, String sysId, boolean queryCheck) {

        // 1.拼接过滤器
        if (StringUtils.isBlank(billNo)) {
            return;
        }
        QFilter fs = new QFilter("bill_no", "=", billNo);
        // 2.根据条件查询预留记录列表
        DynamicObjectCollection recordList = ReserveRecordHelper.queryReserveRecordList(fs);
        // 3.删除预留记录
        if (recordList.isEmpty()) {
            if (queryCheck) {
                // 如果列表为空且需要检查，则抛出异常
                throw new KDBizException(String.format(ResManager.loadKDString("单据编码【%s】没有预留记录",
                        "ReserveRecordHandler_11", "mpscmm-mscommon-reserve"), billNo));
            } else {
                // 如果列表为空且不需要检查，则直接返回
                return;
            }
        }
        ReserveRecordHandler.removeRecord(recordList);

    }


    /**
     * Ids are read before removeReserveBalance runs, because that call rewrites the quantities on
     * the same objects.
     */
    private static void removeRecord(List<DynamicObject> recordList) {
        Object[] recordIds = new Object[recordList.size()];
        for (int i = 0; i < recordList.size(); i++) {
            DynamicObject record = recordList.get(i);
            recordIds[i] = record.get("id");
        }
        // requiresNew commits the balance reversal and the delete independently of any caller
        // transaction. A failure rolls back both and is rethrown with the cause's message appended
        // to the prefix.
        try (TXHandle tx = TX.requiresNew("DeleteReserveRecord")) {
            try {
                removeReserveBalance(recordList);
                QFilter filter = new QFilter("id", "in", recordIds);
                DeleteServiceHelper.delete("msmod_reserve_record", filter.toArray());
            } catch (Exception e) {
                tx.markRollback();
                String msg = StringUtils.join(
                        new String[]{
                                ResManager.loadKDString("预留记录解除失败，",
                                        "ReserveRecordHandler_4",
                                        "mpscmm-mscommon-reserve"), e.getMessage()
                        });
                throw new KDBizException(msg);
            }
        }

    }

    /**
     * Negates each record's quantities in memory and sends them through the release path,
     * reversing what the records had put on the balances. Weak and predicted records are skipped
     * by the grouping, so their balances are left as they are, but removeRecord still deletes
     * them.
     */
    private static void removeReserveBalance(List<DynamicObject> recordList){
        for(int i = 0; i < recordList.size(); i++){
            DynamicObject record = recordList.get(i);
            record.set("base_qty", record.getBigDecimal("base_qty").negate());
            record.set("qty", record.getBigDecimal("qty").negate());
            record.set("qty2nd", record.getBigDecimal("qty2nd").negate());
        }
        ReserveRecordHandler.releaseReserveRecord(recordList);

    }
}
