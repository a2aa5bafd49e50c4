/*
 * Reserves stock for bills when a stock balance update is booked, and reverses that work later.
 * dealStockInfo is the entry point: it checks the reserve service configuration and splits the
 * bills by transaction type. Updated balance rows with a positive base quantity become "in"
 * operation rows and raise the balance lock. Rows with a negative base quantity release reserve
 * records by one of three strategies, and each release writes an "out" operation row and lowers
 * the record quantity, the balance lock and the aggregate lock. The msmod_reservereplace_op rows
 * written here are picked up by reserveReplacePollingTask, which commits or rolls them back per
 * bill and then deletes them; the remaining public methods undo a replacement.
 */
package kd.mpscmm.msbd.reserve.business.replace;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.reserve.business.ConvRateContext;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.ReserveServiceCfgFilterHelper;
import kd.mpscmm.msbd.reserve.business.datasource.DefaultDataReader;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.record.BalanceHelper;
import kd.mpscmm.msbd.reserve.common.constant.ReplaceOpStatusEnum;

/**
 * Stateless service made only of static methods. Every write it makes runs in the caller's
 * transaction, except reserveReplacePollingTask and unReserveReplaceRollBack, which each open
 * their own.
 */
public class ReserveReplaceService {

    /**
     * 库存替换接口日志
     */
    private static final Log logger = LogFactory.getLog(ReserveReplaceService.class);

    /**
     * 预留替换服务名称
     */
    private static final String REPLACE_SERVICE_NAME = "ReserveReplace";
    /**
     * 库存字段内容
     */
    private static final String[] SELECT_COLS = {"id", "keycol", "warehouse", "material",
            "org", "baseqty", "qty", "qty2nd", "lockbaseqty", "lockqty", "lockqty2nd"};
    /**
     * scm DB路由
     */
    private static final DBRoute scmRoute = new DBRoute("scm");

    /**
     * 库存服务, 预留替换, 查询订单被替换后的实际ID
     *
     * @param serviceName: 服务名称
     * @param billName:    单据名称
     * @param billIdSet:   单据ID
     * @param opName:      操作名称
     * @return 被替换后的ID
     */
    public static Set<Object> getReserveReplaceRealIdSet(String serviceName, String billName, Set<Object> billIdSet, String opName) {
        // Passes straight through to ReserveReplaceHelper and adds no logic of its own.
        return ReserveReplaceHelper.getReserveReplaceRealIdSet(serviceName, billName, billIdSet, opName);
    }

    /**
     * 库存服务, 预留替换, 组织各个入库,出库单据
     *
     * @param args 接口参数
     */
    public static void dealStockInfo(BalanceUpdateArgs args) {
        // The span covers the whole run, including every early return, because try-with-resources
        // closes it on each exit.
        try (TraceSpan batchSpan = Tracer.create("ReserveReplaceService", "dealStockInfo")) {
            // 初始化接口上下文
            UpdateCtx ctx = args.getCtx();
            // The bill ids and entity number of this balance update drive the config lookup, the
            // transaction-type split and every later query.
            Set<Object> billIdSet = ctx.getBillIds();
            String entityNumber = ctx.getEntityNumber();
            // 校验配置服务
            DynamicObject serviceCfg = ReserveServiceCfgFilterHelper.ReserveServiceDynamic(entityNumber, REPLACE_SERVICE_NAME);
            // The operation is wrapped in commas so that it only matches a whole, comma-bounded
            // entry in billoperation. For example, op "audit" becomes ",audit,", which is not
            // found inside ",unaudit,".
            String op = StringUtils.join(new String[]{",", ctx.getOp(), ","});
            // With no service config, or with the operation missing from billoperation, the update
            // is left alone and nothing is written.
            if (serviceCfg == null) {
                return;
            }
            // 校验库存操作
            if (serviceCfg.getString("billoperation").indexOf(op) < 0) {
                return;
            }
            // 初始化接口更新规则
            UpdateRule rule = args.getRule();
            // 子分录
            String entryName = rule.getEntryName();
            // 初始化库存实体
            BalanceTB balanceTB = rule.getBalanceTB();
            // balFormId is the balance entity name. Later code compares it with
            // "msmod_reserveaggre" to choose between aggregate ids and balance ids.
            String balFormId = balanceTB.getName();
            logger.info("ReserveReplaceService ==dealStockInfo==billIds: " + billIdSet);
            // This check comes after the config checks, so an empty bill set still costs the
            // config lookup.
            if (billIdSet.isEmpty()) {
                return;
            }
            // 根据业务关系过滤
            Map<String, Object[]> transTypeMap = ReserveServiceCfgFilterHelper.getTransType(REPLACE_SERVICE_NAME, entityNumber, ctx.getOp(), billIdSet);
            // No matching business relation for these bills means there is nothing to replace.
            if (transTypeMap.size() == 0) {
                return;
            }
            // Each map entry is one transaction type. Its value array holds the bill id set at
            // index 0; saveOutDataByRule also reads the field names at indexes 1 and 2.
            for (Map.Entry<String, Object[]> entry : transTypeMap.entrySet()) {
                String transType = entry.getKey();
                Object[] objArray = entry.getValue();
                // Unchecked cast: index 0 must hold a Set of bill ids for this type.
                Set<Object> realBillIdSet = (Set<Object>) objArray[0];
                logger.info("ReserveReplaceService ==dealStockInfo==transType: " + transType);
                // 预测记录替换
                if (ReserveReplaceHelper.INTRANSIT_INSTOCK.equals(transType)) {
                    // In-transit inbound types only replace predicted records. An "ONCOMMIT" op
                    // per bill is saved only when that succeeds, so the polling task can finish
                    // the work later.
                    boolean result = ReserveReplaceHelper.replacePredictRecord(args, realBillIdSet);
                    if (result) {
                        // 保存单据操作
                        saveOpForPredictIn(entityNumber, balFormId, realBillIdSet);
                    }
                    // In-transit bills skip the in/out balance split that follows.
                    continue;
                }
                // 库存列和列映射关系
                Map<String, String> balColMap = ColsMapHelper.findBillColMaps(balFormId, "msmod_std_inv_field").getBalColMap();
                // Must run before any balColMap.get below, because it throws a business exception
                // when baseunit or baseqty is not mapped.
                mappingConfig(balColMap);
                // Fetches the updated balance rows with the mapped material and base unit columns
                // plus unit and unit2nd; these columns feed the op rows and unit conversion.
                DataSet updateSet = args.getBalUpdatedInfo4ReserveTrans(Arrays.asList("id", balColMap.get("materiel"), balColMap.get("baseunit"), "unit", "unit2nd"));
                // No updated rows returns from the whole method, so any transaction types later in
                // the map are not processed either.
                if (updateSet == null || !updateSet.hasNext()) {
                    return;
                }
                // Only the rows of this transaction type's bills take its path.
                updateSet = updateSet.filter(StringUtils.join(new String[]{"billid in (", StringUtils.join(realBillIdSet.toArray(), ","), ")"}));
                // A DataSet is consumed as it is read, so the entry ids are collected from a copy;
                // updateSet itself is still needed for the in and out filters.
                DataSet updateSetCopy = updateSet.copy();
                // Holds the entry ids of every row, in and out alike. saveHaveRelationOutData
                // later removes the in entries from this set to get the out entries.
                Set<Object> entryIds = new HashSet<>(1024);
                while (updateSetCopy.hasNext()) {
                    entryIds.add(updateSetCopy.next().getLong("entryid"));
                }
                // 记录入库分录key
                Set<Object> inEntryIds = new HashSet<>(1024);
                // 入库数据集
                DataSet inSet = updateSet.copy().filter(StringUtils.join(new String[]{balColMap.get("baseqty"), ">0"}));
                // dealStockInData fills inEntryIds, so it must run before getStockOutFilter. That
                // filter excludes these entries from the out rows.
                if (inSet != null && inSet.hasNext()) {
                    logger.info("ReserveReplaceService ==dealStockInfo==dealStockInData");
                    dealStockInData(entityNumber, balanceTB, realBillIdSet, balColMap, inSet, inEntryIds, entryName);
                }
                // 处理库存出库数据
                DataSet outSet = updateSet.filter(getStockOutFilter(balColMap, inEntryIds));
                if (outSet != null && outSet.hasNext()) {
                    logger.info("ReserveReplaceService ==dealStockInfo==dealStockOutData");
                    // The out path also needs the whole entry id set and the map entry, so that it
                    // can pick its strategy and read the field names held in the entry.
                    dealStockOutData(args, realBillIdSet, entryIds, entityNumber, entryName, balanceTB, balFormId, balColMap, inEntryIds, outSet, entry);
                }
            }
        }
    }

    /**
     * 数据库配置
     *
     * @param balColMap 库存列映射
     */
    private static void mappingConfig(Map<String, String> balColMap) {
        // Only these two keys are required. qty, qty2nd and unit are optional, and later code
        // checks each of them for null.
        List<String> mustSetFieldList = Arrays.asList("baseunit", "baseqty");
        // Collects the missing keys with a trailing comma each. The last comma is then removed, so
        // a map missing both keys yields "baseunit,baseqty".
        StringBuilder sb = new StringBuilder();
        for (String field : mustSetFieldList) {
            if (null == balColMap.get(field)) {
                sb.append(field).append(",");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);

            // The missing key names are formatted into the localized message.
            throw new KDBizException(String.format(ResManager.loadKDString("预留转移失败，%1$s没有配置，请检查预留供应对象的预留映射配置（预留供应模型）。", "ReserveService_10", "mpscmm-mscommon-reserve"), sb));
        }

    }


    /**
     * 保存默认操作
     *
     * @param billName      单据名称
     * @param balFormId     库存实体名（回滚时据此取数据库路由）
     * @param realBillIdSet 单据ID
     */
    private static void saveOpForPredictIn(String billName, String balFormId, Set<Object> realBillIdSet) {
        // All op rows in this batch share one user and one timestamp. The polling task compares
        // create_date against its hourly cutoff.
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        DynamicObject[] opObjArray = new DynamicObject[realBillIdSet.size()];
        int i = 0;
        // One op row per bill, with no entry, quantity or inventory id: it only marks the bill for
        // a later commit by the polling task.
        for (Object id : realBillIdSet) {
            DynamicObject opObj = BusinessDataServiceHelper.newDynamicObject("msmod_reservereplace_op");
            opObj.set("billobj", billName);
            opObj.set("billid", id);
            opObj.set("opstatus", ReplaceOpStatusEnum.ONCOMMIT);
            opObj.set("balancename", balFormId);
            opObj.set("creater", userId);
            opObj.set("create_date", date);
            opObjArray[i] = opObj;
            i++;
        }
        // A single save call covers the whole batch.
        SaveServiceHelper.save(opObjArray);
    }

    /**
     * 处理出库数据
     *
     * @param args          接口参数
     * @param billIdSet     单据ID
     * @param entryIds      分录id
     * @param entityNumber  库存实体名
     * @param entryName     分录名
     * @param balanceTB     库存模型
     * @param balFormId     库存实体名
     * @param balColMap     库存列
     * @param inEntryIds    入库分录ID
     * @param outSet        出库数据
     * @param entry         业务关系
     */
    private static void dealStockOutData(BalanceUpdateArgs args, Set<Object> billIdSet, Set<Object> entryIds, String entityNumber,
                                         String entryName, BalanceTB balanceTB, String balFormId, Map<String, String> balColMap,
                                         Set<Object> inEntryIds, DataSet outSet, Map.Entry<String, Object[]> entry) {
        // invId is an alias added to every reserve record query, so records can be keyed by the
        // balance they sit on.
        String transType = entry.getKey();
        String invIdSel = "bal_id as invId,";
        // Only records that still hold a positive base quantity can release anything.
        QFilter qtyF = new QFilter("base_qty", ">", BigDecimal.ZERO);
        // On the aggregate balance, records are identified by aggregateid. On a real balance they
        // must also carry a non-zero bal_id.
        if ("msmod_reserveaggre".equals(balFormId)) {
            invIdSel = "aggregateid as invId,";
        } else {
            qtyF = qtyF.and("bal_id", "!=", 0);
        }
        // Three strategies. With no in/out relation, reservations on balances that went short are
        // released. By reserve record, the records named on the out bill are released. Otherwise,
        // the records linked to the out entries through their upstream entries are released.
        if (ReserveReplaceHelper.INSTOCK_INSTOCK_NO.equals(transType)) {
            saveNoRelationOutData(args, entityNumber, balanceTB, balFormId, balColMap, outSet, qtyF, billIdSet);
        } else if (ReserveReplaceHelper.BY_RESERVERECORD.equals(transType)) {
            saveOutDataByRule(billIdSet, entityNumber, balanceTB, balFormId, balColMap, outSet, entry, invIdSel);
        } else {
            saveHaveRelationOutData(billIdSet, entryIds, entityNumber, entryName,
                    balanceTB, balFormId, balColMap, inEntryIds, outSet, invIdSel, qtyF);
        }
    }

    /**
     * 根据规则直接释放
     *
     * @param billIdSet    单据Id
     * @param entityNumber 实体名称
     * @param balanceTB    库存表实体
     * @param balFormId    库存表名
     * @param balColMap    库存列
     * @param outSet       出库数据
     * @param entry        业务关系
     * @param invIdSel     库存ID字符串
     */
    private static void saveOutDataByRule(Set<Object> billIdSet, String entityNumber, BalanceTB balanceTB, String balFormId,
                                          Map<String, String> balColMap, DataSet outSet,
                                          Map.Entry<String, Object[]> entry, String invIdSel) {
        // Indexes 1 and 2 hold field names on the out bill: the one with the reserve record ids
        // and the one with the entry id. If either is missing, this type cannot find its records.
        Object[] objArray = entry.getValue();
        if (objArray[1] == null || "".equals(objArray[1]) || objArray[2] == null || "".equals(objArray[2])) {
            return;
        }
        // 记录ID & 出库分录ID
        Map<Long, Long> entryReserveIdMap = new HashMap<>(8);
        // Also fills entryReserveIdMap (record id to out entry id), which later tells which out
        // entry each record is released against.
        Set<Long> recordIdSet = getRecordIdSet(billIdSet, entityNumber, objArray, entryReserveIdMap);
        // null means the out bill query failed; an empty set runs an "id in" query that finds
        // nothing.
        if (recordIdSet == null) {
            return;
        }
        // This path does not use qtyF, so records are selected only by id, with no check on bal_id
        // or remaining quantity.
        QFilter recordFilter = new QFilter("id", "in", recordIdSet);
        String selectCol = StringUtils.join(new String[]{invIdSel,
                "id,base_qty as reserve_base_qty,qty as reserve_qty,qty2nd  as reserve_qty2nd,s_materiel,s_baseunit,s_unit,s_unit2nd,aggregateid,bal_id,bal_obj,billentry_id"});
        // The billentry_id column is selected here too, so the rows carry the same fields as on
        // the other out paths.
        DataSet recordDataSet = QueryServiceHelper.queryDataSet(ReserveReplaceService.class.getName(),
                "msmod_reserve_record", selectCol, recordFilter.toArray(), null);
        if (recordDataSet.hasNext()) {
            List<Long> needReplaceStockId = new ArrayList(1024);
            // 库存和库存数量集合映射
            Map<Long, Set<ReserveReplaceBalRecordModel>> balModelMap = getEntryBalRecordMap(outSet, balFormId, balColMap, needReplaceStockId);


            // 查询之前处理的出库库存
            QFilter qFilter = new QFilter("billid", "in", billIdSet);
            // Earlier "out" ops for the same bills show which records were already released.
            qFilter = qFilter.and("outorinflag", "=", "out");
            // 封装查询预留替换单据的字段
            StringBuilder selectOpColSb = new StringBuilder();
            selectOpColSb.append("recordid").append(',').append("baseqty").append(',').append("entryid");
            // Only the record id, base quantity and entry id of those ops are read.
            DynamicObjectCollection exitOutOp = QueryServiceHelper.query("saveNoRelationOutData",
                    "msmod_reservereplace_op", selectOpColSb.toString(), qFilter.toArray(), null);
            // Any record id found here is skipped in the loop below, so repeating the same
            // operation does not subtract a record twice.
            Map<Long, Integer> exitOutMap = new HashMap<>(exitOutOp.size());
            // 存储出库单据已经处理的分录和基本单量
            Map<Long, BigDecimal> hasDealEntryMap = new HashMap<>(exitOutOp.size());
            // Sums the released base quantity per entry. For example, two ops of 3 and 2 on entry
            // 9 give 5.
            for (DynamicObject op : exitOutOp) {
                exitOutMap.put(op.getLong("recordid"), 1);
                BigDecimal baseQty = op.getBigDecimal("baseqty");
                long entryId = op.getLong("entryid");
                if (hasDealEntryMap.get(entryId) == null) {
                    hasDealEntryMap.put(entryId, baseQty);
                } else {
                    hasDealEntryMap.put(entryId, hasDealEntryMap.get(entryId).add(baseQty));
                }
            }

            // One conversion context per call. dealOneOutStock uses it to turn a base quantity
            // into the unit quantity of each material.
            ConvRateContext conRate = new ConvRateContext();
            List<DynamicObject> opObjList = new ArrayList(1024);
            List<Object[]> recordParamList = new ArrayList(1024);
            List<String> tbLockFieldList = new ArrayList(8);
            String lockQtySql = "";
            // For the aggregate balance, the lock SQL targets the real balance named by bal_obj.
            // It is read from a copy of the first record, so recordDataSet is not moved, and that
            // one statement serves all rows.
            if ("msmod_reserveaggre".equals(balanceTB.getName())) {
                DataSet firstRecord = recordDataSet.copy();
                String bal = firstRecord.next().getString("bal_obj");
                firstRecord.close();
                String balTable = MetadataServiceHelper.getDataEntityType(bal).getAlias();
                lockQtySql = ReserveReplaceHelper.getUpdateLockQtySql(balTable, bal, ColsMapHelper.findBillColMaps(bal,
                        "msmod_std_inv_field").getBalColMap(), tbLockFieldList, "-");
            } else {
                // "-" builds a statement that lowers the lock columns. It also fills
                // tbLockFieldList, whose size dealOneOutStock needs for its parameters.
                lockQtySql = getUpdateLockQtySql(balanceTB, balColMap, tbLockFieldList, "-");
            }

            List<Object[]> lockParamList = new ArrayList(1024);
            List<Object[]> lockAggParamList = new ArrayList(1024);
            // All changes are only collected in this loop. The writes happen after it, in one
            // batch per table.
            while (recordDataSet.hasNext()) {
                Row row = recordDataSet.next();
                // 不处理之前已经处理过的预估库存
                if (exitOutMap != null && exitOutMap.get(row.getLong("id")) != null) {
                    continue;
                }
                // entryReserveIdMap holds every record id queried, so the entry id always
                // resolves. That entry id is the key into balModelMap.
                dealOneOutStock(entityNumber, balanceTB, balColMap, balModelMap, conRate, opObjList,
                        recordParamList, tbLockFieldList, lockParamList, lockAggParamList, row,
                        entryReserveIdMap.get(row.getLong("id")));
            }
            // The op rows are saved first, then the record quantities, the balance lock and the
            // aggregate lock are lowered. Each parameter list is sorted by BalanceHelper before
            // its batch runs.
            if (opObjList.size() > 0) {
                SaveServiceHelper.save(opObjList.toArray(new DynamicObject[opObjList.size()]));
            }
            if (recordParamList.size() > 0) {
                // Subtracts the released base, unit and second-unit quantities from each reserve
                // record, matched by id.
                String updateOldRecordSql = "update t_msmod_reserverecord set f_base_qty = f_base_qty - ?,f_qty = f_qty - ?," +
                        "f_qty2nd = f_qty2nd - ? where fid = ?";
                DB.executeBatch(scmRoute, updateOldRecordSql, BalanceHelper.sortSqlParamList(recordParamList));
            }
            if (lockParamList.size() > 0) {
                // The lock statement runs on the balance table's own route; the record and
                // aggregate updates use the scm route.
                DB.executeBatch(balanceTB.getDbRoute(), lockQtySql, BalanceHelper.sortSqlParamList(lockParamList));
            }
            if (lockAggParamList.size() > 0) {
                // Aggregate lock columns are lowered by the same amounts, matched by aggregate id.
                String lockAggQtySql = "update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty-?, " +
                        "flockqty =flockqty-?,flockqty2nd =flockqty2nd-? where fid=?";
                DB.executeBatch(scmRoute, lockAggQtySql, BalanceHelper.sortSqlParamList(lockAggParamList));
            }
        }
        // Closed whether or not any record was found.
        recordDataSet.close();
    }

    /**
     * 获取记录ID
     *
     * @param billIdSet        单据ID
     * @param entityNumber     实体名称
     * @param objArray         业务关系
     * @param entryReserveIdMap 记录id
     * @return 返回记录ID
     */
    private static Set<Long> getRecordIdSet(Set<Object> billIdSet, String entityNumber, Object[] objArray, Map<Long, Long> entryReserveIdMap) {
        // Both values are field names on the out bill. They are read under the aliases reserveId
        // and entryId.
        String reserveIdFlag = (String) objArray[1];
        String entryIdFlag = (String) objArray[2];
        StringBuilder sb = new StringBuilder();
        sb.append(reserveIdFlag).append(" as reserveId ,").append(entryIdFlag).append(" as entryId");
        // One query covers all out bills of this transaction type.
        QFilter outBillFilter = new QFilter("id", "in", billIdSet);
        DynamicObjectCollection outBillCol = QueryServiceHelper.query(entityNumber, sb.toString(), outBillFilter.toArray());
        Set<Long> recordIdSet = new HashSet<>(1024);
        // The outer try turns any failure other than a bad number into null for the caller.
        try {
            for (DynamicObject obj : outBillCol) {
                // Rows missing either field cannot be linked to a record, so they are skipped.
                if (obj.getString("reserveId") == null || obj.getString("entryId") == null) {
                    continue;
                }
                String reserveIdString = obj.getString("reserveId");
                // The reserve id field holds a comma-separated list. For example, "101,102" yields
                // records 101 and 102, both mapped to the same entry id. An unparsable id is
                // logged and skipped.
                String[] reserveIdArray = reserveIdString.split(",");
                for (String id : reserveIdArray) {
                    long recordId;
                    try {
                        // trim lets "101, 102" parse the same as "101,102".
                        recordId = Long.parseLong(id.trim());
                    } catch (NumberFormatException ex) {
                        logger.error(ex.getMessage());
                        continue;
                    }
                    recordIdSet.add(recordId);
                    // When one record id appears on several out entries, the entry read last
                    // replaces the earlier ones.
                    entryReserveIdMap.put(recordId, obj.getLong("entryId"));
                }
            }
            return recordIdSet;
        } catch (Exception ex) {
            // Any other failure is logged and turned into null. The caller treats null as "nothing
            // to release".
            logger.error(ex.getMessage());
            return null;
        }
    }

    /**
     * 保存和入库有关系的出库数据
     *
     * @param billIdSet    单据ID
     * @param entryIds     分录ID
     * @param entityNumber 实体名称
     * @param entryName    分录名称
     * @param balanceTB    库存表实体
     * @param balFormId    库存表名
     * @param balColMap    库存字段
     * @param inEntryIds   入库分录ID
     * @param outSet       出库集合
     * @param invIdSel     库存ID列
     * @param qtyF         数量过滤条件
     */
    private static void saveHaveRelationOutData(Set<Object> billIdSet, Set<Object> entryIds,
                                                String entityNumber, String entryName, BalanceTB balanceTB, String balFormId,
                                                Map<String, String> balColMap, Set<Object> inEntryIds,
                                                DataSet outSet, String invIdSel, QFilter qtyF) {
        //去掉入库分录后，组织各个出库分录ID
        Set<Object> outEntryIDSet = new HashSet<>(1024);
        // The out entries are all entries minus those handled as inbound.
        outEntryIDSet.addAll(entryIds);
        outEntryIDSet.removeAll(inEntryIds);
        // For each out entry, returns the list of upstream entry ids it was created from.
        // Reservations may sit on either the out entry or those upstream entries.
        Map<Object, List<Object>> bOTPEntryIdMap = ReserveHelper.getBotpUpPath4EntryId(entityNumber, entryName,
                outEntryIDSet.toArray(new Long[outEntryIDSet.size()]), billIdSet.toArray(new Long[billIdSet.size()]));
        // Flattens the keys and values, so reservations on any entry of the chain are found.
        Set<Object> allEntryIdSet = new HashSet<Object>(1024);
        for (Map.Entry<Object, List<Object>> entry : bOTPEntryIdMap.entrySet()) {
            allEntryIdSet.add(entry.getKey());
            allEntryIdSet.addAll(entry.getValue());
        }
        // Excludes predicted records. This filter is only used as is when no transfer rows exist;
        // otherwise it is rebuilt below.
        QFilter idF = new QFilter("billentry_id", "in", allEntryIdSet);
        idF = idF.and("ispredict", "!=", "1");
        // With no entries, nothing is released.
        if (allEntryIdSet.size() > 0) {
            // 当前的转移库存id
            List<Long> needReplaceStockId = new ArrayList(1024);
            Map<Long, Set<ReserveReplaceBalRecordModel>> balModelMap = getEntryBalRecordMap(outSet, balFormId, balColMap, needReplaceStockId);
            // Transfer rows link an entry to the record created after replacement (afrecordid) and
            // to the inbound inventory id it landed on.
            QFilter transFilter = new QFilter("billentryid", "in", allEntryIdSet);
            // 查询分录的预留转移记录
            DataSet transDataSet = QueryServiceHelper.queryDataSet(DefaultDataReader.class.getName(),
                    "msmod_reservetrans",
                    "afrecordid,billentryid  as billentry_id,invid as inInvId,baltablename",
                    new QFilter[]{transFilter}, null);
            // With transfer rows present, out balances are matched to their replaced records.
            // Without them, the else branch looks up records on the entries directly.
            if (transDataSet != null && transDataSet.hasNext()) {
                Set<Long> recordSet = new HashSet<>(1024);
                // 已调拨的实结存入库id
                List<Long> invIdList = new ArrayList(1024);
                // 已调拨的可用量汇总入库id
                List<Long> aggIdList = new ArrayList(1024);
                // 预留转移集合
                Map<Long, List<Long>> invRecordMap = new HashMap<>(1024);
                // A copy is read here so transDataSet stays unread for the join further down.
                DataSet transDataSetCopy = transDataSet.copy();
                while (transDataSetCopy.hasNext()) {
                    Row row = transDataSetCopy.next();
                    long invId = row.getLong("inInvId");
                    // The table name decides whether the inbound id is an aggregate id or a real
                    // balance id.
                    if ("t_msmod_reserveaggregate".equals(row.getString("baltablename"))) {
                        aggIdList.add(invId);
                    } else {
                        invIdList.add(invId);
                    }
                    // Groups the after-replace record ids by inbound inventory id. For example,
                    // rows (300, 7) and (300, 8) give 300 → [7, 8].
                    List<Long> afIdList = invRecordMap.get(invId);
                    if (afIdList == null) {
                        afIdList = new ArrayList(8);
                    }
                    afIdList.add(row.getLong("afrecordid"));
                    invRecordMap.put(invId, afIdList);
                }
                // 未调拨的ID
                List<Long> noTransIdList = new ArrayList(1024);
                // On the aggregate balance, the out ids are aggregate ids. They match either a
                // transfer made on the aggregate itself or a real balance that maps to them.
                if ("msmod_reserveaggre".equals(balFormId)) {
                    QFilter aggFilter = new QFilter("id", "in", needReplaceStockId);
                    // Built for the real balances in invIdList. Its keys are looked up in
                    // invRecordMap and its values compared with the out aggregate ids.
                    Map<Long, Long> aggInvMap = ReserveReplaceHelper.getAggInvMap("im_inv_realbalance", invIdList, aggFilter.toArray());
                    // For example, out aggregate 50 is not in aggIdList, aggInvMap holds 300 → 50
                    // and invRecordMap holds 300 → [7]; record 7 is added. An id matching nothing
                    // goes to noTransIdList.
                    for (long outAggId : needReplaceStockId) {
                        if (aggIdList.contains(outAggId)) {
                            recordSet.addAll(invRecordMap.get(outAggId));
                            continue;
                        }
                        boolean isFind = false;
                        for (Map.Entry<Long, Long> entry : aggInvMap.entrySet()) {
                            if (outAggId == entry.getValue()) {
                                recordSet.addAll(invRecordMap.get(entry.getKey()));
                                isFind = true;
                            }
                        }
                        if (!isFind) {
                            noTransIdList.add(outAggId);
                        }
                    }
                } else {
                    // On a real balance, each out balance id is tried first as an inbound id and
                    // then through its aggregate id. Ids matched by neither go to noTransIdList.
                    Map<Long, Long> aggInvMap = ReserveReplaceHelper.getAggInvMap(balFormId, needReplaceStockId, null);
                    for (long id : needReplaceStockId) {
                        if (invRecordMap.get(id) != null) {
                            recordSet.addAll(invRecordMap.get(id));
                        } else if (invRecordMap.get(aggInvMap.get(id)) != null) {
                            recordSet.addAll(invRecordMap.get(aggInvMap.get(id)));
                        } else {
                            noTransIdList.add(id);
                        }
                    }
                }
                //关联预留记录和预留转移信息集合
                idF = new QFilter("id", "in", recordSet);
                idF = idF.and("ispredict", "!=", "1");
                String selectCol = StringUtils.join(new String[]{invIdSel,
                        "id,base_qty as reserve_base_qty,qty as reserve_qty,qty2nd  as reserve_qty2nd,s_materiel,s_baseunit,s_unit,s_unit2nd,aggregateid,bal_id,bal_obj"});
                // Newest records come first, so the latest replacements are released first.
                DataSet recordDataSet = QueryServiceHelper.queryDataSet(DefaultDataReader.class.getName(),
                        "msmod_reserve_record", selectCol, new QFilter[]{idF, qtyF}, "updatedate desc");
                // The join adds the transfer columns, including billentry_id, which this record
                // query does not select; saveOutStockData keys rows by that column.
                recordDataSet = recordDataSet.join(transDataSet).on("id", "afrecordid").select(recordDataSet.getRowMeta().getFieldNames(), transDataSet.getRowMeta().getFieldNames()).finish();
                if (recordDataSet.hasNext()) {
                    // The BOTP map lets each record be released against the out entry whose
                    // upstream chain holds its entry.
                    saveOutStockData(entityNumber, balanceTB, balColMap, balModelMap, recordDataSet, "billentry_id", bOTPEntryIdMap,billIdSet);
                }
                // Balances with no transfer are released from records that sit directly on the
                // entry chain and on those balances, oldest first.
                if (noTransIdList.size() > 0) {
                    idF = new QFilter("billentry_id", "in", allEntryIdSet);
                    idF = idF.and("ispredict", "!=", "1");
                    if ("msmod_reserveaggre".equals(balFormId)) {
                        idF = idF.and("aggregateid", "in", needReplaceStockId);
                    } else {
                        idF = idF.and("bal_id", "in", needReplaceStockId);
                    }
                    String selectCol2 = StringUtils.join(new String[]{invIdSel,
                            "id,base_qty as reserve_base_qty,qty as reserve_qty,qty2nd  as reserve_qty2nd,s_materiel,s_baseunit,s_unit,s_unit2nd,aggregateid,bal_id,bal_obj,billentry_id"});
                    recordDataSet = QueryServiceHelper.queryDataSet(DefaultDataReader.class.getName(),
                            "msmod_reserve_record", selectCol2, new QFilter[]{idF, qtyF}, "updatedate");
                    if (recordDataSet.hasNext()) {
                        saveOutStockData(entityNumber, balanceTB, balColMap, balModelMap, recordDataSet, "billentry_id", bOTPEntryIdMap,billIdSet);
                    }
                }
            } else {
                // With no transfer rows at all, records on the entry chain and on the out balances
                // are released, oldest first.
                if ("msmod_reserveaggre".equals(balFormId)) {
                    idF = idF.and("aggregateid", "in", needReplaceStockId);
                } else {
                    idF = idF.and("bal_id", "in", needReplaceStockId);
                }
                String selectCol = StringUtils.join(new String[]{invIdSel,
                        "id,base_qty as reserve_base_qty,qty as reserve_qty,qty2nd  as reserve_qty2nd,s_materiel,s_baseunit,s_unit,s_unit2nd,aggregateid,bal_id,bal_obj,billentry_id"});
                DataSet recordDataSet = QueryServiceHelper.queryDataSet(DefaultDataReader.class.getName(),
                        "msmod_reserve_record", selectCol, new QFilter[]{idF, qtyF}, "updatedate");
                if (recordDataSet.hasNext()) {
                    saveOutStockData(entityNumber, balanceTB, balColMap, balModelMap, recordDataSet, "billentry_id", bOTPEntryIdMap,billIdSet);
                }
            }
        }
    }

    /**
     * 保存和入库无关联的出库数据
     *
     * @param args         接口参数
     * @param entityNumber 实体名称
     * @param balanceTB    库存实体
     * @param balFormId    库存表名
     * @param balColMap    库存列映射
     * @param outSet       出库数据集合
     * @param qtyF         数量过滤条件
     * @param billIdSet    单据ID列表
     */
    private static void saveNoRelationOutData(BalanceUpdateArgs args, String entityNumber, BalanceTB balanceTB, String balFormId,
                                              Map<String, String> balColMap, DataSet outSet, QFilter qtyF, Set<Object> billIdSet) {
        // Reads the after-update balance rows of the checked columns, including the lock
        // quantities.
        DataSet balData = args.getBalData4NegativeCheck(SELECT_COLS);
        // Available quantity is total minus locked, added as fbaseqty, fqty and fqty2nd.
        balData = balData.addFields(new String[]{"baseqty-lockbaseqty", "qty-lockqty", "qty2nd-lockqty2nd"},
                new String[]{"fbaseqty", "fqty", "fqty2nd"});
        // Renames the columns so the join below can tell balance columns from out-row columns.
        balData = balData.select(new String[]{"id as fid", "keycol as fkeycol", "warehouse as fwarehouseid",
                "material as fmaterialid", "org as forgid", "fbaseqty", "fqty", "fqty2nd", "baseqty as fendbaseqty", "qty as fendqty", "qty2nd as fendqty2nd",
                "lockbaseqty", "lockqty", "lockqty2nd"});
        //获取出库中库存不足的数据
        balData = balData.filter("fbaseqty<0 and fendbaseqty>=0");
        // Kept rows went below zero available while the total stayed non-negative. For example,
        // total 5 and lock 8 give -3: the out took stock that reservations lock. With no such row,
        // nothing needs releasing.
        if (!balData.hasNext()) {
            return;
        }
        //把出库数据集中库存不足的数据找出来
        balData = outSet.copy().join(balData).on("id", "fid").select(new String[]{"entryid", "billid", "baseqty", "qty", "qty2nd",
                balColMap.get("materiel"), balColMap.get("baseunit"), "unit"}, balData.getRowMeta().getFieldNames()).finish();
        // Joining on balance id keeps only the out rows whose balance is short, together with the
        // shortage figures.
        if (!balData.hasNext()) {
            return;
        }
        Set<Object> needReplaceStockId = new HashSet<>(1024);
        // 库存和库存数量映射
        Map<Long, Set<ReserveReplaceBalRecordModel>> outBalMap = new HashMap<>(1024);
        // The copy is read to build the models, which leaves balData itself unread.
        DataSet dataSetCopy = balData.copy();
        while (dataSetCopy.hasNext()) {
            Row row = dataSetCopy.next();
            // The models here are grouped by balance id, not by entry id. Matching this,
            // saveOutStockData is called with keyName "invId" and no BOTP map.
            long invId = row.getLong("fid");
            needReplaceStockId.add(row.getLong("fid"));
            Set<ReserveReplaceBalRecordModel> modelList = outBalMap.get(invId);
            if (modelList == null) {
                modelList = new HashSet<>(1024);
            }
            modelList.add(getBalRecordModel(balFormId, balColMap, row));
            outBalMap.put(invId, modelList);
        }
        // The type is checked with the rule's balance number here. For the aggregate balance,
        // records are matched by aggregateid and the invId alias follows.
        QFilter recordFilter = new QFilter("bal_id", "in", needReplaceStockId);
        String invIdSel = "bal_id as invId,";
        if ("msmod_reserveaggre".equals(args.getRule().getBalanceNo())) {
            recordFilter = new QFilter("aggregateid", "in", needReplaceStockId);
            invIdSel = "aggregateid as invId,";
        }
        //非预测的
        recordFilter = recordFilter.and("ispredict", "!=", "1");
        String selectCol = StringUtils.join(new String[]{invIdSel,
                "id,base_qty as reserve_base_qty,qty as reserve_qty,qty2nd  as reserve_qty2nd,s_materiel,s_baseunit,s_unit,s_unit2nd,aggregateid,bal_id,bal_obj"});
        // The order releases records balance by balance, oldest update first within each.
        DataSet noRelateDataSet = QueryServiceHelper.queryDataSet(DefaultDataReader.class.getName(),
                "msmod_reserve_record", selectCol, new QFilter[]{recordFilter, qtyF}, "bal_id desc,aggregateid,updatedate");
        if (noRelateDataSet.hasNext()) {
            // The null map makes dealOneOutStock look up the need models by the invId of each
            // record.
            saveOutStockData(entityNumber, balanceTB, balColMap, outBalMap, noRelateDataSet, "invId", null,billIdSet);
        }
    }

    /**
     * 获取预留库存数量
     *
     * @param balFormId 库存表名
     * @param balColMap 库存字段映射
     * @param row       数据
     * @return 返回预留库存数量
     */
    private static ReserveReplaceBalRecordModel getBalRecordModel(String balFormId, Map<String,
            String> balColMap, Row row) {
        // Builds the need for one short balance row; fid is the balance id.
        ReserveReplaceBalRecordModel balRecordModel = new ReserveReplaceBalRecordModel();
        balRecordModel.setBalFormId(balFormId);
        balRecordModel.setBalId(row.getLong("fid"));
        balRecordModel.setBillId(row.getLong("billid"));
        balRecordModel.setEntryId(row.getLong("entryid"));
        //取可用库存
        BigDecimal baseQty = row.getBigDecimal("fbaseqty").abs().min(row.getBigDecimal("baseqty").abs());
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal qty2nd = BigDecimal.ZERO;
        // Unit and second-unit needs stay zero when the column is not mapped.
        if (balColMap.get("qty") != null) {
            qty = row.getBigDecimal("fqty").abs().min(row.getBigDecimal("qty").abs());
        }
        if (balColMap.get("qty2nd") != null) {
            qty2nd = row.getBigDecimal("fqty2nd").abs().min(row.getBigDecimal("qty2nd").abs());
        }
        balRecordModel.setBaseQty(baseQty);
        balRecordModel.setQty(qty);
        balRecordModel.setQty2nd(qty2nd);
        balRecordModel.setMaterialId(row.getLong("fmaterialid"));
        // The total is the full out quantity, not the capped need, and it is stored on each op
        // row.
        balRecordModel.setTotalBaseQty(row.getBigDecimal("baseqty").abs());
        balRecordModel.setMaterialId(row.getLong(balColMap.get("materiel")));
        balRecordModel.setBaseUnitId(row.getLong(balColMap.get("baseunit")));
        // unit is read from a fixed column name, not through the mapping.
        balRecordModel.setUnitId(row.getLong("unit"));
        return balRecordModel;
    }

    /**
     * 生成出库单据数据
     *
     * @param entityNumber        出库实体
     * @param balanceTB           库存实体
     * @param balColMap           库存字段映射
     * @param outBalMap           出库库存数量映射
     * @param reserveRecordDataSet 预留记录数据
     * @param keyName             关键字
     * @param bOTPEntryIdMap      关联关系
     * @param billIdSet           单据ID列表
     */
    private static void saveOutStockData(String entityNumber, BalanceTB balanceTB, Map<String, String> balColMap,
                                         Map<Long, Set<ReserveReplaceBalRecordModel>> outBalMap,  DataSet reserveRecordDataSet,
                                         String keyName, Map<Object, List<Object>> bOTPEntryIdMap,Set<Object> billIdSet) {
        // 查询之前处理的出库库存
        QFilter qFilter = new QFilter("billid", "in", billIdSet);
        // Op rows already stored for these bills as "out" give the records released before and the
        // base quantity released per entry.
        qFilter = qFilter.and("outorinflag", "=", "out");
        // 封装查询预留替换单据的字段
        StringBuilder selectOpColSb = new StringBuilder();
        selectOpColSb.append("recordid").append(',').append("baseqty").append(',').append("entryid");
        DynamicObjectCollection exitOutOp = QueryServiceHelper.query("saveNoRelationOutData",
                "msmod_reservereplace_op", selectOpColSb.toString(), qFilter.toArray(), null);
        // Record ids in this map are skipped, so repeating the same operation does not release a
        // record again.
        Map<Long, Integer> exitOutMap = new HashMap<>(exitOutOp.size());

        // 存储出库单据已经处理的分录和基本单量
        Map<Long, BigDecimal> hasDealEntryMap = new HashMap<>(exitOutOp.size());
        // For example, ops of 3 and 2 on entry 9 give hasDealEntryMap 9 → 5.
        for (DynamicObject op : exitOutOp) {
            exitOutMap.put(op.getLong("recordid"), 1);
            BigDecimal baseQty = op.getBigDecimal("baseqty");
            long entryId = op.getLong("entryid");
            if (hasDealEntryMap.get(entryId) == null) {
                hasDealEntryMap.put(entryId, baseQty);
            } else {
                hasDealEntryMap.put(entryId, hasDealEntryMap.get(entryId).add(baseQty));
            }
        }
        // Shared by all dealOneOutStock calls of this batch.
        ConvRateContext conRate = new ConvRateContext();
        List<DynamicObject> opObjList = new ArrayList<>(1024);
        List<Object[]> recordParamList = new ArrayList<>(1024);
        List<String> tbLockFieldList = new ArrayList<>(8);
        String lockQtySql = "";

        // For the aggregate balance, the lock SQL is built for the real balance named by the first
        // record's bal_obj. A copy is read, so the dataset is not moved.
        if ("msmod_reserveaggre".equals(balanceTB.getName())) {
            String bal = reserveRecordDataSet.copy().next().getString("bal_obj");
            String balTable = MetadataServiceHelper.getDataEntityType(bal).getAlias();
            lockQtySql = ReserveReplaceHelper.getUpdateLockQtySql(balTable, bal, ColsMapHelper.findBillColMaps(bal,
                    "msmod_std_inv_field").getBalColMap(), tbLockFieldList, "-");
        } else {
            // Otherwise the statement lowers the lock columns of the current balance table, and
            // tbLockFieldList is filled for the parameter builder.
            lockQtySql = getUpdateLockQtySql(balanceTB, balColMap, tbLockFieldList, "-");
        }

        List<Object[]> lockParamList = new ArrayList(1024);
        List<Object[]> lockAggParamList = new ArrayList(1024);
        // Changes are only collected here; the batch writes follow the loop.
        while (reserveRecordDataSet.hasNext()) {
            Row row = reserveRecordDataSet.next();
            // 不处理之前已经处理过的预估库存
            if (exitOutMap != null && exitOutMap.get(row.getLong("id")) != null) {
                continue;
            }
            // keyName is "billentry_id" for the entry-linked strategy and "invId" for the
            // balance-shortage strategy.
            long recordEntryId = row.getLong(keyName);
            // With a BOTP map, a record is released against every out entry whose upstream list
            // holds the record's entry, under that out entry's id.
            if (bOTPEntryIdMap != null) {
                for (Map.Entry<Object, List<Object>> entry : bOTPEntryIdMap.entrySet()) {
                    if (entry.getValue().contains(recordEntryId)) {
                        long realEntryId = (long) entry.getKey();
                        // 没有处理的入库单判断标志
                        if (hasDealEntryMap.get(realEntryId) == null) {
                            dealOneOutStock(entityNumber, balanceTB, balColMap, outBalMap, conRate, opObjList,
                                    recordParamList, tbLockFieldList, lockParamList, lockAggParamList, row, realEntryId);
                        } else {
                            // For entries released before, the sum already released is compared
                            // with each need model. Only when every model equals that sum is the
                            // entry skipped. For example, need 5 and released 5 skip it, while
                            // need 5 and released 3 release again.
                            Set<ReserveReplaceBalRecordModel> outModelSet = outBalMap.get(realEntryId);
                            if (outModelSet == null) {
                                continue;
                            }
                            BigDecimal dealBaseQty = hasDealEntryMap.get(realEntryId);
                            int isFindCount = 0;
                            for (ReserveReplaceBalRecordModel model : outModelSet) {
                                if (model != null && model.getAvbBaseQty().compareTo(dealBaseQty) == 0) {
                                    isFindCount++;
                                }
                            }
                            if (isFindCount != outModelSet.size()) {
                                dealOneOutStock(entityNumber, balanceTB, balColMap, outBalMap, conRate, opObjList,
                                        recordParamList, tbLockFieldList, lockParamList, lockAggParamList,
                                        row, realEntryId);
                            }
                        }
                    }
                }
            } else {
                // Without a map, the key column value is itself the key into outBalMap.
                dealOneOutStock(entityNumber, balanceTB, balColMap, outBalMap, conRate, opObjList,
                        recordParamList, tbLockFieldList, lockParamList, lockAggParamList, row, recordEntryId);
            }
        }
        // The write order is op rows, reserve record quantities, balance lock, then aggregate
        // lock; the same as in saveOutDataByRule.
        if (opObjList.size() > 0) {
            SaveServiceHelper.save(opObjList.toArray(new DynamicObject[opObjList.size()]));
        }
        if (recordParamList.size() > 0) {
            // Lowers each released record by the amounts taken from it.
            String updateOldRecordSql = "update t_msmod_reserverecord set f_base_qty = f_base_qty - ?,f_qty = f_qty - ?," +
                    "f_qty2nd = f_qty2nd - ? where fid = ?";
            DB.executeBatch(scmRoute, updateOldRecordSql, BalanceHelper.sortSqlParamList(recordParamList));
        }
        if (lockParamList.size() > 0) {
            DB.executeBatch(balanceTB.getDbRoute(), lockQtySql, BalanceHelper.sortSqlParamList(lockParamList));
        }
        if (lockAggParamList.size() > 0) {
            // Aggregate lock columns drop by the same amounts.
            String lockAggQtySql = "update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty-?, " +
                    "flockqty =flockqty-?,flockqty2nd =flockqty2nd-? where fid=?";
            DB.executeBatch(scmRoute, lockAggQtySql, BalanceHelper.sortSqlParamList(lockAggParamList));
        }

    }

    /**
     * 处理出库记录
     *
     * @param entityNumber 实体名称
     * @param balanceTB    库存实体
     * @param balColMap    库存表映射
     * @param outBalMap    出库库存数量映射
     * @param conRate      计量上下文
     * @param opObjList    操作数据集合
     * @param recordParamList 预留记录参数
     * @param tbLockFieldList 锁定字段
     * @param lockParamList   库存单据参数
     * @param lockAggParamList 汇总单据参数
     * @param row             数据行
     * @param recordEntryId    记录分录ID
     */
    private static void dealOneOutStock(String entityNumber, BalanceTB balanceTB, Map<String, String> balColMap,
                                        Map<Long, Set<ReserveReplaceBalRecordModel>>  outBalMap, ConvRateContext conRate,
                                        List<DynamicObject> opObjList, List<Object[]> recordParamList, List<String> tbLockFieldList,
                                        List<Object[]> lockParamList, List<Object[]> lockAggParamList, Row row, long recordEntryId) {
        // A record whose entry or balance has no need model releases nothing.
        Set<ReserveReplaceBalRecordModel> outModelSet = outBalMap.get(recordEntryId);
        if(outModelSet == null) {
            return;
        }
        // 预留记录剩余可替换数量
        BigDecimal reserveBaseQty = row.getBigDecimal("reserve_base_qty") == null ?
                BigDecimal.ZERO : row.getBigDecimal("reserve_base_qty");
        // The record's remaining quantities, with null taken as zero. They shrink as each model
        // takes from them, so one record can cover several models.
        BigDecimal reserveQty = row.getBigDecimal("reserve_qty") == null ?
                BigDecimal.ZERO : row.getBigDecimal("reserve_qty");
        BigDecimal reserveQty2nd = row.getBigDecimal("reserve_qty2nd") == null ?
                BigDecimal.ZERO : row.getBigDecimal("reserve_qty2nd");
        // outBalMap is shared across the rows of one batch. Each model's need is written back
        // after use, so later records only cover what is still missing.
        for (ReserveReplaceBalRecordModel replaceBalRecordModel : outModelSet) {
            if (replaceBalRecordModel != null) {
                // The still-needed quantities, with null taken as zero.
                BigDecimal needReplaceBaseQty = replaceBalRecordModel.getAvbBaseQty() == null ? BigDecimal.ZERO : replaceBalRecordModel.getAvbBaseQty();
                BigDecimal needReplaceQty = replaceBalRecordModel.getAvbQty() == null ? BigDecimal.ZERO : replaceBalRecordModel.getAvbQty();
                BigDecimal needReplaceQty2nd = replaceBalRecordModel.getAvbQty2nd() == null ? BigDecimal.ZERO : replaceBalRecordModel.getAvbQty2nd();
                // Skips when the model needs nothing more or the record has no base quantity left.
                if (needReplaceBaseQty.compareTo(BigDecimal.ZERO) == 0
                        || reserveBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                BigDecimal actReplaceQty = BigDecimal.ZERO;
                BigDecimal actReplaceQty2nd = BigDecimal.ZERO;
                long materialId = replaceBalRecordModel.getMaterialId();
                long baseUnitId = replaceBalRecordModel.getBaseUnitId();
                long unitId = replaceBalRecordModel.getUnitId();
                BigDecimal actReplaceBaseQty;
                // When the need exceeds the record, the whole record base quantity is released.
                // For example, need 10 and record 4 give 4 released and a need of 6.
                if (needReplaceBaseQty.compareTo(reserveBaseQty) > 0) {
                    actReplaceBaseQty = reserveBaseQty;
                    needReplaceBaseQty = needReplaceBaseQty.subtract(reserveBaseQty);
                    if (reserveQty.compareTo(BigDecimal.ZERO) > 0) {
                        // The unit quantity is converted from the released base quantity and
                        // capped at the record's unit quantity; a negative remainder is clamped to
                        // zero.
                        actReplaceQty = conRate.getSrcQty(actReplaceBaseQty, materialId, unitId, baseUnitId).min(reserveQty);
                        needReplaceQty = needReplaceQty.subtract(actReplaceQty);
                        if (needReplaceQty.compareTo(BigDecimal.ZERO) < 0) {
                            needReplaceQty = BigDecimal.ZERO;
                        }
                    }
                    if (reserveQty2nd.compareTo(BigDecimal.ZERO) > 0) {
                        // The record's whole second-unit quantity is taken in this branch.
                        actReplaceQty2nd = reserveQty2nd;
                        needReplaceQty2nd = needReplaceQty2nd.subtract(actReplaceQty2nd);
                        if (needReplaceQty2nd.compareTo(BigDecimal.ZERO) < 0) {
                            needReplaceQty2nd = BigDecimal.ZERO;
                        }
                    }
                } else {
                    // When the record covers the need, exactly the need is released. For example,
                    // need 3 and record 4 release 3, leave 1 on the record and clear the model's
                    // need.
                    actReplaceBaseQty = needReplaceBaseQty;
                    if (reserveQty.compareTo(BigDecimal.ZERO) > 0) {
                        actReplaceQty = conRate.getSrcQty(actReplaceBaseQty, materialId, unitId, baseUnitId).min(reserveQty);
                    }
                    if (reserveQty2nd.compareTo(BigDecimal.ZERO) > 0) {
                        actReplaceQty2nd = needReplaceQty2nd.min(reserveQty2nd);
                    }
                    needReplaceBaseQty = BigDecimal.ZERO;
                    needReplaceQty = BigDecimal.ZERO;
                    needReplaceQty2nd = BigDecimal.ZERO;
                }
                // Writes the remaining need back into the shared model, so other records and later
                // calls see it.
                replaceBalRecordModel.setBaseQty(needReplaceBaseQty);
                replaceBalRecordModel.setQty(needReplaceQty);
                replaceBalRecordModel.setQty2nd(needReplaceQty2nd);
                // The record's remainder carries on to the next model in this loop.
                reserveBaseQty = reserveBaseQty.subtract(actReplaceBaseQty);
                reserveQty = reserveQty.subtract(actReplaceQty);
                reserveQty2nd = reserveQty2nd.subtract(actReplaceQty2nd);
                String balName = balanceTB.getName();
                String balTableName = balanceTB.getTb();
                // On the aggregate balance, a record with bal_id 0 sits only on the aggregate. It
                // releases the record and the aggregate lock but no balance lock.
                if ("msmod_reserveaggre".equals(balName)) {
                    if (row.getLong("bal_id") == 0) {
                        opObjList.add(buildOpDynamicObject(entityNumber, balName, balTableName, row, replaceBalRecordModel,
                                actReplaceBaseQty, actReplaceQty, actReplaceQty2nd));
                        recordParamList.add(ReserveReplaceHelper.buildQtyParam(actReplaceBaseQty,
                                actReplaceQty, actReplaceQty2nd, row.getLong("id")));
                        lockAggParamList.add(ReserveReplaceHelper.buildQtyParam(actReplaceBaseQty,
                                actReplaceQty, actReplaceQty2nd, row.getLong("aggregateid")));
                        continue;
                    }
                    // Otherwise the record sits on the real balance named by bal_obj. The op row
                    // takes that name and table alias, and the balance lock is lowered through the
                    // SQL built for that balance.
                    balName = row.getString("bal_obj");
                    balTableName = MetadataServiceHelper.getDataEntityType(balName).getAlias();
                    opObjList.add(buildOpDynamicObject(entityNumber, balName, balTableName, row, replaceBalRecordModel,
                            actReplaceBaseQty, actReplaceQty, actReplaceQty2nd));
                    recordParamList.add(ReserveReplaceHelper.buildQtyParam(actReplaceBaseQty,
                            actReplaceQty, actReplaceQty2nd, row.getLong("id")));
                    // tbLockFieldList.size() gives the number of lock placeholders in the lock
                    // SQL. That list is filled when the SQL is built, before this method runs.
                    lockParamList.add(ReserveReplaceHelper.buildOutLockStockParam(balColMap,
                            tbLockFieldList.size(), actReplaceBaseQty, actReplaceQty, actReplaceQty2nd, row.getLong("bal_id")));
                    lockAggParamList.add(ReserveReplaceHelper.buildQtyParam(actReplaceBaseQty,
                            actReplaceQty, actReplaceQty2nd, row.getLong("aggregateid")));
                    continue;
                }
                // On a real balance, the op row, the record decrease and the balance lock release
                // are always recorded.
                opObjList.add(buildOpDynamicObject(entityNumber, balName, balTableName, row, replaceBalRecordModel,
                        actReplaceBaseQty, actReplaceQty, actReplaceQty2nd));
                recordParamList.add(ReserveReplaceHelper.buildQtyParam(actReplaceBaseQty,
                        actReplaceQty, actReplaceQty2nd, row.getLong("id")));
                lockParamList.add(ReserveReplaceHelper.buildOutLockStockParam(balColMap,
                        tbLockFieldList.size(), actReplaceBaseQty, actReplaceQty, actReplaceQty2nd, row.getLong("bal_id")));
                // The aggregate lock is lowered as well, but only once the reserve aggregate is
                // initialized.
                if (ReserveAggregateHelper.isAggregateInit()) {
                    lockAggParamList.add(ReserveReplaceHelper.buildQtyParam(actReplaceBaseQty,
                            actReplaceQty, actReplaceQty2nd, row.getLong("aggregateid")));
                }
            }
        }
    }

    /**
     * 获取指定的分录ID
     * @param keyName             关键字
     * @param bOTPEntryIdMap       关联关系分录ID
     * @param row                  数据集合
     * @return 分录ID
     */
    private static long getEntryId(String keyName, Map<Object, List<Object>> bOTPEntryIdMap, Row row) {
        long entryId = row.getLong(keyName);
        if (bOTPEntryIdMap != null) {
            for (Map.Entry<Object, List<Object>> entry : bOTPEntryIdMap.entrySet()) {
                if(entry.getValue().contains(entryId)) {
                    entryId = (long)entry.getKey();
                }
            }
        }
        return entryId;
    }

    /**
     * 编辑动态对象
     *
     * @param entityNumber             实体名称，默认出库
     * @param balanceNo                库存名称
     * @param balTableName             库存表名称
     * @param row                      行数据
     * @param replaceBalRecordModel    替换库存
     * @param actReplaceBaseQty        实际基本单量
     * @param actReplaceQty            实际数量
     * @param actReplaceQty2nd         实际辅助单量
     */
    private static DynamicObject buildOpDynamicObject(String entityNumber, String balanceNo, String balTableName,
                                                      Row row, ReserveReplaceBalRecordModel replaceBalRecordModel,
                                                      BigDecimal actReplaceBaseQty, BigDecimal actReplaceQty,
                                                      BigDecimal actReplaceQty2nd) {
        // One op row per release of one record against one out need. The row's bill and entry come
        // from the model, and its quantities are the amounts actually released.
        DynamicObject opObj = BusinessDataServiceHelper.newDynamicObject("msmod_reservereplace_op");
        opObj.set("billobj", entityNumber);
        opObj.set("billid", replaceBalRecordModel.getBillId());
        opObj.set("entryid", replaceBalRecordModel.getEntryId());
        opObj.set("opstatus", ReplaceOpStatusEnum.ONCOMMIT);
        // The aggregate id is used only when the balance name passed in is the aggregate.
        // dealOneOutStock passes bal_obj for aggregate rows with a non-zero bal_id, so those rows
        // store bal_id.
        if ("msmod_reserveaggre".equals(balanceNo)) {
            opObj.set("invid", row.getLong("aggregateid"));
        } else {
            opObj.set("invid", row.getLong("bal_id"));
        }
        // The "out" flag is what the already-released checks filter on.
        opObj.set("outorinflag", "out");
        opObj.set("baseqty", actReplaceBaseQty);
        opObj.set("qty", actReplaceQty);
        opObj.set("qty2nd", actReplaceQty2nd);
        // recordid is the id the duplicate checks read back to skip released records.
        opObj.set("recordid", row.getLong("id"));
        opObj.set("aggregateid", row.getLong("aggregateid"));
        opObj.set("balancename", balanceNo);
        opObj.set("baltablename", balTableName);
        // Stores the out row's full base quantity, not the amount released.
        opObj.set("totalbaseqty", replaceBalRecordModel.getTotalBaseQty());
        // User and time are taken per object, so create_date can vary slightly within a batch.
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        opObj.set("creater", userId);
        opObj.set("create_date", date);
        opObj.set("material", replaceBalRecordModel.getMaterialId());
        opObj.set("baseunit", replaceBalRecordModel.getBaseUnitId());
        opObj.set("unit", replaceBalRecordModel.getUnitId());
        return opObj;
    }

    /**
     * 库存获取分录ID映射
     *
     * @param formId              单据ID
     * @param entryKey            分录ID
     * @param entryIds            分录ID
     * @param billIdSet           单据ID列表
     * @return 返回 分录ID映射
     */
    private static Map<Object, Set<Object>> getBOTPSrcEntryMap(String formId, String entryKey, Set<Long> entryIds, Set<Long> billIdSet) {
        Map<Object, Set<Object>> srcEntryIdMap = new HashMap<>(16);
        Map<Object, List<Object>> botpUpPath4EntryId = ReserveHelper.getBotpUpPath4EntryId(formId, entryKey,
                entryIds.toArray(new Long[entryIds.size()]), billIdSet.toArray(new Long[billIdSet.size()]));
        for (Long entryId : entryIds) {
            Set<Object> srcEntryIds = new HashSet<>(16);
            List<Object> srcIds = botpUpPath4EntryId.get(entryId);
            if (srcIds != null) {
                srcEntryIds.addAll(srcIds);
            }
            srcEntryIds.add(entryId);
            srcEntryIdMap.put(entryId, srcEntryIds);
        }
        return srcEntryIdMap;
    }

    /**
     * 获取指定的库存过滤条件
     *
     * @param balColMap 库存列映射
     * @param inEntryIds 入库分录ID
     * @return 返回出库条件
     */
    private static String getStockOutFilter(Map<String, String> balColMap, Set<Object> inEntryIds) {
        // For example, base quantity column bq with in entries {11, 12} gives "bq<0 and entryid
        // not in (11,12)". With no in entries, only "bq<0" is used.
        StringBuilder outSb = new StringBuilder();
        outSb.append(balColMap.get("baseqty")).append("<0");

        StringBuilder idSb = new StringBuilder();
        for (Object id : inEntryIds) {
            idSb.append(id).append(',');
        }
        if (idSb.length() > 0) {
            outSb.append(" and entryid not in (").append(idSb.deleteCharAt(idSb.length() - 1)).append(')');
        }
        return outSb.toString();
    }

    /**
     * 处理入库数据
     *
     * @param entityNumber              实体名称
     * @param balanceTB                 库存实体
     * @param realBillIdSet             单据ID列表
     * @param balColMap                 库存列名称映射
     * @param inSet                     入库数据列表
     * @param inEntryIds                入库数据ID列表
     * @param entryName                 分录名称
     */
    private static void dealStockInData(String entityNumber, BalanceTB balanceTB, Set<Object> realBillIdSet,
                                        Map<String, String> balColMap, DataSet inSet, Set<Object> inEntryIds, String entryName) {
        // Every inbound row gives one "in" op row and one lock increase on its balance.
        List<DynamicObject> opObjList = new ArrayList<>(1024);
        List<String> tbLockFieldList = new ArrayList(8);
        // "+" makes the statement raise the lock columns, and tbLockFieldList is filled so the
        // parameter arrays match it.
        String lockQtySql = getUpdateLockQtySql(balanceTB, balColMap, tbLockFieldList, "+");
        List<Object[]> paramList = new ArrayList<>(1024);
        // All op rows in this batch share the user and the timestamp.
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        //子分录单据更新时分录ID为父分录ID
        Map<Long, Long> sonAndParentIdMap = getSonAndParentIdMap(entityNumber, realBillIdSet, entryName);
        //父分录 & 下面的子分录的基本数量总和
        Map<Long, BigDecimal> parentEntryQtyMap = new HashMap<>(1024);
        // Reading consumes inSet; the caller passes a copy.
        while (inSet.hasNext()) {
            Row row = inSet.next();
            // Rows of bills outside this transaction type are skipped.
            if (!realBillIdSet.contains(row.getLong("billid"))) {
                continue;
            }
            long entryId = row.getLong("entryid");
            // Recording the entry here keeps it out of the out filter the caller builds next.
            inEntryIds.add(entryId);
            DynamicObject opObj = BusinessDataServiceHelper.newDynamicObject("msmod_reservereplace_op");
            opObj.set("billobj", entityNumber);
            opObj.set("billid", row.getLong("billid"));
            opObj.set("entryid", entryId);
            opObj.set("opstatus", ReplaceOpStatusEnum.ONCOMMIT);
            opObj.set("balancename", balanceTB.getName());
            // invid is the balance row id this inbound row updated.
            opObj.set("invid", row.getLong("id"));
            opObj.set("outorinflag", "in");
            opObj.set("baltablename", balanceTB.getTb());
            opObj.set("creater", userId);
            opObj.set("create_date", date);
            opObj.set("material", row.getLong(balColMap.get("materiel")));
            opObj.set("baseunit", row.getLong(balColMap.get("baseunit")));
            BigDecimal baseQty = row.getBigDecimal(balColMap.get("baseqty"));
            opObj.set("baseqty", baseQty);
            // Starts as the row's own quantity. For sub-entries it is replaced by the sum over the
            // parent entry after the loop.
            opObj.set("totalbaseqty", baseQty);
            // Unit and second-unit fields are set only when the column is mapped.
            if (balColMap.get("unit") != null) {
                opObj.set("unit", row.getLong(balColMap.get("unit")));
            }
            if (balColMap.get("qty") != null) {
                opObj.set("qty", row.getBigDecimal(balColMap.get("qty")));
            }
            if (balColMap.get("unit2nd") != null) {
                opObj.set("unit2nd", row.getLong(balColMap.get("unit2nd")));
            }
            if (balColMap.get("qty2nd") != null) {
                opObj.set("qty2nd", row.getBigDecimal(balColMap.get("qty2nd")));
            }
            //子分录单据 分录处理,需要汇总到父分录
            if (entryName.contains(".")) {
                // For sub-entry bills, base quantities are summed per parent entry. For example,
                // sub-entries of 3 and 4 under parent 20 give 7; a parent id of 0 is not summed.
                long parentId = sonAndParentIdMap.get(entryId);
                if (parentId != 0) {
                    BigDecimal totalBaseQty = parentEntryQtyMap.get(parentId);
                    if (totalBaseQty == null) {
                        totalBaseQty = baseQty;
                        parentEntryQtyMap.put(parentId, totalBaseQty);
                    } else {
                        totalBaseQty = totalBaseQty.add(baseQty);
                        parentEntryQtyMap.put(parentId, totalBaseQty);
                    }
                }
            }
            // Builds the lock parameters in the same column order as the SQL built above.
            buildUpdateLockQtyParamList(balColMap, tbLockFieldList, paramList, row);
            opObjList.add(opObj);
        }
        if (opObjList.size() > 0) {
            // Runs after the loop, when every parent sum is complete. Each sub-entry op row is
            // moved to its parent entry and carries the parent total.
            if (entryName.contains(".")) {
                for (DynamicObject opObj : opObjList) {
                    long entryId = opObj.getLong("entryid");
                    if (sonAndParentIdMap.get(entryId) != null) {
                        long parentEntryId = sonAndParentIdMap.get(entryId);
                        opObj.set("entryid", parentEntryId);
                        opObj.set("totalbaseqty", parentEntryQtyMap.get(parentEntryId));
                    }
                }
            }
            // One save covers all op rows of the batch.
            SaveServiceHelper.save(opObjList.toArray(new DynamicObject[0]));

        }
        if (paramList.size() > 0) {
            // Raises the lock on every inbound balance row by the row's quantities.
            DB.executeBatch(balanceTB.getDbRoute(), lockQtySql, BalanceHelper.sortSqlParamList(paramList));
        }
    }

    /**
     * 获取子分录与父分录ID的映射
     *
     * @param entityNumber              实体名称
     * @param realBillIdSet             单据ID列表
     * @param entryName                 分录名称
     * @return 返回 分录ID的对应关系
     */
    private static Map<Long, Long> getSonAndParentIdMap(String entityNumber, Set<Object> realBillIdSet, String entryName) {
        // An empty map is returned for plain entry names.
        Map<Long, Long> sonAndParentIdMap = new HashMap<>(1024);
        // Only a path of the form "parent.son" is handled; any other depth logs and returns null.
        if (entryName.contains(".")) {
            String[] entryNameArray = entryName.split("\\.");
            if (entryNameArray.length != 2) {
                logger.info("dealStockInfo===== replace===subEntry must be only one.");
                return null;
            }
            // Loads whole bills to walk their parent and sub-entry collections.
            DynamicObject[] stockBillArray = BusinessDataServiceHelper.load(realBillIdSet.toArray()
                    , MetadataServiceHelper.getDataEntityType(entityNumber));
            for (DynamicObject stockBill : stockBillArray) {
                DynamicObjectCollection parentEntry = stockBill.getDynamicObjectCollection(entryNameArray[0]);
                if (parentEntry == null || parentEntry.size() <= 0) {
                    continue;
                }
                for (DynamicObject parent : parentEntry) {
                    DynamicObjectCollection sonEntry = parent.getDynamicObjectCollection(entryNameArray[1]);
                    if (sonEntry == null || sonEntry.size() <= 0) {
                        continue;
                    }
                    for (DynamicObject son : sonEntry) {
                        // Maps each sub-entry id to the id of its parent entry.
                        sonAndParentIdMap.put(son.getLong("id"), parent.getLong("id"));
                    }
                }
            }
        }
        return sonAndParentIdMap;
    }

    /**
     * 根据关键字,创建对应的参数列表
     *
     * @param balColMap                 库存列映射
     * @param tbLockFieldList           数量列
     * @param paramList                 参数列表
     * @param row                       行数据
     */
    private static void buildUpdateLockQtyParamList(Map<String, String> balColMap, List<String> tbLockFieldList,
                                                    List<Object[]> paramList, Row row) {
        // Parameter order is base quantity, qty if mapped, qty2nd if mapped, then the balance id,
        // matching the placeholders of the lock SQL. For example, qty mapped and qty2nd not give
        // [baseqty, qty, id].
        Object[] param = new Object[tbLockFieldList.size() + 1];
        int j = 0;
        param[j] = row.getBigDecimal(balColMap.get("baseqty"));
        j++;
        if (balColMap.get("qty") != null) {
            param[j] = row.getBigDecimal(balColMap.get("qty"));
            j++;
        }
        if (balColMap.get("qty2nd") != null) {
            param[j] = row.getBigDecimal(balColMap.get("qty2nd"));
            j++;
        }
        param[j] = row.getLong("id");
        paramList.add(param);
    }

    /**
     * 获取变更锁库存SQL语句
     *
     * @param balanceTB         库存对象
     * @param balColMap         库存表字段映射
     * @param tbLockFieldList   锁定字段
     * @param op                操作
     * @return 返回变更锁定库存数量SQL语句
     */
    private static String getUpdateLockQtySql(BalanceTB balanceTB, Map<String, String> balColMap,
                                              List<String> tbLockFieldList, String op) {
        // Uses the balance's physical table and entity name; the helper fills tbLockFieldList with
        // the lock columns used.
        return ReserveReplaceHelper.getUpdateLockQtySql(balanceTB.getTb(), balanceTB.getName(), balColMap, tbLockFieldList, op);
    }


    /**
     * 按出库分录组织库存数量模型
     *
     * @param outDataSet         出库数据
     * @param balFormId          库存表名
     * @param balColMap          库存列映射
     * @param needReplaceStockId 收集的出库库存ID
     * @return 分录ID与库存数量模型的映射
     */
    private static Map<Long, Set<ReserveReplaceBalRecordModel>> getEntryBalRecordMap(DataSet outDataSet, String balFormId,
                                                                                     Map<String, String> balColMap, List<Long> needReplaceStockId) {
        // Reading consumes outDataSet, so the caller's out set cannot be read again afterwards.
        Map<Long, Set<ReserveReplaceBalRecordModel>> entryBalIdMap = new HashMap<>(1024);
        while (outDataSet.hasNext()) {
            Row row = outDataSet.next();
            // Every out row's balance id is collected, for the callers to match transfers and
            // records against.
            needReplaceStockId.add(row.getLong("id"));
            ReserveReplaceBalRecordModel balRecordModel = new ReserveReplaceBalRecordModel();
            balRecordModel.setBalFormId(balFormId);
            balRecordModel.setBalId(row.getLong("id"));
            balRecordModel.setBillId(row.getLong("billid"));
            balRecordModel.setEntryId(row.getLong("entryid"));
            BigDecimal qty = BigDecimal.ZERO;
            BigDecimal qty2nd = BigDecimal.ZERO;
            if (balColMap.get("qty") != null) {
                qty = row.getBigDecimal(balColMap.get("qty")).abs();
            }
            if (balColMap.get("qty2nd") != null) {
                qty2nd = row.getBigDecimal(balColMap.get("qty2nd")).abs();
            }
            // Out rows carry negative quantities, so absolute values give the need; the full base
            // quantity is the need and also the total.
            balRecordModel.setBaseQty(row.getBigDecimal(balColMap.get("baseqty")).abs());
            balRecordModel.setQty(qty);
            balRecordModel.setQty2nd(qty2nd);
            balRecordModel.setTotalBaseQty(row.getBigDecimal(balColMap.get("baseqty")).abs());
            balRecordModel.setMaterialId(row.getLong(balColMap.get("materiel")));
            balRecordModel.setBaseUnitId(row.getLong(balColMap.get("baseunit")));
            balRecordModel.setUnitId(row.getLong("unit"));
            Set<ReserveReplaceBalRecordModel> modelList = new HashSet<>(8);
            modelList.add(balRecordModel);
            // Keyed by entry id with a one-element set. A later row with the same entry id
            // replaces the earlier set.
            entryBalIdMap.put(row.getLong("entryid"), modelList);

        }
        return entryBalIdMap;
    }



    /**
     * 预留替换轮询服务,处理一小时前整点之前的替换操作
     */
    public static void reserveReplacePollingTask() {
        // The whole poll runs in a trace span, in a new transaction opened inside it.
        try (TraceSpan batchSpan = Tracer.create("ReserveReplaceService", "reserveReplacePollingTask")) {
            // A new transaction lets the poll commit or roll back on its own, apart from any
            // caller.
            TXHandle tx = TX.requiresNew("ReserveReplaceService-reserveReplacePollingTask");
            try {
                // Cutoff is the top of the previous hour. For example, a run at 14:35 selects ops
                // created before 13:00:00.000.
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.add(Calendar.HOUR_OF_DAY, -1);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                logger.info(StringUtils.join(new Serializable[]{"ReserveReplaceService.reserveReplacePollingTask ==cal.getTime()==", cal.getTime()}));
                QFilter qFilter = new QFilter("create_date", "<", cal.getTime());
                DynamicObjectCollection opObjList = QueryServiceHelper.query("msmod_reservereplace_op"
                        , ReserveReplaceHelper.getOpSelectCols(), qFilter.toArray());
                // Per bill name, index 0 holds the bill ids to commit and index 1 those to roll
                // back.
                Map<String, Set[]> billNameIdMap = new HashMap<>(32);
                Set<Object> allIdSet = new HashSet<>(1024);
                for (DynamicObject obj : opObjList) {
                    String billName = obj.getString("billobj");
                    Set[] idArray = billNameIdMap.get(billName);
                    if (idArray == null) {
                        idArray = new Set[2];
                    }
                    Set<Object> commitIdSet = idArray[0];
                    if (commitIdSet == null) {
                        commitIdSet = new HashSet<>(1024);
                    }
                    Set<Object> rollbackIdList = idArray[1];
                    if (rollbackIdList == null) {
                        rollbackIdList = new HashSet<>(1024);
                    }
                    // Ops in any other status are not processed. Their bill ids go straight into
                    // the delete set.
                    if (ReplaceOpStatusEnum.ONCOMMIT.toString().equals(obj.getString("opstatus"))) {
                        commitIdSet.add(obj.getLong("billid"));
                    } else if (ReplaceOpStatusEnum.ONROLLBACK.toString().equals(obj.getString("opstatus"))) {
                        rollbackIdList.add(obj.getLong("billid"));
                    } else {
                        allIdSet.add(obj.getLong("billid"));
                    }

                    idArray[0] = commitIdSet;
                    idArray[1] = rollbackIdList;
                    billNameIdMap.put(billName, idArray);
                }
                // For each bill name, the commit runs before the rollback. All ids processed are
                // added to the delete set.
                for (Map.Entry<String, Set[]> entry : billNameIdMap.entrySet()) {
                    Set[] idArray = entry.getValue();
                    dealReserveReplace(entry.getKey(), idArray[0]);
                    reserveReplaceRollBack(entry.getKey(), idArray[1]);
                    allIdSet.addAll(idArray[0]);
                    allIdSet.addAll(idArray[1]);
                }
                // Deletes the op rows of the collected bill ids. The filter is on bill id alone,
                // with no date condition.
                DeleteServiceHelper.delete("msmod_reservereplace_op", new QFilter[]{new QFilter("billid", "in", allIdSet)});
            } catch (Exception ex) {
                // The error is logged and the transaction marked for rollback, so every processed
                // bill's ops stay for the next run. The exception is not rethrown.
                logger.info("ReserveReplaceService-reserveReplacePollingTask  error:" + ex.getMessage());
                tx.markRollback();
            } finally {
                // Closing commits or rolls back, depending on whether rollback was marked.
                tx.close();
            }
        }
    }

    /**
     * 真正调用预留替换,预留替换
     *
     * @param billName   单据名称
     * @param realIdSet  单据ID
     */
    public static void dealReserveReplace(String billName, Set<Object> realIdSet) {
        // Commits the replacement of these bills through the helper.
        ReserveReplaceHelper.dealReserveReplace(billName, realIdSet);
    }

    /**
     * 单据取消确认回滚
     *
     * @param billName    单据名称
     * @param realIdSet   单据ID
     */
    public static void reserveReplaceRollBack(String billName, Set<Object> realIdSet) {
        // Rolls back the replacement of these bills through the helper.
        ReserveReplaceHelper.reserveReplaceRollBack(billName, realIdSet);
    }

    /**
     * 取消替换
     *
     * @param billIds      单据ID
     * @param entityNumber 实体名称
     * @param dbRoute      DB路由
     * @param isRollBack   true,调用回滚, false 不是回滚
     * @return 返回操作数据
     */
    public static List<Object[]> unReserveRecordReplace(Set<Object> billIds, String entityNumber, DBRoute dbRoute, boolean isRollBack) {
        // The helper does the work and returns its data; nothing else happens here.
        return ReserveReplaceHelper.unReserveRecordReplace(billIds, entityNumber, dbRoute, isRollBack);
    }

    /**
     * 取消预留替换,删除替换后的预留记录和预留转移记录
     *
     * @param billName   单据名称
     * @param realIdSet  单据ID
     */
    public static void dealUnReserveReplace(String billName, Set<Object> realIdSet) {
        // Selects the transfer rows of these bills for this bill name whose deletestatus is "1".
        QFilter idF = new QFilter("billid", "in", realIdSet);
        QFilter formIdF = new QFilter("transbill", "=", billName);
        formIdF = formIdF.and("deletestatus", "=", "1");
        DynamicObjectCollection reserveReplaceCols = QueryServiceHelper.query("msmod_reservetrans",
                "bfrecordid,afrecordid,billentryid,intotalbaseqty,outtotalbaseqty,invid,replacebaseqty,replaceqty,replaceqty2nd,outbaseqty,outqty,outqty2nd,id",
                new QFilter[]{idF, formIdF});
        // No such transfer rows means there is nothing to delete.
        if (reserveReplaceCols.isEmpty()) {
            return;
        }
        // The after-replace record ids are the records created by the replacement.
        Set<Long> recordIdSet = new HashSet<>(reserveReplaceCols.size());
        for (DynamicObject replaceObj : reserveReplaceCols) {
            recordIdSet.add(replaceObj.getLong("afrecordid"));
        }
        QFilter recordFilter = new QFilter("id", "in", recordIdSet);
        // Only records that are themselves marked with deletestatus "1" are deleted.
        recordFilter = recordFilter.and("deletestatus", "=", "1");
        // Records are deleted first, then the transfer rows, all in the caller's transaction.
        DeleteServiceHelper.delete("msmod_reserve_record", new QFilter[]{recordFilter});
        DeleteServiceHelper.delete("msmod_reservetrans", new QFilter[]{idF, formIdF});
    }

    /**
     * 取消预留替换回滚
     *
     * @param billName    单据名称
     * @param realIdSet   单据ID
     */
    public static void unReserveReplaceRollBack(String billName, Set<Object> realIdSet) {
        // Runs in its own transaction, so a failure rolls back only the restore work done here.
        TXHandle tx = TX.requiresNew("ReserveReplaceService-unReserveReplaceRollBack");
        try {
            // Same selection as dealUnReserveReplace, plus the balance table name of each
            // transfer.
            QFilter idF = new QFilter("billid", "in", realIdSet);
            QFilter formIdF = new QFilter("transbill", "=", billName);
            formIdF = formIdF.and("deletestatus", "=", "1");
            DynamicObjectCollection reserveReplaceCols = QueryServiceHelper.query("msmod_reservetrans",
                    "bfrecordid,afrecordid,billentryid,intotalbaseqty,outtotalbaseqty,invid,replacebaseqty,replaceqty,replaceqty2nd,outbaseqty,outqty,outqty2nd,id,baltablename",
                    new QFilter[]{idF, formIdF});
            if (!reserveReplaceCols.isEmpty()) {
                // Maps each after-replace record to the record it replaced and to its transfer
                // row. A later transfer row with the same afrecordid replaces the earlier one.
                Map<Long, Long> reserveIdsMap = new HashMap<>(reserveReplaceCols.size());
                Map<Long, DynamicObject> afObjMap = new HashMap<>(reserveReplaceCols.size());
                for (DynamicObject reserveReplace : reserveReplaceCols) {
                    reserveIdsMap.put(reserveReplace.getLong("afrecordid"), reserveReplace.getLong("bfrecordid"));
                    afObjMap.put(reserveReplace.getLong("afrecordid"), reserveReplace);
                }
                // Loads the after-replace records, including rows already marked deleted.
                QFilter reserveIdF = new QFilter("id", "in", reserveIdsMap.keySet());
                // The same columns are read for the new and the old records.
                String selectCols = "id,reserveprctype,bal_id,bal_entryid,base_qty,qty,qty2nd,aggregateid,ispredict";
                //包含已删除的行
                DataSet replaceRecordSet = QueryServiceHelper.queryDataSet(ReserveReplaceHelper.class.getName(),
                        "msmod_reserve_record", selectCols, new QFilter[]{reserveIdF},null);
                // Old records are looked up only if they are not predicted; predicted ones are not
                // restored.
                QFilter oldFilter = new QFilter("id", "in", reserveIdsMap.values());
                //不找预测类型的记录
                oldFilter = oldFilter.and("ispredict", "=", "0");
                //包含已删除的行
                DynamicObject[] oldReserveRecord = BusinessDataServiceHelper.load("msmod_reserve_record", selectCols, new QFilter[]{oldFilter});
                // Indexes the old records by id for the loop.
                Map<Long, DynamicObject> oldRecordMap = new HashMap<>(oldReserveRecord.length);
                for (DynamicObject record : oldReserveRecord) {
                    oldRecordMap.put(record.getLong("id"), record);
                }

                //用于修改预留记录的更新语句
                String updateNewRecordSql = "update t_msmod_reserverecord set fdeletestatus = '0',f_base_qty = f_base_qty + ?,f_qty= f_qty + ?,f_qty2nd= f_qty2nd + ? where fid = ?";
                // Restores the new record: adds back the replaced quantities and sets its
                // deletestatus to "0".
                List<Object[]> newRecordParamList = new ArrayList<>(reserveReplaceCols.size());
                //预留汇总还原数量
                List<Object[]> newAggParamList = new ArrayList<>(reserveReplaceCols.size());
                // Balance lock restores per balance table.
                Map<String, List<Object[]>> newInvParamMap = new HashMap<>(8);

                // Takes the out quantities back off the old record.
                String updateOldRecordSql = "update t_msmod_reserverecord set f_base_qty = f_base_qty - ?,f_qty= f_qty - ?,f_qty2nd= f_qty2nd - ? where fid = ?";
                List<Object[]> oldRecordParamList = new ArrayList<>(reserveReplaceCols.size());
                List<Object[]> oldAggParamList = new ArrayList<>(reserveReplaceCols.size());
                Map<String, List<Object[]>> oldInvParamMap = new HashMap<>(8);

                String newTableName = "";
                List<Object[]> transParamList = new ArrayList<>(reserveReplaceCols.size());
                // Parameters are only collected here; the batches run after the loop, new side
                // first.
                while (replaceRecordSet.hasNext()) {
                    Row row = replaceRecordSet.next();
                    long afRecordId = row.getLong("id");
                    // Every queried record id came from reserveIdsMap's keys, so the lookup always
                    // finds its old record id.
                    long bfRecordID = reserveIdsMap.get(afRecordId);
                    DynamicObject replaceObj = afObjMap.get(afRecordId);
                    newTableName = replaceObj.getString("baltablename");
                    // A transfer with no balance table name restores nothing, and its deletestatus
                    // is left as is.
                    if (StringUtils.isEmpty(newTableName)) {
                        continue;
                    }
                    // Collected so the transfer's deletestatus can be reset to "0" at the end.
                    transParamList.add(new Object[]{replaceObj.getLong("id")});
                    //这里是预留记录还原数量
                    BigDecimal replaceBaseQty = replaceObj.getBigDecimal("replacebaseqty");
                    BigDecimal replaceQty = replaceObj.getBigDecimal("replaceqty");
                    BigDecimal replaceQty2nd = replaceObj.getBigDecimal("replaceqty2nd");

                    // The new record gets back exactly the replaced quantities.
                    newRecordParamList.add(new Object[]{replaceBaseQty, replaceQty, replaceQty2nd, afRecordId});

                    // A new record with bal_id 0 sits only on the aggregate, so only the aggregate
                    // lock is raised. Otherwise the lock of its balance table is raised, plus the
                    // aggregate lock once the aggregate is initialized.
                    if (row.getLong("bal_id") == 0) {
                        newAggParamList.add(new Object[]{replaceBaseQty, replaceQty, replaceQty2nd, row.getLong("aggregateid")});
                    } else {
                        newInvParamMap.computeIfAbsent(newTableName, k -> new ArrayList<>()).add(new Object[]{replaceBaseQty, replaceQty, replaceQty2nd, row.getLong("bal_id")});
                        if (ReserveAggregateHelper.isAggregateInit()) {
                            newAggParamList.add(new Object[]{replaceBaseQty, replaceQty, replaceQty2nd, row.getLong("aggregateid")});
                        }
                    }
                    //还原原来的数量
                    DynamicObject oldRecord = oldRecordMap.get(bfRecordID);
                    // Only a non-predicted old record that was found is reduced by the transfer's
                    // out quantities.
                    if (oldRecord != null) {
                        BigDecimal oldBaseQty = replaceObj.getBigDecimal("outbaseqty");
                        BigDecimal oldQty = replaceObj.getBigDecimal("outqty");
                        BigDecimal oldQty2nd = replaceObj.getBigDecimal("outqty2nd");

                        oldRecordParamList.add(new Object[]{oldBaseQty, oldQty, oldQty2nd, bfRecordID});
                        // The old record's own bal_id decides where its quantities go back.
                        if (oldRecord.getLong("bal_id") == 0) {
                            // The aggregate lock is lowered by the out quantities.
                            oldAggParamList.add(new Object[]{oldBaseQty, oldQty, oldQty2nd, oldRecord.getLong("aggregateid")});
                        } else {
                            // The balance lock is lowered, grouped under the transfer's table
                            // name.
                            oldInvParamMap.computeIfAbsent(newTableName, k -> new ArrayList<>()).add(new Object[]{oldBaseQty, oldQty, oldQty2nd, oldRecord.getLong("bal_id")});
                            if (ReserveAggregateHelper.isAggregateInit()) {
                                oldAggParamList.add(new Object[]{oldBaseQty, oldQty, oldQty2nd, oldRecord.getLong("aggregateid")});
                            }
                        }
                    }
                }
                // Runs even when no row was collected.
                DB.executeBatch(scmRoute, updateNewRecordSql, BalanceHelper.sortSqlParamList(newRecordParamList));
                //还原入库库存数量
                if (newAggParamList.size() > 0) {
                    // Raises the aggregate lock by the quantities given back to the new records.
                    String aggQtySql = "update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty+?, " +
                            "flockqty =flockqty+?,flockqty2nd =flockqty2nd+? where fid=?";
                    DB.executeBatch(scmRoute, aggQtySql, BalanceHelper.sortSqlParamList(newAggParamList));
                }
                // The lock table is the transfer's table name with "_a" appended; for example, t_x
                // becomes t_x_a. Each table gets its own batch on the scm route.
                for (Map.Entry<String, List<Object[]>> inv : newInvParamMap.entrySet()) {
                    String invQtySql = "update " + inv.getKey() + "_a set flockbaseqty =flockbaseqty+?, " +
                            "flockqty =flockqty+?,flockqty2nd =flockqty2nd+? where fid=?";
                    DB.executeBatch(scmRoute, invQtySql, BalanceHelper.sortSqlParamList(inv.getValue()));
                }
                // The old records lose the out quantities.
                if (oldRecordParamList.size() > 0) {
                    DB.executeBatch(scmRoute, updateOldRecordSql, BalanceHelper.sortSqlParamList(oldRecordParamList));
                }
                //还原库存的数量
                if (oldAggParamList.size() > 0) {
                    // The aggregate lock for old records is lowered.
                    String aggQtySql = "update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty-?, " +
                            "flockqty =flockqty-?,flockqty2nd =flockqty2nd-? where fid=?";
                    DB.executeBatch(scmRoute, aggQtySql, BalanceHelper.sortSqlParamList(oldAggParamList));
                }
                // The balance locks for old records are lowered, one batch per table.
                for (Map.Entry<String, List<Object[]>> inv : oldInvParamMap.entrySet()) {
                    String invQtySql = "update " + inv.getKey() + "_a set flockbaseqty =flockbaseqty-?, " +
                            "flockqty =flockqty-?,flockqty2nd =flockqty2nd-? where fid=?";
                    DB.executeBatch(scmRoute, invQtySql, BalanceHelper.sortSqlParamList(inv.getValue()));
                }
                // Marks the processed transfer rows with deletestatus "0".
                if (transParamList.size() > 0) {
                    String updateTransSql = "update t_msmod_reservetrans set fdeletestatus = '0' where fid = ?";
                    DB.executeBatch(scmRoute, updateTransSql, BalanceHelper.sortSqlParamList(transParamList));
                }
            }
        } catch (Exception ex) {
            // Logs the error and marks the transaction for rollback, so none of the updates above
            // take effect. The exception is not rethrown.
            logger.info("unReserveReplaceRollBack error:" + ex.getMessage());
            tx.markRollback();
            return;
        } finally {
            // Closing ends the transaction, committing unless rollback was marked.
            tx.close();
        }
    }
}
