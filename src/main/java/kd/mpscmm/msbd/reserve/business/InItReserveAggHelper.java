/*
 * Rebuilds reserve aggregate data from reserve records. reserveQtyInit runs in its own new
 * transaction: getBalanceTable picks the balance-model entities mapped to the standard inventory
 * field set, reserveAggInit sums record quantities per configured aggregate dimension onto
 * matching aggregate rows, and updateRecordAggId then stamps each record with the id of its
 * aggregate row. Both writing steps inner-join reserve records to aggregate rows on the dimension
 * list from ReserveAggregateHelper's configuration and send batched SQL updates. clearReserveAgg
 * and invInit are separate entry points that delete records lacking a balance id or ask the
 * inventory balance service to clear and recompute aggregate keys.
 */
package kd.mpscmm.msbd.reserve.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.common.util.ResUtil;

public class InItReserveAggHelper {
    private static Log logger = LogFactory.getLog(InItReserveAggHelper.class);
    private static final DBRoute scmRoute = new DBRoute("scm");
    /**
     * Batch flush threshold; a batch is sent once the pending list grows past this size, so full
     * batches hold 1025 rows.
     */
    private static final int LIMIT = 1024;
    /**
     * Model type an entity must have to be kept by getBalanceTable.
     */
    private static final String BAL_MODEL = "BalanceModel";

    /**
     * Aggregation must run before the record links are written, because updateRecordAggId looks up
     * the aggregate rows by the same dimensions.
     */
    public static void reserveQtyInit() {
        TXHandle tx = TX.requiresNew("reserveQtyInit");
        Throwable primaryError = null;

        try {
            // A failure here is rethrown without marking rollback; only the two writing steps
            // below mark it.
            Set<Object> balNameSet = getBalanceTable();

            try {
                reserveAggInit(balNameSet);
                updateRecordAggId(balNameSet);
            } catch (Exception ex) {
                // Any failure in either step rolls back both, so quantities and record links are
                // never left half-initialised by this method.
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        } catch (Throwable t) {
            primaryError = t;
            throw t;
        } finally {
            // When the body already failed, an exception from closing the transaction is attached
            // as suppressed so the first error is the one reported.
            if (tx != null) {
                if (primaryError != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }

        }

    }

    public static void reserveAggInit(Set<Object> balNameSet) {
        Map<String, Object> aggregateConfig = ReserveAggregateHelper.getAggregateConfig();
        List<String> dimList = (List<String>)aggregateConfig.get("aggregateField");
        // Declared outside the entity loop, so missing dimensions of one entity are still in the
        // message if a later check fails.
        StringBuilder errDimSb = new StringBuilder();

        for (Object srcId : balNameSet) {
            Map<String, String> colMap = ColsMapHelper.findBillColMaps(srcId.toString(), "msmod_std_inv_field").getBalColMap();
            StringBuilder selectCols = new StringBuilder();
            StringBuilder recordCols = new StringBuilder();

            for (String dim : dimList) {
                if (colMap.get(dim) == null) {
                    errDimSb.append(dim).append(',');
                } else {
                    // selectCols renames each balance-table column to its dimension name, e.g.
                    // "fownerid as owner,", while recordCols reads the record's s_-prefixed copy
                    // under the same name, so the two datasets can be joined on identical field
                    // names.
                    selectCols.append(colMap.get(dim)).append(" as ").append(dim).append(',');
                    recordCols.append("s_").append(dim).append(" as ").append(dim).append(',');
                }
            }

            // Strips the trailing comma, e.g. "lot,owner," becomes "lot,owner" for the message.
            if (errDimSb.length() > 1) {
                errDimSb.deleteCharAt(errDimSb.length() - 1);
            }

            // Any unmapped dimension aborts the whole run before this entity's quantities are
            // written.
            if (errDimSb.length() > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("预留映射配置中预留供应模型没有配置以下字段映射：%1$s字段。", "InItReserveAggHelper_2", "mpscmm-mscommon-reserve", new Object[0]), errDimSb.toString()));
            }

            try {
                calLockQtyAndSave(dimList, selectCols, recordCols);
                logger.info("InItReserveAggHelper:汇总预留数量成功。");
            } catch (Exception ex) {
                logger.error("InItReserveAggHelper:", ex);
                String msg = ResManager.loadKDString("汇总预留数量失败。", "InItReserveAggHelper_0", "mpscmm-mscommon-reserve", new Object[0]);
                if (ex.getMessage() != null) {
                    msg = String.join("", msg, ex.getMessage());
                }

                throw new KDBizException(msg);
            }
        }

    }

    /**
     * Both column builders arrive ending in a comma, which is why the next appends add fields
     * without a leading separator.
     */
    private static void calLockQtyAndSave(List<String> dimList, StringBuilder selectCols, StringBuilder recordCols) {
        StringBuilder sb = new StringBuilder();
        sb.append(recordCols).append("base_qty").append(" as ").append("lockbaseqty");
        sb.append(',').append("qty").append(" as ").append("lockqty");
        sb.append(',').append("qty2nd").append(" as ").append("lockqty2nd");
        // Only records with a positive base quantity count toward the locked totals.
        QFilter recordFilter = new QFilter("base_qty", ">", 0);
        DataSet dataInv = QueryServiceHelper.queryDataSet(InItReserveAggHelper.class.getName(), "msmod_reserve_record", sb.toString(), recordFilter.toArray(), null);
        // Sums the three locked quantities per combination of aggregate dimensions, giving one row
        // per aggregate key.
        dataInv = dataInv.groupBy(dimList.toArray(new String[dimList.size()])).sum("lockbaseqty").sum("lockqty").sum("lockqty2nd").finish();
        // The trailing "id" completes the comma-terminated column list so each aggregate row
        // carries its primary key.
        DataSet aggDataSet = QueryServiceHelper.queryDataSet(InItReserveAggHelper.class.getName(), "msmod_reserveaggre", selectCols.append("id").toString(), null, null);
        // An inner join means dimension combinations with no aggregate row are dropped, and
        // aggregate rows with no positive records keep their current locked quantities.
        JoinDataSet joinDataSet = dataInv.join(aggDataSet, JoinType.INNER);

        for (String field : dimList) {
            joinDataSet.on(field, field);
        }

        dataInv = joinDataSet.select(new String[]{"id", "lockbaseqty", "lockqty", "lockqty2nd"}).finish();
        MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType("msmod_reserveaggre");
        // The route is taken from the aggregate entity's metadata rather than the fixed scm route
        // used for record updates.
        DBRoute route = DBRoute.of(balEntityType.getDBRouteKey());
        String updateSql = "update t_msmod_reserveaggregate_a set flockbaseqty = ?,flockqty = ?,flockqty2nd=? where fid = ?";
        List<Object[]> updateParams = new ArrayList<>(1024);

        while(dataInv.hasNext()) {
            Row row = dataInv.next();
            Object[] paramA = new Object[4];
            // Null sums are written as zero so the update never stores null quantities.
            paramA[0] = row.get("lockbaseqty") == null ? BigDecimal.ZERO : row.get("lockbaseqty");
            paramA[1] = row.get("lockqty") == null ? BigDecimal.ZERO : row.get("lockqty");
            paramA[2] = row.get("lockqty2nd") == null ? BigDecimal.ZERO : row.get("lockqty2nd");
            paramA[3] = row.get("id");
            updateParams.add(paramA);
            if (updateParams.size() > LIMIT) {
                DB.executeBatch(route, updateSql, updateParams);
                updateParams.clear();
            }
        }
        dataInv.close();
        aggDataSet.close();

        // Sends whatever remains below the threshold after the loop.
        if (updateParams.size() > 0) {
            DB.executeBatch(route, updateSql, updateParams);
        }

    }

    public static void updateRecordAggId(Set<Object> balNameSet) {
        for (Object srcId : balNameSet) {
            Map<String, String> colMap = ColsMapHelper.findBillColMaps(srcId.toString(), "msmod_std_inv_field").getBalColMap();
            Map<String, Object> aggregateConfig = ReserveAggregateHelper.getAggregateConfig();
            List<String> dimList = (List<String>)aggregateConfig.get("aggregateField");
            StringBuilder aggBuilder = new StringBuilder();
            StringBuilder recordCols = new StringBuilder();

            // Only mapped dimensions are selected here, while the join below uses every configured
            // dimension; this relies on all of them being mapped, which reserveAggInit checks
            // first when both run from reserveQtyInit.
            for (String field : dimList) {
                if (colMap.get(field) != null) {
                    aggBuilder.append(colMap.get(field)).append(" as ").append(field).append(',');
                }
            }

            // only mapped dimensions are counted, so the separator is placed correctly
            int i = 0;

            for (String dim : dimList) {
                if (colMap.get(dim) != null) {
                    if (i++ > 0) {
                        recordCols.append(',');
                    }

                    recordCols.append("s_").append(dim);
                }
            }

            try {
                // Renaming the aggregate id to aggid keeps it apart from the record's own id after
                // the join.
                aggBuilder.append("id as aggid");
                recordCols.append(",id");
                QFilter recordFilter = new QFilter("base_qty", ">", 0);
                DataSet reserve_record = QueryServiceHelper.queryDataSet(InItReserveAggHelper.class.getName(), "msmod_reserve_record", recordCols.toString(), recordFilter.toArray(), null);
                DataSet aggCord = QueryServiceHelper.queryDataSet(InItReserveAggHelper.class.getName(), "msmod_reserveaggre", aggBuilder.toString(), null, null);
                JoinDataSet joinDataSet = reserve_record.join(aggCord, JoinType.INNER);

                // Matches the record's s_-prefixed dimension value against the aggregate's renamed
                // balance column of the same dimension.
                for (String field : dimList) {
                    joinDataSet.on("s_" + field, field);
                }

                DataSet dataSet = joinDataSet.select(new String[]{"id", "aggid"}).finish();
                StringBuilder sql = new StringBuilder();
                sql.append("update t_msmod_reserverecord set faggregateid = ? where fid = ?");
                List<Object[]> params = new ArrayList<>(16);

                while(dataSet.hasNext()) {
                    Object[] param = new Object[2];
                    Row row = dataSet.next();
                    Object recoredId = row.get("id");
                    Object aggid = row.get("aggid");
                    // Rows without an aggregate id are skipped rather than clearing the record's
                    // link.
                    if (aggid != null) {
                        param[0] = aggid;
                        param[1] = recoredId;
                        params.add(param);
                        if (params.size() > LIMIT) {
                            executeRuleSql(sql.toString(), params);
                            params.clear();
                        }
                    }
                }
                dataSet.close();
                reserve_record.close();
                aggCord.close();

                logger.info("InItReserveAggHelper:执行更新预留记录中总量id值");
                if (params.size() > 0) {
                    executeRuleSql(sql.toString(), params);
                }
            } catch (Exception ex) {
                String msg = ResUtil.formatMsg(ResManager.loadKDString("更新预留记录中总量id值失败。", "InItReserveAggHelper_1", "mpscmm-mscommon-reserve", new Object[0]), "ReserveRecordHandler_1");
                throw new KDBizException(msg);
            }
        }

    }

    /**
     * All record-link updates go through the fixed scm route.
     */
    private static void executeRuleSql(String ruleSql, List<Object[]> params) {
        DB.executeBatch(scmRoute, ruleSql, params);
    }

    public static void clearReserveAgg() {
        TXHandle tx = TX.requiresNew("clearReserveAgg");
        Throwable primaryError = null;

        try {
            try {
                // Selects reserve records whose balance id is zero or null; both conditions are
                // needed because an unset id may be stored either way.
                QFilter zeroBalIdFilter = new QFilter("bal_id", "=", 0);
                QFilter nullBalIdFilter = new QFilter("bal_id", "=", null);
                Map<Object, DynamicObject> reserveRecord = BusinessDataServiceHelper.loadFromCache("msmod_reserve_record", zeroBalIdFilter.or(nullBalIdFilter).toArray());
                Set<Object> ids = reserveRecord.keySet();
                logger.info("InItReserveAggHelper:执行删除预留记录总量id不为空的数据开始。");
                OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "msmod_reserve_record", ids.toArray(), OperateOption.create());
                // A failed delete stops the method and rolls the transaction back.
                if (!deleteResult.isSuccess()) {
                    throw new KDBizException(ResManager.loadKDString("预留记录删除失败", "DefaultDataReader_0", "mpscmm-mscommon-reserve", new Object[0]));
                }

                logger.info("InItReserveAggHelper:执行删除预留记录总量id不为空的数据结束。");
                logger.info("InItReserveAggHelper:执行删除总量预留记录开始。");
                // The balance key cleanup for the aggregate entity runs only after the record
                // deletion succeeded, inside the same transaction.
                DispatchServiceHelper.invokeBizService("scmc", "im", "ImBalanceService", "clearRealBalanceKey", new Object[]{"msmod_reserveaggre"});
            } catch (Throwable t) {
                // Any error, including a failed delete, marks the transaction for rollback before
                // being rethrown.
                tx.markRollback();
                throw t;
            }
        } catch (Throwable t) {
            primaryError = t;
            throw t;
        } finally {
            if (tx != null) {
                if (primaryError != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }

        }

    }

    public static Set<Object> getBalanceTable() {
        // Collects the source entities mapped onto the standard inventory field set; the set
        // removes duplicates when one entity has several mappings.
        Map<Object, DynamicObject> fieldMap = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping", "sourcebill", (new QFilter("targetobj", "=", "msmod_std_inv_field")).toArray());
        Set<Object> balName = fieldMap.values().stream().map((v) -> {
            return v.get("sourcebill_id");
        }).collect(Collectors.toSet());
        // The release bill and the aggregate entity itself are never treated as balance tables.
        balName.remove("msmod_releasebill");
        balName.remove("msmod_reserveaggre");
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_entityobject", "modeltype,number", new QFilter[]{new QFilter("number", "in", balName.toArray())});

        // keep only entities built on the balance model
        for (DynamicObject dynamicObject : load) {
            String modeltype = dynamicObject.getString("modeltype");
            if (!BAL_MODEL.equals(modeltype)) {
                balName.remove(dynamicObject.get("number"));
            }
        }

        // An empty result stops initialisation, since there would be no balance table to build
        // aggregates from.
        if (balName.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("没有匹配的库存表进行汇总，无法初始化。", "InItReserveAggHelper_1", "mpscmm-mscommon-reserve", new Object[0]));
        } else {
            return balName;
        }
    }

    public static void invInit(DynamicObject entity, Date startTime) {
        // Keys are cleared before they are recalculated from startTime, and the entity is saved
        // only after both service calls return.
        DispatchServiceHelper.invokeBizService("scmc", "im", "ImBalanceService", "clearRealBalanceKey", new Object[]{"msmod_reserveaggre"});
        DispatchServiceHelper.invokeBizService("scmc", "im", "ImBalanceService", "reCalRealBalanceKey", new Object[]{startTime, "msmod_reserveaggre"});
        SaveServiceHelper.save(new DynamicObject[]{entity});
    }
}
