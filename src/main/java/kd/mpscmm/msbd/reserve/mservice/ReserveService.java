/*
 * A static service facade for reservations. It reserves demand bills against supply or inventory,
 * releases and restores reservations, and removes reservation records. It also queries available
 * inventory and reservation records, replaces reserved material and reverses a replacement, writes
 * reservations directly from caller parameters, and rolls back pending release operations on a
 * timer. Most public methods hand the real work to ReserveHelper, ReserveRecordHandler,
 * ReleaseHelper or a replacement helper, often inside a trace span. Mutating paths run inside a
 * TXHandle from TX.requiresNew, which they mark for rollback when an exception is thrown. The only
 * shared state is the static constants: three record-query identifiers and the "scm" DBRoute used
 * for every direct batch SQL statement. buildReleaseOpRecord writes operation rows to
 * msmod_release_op, reservePollingTask later reads them and dispatches on optype, and each
 * rollback method deletes its operation row inside the same TXHandle.
 */
package kd.mpscmm.msbd.reserve.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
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
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.reserve.business.ConvRateContext;
import kd.mpscmm.msbd.reserve.business.ReleaseHelper;
import kd.mpscmm.msbd.reserve.business.RequestBillHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.ReserveCommonHelper;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.ReserveRecordHandler;
import kd.mpscmm.msbd.reserve.business.ReserveServiceCfgFilterHelper;
import kd.mpscmm.msbd.reserve.business.check.NegativeChecker;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.decision.DecisionTreeHelper;
import kd.mpscmm.msbd.reserve.business.decision.Node;
import kd.mpscmm.msbd.reserve.business.decision.NodeResultHelper;
import kd.mpscmm.msbd.reserve.business.decision.SolutionFinder;
import kd.mpscmm.msbd.reserve.business.decision.TreeFactory;
import kd.mpscmm.msbd.reserve.business.decision.evaluator.SolutionFinderFactory;
import kd.mpscmm.msbd.reserve.business.helper.AutoTaskHelper;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.helper.ReserveReplaceHelper;
import kd.mpscmm.msbd.reserve.business.record.BalanceHelper;
import kd.mpscmm.msbd.reserve.business.record.ReserveRecordHelper;
import kd.mpscmm.msbd.reserve.business.replace.ReserveReplaceService;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;
import kd.mpscmm.msbd.reserve.business.strategy.result.StdInvResult;
import kd.mpscmm.msbd.reserve.common.util.ErrorInfoUtils;
import kd.mpscmm.msbd.reserve.common.util.ResUtil;

/**
 * Stateless: every member is static, and the only fields are constants, so callers never create an
 * instance.
 */
public class ReserveService {

    private static final Log logger = LogFactory.getLog(ReserveService.class);
    /**
     * Name of the demand-side bill id property on msmod_reserve_record; getQfilter uses it both as
     * the filter property and to choose the billentry_id entry filter.
     */
    private static final String RESBILLNUMBER = "bill_id";
    /**
     * Name of the supply-side bill id property; when it is the query key, getQfilter filters
     * entries by bal_entryid.
     */
    private static final String SUPBILLNUMBER = "bal_id";
    /**
     * Third accepted query key; getQfilter adds no entry filter for it.
     */
    private static final String OBJBILLNUMBER = "reserveobj";
    /**
     * Whitelist checked by getReserveRecord and reserveRemoveBySourceObj before the caller's
     * string is used as a filter property name.
     */
    private static final List<String> billNumberList = new ArrayList<>(Arrays.asList(new String[]{RESBILLNUMBER, SUPBILLNUMBER, OBJBILLNUMBER}));
    /**
     * Route passed to every DB.executeBatch call in this class, so all direct SQL updates target
     * the same database route.
     */
    private static final DBRoute scmRoute = new DBRoute("scm");

    /**
     * 按"标准需求单"据对象执行预留作业。
     *
     * @param originalRequestBill:需求实体单对象DynamicObject，
     *     对象实体必须为【购销预留】的需求实体之一（见“标准需求单据对象”）；
     *     且在cols_map和cols_request_map的列数据源中声明。
     * @return BillReserveResult
     */
    public static BillReserveResult reserveByBill(DynamicObject originalRequestBill) {
        // The try-with-resources closes the span even when reserveOneBill throws, so a failing
        // bill still ends its trace.
        try(TraceSpan ruleSpan = Tracer.create("ReserveService", "reserveByBill")) {
            logger.info("Reverse: " + originalRequestBill.getDynamicObjectType().getName() + ", id: " + originalRequestBill.getPkValue());
            if(logger.isDebugEnabled()) {
                logger.debug(originalRequestBill.toString());
            }
            // Only logging and tracing happen here; the whole reservation of the demand bill,
            // including building and saving records, is delegated.
            return ReserveHelper.reserveOneBill(originalRequestBill);
        }
    }

    /**
     * 批量预留
     *
     * @param originalRequestBillList:需求实体单DynamicObject列表，<br>
     *     对象实体必须为【购销预留】的需求实体之一；<br>
     *     且在cols_map和cols_request_map的列数据源中声明。<br>
     * @return 单据预留结果列表的JSON字符串。<br>
     */
    public static String reserveByBills(List<DynamicObject> originalRequestBillList) {
        try(TraceSpan ruleSpan = Tracer.create("ReserveService", "reserveByBills")) {
            // Results are added in input order, so index i of the JSON array belongs to bill i of
            // the input list.
            List<BillReserveResult> resultList = new ArrayList<>(originalRequestBillList.size());
            // Bills are reserved one at a time through reserveByBill; an exception on any bill
            // ends the loop, and no JSON is returned for the bills already processed.
            originalRequestBillList.forEach(originalRequestBill -> resultList.add(reserveByBill(originalRequestBill)));
            // fastjson is used here, while reserveBatch serializes with SerializationUtils, so the
            // two batch entry points may format their output differently.
            return JSON.toJSONString(resultList);
        }
    }

    public static void createReserveRecord(Collection<DynamicObject> records){
        try(TraceSpan ruleSpan = Tracer.create("ReserveService", "createReserveRecord")) {
            // Thin traced wrapper; record creation and any validation happen in
            // ReserveRecordHandler.
            ReserveRecordHandler.createReserveRecord(records);
        }
    }

    public static void reserveReleaseQty(List<DynamicObject> releaseDatas){
        try(TraceSpan ruleSpan = Tracer.create("ReserveService", "reserveReleaseQty")) {
            // Each element must already be an msmod_release_record object; quantities are released
            // from the reservation records those objects point to.
            ReserveRecordHandler.reserveReleaseQty(releaseDatas);
        }
    }

    public static void reserveReleaseBatch(Collection<Map<String,Object>> params){
        try(TraceSpan ruleSpan = Tracer.create("ReserveService", "reserveBatch")) {
            // Turns each parameter map into an msmod_release_record object (no entry collection
            // name is given, so only header fields come from the maps) and releases them through
            // reserveReleaseQty.
            reserveReleaseQty(RequestBillHelper.getDynamic4Map(params, "msmod_release_record", null));
        }
    }

    public static void unDoReserveReleaseBatch(Collection<Map<String,Object>> params){
        try(TraceSpan ruleSpan = Tracer.create("ReserveService", "unDoReserveReleaseBatch")) {
            // Uses the same map conversion as reserveReleaseBatch but calls the undo path, passing
            // true as its second argument.
            ReserveRecordHandler.unDoReserveReleaseQty(RequestBillHelper.getDynamic4Map(params, "msmod_release_record", null),true);
        }
    }

    public static void reserveRemove(Object billId, Object billEntryId) {
        try(TraceSpan ruleSpan = Tracer.create("ReserveService", "reserveRemove")) {
            logger.info("预留解除： billId=" + billId + ", billEntryId=" + billEntryId);
            // The removal runs inside its own TXHandle, so it is committed or rolled back apart
            // from the caller's work.
            try (TXHandle ignored = TX.requiresNew("reserveRemove")) {
                // An empty string and false are passed as the handler's last two arguments; the
                // caller cannot set them through this entry point.
                ReserveRecordHandler.reserveRemoveByBillId(billId, billEntryId, "", false);
            }
        }
    }

    /**
     * 预留单据据对象
     *
     * @param stdRequestBill:预留单据的标准需求单据DynamicObject。
     *                  对象实体必须为【购销预留】的需求实体之一（见“标准需求单据对象”）。<br>
     * @return BillReserveResult
     */
    public static BillReserveResult reserve(DynamicObject stdRequestBill) {
        try(TraceSpan ruleSpan = Tracer.create("ReserveService", "reserve")) {
            logger.info("预留单据: " + stdRequestBill.get("bill_no") + ", " + stdRequestBill.get("bill_id"));
            // 首先删除已有的单据及记录
            QFilter billNoFilter = new QFilter("bill_no", "=", stdRequestBill.get("bill_no"));
            QFilter billIdFilter = new QFilter("bill_id", "=", stdRequestBill.get("bill_id"));
            // A null or zero primary key means the standard bill is unsaved; only then are old
            // copies deleted and this one saved. A bill that already has a key is used as stored.
            if(stdRequestBill.getPkValue() == null || (Long)stdRequestBill.getPkValue() == 0L) {
                // The filter is bill_no OR bill_id, so any saved standard bill that shares either
                // value is removed before the new one is saved.
                DeleteServiceHelper.delete("msmod_std_request_bill", billNoFilter.or(billIdFilter).toArray());
                OperateOption operateOption = OperateOption.create();
                // Marks the save operation with a variable key naming this method, so save plugins
                // can tell this caller apart.
                operateOption.setVariableValue("key","ReserveService.reserve");
                OperationResult saveResult = OperationServiceHelper.executeOperate("save", "msmod_std_request_bill", new DynamicObject[] {stdRequestBill},operateOption);
                // A failed save stops the reservation at once with the platform's error text,
                // before any quantity is reserved.
                if(!saveResult.isSuccess()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("生成标准需求单失败: %1$s", "ReserveService_0","mpscmm-mscommon-reserve"), ErrorInfoUtils.getErrorInfo(saveResult)));
                }
            }
            // Reloads by the same number-or-id filter, so the reservation works on the stored copy
            // rather than on the caller's object.
            DynamicObject savedBIll =
                    BusinessDataServiceHelper.loadSingleFromCache("msmod_std_request_bill", billNoFilter.or(billIdFilter).toArray());
            if(savedBIll == null) {
                throw new KDBizException(ResManager.loadKDString("获取标准需求单失败. ", "ReserveService_1","mpscmm-mscommon-reserve"));
            }
            // 减掉已经预留的数量
            subtractReserved(savedBIll);
            BillReserveResult result = ReserveHelper.reserveBill(savedBIll);
            // 是否自动预留
            if(!stdRequestBill.getBoolean("auto_reserve")) {
                // 删除标准单据
                DeleteServiceHelper.delete("msmod_std_request_bill", billNoFilter.or(billIdFilter).toArray());
            }
            logger.info("预留结果： " + JSON.toJSONString(result));
            return result;
        }
    }

    /**
     * 用调用者指定的仓列表来做预留
     * @param stdRequestBill 标准需求单
     * @param warehouseList 仓库范围，
     * @return 预留结果
     */
    public static BillReserveResult reserveWithWarehouseList(DynamicObject stdRequestBill, List<Object> warehouseList,String property) {
        try(TraceSpan ruleSpan = Tracer.create("ReserveService", "reserveWithWarehouseList")) {
            // The context pairs the bill with the current aggregate configuration; its scheme
            // chooses both the tree factory and the solution finder below.
            ReserveContext context =
                new ReserveContext(stdRequestBill, ReserveAggregateHelper.getAggregateConfig());
            // The tree factory reads these four keys; warehouse_list and compare_property limit
            // which supply the tree may consider.
            Map<Object, Object> args = new HashMap<>(4);
            args.put("request_bill", stdRequestBill);
            args.put("warehouse_list", warehouseList);
            args.put("compare_property", property);
            args.put("context", context);
            TreeFactory treeFactory = DecisionTreeHelper.getTreeFactoryWithScheme(context.getScheme());
            // Builds the decision tree of candidate reservation solutions for this bill from the
            // args map.
            Node root = treeFactory.newTree(args);

            Map<Object, Object> solutionFinderArgs = new HashMap<>(2);
            solutionFinderArgs.put("scheme", context.getScheme());

            SolutionFinder finder = SolutionFinderFactory.getBestSolutionFinder(solutionFinderArgs);
            // The finder walks the tree with the same args and returns the node chosen as best
            // under the scheme.
            Node bestSolutionNode = finder.find(root, args);

            BillReserveResult result = NodeResultHelper.getResult(bestSolutionNode);

            // Unlike reserve, this path neither saves the standard bill nor subtracts quantities
            // already reserved; the bill is used exactly as passed.
            ReserveHelper.validateBillResult(result);
            // Validation comes before handling, so a result that fails validation is never applied
            // to the context.
            ReserveHelper.handleBillResult(result, context);
            logger.info("预留结果： " + JSON.toJSONString(result));
            return result;
        }
    }

    /**
     * 预留多张单据据<br>
     *
     * 不保证预留结果是否一致。<br>
     * 请检查每个单据的预留结果BillReserveResult中的reserveResultType，
     * 将未全部成功的单据憀入缓存，再次执行一次该API，
     * 以应对由“罕见并发占用”造成的预留结果不一致情况的发生。
     *
     * @param requestBills:预留单据的标准需求单据DynamicObject列表。
     * @return List<BillReserveResult>:预留单据结果BillReserveResult列表
     */
    public static List<BillReserveResult> reserveBills(Collection<DynamicObject> requestBills) {
        try(TraceSpan ruleSpan = Tracer.create("ReserveService", "reserveBills")) {
            logger.info("调用reserveBills: " + requestBills.size());
            List<BillReserveResult> result = new ArrayList<>(requestBills.size());
            // Bills are handled in sequence through reserve. A later bill can see supply already
            // taken by an earlier one in the same call, and an exception stops the rest.
            for(DynamicObject bill : requestBills) {
                result.add(reserve(bill));
            }
            return result;
        }
    }

    public static String reserveBatch(Collection<Map<String,Object>> params){
        try(TraceSpan ruleSpan = Tracer.create("ReserveService", "reserveBatch")) {
            // Each map becomes an msmod_std_request_bill object whose entries are built under the
            // bill_entry collection, the collection subtractReserved reads.
            List<DynamicObject> requestBills =
                    RequestBillHelper.getDynamic4Map(params, "msmod_std_request_bill",
                    "bill_entry");
            return SerializationUtils.toJsonString(reserveBills(requestBills));
        }
    }

    /**
     * 减掉已预留的部分，只剩余需要预留的部分。<br>
     *
     * @param stdRequestBill 标准预留单据
     */
    public static void subtractReserved(DynamicObject stdRequestBill) {
        try(TraceSpan ruleSpan = Tracer.create("ReserveService", "subtractReserved")) {
            // Changes the bill's entries in place; callers then reserve using the reduced
            // quantities.
            DynamicObjectCollection requestEntryList = stdRequestBill.getDynamicObjectCollection("bill_entry");
            Object billId = RequestBillHelper.getBillId(stdRequestBill);
            for(int i = 0; i < requestEntryList.size(); i++) {
                DynamicObject entry = requestEntryList.get(i);
                // Bill and entry ids come from RequestBillHelper, not directly from the object's
                // keys, and together they select the existing reservation records.
                Object billEntryId = RequestBillHelper.getEntryId(stdRequestBill, entry);
                DynamicObjectCollection recordList = ReserveRecordHandler.getReserveData(billId, billEntryId);
                // A null record list leaves the entry's quantities unchanged, so the full demand
                // is reserved.
                if(recordList != null) {
                    setEntryQtyField(entry, recordList);
                }
            }
        }
    }

    /**
     * 计算需要预留的数量
     *
     * @param entry 标准需求单据的分录
     * @param recordList 已有的预留记录列表
     */
    private static void setEntryQtyField(DynamicObject entry, DynamicObjectCollection recordList) {
        try(TraceSpan ruleSpan = Tracer.create("ReserveService", "setEntryQtyField")) {
            // 需求物料数量
            BigDecimal baseQty = (BigDecimal)entry.get("base_qty");
            BigDecimal qty = (BigDecimal)entry.get("qty");
            BigDecimal qty2nd = (BigDecimal)entry.get("aux_qty");
            // 已有记录数量汇总
            Map<String, BigDecimal> summaryQtyMap = getSummaryQtyMap(recordList);
            BigDecimal summaryBaseQty = summaryQtyMap.get("summaryBaseQty");
            BigDecimal summaryQty = summaryQtyMap.get("summaryQty");
            BigDecimal summaryQty2nd = summaryQtyMap.get("summaryQty2nd");
            // If any of the three reserved sums is larger than the demand, the entry was
            // over-reserved and the whole call fails. An equal sum is allowed and leaves zero to
            // reserve.
            if(summaryBaseQty.compareTo(baseQty)>0 || summaryQty.compareTo(qty)>0
                || summaryQty2nd.compareTo(qty2nd)>0){
                String msg = ResUtil.formatMsg(ResManager.loadKDString("超额预留", "ReserveRecordHandler_5", "mpscmm-mscommon-reserve"), "ReserveRecordHandler_5");
                throw new KDBizException(msg);
            }
            // 需要预留的数量等于需求数量减去已有记录的数量
            BigDecimal avaBaseQty = baseQty.subtract(summaryBaseQty);
            BigDecimal avaQty = qty.subtract(summaryQty);
            BigDecimal avaQty2nd = qty2nd.subtract(summaryQty2nd);
            // Overwriting the entry is how the reduced demand reaches ReserveHelper.reserveBill;
            // the original demand is not kept on the object.
            entry.set("base_qty", avaBaseQty);
            entry.set("qty", avaQty);
            entry.set("aux_qty", avaQty2nd);
        }
    }

    /**
     * 汇总已有预留记录的数量
     *
     * @param recordList 已有的预留记录
     * @return 数量汇总
     */
    private static Map<String, BigDecimal> getSummaryQtyMap(DynamicObjectCollection recordList) {
        try(TraceSpan ruleSpan = Tracer.create("ReserveService", "getSummaryQtyMap")) {
            // Always holds exactly the three keys that setEntryQtyField reads, so an empty record
            // list gives three zero sums rather than missing keys.
            Map<String, BigDecimal> summaryQtyMap = new HashMap<>(3);
            BigDecimal summaryBaseQty = BigDecimal.ZERO;
            BigDecimal summaryQty = BigDecimal.ZERO;
            BigDecimal summaryQty2nd = BigDecimal.ZERO;
            // Each record adds its base, unit and second quantity to the matching sum; records are
            // not filtered, so all rows in the list count.
            for(DynamicObject record : recordList){
                BigDecimal baseQty = record.getBigDecimal("base_qty");
                BigDecimal qty = record.getBigDecimal("qty");
                BigDecimal qty2nd = record.getBigDecimal("qty2nd");
                summaryBaseQty = summaryBaseQty.add(baseQty);
                summaryQty = summaryQty.add(qty);
                summaryQty2nd = summaryQty2nd.add(qty2nd);
            }
            summaryQtyMap.put("summaryBaseQty", summaryBaseQty);
            summaryQtyMap.put("summaryQty", summaryQty);
            summaryQtyMap.put("summaryQty2nd", summaryQty2nd);
            return summaryQtyMap;
        }
    }

    /**
     * 预留释放单据据对象
     *
     * @param billName:标准需求单据DynamicObject实体标识。
     *                  对象实体必须为【购销预留】的需求实体之一（见“标准需求单据对象”）。<br>
     * @param ids:需要预留释放单据DynamicObject对象id列表。
     * @return OperationResult
     */
    public static OperationResult doAuditReleaseReserve(String billName, String ids) {
        // No operation name is passed, so the release runs under the ReleaseReserved service for
        // every id given.
        return ReleaseHelper.reserveReleaseByBill(billName, ids, null, "ReleaseReserved", null);
    }
    /**
     * 按操作标识释放库存预留。
     *
     * @param billName:标准需求单据DynamicObject实体标识。
     *                  对象实体必须为【购销预留】的需求实体之一（见“标准需求单据对象”）。<br>
     * @param ids:需要预留释放单据DynamicObject对象id列表。
     * @param opName 单据操作标识；如果调用者的操作标不在相应的预留服务中，则忽略调用。
     * @return OperationResult
     */
    public static OperationResult doAuditReleaseReserveOp(String billName, String ids, String opName) {
        // Same release as doAuditReleaseReserve, but the operation name lets ReleaseHelper skip
        // the call when the operation is not configured for the service.
        return ReleaseHelper.reserveReleaseByBill(billName, ids, null, "ReleaseReserved", opName);
    }


    public static OperationResult terminalReleaseReserve(String billName,  List<Object> ids,String opName){

        OperationResult result = new OperationResult();
        String tmlReleaseReserve = "TmlReleaseReserve";
        // Keeps only ids whose bill and operation are configured for the TmlReleaseReserve
        // service. The list is copied into a Long array, so every element must be a Long.
        ids = ReserveServiceCfgFilterHelper.canReserveBillIds(tmlReleaseReserve,ids.toArray(new Long[0]), billName, opName);
        // No configured ids means nothing is released, and the new, untouched OperationResult is
        // returned.
        if(ids.size() == 0){
            return result;
        }

        try(TXHandle tx = TX.requiresNew("terminalReleaseReserve")) {
            try {
                // The set removes duplicate ids before they go into the in-filters.
                Set<Object> idSet = new HashSet<>(ids.size());
                idSet.addAll(ids);
                // Records are matched whether the bill is the demand side (bill_obj, bill_id) or
                // the supply side (bal_obj, bal_id); records with no positive base quantity left
                // are excluded.
                QFilter qFilter = new QFilter("bill_obj", "=", billName)
                        .and(new QFilter("bill_id", "in", idSet.toArray()))
                        .and(new QFilter("base_qty",">",BigDecimal.ZERO));
                QFilter qFilterSup = new QFilter("bal_obj", "=", billName)
                    .and(new QFilter("bal_id", "in", idSet.toArray()))
                    .and(new QFilter("base_qty",">",BigDecimal.ZERO));
                QFilter qFilters = qFilter.or(qFilterSup);
                DataSet reserveRecord = QueryServiceHelper.queryDataSet("ReserveService:doReleaseReserve4Close", "msmod_reserve_record",
                        "id,bill_id,bill_obj,billentry_id,base_qty,qty,qty2nd", qFilters.toArray() , null);
                try {
                    // The DataSet is closed in finally even if creating the release records fails.
                    releaseRecordByFilter(opName, reserveRecord);
                } finally {
                    reserveRecord.close();
                }
            } catch (Exception ex) {
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(ex.getMessage());
            }
        }
        return result;
    }
    /**
     * 按预留记录生成终止释放记录并释放
     *
     * @param opName 操作标识
     * @param reserveRecord 需要释放的预留记录
     */
    private static void releaseRecordByFilter(String opName, DataSet reserveRecord) {
        MainEntityType dt = MetadataServiceHelper.getDataEntityType("msmod_release_record");
        List<DynamicObject> releaseList = new ArrayList<>(16);
        // Each remaining reservation row becomes an end-release record for its full remaining
        // quantities, tagged with the caller's operation name.
        while (reserveRecord.hasNext()) {
            Row next = reserveRecord.next();
            DynamicObject obj = (DynamicObject) dt.createInstance();
            obj.set("reserve_record", next.get("id"));
            obj.set("bill_obj", next.get("bill_obj"));
            obj.set("entryid", next.get("billentry_id"));
            obj.set("billid", next.get("bill_id"));
            obj.set("base_qty", next.get("base_qty"));
            obj.set("qty", next.get("qty"));
            obj.set("qty2nd", next.get("qty2nd"));
            obj.set("op", opName);
            obj.set("release_type", "endrelease");
            releaseList.add(obj);
        }

        // All release records go to the handler in one call, after the DataSet has been read
        // through.
        ReserveRecordHandler.reserveReleaseQty(releaseList);
    }
    /**
     * 取消释放库存预留。
     *
     * @param billName:标准需求单据DynamicObject实体标识。
     *                  对象实体必须为【购销预留】的需求实体之一（见“标准需求单据对象”）。<br>
     * @param ids:需要预留释放单据DynamicObject对象id列表。
     * @param checkNegative 是否检查负库存
     * @param opName 单据操作标识；为空时不按预留服务“TmlUnReleaseReserve”过滤
     * @return OperationResult
     */
    public static OperationResult UnAuditUnReleaseReserve(String billName, String ids, boolean checkNegative, String opName) {
        OperationResult result = new OperationResult();
        String unReleaseReserved = "TmlUnReleaseReserve";
        try (TXHandle tx = TX.requiresNew("MpsReserveService-TmlUnReleaseReserve")) {
            try {
                // ids is a JSON array of longs, for example "[1001,1002]"; text that does not
                // parse raises an exception, which the catch turns into a failed result.
                Long[] idArr = JSON.parseObject(ids, Long[].class);
                List<Object> idArrList = Arrays.asList(idArr);
                // With a null opName the TmlUnReleaseReserve configuration is not consulted and
                // every parsed id is used.
                if (opName != null) {
                    idArrList = ReserveServiceCfgFilterHelper.canReserveBillIds(unReleaseReserved, idArr, billName, opName);
                    if(idArrList.size() == 0) {
                        // Returning here closes the TXHandle without marking rollback; nothing has
                        // been changed at this point.
                        return result;
                    }
                }
                // The release records that are not deleted for these bills are reversed;
                // checkNegative is passed on to control the negative stock check.
                ReserveRecordHandler.unReleaseReserveQty(matchUnReleaseRecord(idArrList, billName), checkNegative);
            } catch (Exception ex) {
                tx.markRollback();
                result.setSuccess(false);
                // The localized prefix is put before the exception text; the error is reported
                // through the result and not rethrown.
                result.setMessage(getMsgReserveServiceReverseFailOp() + ex.getMessage());
            }
        }
        return result;
    }

    /**
     * 取消释放库存预留，失败时抛出异常。
     *
     * @param billName:标准需求单据DynamicObject实体标识。
     *                  对象实体必须为【购销预留】的需求实体之一（见“标准需求单据对象”）。<br>
     * @param ids:需要预留释放单据DynamicObject对象id列表。
     * @param opName 单据操作标识；为空时不按预留服务“UnReleaseReserved”过滤
     * @return OperationResult
     */
    public static OperationResult unReleaseReserve(String billName, String ids, String opName) {
        OperationResult result = new OperationResult();
        String unReleaseReserved = "UnReleaseReserved";
        try (TXHandle tx = TX.requiresNew("MpsReserveService-unReleaseReserve")) {
            try {
                Long[] idArr = JSON.parseObject(ids, Long[].class);
                List<Object> idArrList = Arrays.asList(idArr);
                if (opName != null) {
                    // Same filtering as UnAuditUnReleaseReserve, but the UnReleaseReserved service
                    // configuration is checked.
                    idArrList = ReserveServiceCfgFilterHelper.canReserveBillIds(unReleaseReserved, idArr, billName, opName);
                    if(idArrList.size() == 0) {
                        return result;
                    }
                }
                // Always passes false, so this path never asks for the negative stock check.
                ReserveRecordHandler.unReleaseReserveQty(matchUnReleaseRecord(idArrList, billName), false);
            } catch (Exception ex) {
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(getMsgReserveServiceReverseFailOp() + ex.getMessage());
                // Unlike UnAuditUnReleaseReserve, the failure is rethrown as KDBizException, so
                // the failed result built above never reaches the caller.
                throw new KDBizException(getMsgReserveServiceReverseFailOp() + ex.getMessage());
            }
        }
        return result;
    }

    @Deprecated
    public static OperationResult UnAuditUnReleaseReserve(String billName, String ids) {
        // Legacy overload: always checks negative stock and never filters by operation.
        return UnAuditUnReleaseReserve(billName, ids, true, null);
    }

    /**
     * 查询单据未删除的释放记录
     */
    public static List<DynamicObject> matchUnReleaseRecord(List<Object> idArrList, String billName) {
        List<DynamicObject> releaseList = new ArrayList<>(idArrList.size());
        // Records are selected only by billid and by deletestatus not being "1", which leaves out
        // logically deleted release records.
        QFilter qFilter = new QFilter("billid", "in", idArrList);
        qFilter = qFilter.and("deletestatus", "!=", "1");
        // Loads full objects with the fields the release handlers read, including the op, release
        // type and creator fields.
        DynamicObject[] releaseRecordList = BusinessDataServiceHelper.load("msmod_release_record", "reserve_record,bill_obj,billid,entryid,base_qty,qty,qty2nd,op,release_type,creater,create_date,deletestatus", qFilter.toArray());
        releaseList.addAll(Arrays.asList(releaseRecordList));
        logger.info("reserveReleaseByBill===releaseReserveRollBack==releaseList.size()==" + releaseList.size());
        return releaseList;
    }

    /**
     * 单据删除解除预留
     *
     * @param billName:标准需求单据DynamicObject实体标识。
     *                  对象实体必须为【购销预留】的需求实体之一（见“标准需求单据对象”）。<br>
     * @param ids:需要解除预留的单据id列表。
     * @param opName 单据操作标识；如果调用者的操作标不在相应的预留服务中，则忽略调用。
     */
    public static void unAutoReserve(String billName, List<Object> ids, String opName) {
        try (TXHandle tx = TX.requiresNew("ReserveService-unAutoReserve")) {
            try {
                // All removal happens in delReserveRecord; an exception is logged, the handle is
                // marked for rollback and the exception is rethrown to the caller.
                delReserveRecord(billName, ids, opName);
            } catch (Exception ex) {
                logger.error(ex.getMessage());
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * 解除单据预留，并删除对应的释放操作记录。
     *
     * @param recordId 释放操作记录ID
     * @param billName:标准需求单据DynamicObject实体标识。
     *                  对象实体必须为【购销预留】的需求实体之一（见“标准需求单据对象”）。<br>
     * @param ids:需要解除预留的单据id列表。
     * @param opName 单据操作标识；如果调用者的操作标不在相应的预留服务中，则忽略调用。
     */
    public static void unAutoReserve(Long recordId, String billName, List<Object> ids, String opName) {
        try (TXHandle tx = TX.requiresNew("ReserveService-unAutoReserve")) {
            try {
                // The reservation removal and the deletion of the msmod_release_op row share one
                // TXHandle, so both happen or neither does.
                delReserveRecord(billName, ids, opName);
                // 删除记录
                QFilter qFilter = new QFilter("id", "=", recordId);
                DeleteServiceHelper.delete("msmod_release_op", qFilter.toArray());
            } catch (Exception ex) {
                logger.error(ex.getMessage());
                tx.markRollback();
            }
        }
    }

    private static void delReserveRecord(String billName, List<Object> ids, String opName) {
        String mpsUnAutoReserve = "MpsUnAutoReserve";
        // With a null opName every id is removed; otherwise only ids configured for the
        // MpsUnAutoReserve service are removed. The array conversion needs Long elements.
        if (opName != null) {
            ids = ReserveServiceCfgFilterHelper.canReserveBillIds(mpsUnAutoReserve, ids.toArray(new Long[ids.size()]), billName, opName);
            if(ids.size() == 0) {
                return;
            }
        }
        // Duplicates are removed before the batch removal by bill id.
        Set<Object> idSet = new HashSet<>(ids.size());
        idSet.addAll(ids);
        ReserveRecordHandler.batchReserveRemoveByBillId(idSet);
    }

    /**
     * 删除预留资源记录 如果单据A从未启用预留配置的单据转成了启用预留配置的单据B，则删除A时需调用该服务单独解除A的预留
     *
     * @param ids 需要解除的预留资源记录Id列表
     */
    public static void removeReserveRecordByRecordId(List<Object> ids) {
        QFilter filter = new QFilter("id", "in", ids);
        // Records are chosen only by their own ids; an empty result makes this a no-op.
        DynamicObjectCollection recordList = ReserveRecordHelper.queryReserveRecordList(filter);
        if (!recordList.isEmpty()) {
            ReserveRecordHandler.reserveRemoveByRecordList(recordList);
        }
    }

    /**
     * 单据据自动预留接口，支持批量操作，使用单据id来执行预留服务
     *
     * @param billName:标准需求单据DynamicObject实体标识。
     *                  对象实体必须为【购销预留】的需求实体之一（见“标准需求单据对象”）。<br>
     * @param ids:需要预留单据的id列表
     * @return OperationResult
     */

    public static OperationResult autoReserveByIds(String billName, List<Object> ids) {
        // Loads the bills by id with the entity type of billName, then hands the loaded array to
        // the same path as autoReserve.
        DynamicObject[] requestBillArray =
                BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(billName));
        return ReserveHelper.autoReserve(billName, requestBillArray);
    }

    /**
     * 单据据自动预留接口，单个单据操作，内部封装批量执行逻辑，建议使用这个入口来执行预留服务
     *
     * @param billName:标准需求单据DynamicObject实体标识
     * @param requestBill:需要预留单据DynamicObject对象
     * @return OperationResult
     */
    public static OperationResult autoReserveByDynamicObject(String billName, DynamicObject requestBill) {
        // Wraps one bill in an array so the batch automatic reservation is reused.
        return ReserveHelper.autoReserve(billName, new DynamicObject[] {requestBill});
    }


    /**
     * 自动预留接口
     *
     * @param billName 标准预留单据DynamicObject实体标识
     * @param requestBillList 标准需求单据DynamicObject数组
     * @return OperationResult
     */
    public static OperationResult autoReserve(String billName, DynamicObject[] requestBillList) {
        return ReserveHelper.autoReserve(billName, requestBillList);
    }

    /**
     * 自动预留试预留接口
     *
     * @param billName 标准预留单据DynamicObject实体标识
     * @param requestBillList 标准需求单据DynamicObject数组
     * @return List<BillReserveResult>
     **/
    public static List<BillReserveResult> autoReservePredict(String billName, DynamicObject[] requestBillList) {
        // Returns per-bill results from the helper's predict path.
        return ReserveHelper.autoReservePredict(billName, requestBillList);
    }

    public static String autoReservePredictStr(String billName, DynamicObject[] requestBillList) {
        // Same predict call, serialized with SerializationUtils for string-based callers.
        return SerializationUtils.toJsonString(ReserveHelper.autoReservePredict(billName, requestBillList));
    }

    /**
     * 物料替换导致预留变更专用重新预留接口
     *
     * @param billName 单据实体
     * @param ids 单据IDs
     */
    public static void reserveReplace(String billName, List<Object> ids) {
        try (TXHandle tx = TX.requiresNew("MpsReserveService-reserveReplace")) {
            try {
                String reserveReplace = "ReserveReplace";
                // The loaded objects are not kept; the replacement below works from the filtered
                // id list.
                BusinessDataServiceHelper.loadFromCache(ids.toArray(), billName);
                // No operation name is passed, so the filter is by bill configuration for
                // ReserveReplace only; the conversion needs Long elements.
                List<Object> idsList = ReserveServiceCfgFilterHelper.canReserveBillIds(reserveReplace,ids.toArray(new Long[0]), billName, null);
                if(idsList.size() == 0) {
                    return;
                }
                ReserveReplaceHelper.reserveReplace(billName,idsList);
            } catch (Exception ex) {
                tx.markRollback();
                // After marking rollback the exception is rethrown, so the caller sees the
                // failure.
                throw ex;
            }
        }
    }

    private static String getMsgReserveServiceReverseFailOp() {
        return ResManager.loadKDString("预留释放反向操作失败：", "MpsReserveService_0", "mpscmm-mscommon-reserve");
    }

    /**
     * 打开手工预留选择界面
     */
    public static OperationResult doManualReserveService(String billName, String billId, String billEntryIds, IFormView formView) {
        // The returned result is always a fresh one; the reservation itself is chosen in the
        // msmod_manual_select form.
        OperationResult result = new OperationResult();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("billName", billName);
        showParameter.setCustomParam("billId", billId);
        showParameter.setCustomParam("billEntryIds", billEntryIds);
        showParameter.setFormId("msmod_manual_select");
        // Opens the form modally in formView, passing bill name, bill id and entry ids as custom
        // parameters.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        formView.showForm(showParameter);
        return result;
    }

    /**
     * 独立自动释放接口
     */
    @Deprecated
    public static void autoReleaseReserveRecord() {
        // Delegates to the automatic task helper; kept only for existing callers.
        AutoTaskHelper.autoReleaseReserveRecord();
    }

    /**
     * 检查查询维度是否都在总量维度中
     *
     * @param qFilters 查询过滤参数
     * @return List<String> 总量表对应字段列表，维度不在总量维度中时返回空列表
     */
    public static List<String> checkDimRange(List<QFilter> qFilters) {
        List<String> selColList = new ArrayList<>(16);
        // Maps query properties of im_inv_realbalance to standard inventory fields.
        Map<String, String> invColMap =
                ColsMapHelper.findBillColMaps("im_inv_realbalance", "msmod_std_inv_field").getBillColMap();
        // Maps standard inventory fields to msmod_reserveaggre columns.
        Map<String, String> aggColMap =
                ColsMapHelper
                        .findBillColMaps("msmod_reserveaggre", "msmod_std_inv_field").getBalColMap();
        List<String> dimList = new ArrayList<>(qFilters.size());
        for(QFilter qFilter : qFilters) {
            // For each filter the aggregate column is found through both maps; a property with no
            // mapping adds null to both lists.
            selColList.add(aggColMap.get(invColMap.get(qFilter.getProperty())));
            dimList.add(invColMap.get(qFilter.getProperty()));
        }
        // 总量表维度 判断
        List<String> aggregateField = ReserveAggregateHelper.getAggregateField();
        List<String> aggDimList = new ArrayList<>(aggregateField.size());
        for(String colString : aggregateField) {
            // Each aggregate field is looked up through aggColMap and then invColMap, giving the
            // dimension names that dimList is compared against.
            String dim = invColMap.get(aggColMap.get(colString));
            aggDimList.add(dim);
        }
        // One filter dimension that is not among the aggregate dimensions is enough to return an
        // empty list. Otherwise the aggregate columns come back in filter order.
        if(!aggDimList.containsAll(dimList)) {
            return new ArrayList<>(16);
        }
        return selColList;
    }

    public static InventorySearchResult getInvAvbQty(String barNumber, Map<String, Object> params) {

        // An empty map is refused with a failed result before any metadata is read.
        if(params.size() == 0) {
            InventorySearchResult result = new InventorySearchResult();
            result.setSuccess(false);
            result.setErrMsg("params is null.");
            return result;
        }

        Map<String, Object> aggregateCfg = ReserveAggregateHelper.getAggregateConfig();
        // Decides the whole query path: true reads the msmod_reserveaggre table, false reads the
        // detail entity named by barNumber.
        boolean isAggregateInit = (Boolean)aggregateCfg.get("isAggregateInit");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(barNumber);
        if(isAggregateInit) {
            mainEntityType = EntityMetadataCache.getDataEntityType("msmod_reserveaggre");
        }
        Map<String, IDataEntityProperty> dataMap = mainEntityType.getFields();
        StringBuilder selectColSb = new StringBuilder();
        // The select list is every field of the chosen entity followed by id, so results carry all
        // columns of that entity.
        for(String field : dataMap.keySet()) {
            selectColSb.append(field).append(',');
        }
        selectColSb.append("id");
        InventorySearchResult result;
        if(isAggregateInit) {
            result = getAggregateInventoryAvbQty(barNumber, params, aggregateCfg, selectColSb.toString());
            // After an aggregate query the high-hot merge must use the aggregate entity, not the
            // caller's entity.
            barNumber = "msmod_reserveaggre";
        } else {
            result = getDetailInventoryAvbQty(barNumber, params, selectColSb.toString());
        }
        // Merges only when the query succeeded; a failed result is returned unchanged.
        mergeQtyForHighHotSearch(barNumber, result);
        return result;
    }

    public static String getInventoryAvbQty(String barNumber, Map<String, Object> params) {
        return SerializationUtils.toJsonString(getInvAvbQty(barNumber, params));
    }

    /**
     * 查询成功时合并高热数据的数量
     */
    private static void mergeQtyForHighHotSearch(String barNumber, InventorySearchResult result) {
        if(result.isSuccess()) {
            // The result's collection is changed in place with the high-hot quantities for this
            // entity.
            ReserveHelper.mergeQtyForHighHot(barNumber, result.getCol());
        }
    }

    /**
     * 获取汇总表可用量
     *
     * @param barNumber 查询实体
     * @param params 过滤条件
     * @param aggregateCfg 汇总表配置
     * @param selectCols 查询字段
     * @return InventorySearchResult
     */
    private static InventorySearchResult getAggregateInventoryAvbQty(String barNumber, Map<String, Object> params,
        Map<String, Object> aggregateCfg, String selectCols) {
        InventorySearchResult result = new InventorySearchResult();
        Map<String, String> aggBalMap =
                ColsMapHelper.findBillColMaps("msmod_reserveaggre", "msmod_std_inv_field")
                        .getBalColMap();
        ColsMap colsMap =
                ColsMapHelper.findBillColMaps("msmod_reserveaggre", "msmod_std_inv_field");
        Map<String, String> billColMap = colsMap.getBillColMap();
        List<String> aggregateField = (List<String>)aggregateCfg.get("aggregateField");
        // Starts with barobj = barNumber, so only aggregate rows recorded for that supply entity
        // are returned.
        QFilter aggFilter = new QFilter("barobj", "=", barNumber);
        StringBuilder errFieldSb = new StringBuilder();
        for(Map.Entry<String, Object> param : params.entrySet()) {
            String oldKey = param.getKey();
            // For a dotted key only the first segment is checked against the mappings; the rest of
            // the path is kept on the translated key.
            String[] oldKeyArr = oldKey.split("\\.");
            if(oldKeyArr.length > 1) {
                oldKey = oldKeyArr[0];
            }
            // A key is accepted if it is id, or if it maps to a standard field that is one of the
            // configured aggregate fields.
            if("id".equals(oldKey)
                || ((billColMap.get(oldKey) != null) && aggregateField.contains(billColMap.get(oldKey)))) {
                String actKey = aggBalMap.get(billColMap.get(oldKey));
                if(oldKeyArr.length > 1) {
                    // Example: a key "A.number", where A maps to standard field S and S maps to
                    // aggregate column B, becomes "B.number".
                    actKey = param.getKey().replace(oldKey + ".", actKey + ".");
                }
                // For id the map lookup above gives null, so the key is set back to id here.
                if("id".equals(oldKey)) {
                    actKey = "id";
                }
                // A Collection value gives an in condition; any other value gives an equals
                // condition.
                if(param.getValue() instanceof Collection) {
                    aggFilter = aggFilter.and(actKey, "in", param.getValue());
                } else {
                    aggFilter = aggFilter.and(actKey, "=", param.getValue());
                }
            } else {
                // Keys that are rejected are collected, so one message can list all of them.
                errFieldSb.append(oldKey).append(',');
            }
        }
        // Any rejected key fails the whole query; no partial query runs on the keys that were
        // accepted.
        if(errFieldSb.length() > 0) {
            result.setSuccess(false);
            result.setErrMsg(StringUtils.join(new String[] {ResManager.loadKDString("查询字段必须在总量维度中，且在预留供应模型的映射配置中已配置：",
                "ReserveService_6","mpscmm-mscommon-reserve"), errFieldSb.toString()}));
        } else {
            DynamicObjectCollection col = QueryServiceHelper.query("msmod_reserveaggre", selectCols, new QFilter[] {aggFilter});
            result.setSuccess(true);
            result.setCol(col);
        }
        return result;
    }

    /**
     * 获取明细表可用量
     *
     * @param barNumber 查询实体
     * @param params 过滤条件
     * @param selectCols 查询字段
     * @return InventorySearchResult
     */
    private static InventorySearchResult getDetailInventoryAvbQty(String barNumber, Map<String, Object> params,
        String selectCols) {
        InventorySearchResult result = new InventorySearchResult();
        // Rows must have a baseqty above zero, so empty or negative balances never appear in the
        // result.
        QFilter qFilter = new QFilter("baseqty", ">", 0);
        for(Map.Entry<String, Object> param : params.entrySet()) {
            // Unlike the aggregate path, keys are used as property names exactly as given, with no
            // mapping check.
            String actKey = param.getKey();
            if(param.getValue() instanceof Collection) {
                qFilter = qFilter.and(actKey, "in", param.getValue());
            } else {
                qFilter = qFilter.and(actKey, "=", param.getValue());
            }
        }
        // Only the query is guarded; a query failure becomes a failed result holding the exception
        // message.
        try {
            DynamicObjectCollection col = QueryServiceHelper.query(barNumber, selectCols, new QFilter[] {qFilter});

            result.setSuccess(true);
            result.setCol(col);
        } catch(Exception e) {
            result.setSuccess(false);
            result.setErrMsg(e.getMessage());
        }
        return result;
    }
    /**
     * 查询实物资源单据
     *
     * @param balNumber 实物资源单标识：参照查询余额标识、实物单据标识。
     * @param params 除单据以外其它维度字段过滤参数
     * @return InventorySearchResult
     */
    public static InventorySearchResult getInvQtyByBal(String balNumber, Map<String, Object> params) {
        // Same empty-map rule as getInvAvbQty, but the query always goes to the detail entity
        // balNumber and never to the aggregate table.
        if(params.size() == 0) {
            InventorySearchResult result = new InventorySearchResult();
            result.setSuccess(false);
            result.setErrMsg("params is null.");
            return result;
        }
        Map<String, IDataEntityProperty> dataMap = EntityMetadataCache.getDataEntityType(balNumber).getFields();
        StringBuilder selectColSb = new StringBuilder();
        for(String field : dataMap.keySet()) {
            selectColSb.append(field).append(',');

        }
        selectColSb.append("id");
        // Reuses the detail query, so the baseqty above zero condition applies here as well.
        InventorySearchResult result = getDetailInventoryAvbQty(balNumber, params, selectColSb.toString());
        mergeQtyForHighHotSearch(balNumber, result);
        return result;
    }

    public static String getInvQtyStrByBal(String balNumber, Map<String, Object> params) {
        return SerializationUtils.toJsonString(getInvQtyByBal(balNumber, params));
    }

    
    /**
     * 查询预留记录
     * @param billNumber:查询标识，支持【按需求ID】、【按供应ID】、【按对象ID】其中之一。
     * @param params:单据ID及其分录ID集合。
     * @return 查询结果InventorySearchResult的JSON字符串
     */
    public static String getReserveRecord(String billNumber, Map<Long, Set<Long>> params) {
        InventorySearchResult result = new InventorySearchResult();
        // An identifier that is not on the whitelist returns a failed result with a null
        // collection, serialized like a successful one.
        if(!billNumberList.contains(billNumber)) {
            result.setCol(null);
            result.setSuccess(false);
            result.setErrMsg(
                ResManager.loadKDString("请传入正确的标识，按需求ID（bill_id）、按供应ID（bal_id）、按对象ID（reserveobj）", "ReserveTotalEditPlugin_7", "mpscmm-mscommon-reserve"));
            return SerializationUtils.toJsonString(result);
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("msmod_reserve_record");
        Map<String, IDataEntityProperty> dataMap = mainEntityType.getFields();
        StringBuilder selectColSb = new StringBuilder();
        for(String field : dataMap.keySet()) {
            selectColSb.append(field).append(',');
        }
        selectColSb.append("id");
        // The filter always needs base_qty above zero, so fully released or removed records are
        // not returned.
        QFilter qfilter = getQfilter(billNumber, params);
        try {
            // Query errors are caught and reported in the result rather than thrown.
            DynamicObjectCollection reserveRecord =
                QueryServiceHelper.query("msmod_reserve_record", selectColSb.toString(), qfilter.toArray());
            result.setCol(reserveRecord);
            result.setSuccess(true);
        } catch(Exception e) {
            result.setSuccess(false);
            result.setErrMsg(e.getMessage());
        }
        return SerializationUtils.toJsonString(result);
    }

    public static void reserveRemoveBySourceObj(String billNumber, Map<Long, Set<Long>> params) {
        // Unlike getReserveRecord, an identifier not on the whitelist throws instead of returning
        // a failed result.
        if(!billNumberList.contains(billNumber)) {
            throw new KDBizException(
                    ResManager.loadKDString("请传入正确的标识，按需求ID（bill_id）、按供应ID（bal_id）、按对象ID（reserveobj）", "ReserveTotalEditPlugin_7", "mpscmm-mscommon-reserve"));
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("msmod_reserve_record");
        Map<String, IDataEntityProperty> dataMap = mainEntityType.getFields();
        StringBuilder selectColSb = new StringBuilder();
        for(String field : dataMap.keySet()) {
            selectColSb.append(field).append(',');
        }
        selectColSb.append("id");
        QFilter qfilter = getQfilter(billNumber, params);
        // The records are read before the TXHandle is opened; only the removal runs inside it.
        DynamicObjectCollection reserveRecord =
                QueryServiceHelper.query("msmod_reserve_record", selectColSb.toString(), qfilter.toArray());
        try (TXHandle ignored = TX.requiresNew("reserveRemoveBySourceObj")) {
            // If nothing matches, the TXHandle opens and closes without any change.
            if (!reserveRecord.isEmpty()) {
                ReserveRecordHandler.reserveRemoveByRecordList(reserveRecord);
            }
        }
    }

    /**
     * 按单据ID及分录ID构造预留记录查询条件
     */
    private static QFilter getQfilter(String billNumber, Map<Long, Set<Long>> params) {

        Set<Long> billIdSet = new HashSet<>(params.size());
        Set<Long> billEntryIdSet = new HashSet<>(params.size());

        // Both branches add the bill id, so a bill given with a null entry set is still included.
        // Only a non-null set adds entry ids.
        for(Map.Entry<Long, Set<Long>> param : params.entrySet()) {
            if(param.getValue() == null) {
                billIdSet.add(param.getKey());
            } else {
                billIdSet.add(param.getKey());
                // Entry ids from all bills go into one set and are not kept per bill.
                billEntryIdSet.addAll(param.getValue());
            }
        }

        // billNumber is used as the property name, which is why callers check it against
        // billNumberList first.
        QFilter qFilter = new QFilter(billNumber, "in", billIdSet);
        if(billEntryIdSet.size() > 0) {
            // Entry ids are applied through billentry_id for bill_id and through bal_entryid for
            // bal_id; for reserveobj no entry condition is added.
            if(RESBILLNUMBER.equals(billNumber)) {
                qFilter.and("billentry_id", "in", billEntryIdSet);
            } else if(SUPBILLNUMBER.equals(billNumber)){
                qFilter.and("bal_entryid", "in", billEntryIdSet);
            }
        }
        qFilter.and("base_qty", ">", 0);
        return qFilter;
    }

    /**
     * 物料替换接口
     * @param paramCol 物料转换所需要的参数
     */
    public static void reserveReplaceInter(List<Map<String, Object>> paramCol) {
        List<Long> recordId = new ArrayList<>(paramCol.size());
        for(Map<String, Object> item : paramCol) {
            // Each parameter row needs a Long recordId; the cast fails for any other type.
            recordId.add((Long)item.get("recordId"));
        }
        Map<String, Set<Long>> supInfoMap = new HashMap<>(8);
        // Groups the Long supId values of all rows by their supObj entity name; each set removes
        // repeated supply ids.
        for(Map<String, Object> item : paramCol) {
            Set<Long> idSet = supInfoMap.get(item.get("supObj"));
            if(idSet == null) {
                idSet = new HashSet<>(8);
                supInfoMap.put((String)item.get("supObj"), idSet);
            }
            if(idSet != null) {
                idSet.add((Long)item.get("supId"));
            }
        }
        QFilter qFilter = new QFilter("id", "in", recordId.toArray());
        // Record objects keyed by id, used by checkReplaceData and by the replacement helper.
        Map<Object, DynamicObject> recordDynaMap =
                BusinessDataServiceHelper.loadFromCache("msmod_reserve_record", qFilter.toArray());
        //需要释放的记录
        DataSet reserveRecord = QueryServiceHelper.queryDataSet(ReserveService.class.getName(), "msmod_reserve_record",
                "id,bill_id,bill_obj,billentry_id,base_qty,qty,qty2nd,bal_obj,bal_id,aggregateid", qFilter.toArray() , null);

        // Copies each parameter row keyed by its recordId; if a recordId repeats, the later row
        // replaces the earlier one.
        Map<Object, Map<Object, Object>> tranSupMap = new HashMap<>(paramCol.size());
        for(Map<String, Object> item : paramCol) {
            Map<Object, Object> paramsMap = new HashMap<>(item.size());
            for(Map.Entry<String, Object> entry : item.entrySet()) {
                paramsMap.put(entry.getKey(), entry.getValue());
            }
            tranSupMap.put(item.get("recordId"), paramsMap);
        }
        try {
            // Validation runs before the TXHandle, so an over-quantity request fails before
            // anything is changed.
            checkReplaceData(paramCol, recordDynaMap);
            try (TXHandle tx = TX.requiresNew("reserveReplaceInter")) {
                try {
                    // 释放记录
                    releaseRecordByFilter(reserveRecord, tranSupMap);
                    // 物料替换
                    ReserveReplaceHelper.doNewTransAndReserveRecord(paramCol, tranSupMap, supInfoMap, recordDynaMap);
                } catch (Exception ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
        } finally {
            // The DataSet is closed in the outer finally, even when validation throws before the
            // TXHandle is opened.
            reserveRecord.close();
        }
    }

    /**
     * 释放记录
     * @param reserveRecord 需要释放的预留记录
     * @param tranSupMap 按预留记录ID分组的替换参数
     */
    private static void releaseRecordByFilter(DataSet reserveRecord, Map<Object, Map<Object, Object>> tranSupMap) {
        MainEntityType dt = MetadataServiceHelper.getDataEntityType("msmod_release_record");
        List<DynamicObject> releaseList = new ArrayList<>(16);
        while (reserveRecord.hasNext()) {
            Row next = reserveRecord.next();
            // The parameter row is looked up by record id; the quantities and bill references come
            // from it, not from the record row.
            Map<Object, Object> map = tranSupMap.get(next.get("id"));
            DynamicObject obj = (DynamicObject) dt.createInstance();
            obj.set("reserve_record", next.get("id"));
            obj.set("bill_obj", map.get("transBill"));
            obj.set("billid", map.get("transBillId"));
            obj.set("entryid", map.get("transBillEntryId"));
            obj.set("base_qty", map.get("base_qty"));
            obj.set("qty", map.get("qty"));
            obj.set("qty2nd", map.get("qty2nd"));
            // These end-release records carry an empty operation name, unlike the other
            // releaseRecordByFilter, which tags them with the caller's operation.
            obj.set("op", "");
            obj.set("release_type", "endrelease");
            releaseList.add(obj);
        }

        ReserveRecordHandler.reserveReleaseQty(releaseList);
    }

    private static boolean checkReplaceData(List<Map<String, Object>> paramCol,Map<Object, DynamicObject> recordDyns) {
        BigDecimal base_qty;
        for(Map<String, Object> item : paramCol) {
            Object base = item.get("base_qty");
            // Reads base_qty through toString, so BigDecimal, Long or numeric string values are
            // all accepted.
            base_qty = new BigDecimal(base.toString());
            // Each requested amount is compared with its own record (recordId) only.
            DynamicObject record = recordDyns.get(item.get("recordId"));
            // A recordId that was not found is skipped. Example: a request of 5 against a record
            // holding 3 throws; a request of 3 against 3 passes.
            if (record != null && base_qty.compareTo(record.getBigDecimal("base_qty")) > 0) {
                throw new KDBizException(
                        ResManager.loadKDString("替换数量大于预留记录数量，替换失败。", "ReserveService_7", "mpscmm-mscommon-reserve"));
            }
        }
        // Every path that does not throw returns true, and the caller ignores the value.
        return true;
    }

    /**
     * 逆预留记录替换接口
     * @param paramCol 物料转换所需要传的参数
     */
    public static void reserveUnReplaceInter(List<Map<String, Object>> paramCol){
        try(TraceSpan ruleSpan = Tracer.create("ReserveTransHelper", "unReserveRecordTrans")) {
            List<Object> billIds = new ArrayList<>(paramCol.size());
            List<String> transbill = new ArrayList<>(paramCol.size());
            List<Object> transBillEntryId = new ArrayList<>(paramCol.size());
            // The three lists are filled from the same rows, but they are used as separate
            // in-conditions, so they are not matched row by row.
            for(Map<String, Object> item : paramCol) {
                billIds.add(item.get("transBillId"));
                transbill.add((String)item.get("transBill"));
                transBillEntryId.add(item.get("transBillEntryId"));
            }
            QFilter qFilter = new QFilter("billid", "in", billIds)
                .and(new QFilter("transbill", "in", transbill))
                .and(new QFilter("billentryid", "in", transBillEntryId));
            DynamicObjectCollection reservetransCols =
                QueryServiceHelper.query("msmod_reservetrans", "bfrecordid,afrecordid,billentryid",
                    qFilter.toArray());
            // With no replacement rows there is nothing to reverse, and no TXHandle is opened.
            if(reservetransCols.isEmpty()) {
                return;
            }
            Map<Long, Long> reserveIdsMap = new HashMap<>(reservetransCols.size());
            for(DynamicObject reservetrans : reservetransCols) {
                // Keyed by the record created by the replacement, with the original record as
                // value; reversing sends quantities from the first back to the second.
                reserveIdsMap.put(reservetrans.getLong("afrecordid"), reservetrans.getLong("bfrecordid"));
            }

            // 替换后的预留记录
            QFilter reserveIdAf = new QFilter("id", "in", reserveIdsMap.keySet());
            // 替换前的预留记录
            QFilter reserveIdBf = new QFilter("id", "in", reserveIdsMap.values());
            DataSet afReserveRecords = QueryServiceHelper.queryDataSet(ReserveService.class.getName(), "msmod_reserve_record",
                    "id,reserveprctype,bal_id,bal_obj,bal_entryid,base_qty,qty,qty2nd", new QFilter[] {reserveIdAf}, null);
            Map<Object, DynamicObject> beforeReserveRecordMap = BusinessDataServiceHelper.loadFromCache("msmod_reserve_record", reserveIdBf.toArray());
            try (TXHandle tx = TX.requiresNew("reserveUnReplaceInter")) {
                try {
                    // 释放逻辑，修改供应的占用数量
                    handleBalAndReserveRecord(afReserveRecords, beforeReserveRecordMap, reserveIdsMap); // 处理余额和预留资源记录数据
                    // 被替换的需求也删除,预留也解除

                    QFilter relqFilter = new QFilter("bill_obj", "in", transbill)
                        .and(new QFilter("billid", "in", billIds))
                        .and(new QFilter("entryid", "in", transBillEntryId));
                    // 删除替换记录
                    DeleteServiceHelper.delete("msmod_reservetrans", qFilter.toArray());
                    // 删除关联的释放记录
                    DeleteServiceHelper.delete("msmod_release_record", relqFilter.toArray());
                    // Deletes the replacement-side reservation records last, once their quantities
                    // have gone back to the original records.
                    DeleteServiceHelper.delete("msmod_reserve_record", new QFilter("id", "in", reserveIdsMap.keySet()).toArray());
                } catch (Exception ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
        }
    }

    /**
     * 处理供应的预留信息，处理中间台的预留资源记录
     */
    private static void handleBalAndReserveRecord(DataSet afReserveRecords,
        Map<Object, DynamicObject> bfReserveRecords, Map<Long, Long> reserveIdsMap) {
        Map<Long, Object[]> reserveParamsMap = new HashMap<>(reserveIdsMap.size());
        Map<Long, Object[]> balParamsMap = new HashMap<>(reserveIdsMap.size());
        Map<Long, Object[]> oldBalParamsMap = new HashMap<>(reserveIdsMap.size());
        Map<Object, DynamicObject> prectToDymMap = new HashMap<>(reserveIdsMap.size());
        Map<Object, DynamicObject> notPrectToDymMap = new HashMap<>(reserveIdsMap.size());
        // Splits the original records by ispredict: predicted ones get unit conversion, and the
        // others get their old supply lock restored.
        for(Map.Entry<Object, DynamicObject> beforeEntry : bfReserveRecords.entrySet()){
            boolean predict = beforeEntry.getValue().getBoolean("ispredict");
            if(predict){
                prectToDymMap.put(beforeEntry.getKey(),beforeEntry.getValue());
            }else {
                notPrectToDymMap.put(beforeEntry.getKey(),beforeEntry.getValue());
            }
        }
        while(afReserveRecords.hasNext()) {
            Row reserveRecord = afReserveRecords.next();
            Long reserveId = reserveRecord.getLong("id");
            BigDecimal baseQty = reserveRecord.getBigDecimal("base_qty");
            BigDecimal qty = reserveRecord.getBigDecimal("qty");
            BigDecimal qty2nd = reserveRecord.getBigDecimal("qty2nd");
            // 供应分录
            Long balId = reserveRecord.getLong("bal_entryid");
            //处理中间台的预留资源记录
            Long bfReserveId = reserveIdsMap.get(reserveId);
            // A replacement record with no original record in the map is skipped.
            if(bfReserveId==null){
                continue;
            }
            Object[] reserveParam = reserveParamsMap.get(bfReserveId);
            if(reserveParam == null) {
                // The array order (base, unit, second quantity, id) matches the placeholders of
                // reserveSql, so it can be used as a batch row directly.
                reserveParam = new Object[] {baseQty, qty, qty2nd, bfReserveId};
                reserveParamsMap.put(bfReserveId, reserveParam);
            } else {
                // Example: replacement records of 2 and 3 base units that both map to original
                // record 50 give one row adding 5 to record 50.
                reserveParam[0] = baseQty.add((BigDecimal)reserveParam[0]);
                reserveParam[1] = qty.add((BigDecimal)reserveParam[1]);
                reserveParam[2] = qty2nd.add((BigDecimal)reserveParam[2]);
            }
            // 供应表的需要修改的数量
            Object[] balParam = balParamsMap.get(balId);
            if(balParam == null) {
                // Sums per supply entry id (bal_entryid); that id fills the fid placeholder of the
                // lock update.
                balParam = new Object[] {baseQty, qty, qty2nd, balId};
                balParamsMap.put(balId, balParam);
            } else {
                balParam[0] = baseQty.add((BigDecimal)balParam[0]);
                balParam[1] = qty.add((BigDecimal)balParam[1]);
                balParam[2] = qty2nd.add((BigDecimal)balParam[2]);
            }
        }

        String inv_bal = "t_im_inv_realbalance_a";
        String reserve_record = "t_msmod_reserverecord";
        String reserveSql = "update "+reserve_record+" set  f_base_qty = f_base_qty + ? ,f_qty = f_qty+ ? ,f_qty2nd = f_qty2nd + ? where fid = ?";
        String ispredictBalSql = "update "+inv_bal+"  set flockbaseqty = flockbaseqty - ? ,flockqty = flockqty - ? ,flockqty2nd = flockqty2nd - ? where fid = ?";

        // 这里计算一下数量
        updateReserveParams(reserveParamsMap, prectToDymMap);

        // 更新中间台预留记录
        executeBatchRecordSql(reserveParamsMap, reserveSql, scmRoute);
        // 更新实时表的占用量
        executeBatchRecordSql(balParamsMap, ispredictBalSql, scmRoute);
        // 处理被替换需求的释放解除
        rollOldBalanceLockQty(reserveParamsMap, oldBalParamsMap, notPrectToDymMap, scmRoute,
                "t_im_inv_realbalance");
    }


    private static void updateReserveParams(Map<Long, Object[]> reserveParamsMap, Map<Object, DynamicObject> prectToDymMap) {
        ConvRateContext convRate = new ConvRateContext();
        Set<Object> prectBfIds = prectToDymMap.keySet();
        // Only original records with ispredict true are read, so records that are not predicted
        // never get unit conversion.
        DataSet oldReserveRecords = QueryServiceHelper.queryDataSet(ReserveService.class.getName(),"msmod_reserve_record","id,bal_entryid,bal_obj",new QFilter("id","in",prectBfIds)
                .and(new QFilter("ispredict","=",true)).toArray(),null);
        Map<Long,Long> oldBalIdsMap = new HashMap<>(16);
        String formId = null;
        while(oldReserveRecords.hasNext()){
            Row next = oldReserveRecords.next();
            // The supply entity is taken from the first row only; all later rows are looked up
            // against that same entity.
            if(formId == null){
                formId = next.getString("bal_obj");
            }
            oldBalIdsMap.put(next.getLong("id"),next.getLong("bal_entryid"));
        }
        ColsMap colsMap = ColsMapHelper.findBillColMaps(formId, "msmod_std_inv_field");
        // With no predicted records, no supply entity or no column map, the arrays are left as
        // they are.
        if(oldBalIdsMap.isEmpty() || org.apache.commons.lang3.StringUtils.isEmpty(formId) || colsMap == null){
            return;
        }
        Map<String, String> colMap = colsMap.getBalColMap();
        StringBuilder sb = new StringBuilder();
        // Builds a select that aliases the supply entity's material, base unit, unit and entry id
        // columns to fixed names, so rows read alike for any supply entity.
        sb.append(colMap.get("materiel")).append(" as ").append("materiel");
        sb.append(" , ").append(colMap.get("baseunit")).append(" as ").append("baseunit");
        sb.append(" , ").append(colMap.get("unit")).append(" as ").append("unit");
        sb.append(" , ").append(colMap.get("billentry")).append(".id").append(" as ").append("entryid");
        //query bal_entryid
        DataSet bal = QueryServiceHelper.queryDataSet(ReserveService.class.getName() + ":updateReserveParams", formId,
                sb.toString(), new QFilter(colMap.get("billentry")+".id", "in", oldBalIdsMap.values()).toArray(), null);
        Map<Long,Map<String,Long>> entryUnitMap = new HashMap<>(16);
        bal.forEach(v -> {
            Long balEntryId = v.getLong("entryid");
            Map<String, Long> unitMap = new HashMap<>(16);
            unitMap.put("materiel",v.getLong("materiel"));
            unitMap.put("baseunit",v.getLong("baseunit"));
            unitMap.put("unit",v.getLong("unit"));
            entryUnitMap.put(balEntryId,unitMap);
        });
        for(Map.Entry<Long, Object[]> reserveParams : reserveParamsMap.entrySet()){
            Long reserveId = reserveParams.getKey();
            Object[] objects = reserveParams.getValue();
            // Records that are not predicted have no entry in oldBalIdsMap, so the lookup gives
            // null and they are skipped.
            Map<String, Long> unitMap = entryUnitMap.get(oldBalIdsMap.get(reserveId));
            if(unitMap==null){
                continue;
            }
            BigDecimal baseQty = (BigDecimal) objects[0];
            // Only the unit quantity (index 1) is recalculated from the base quantity with the
            // entry's material and units; the base and second quantities stay as they were.
            objects[1]=convRate.getSrcQty(baseQty,unitMap.get("materiel"),unitMap.get("unit"),unitMap.get("baseunit"));
        }
    }

    private static void executeBatchRecordSql(Map<Long, Object[]> paramsMap, String sql, DBRoute scmRoute) {
        // An empty map sends no statement at all.
        if(paramsMap.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(1024);
        for(Object[] reserveParam : paramsMap.values()) {
            // The check runs before each add, so a batch is sent once it holds 1001 rows. Example:
            // 2500 rows go out as 1001, 1001 and 498.
            if(params.size() > 1000) {
                executeMethod(sql, params, scmRoute);
                params.clear();
            }
            params.add(reserveParam);
        }
        // Sends whatever is left after the loop.
        executeMethod(sql, params, scmRoute);
    }

    /**
     *  预留反预留、预留释放的反操作-更新实时表的占用量
     */
    private static void rollOldBalanceLockQty(Map<Long, Object[]> reserveParamsMap, Map<Long, Object[]> oldBalParamsMap, Map<Object, DynamicObject> notPrectToDymMap, DBRoute scmRoute, String table) {

        // Only original records that are not predicted have their old supply lock restored.
        Set<Object> bfReserveIds = notPrectToDymMap.keySet();

        if(bfReserveIds.isEmpty()) {
            return;
        }
        DataSet oldReserveRecords =
                QueryServiceHelper.queryDataSet(ReserveService.class.getName(), "msmod_reserve_record",
                        "id,bal_id", new QFilter("id", "in", bfReserveIds).toArray(), null);

        while(oldReserveRecords.hasNext()) {
            Row next = oldReserveRecords.next();
            // 旧预留记录
            Long reserveId = next.getLong("id");
            // 旧供应分录
            Long balId = next.getLong("bal_id");
            // Original records without a summed quantity from this reversal are skipped.
            Object[] reserveObj = reserveParamsMap.get(reserveId);
            if(reserveObj == null) {
                continue;
            }
            // 旧供应分录对应的占用数量
            Object[] balObj = oldBalParamsMap.get(balId);
            if(balObj == null) {
                // Example: original records 50 (5 units) and 51 (2 units) that share bal_id 7 give
                // one row adding 7 to the locks of 7.
                balObj = new Object[] {reserveObj[0], reserveObj[1], reserveObj[2], balId};
                oldBalParamsMap.put(balId, balObj);
            } else {
                balObj[0] = ((BigDecimal)balObj[0]).add((BigDecimal)reserveObj[0]);
                balObj[1] = ((BigDecimal)balObj[1]).add((BigDecimal)reserveObj[1]);
                balObj[2] = ((BigDecimal)balObj[2]).add((BigDecimal)reserveObj[2]);
            }
        }
        // The table argument receives the "_a" suffix, so the caller passes the base name of the
        // balance table.
        String balSql = "update " + table + "_a  set flockbaseqty = flockbaseqty + ? ,flockqty = flockqty + ? ,flockqty2nd = flockqty2nd + ? where fid = ?";
        executeBatchRecordSql(oldBalParamsMap, balSql, scmRoute);
    }

    private static void executeMethod(String sql, List<Object[]> pramsList,DBRoute scmRoute) {

        // Hands the SQL and its parameter rows to DB.executeBatch on the given route.
        DB.executeBatch(scmRoute, sql, pramsList);
    }


    /**
     * 查询是否启用预留总量
     */
    public static boolean getAggregate() {
        return ReserveAggregateHelper.isAggregate();
    }

    public static boolean aggregateInit() {
        return ReserveAggregateHelper.isAggregateInit();
    }

    public static Map<String, Boolean> totalAggQty() {
        return ReserveAggregateHelper.totalAggQty();
    }

    public static Map<String, String> controLevel() {
        return ReserveAggregateHelper.controLevel();
    }

    public static Map<String, String> colsMap() {
        // Returns the bill-column map of im_inv_realbalance; colsBillMap returns the bal-column
        // map of the same lookup.
        return ColsMapHelper
                .findBillColMaps("im_inv_realbalance", "msmod_std_inv_field").getBillColMap();
    }

    public static Map<String, String> colsBillMap() {
        return ColsMapHelper
                .findBillColMaps("im_inv_realbalance", "msmod_std_inv_field").getBalColMap();
    }

    public static List<String> getAggregateField() {
        return ReserveAggregateHelper.getAggregateField();
    }

    public static List<ComboItem> getEffectiveSchemeItem(String billName, long billId) {
        return ColsMapHelper.getEffectiveSchemeItem(billName, billId);
    }

    /**
     * 更新供应单据预留的预留服务
     */
    public static void dealReserveForInvCheck(BalanceUpdateArgs args) {
        UpdateCtx ctx = args.getCtx();
        String op = ctx.getOp();
        Set<Object> billIdSet = ctx.getBillIds();
        String entityNumber = ctx.getEntityNumber();
        // Copies the bill ids into an array so they can be sent as a JSON id list to the release
        // methods.
        Object[] ids = new Object[billIdSet.size()];
        int i = 0;
        for(Object id : billIdSet) {
            ids[i] = id;
            i++;
        }
        String idString = JSON.toJSONString(ids);
        UpdateRule rule = args.getRule();
        // A forward operation updates stock information and releases reservations; any other
        // operation takes the restore or replacement reversal path.
        if(rule.isForwardOp(op)) {
            ReserveReplaceService.dealStockInfo(args);
            OperationResult releaseResult = doAuditReleaseReserveOp(entityNumber, idString, op);
            // Only a failed release with a message throws; a failed release with a null message
            // falls through to the negative check.
            if(releaseResult != null && !releaseResult.isSuccess()) {
                if(releaseResult.getMessage() != null) {
                    throw new KDBizException(releaseResult.getMessage());
                }
            }
        } else {
            // 解除服务的配置
            DynamicObject serviceCfg = ReserveServiceCfgFilterHelper.ReserveServiceDynamic(ctx.getEntityNumber(), "UnReserveReplace");
            // Wrapping the operation in commas matches whole tokens only: ",audit," is not found
            // inside ",unaudit,".
            String opName = org.apache.commons.lang3.StringUtils.join(new String[] {",", ctx.getOp(), ","});
            // Without an UnReserveReplace configuration for this operation, the reservations are
            // simply restored.
            if(serviceCfg == null || (serviceCfg.getString("billoperation").indexOf(opName) == -1)) {
                unReleaseReserve(entityNumber, idString, op);
            } else {
                Set<Object> realBillIdSet = kd.mpscmm.msbd.reserve.business.replace.ReserveReplaceHelper.getReserveReplaceRealIdSet("UnReserveReplace", ctx.getEntityNumber(),
                        billIdSet, ctx.getOp());
                // A non-empty set means replacement records must be reversed directly on the
                // balance route given by the rule.
                if (realBillIdSet.size() > 0) {
                    TXHandle tx = TX.requiresNew("ReserveService:dealReserveForInvCheck");
                    try {
                        BalanceTB tb = args.getRule().getBalanceTB();
                        // Each returned item is expected as a route, an SQL string and a parameter
                        // map; incomplete items are skipped below.
                        List<Object[]> result = ReserveReplaceService.unReserveRecordReplace(realBillIdSet, ctx.getEntityNumber(), tb.getDbRoute(), false);
                        // The negative check runs before the returned SQL batches are executed.
                        NegativeChecker.check4Update(args);
                        if (result != null) {
                            for (Object[] obj : result) {
                                if ((obj == null) || (obj[0] == null) || (obj[1] == null) || (obj[2] == null)) {
                                    continue;
                                }
                                kd.mpscmm.msbd.reserve.business.replace.ReserveReplaceHelper.executeBatchRecordSql((Map) obj[2], obj[1].toString(), (DBRoute) obj[0]);
                            }
                        }
                    } catch (Exception ex) {
                        tx.markRollback();
                        throw ex;
                    } finally {
                        // The handle is closed by hand because it is not opened in
                        // try-with-resources.
                        tx.close();
                    }
                    // Returning here skips the negative check at the end of the method, which
                    // already ran inside the handle.
                    return;
                }
                // No bills need replacement reversal, so it falls back to restoring reservations.
                unReleaseReserve(entityNumber, idString, op);
            }
        }

        // The negative check after every path except the early return inside the replacement
        // reversal.
        NegativeChecker.check4Update(args);
    }

    /**
     * 自动预留服务
     */
    public static OperationResult dealAuToReserve(String billName, DynamicObject[] requestBillArray, boolean isFromListForm, String opName) {
        OperationResult result = new OperationResult();
        String mpsAutoReserve = "MpsAutoReserve";
        // Reads the INV0006 parameter, which together with the calling context chooses which
        // branch runs.
        boolean isAllowReserve = ReserveCommonHelper.getScmParam("INV0006");
        // List-form calls, multi-bill calls and enabled INV0006 take the reload path; only a
        // single bill from a form with INV0006 off takes the else branch.
        if(isFromListForm || requestBillArray.length != 1 ||isAllowReserve) {
            List<Object> ids = new ArrayList<>(requestBillArray.length);
            for(DynamicObject data : requestBillArray) {
                ids.add(data.getPkValue());
            }
            DynamicObject[] requestBillFromDB =
                    BusinessDataServiceHelper.load(ids.toArray(),
                            MetadataServiceHelper.getDataEntityType(billName));
            // 如果从数据库加载的单据数量不一致则使用内存数据
            if(ids.size() != requestBillFromDB.length) {
                requestBillFromDB = requestBillArray;
            }
            requestBillFromDB =
                    ReserveServiceCfgFilterHelper.canReserveBillIdDynamic(mpsAutoReserve, billName, requestBillFromDB, opName);
            // No bill configured for MpsAutoReserve means nothing to do, and the empty
            // success-state result is returned.
            if(requestBillFromDB.length == 0) {
                return result;
            }
            // With INV0006 off, bills are filtered by filterValidateReserveBills before automatic
            // reservation.
            if(!isAllowReserve){
                //判断是否存在预留记录
                requestBillFromDB = ReserveHelper.filterValidateReserveBills(billName, requestBillFromDB);
            }
            return autoReserve(billName, requestBillFromDB);
        } else {
            requestBillArray = ReserveServiceCfgFilterHelper.canReserveBillIdDynamic(mpsAutoReserve, billName, requestBillArray, opName);
            if(requestBillArray.length == 0) {
                return result;
            }
            // Only the first bill is checked; a non-null message makes the result fail without
            // reserving.
            String exitReserveRecordMsg = ReserveHelper.checkBOTPExitReserveRecord(billName, requestBillArray[0].getLong("id"));
            if(exitReserveRecordMsg != null){
                result.setSuccess(false);
                result.setMessage(exitReserveRecordMsg);
            }else {
                return autoReserve(billName, requestBillArray);
            }
        }
        return result;
    }

    /**
     * 预增服务
     *
     * @param balNumber: 供应单据标识，在cols_map中定义的供应单据
     * @param billName: 需求单据标识，在cos_request_map中定义的需求单据
     * @param isAggregate: 是否向汇总表预留。true：向汇总表预留；false：向明细表预留。如果启用汇总表，则必须向汇总表预留，即该参数无意义
     * @param paramMap:预留参数列表
     */
    public static InventorySearchResult reserveBatchNoScheme(String balNumber, String billName, boolean isAggregate, List<Map<String, Object>> paramMap) {
        InventorySearchResult result = new InventorySearchResult();

        // Every parameter row must carry all of these keys with non-null values, or
        // checkCanNotReserve rejects the call.
        List<String> filedList = Arrays.asList("billId", "billEntryId", "billEntrySeq", "invId", "invEntryId", "baseQty", "qty", "qty2nd", "org", "material", "isPredict");
        // 单据字段映射
        ColsMap billColMap = ColsMapHelper.findBillColMap(billName, "msmod_std_request_bill");
        ColsMap balColMap = null;
        // The aggregate table and a detail supply entity are both mapped to msmod_std_inv_field;
        // only the entity name differs.
        if("msmod_reserveaggre".equals(balNumber)) {
            balColMap = ColsMapHelper.findBillColMap("msmod_reserveaggre", "msmod_std_inv_field");
        } else {
            balColMap = ColsMapHelper.findBillColMap(balNumber, "msmod_std_inv_field");
        }
        // 检查预留参数是否合法
        if(checkCanNotReserve(balNumber, billName, paramMap, result, filedList, billColMap, balColMap)) {
            return result;
        }
        // 写预留记录
        List<DynamicObject> billReserveRecordList = new LinkedList<>();

        try {
            List<EntryReserveResult> entryReserveResultList = new ArrayList<>(8);
            Map<Object, Object> entryIdBillIdMap = new HashMap<>(paramMap.size());
            // 汇总表维度id
            List<Long> invId = new ArrayList<>(paramMap.size());
            StringBuilder qtyErrorSb = new StringBuilder();
            boolean isPredict = false;
            for(Map<String, Object> map : paramMap){
                entryIdBillIdMap.put(map.get("billEntryId"),map.get("billId"));
                invId.add((Long)map.get("invId"));
                // Overwritten on each row, so the last row's isPredict decides whether aggInvMap
                // is loaded below.
                isPredict = (boolean)map.get("isPredict");
                // Zero quantities are allowed; only negatives are collected. All rows are checked,
                // so one message lists every bad entry.
                if(BigDecimal.ZERO.compareTo((BigDecimal)map.get("baseQty")) > 0){
                    qtyErrorSb.append("billEntryId:").append(map.get("billEntryId")).append(" baseQty  can not be less than 0. ");
                }
                if(BigDecimal.ZERO.compareTo((BigDecimal)map.get("qty")) > 0){
                    qtyErrorSb.append("billEntryId:").append(map.get("billEntryId")).append(" qty  can not be less than 0. ");
                }
                if(BigDecimal.ZERO.compareTo((BigDecimal)map.get("qty2nd")) > 0){
                    qtyErrorSb.append("billEntryId:").append(map.get("billEntryId")).append(" qty2nd  can not be less than 0. ");
                }

            }
            if(qtyErrorSb.length() >0){
                result.setSuccess(false);
                result.setErrMsg(qtyErrorSb.toString());
                return result;
            }

            Map<Long,Long> aggInvMap = new HashMap<>(16);
            // When the call is predicted, aggInvMap stays empty, so detail results get aggregate
            // id 0.
            if(!isPredict){
                aggInvMap = kd.mpscmm.msbd.reserve.business.replace.ReserveReplaceHelper.getAggInvMap(balNumber,invId,null);
            }

            // 汇总表维度
            List<String> aggFieldList = ReserveAggregateHelper.getAggregateField();
            // 汇总表维度和其它字段id对象
            Map<Object, DynamicObject> aggMap = getAggInfoMap(isAggregate, invId, aggFieldList, balColMap);

            // 每条需求分录创建汇总表或明细表预留结果
            for(Map<String, Object> map : paramMap) {
                // Creates one entry result per parameter row, each with exactly one standard
                // supply result.
                buildEntryReserveResult(balNumber, isAggregate, entryReserveResultList, map, aggMap, aggFieldList,aggInvMap);
            }
            Map<Object, DynamicObject> requestBillMap = getRequestBillMap(billName, paramMap);

            // 选择系数初始化
            ReserveRecordHelper.initSelectInfo();
            List<StdInvResult> stdInvResults = new ArrayList<>(8); 
            for(int i =0; i < entryReserveResultList.size(); i++) {
                stdInvResults.addAll(entryReserveResultList.get(i).getStdInvResultList());
            }
            // Supply information and expiry data are read once for all supply results, not once
            // per entry.
            Map<Object, DynamicObject> supInfoMap = ReserveRecordHelper.getSupInfoMap(stdInvResults);
            Map<Long, Integer> entryIdExpireDateMap = ReserveRecordHelper.getInventoryExpireMap(stdInvResults,null);
            // 创建预留记录
            for(EntryReserveResult entryResult : entryReserveResultList) {
                List<StdInvResult> stdInv = entryResult.getStdInvResultList();

                // The bill is found through the entry id, so a billEntryId that repeats across
                // rows uses the bill id of the last such row.
                DynamicObject requestBill = requestBillMap.get(entryIdBillIdMap.get(entryResult.getEntryId()));
                DynamicObject scheme = null;

                // No reservation scheme is used; the reserve type "4" marks these records as
                // written from caller parameters.
                ReserveContext context = new ReserveContext(requestBill, scheme);
                context.setReserveType("4");
                if(isAggregate) {
                    ReserveRecordHelper.createAggregateReserveRecord(entryResult, context, billReserveRecordList, stdInv,entryIdExpireDateMap);
                } else {
                    ReserveRecordHelper.createDetailReserveRecord(entryResult, context, billReserveRecordList, stdInv,supInfoMap, entryIdExpireDateMap);
                }
            }
            // 保存预留记录
            ReserveRecordHandler.createReserveRecordNew(billReserveRecordList);
        } catch(Exception e) {
            result.setSuccess(false);
            result.setErrMsg(e.getMessage());
            return result;
        }
        result.setSuccess(true);
        // 返回预留记录
        DynamicObjectCollection col = new DynamicObjectCollection();
        // On success the created record objects are returned to the caller.
        col.addAll(billReserveRecordList);
        result.setCol(col);
        return result;
    }

    /**
     * 按汇总表ID查询总量维度信息
     */
    private static Map<Object, DynamicObject> getAggInfoMap(boolean isAggregate, List<Long> invId,
        List<String> aggFieldList,
        ColsMap balColMap) {
        Map<Object, DynamicObject> aggMap = new HashMap<>(invId.size());
        if(isAggregate) {
            Map<String, String> colsMap = balColMap.getBalColMap();
            StringBuilder sb = new StringBuilder();
            for(String field : aggFieldList) {
                // Each aggregate field is selected from its mapped column under the standard field
                // name, so buildStdInvResult can copy values by that name.
                sb.append(colsMap.get(field)).append(" as ").append(field).append(",");
            }
            sb.append("id");

            QFilter qFilter = new QFilter("id", "in", invId);
            DynamicObjectCollection col =
                    QueryServiceHelper.query("msmod_reserveaggre", sb.toString(), qFilter.toArray());
            for(DynamicObject obj : col) {
                // Keyed by the aggregate row id, which callers pass as invId.
                aggMap.put(obj.getLong("id"), obj);
            }
        }
        return aggMap;
    }

    /**
     * 按预留参数构造分录预留结果
     */
    private static void buildEntryReserveResult(String balNumber, boolean isAggregate,
            List<EntryReserveResult> entryReserveResultList, Map<String, Object> map, Map<Object, DynamicObject> aggMap,
            List<String> aggFieldList, Map<Long, Long> aggInvMap) {
        List<StdInvResult> stdInvResults = new LinkedList<>();
        StdInvResult stdInvResult = buildStdInvResult(balNumber, isAggregate, map, aggMap, aggFieldList,aggInvMap);
        stdInvResults.add(stdInvResult);
        EntryReserveResult entryResult = new EntryReserveResult();
        entryResult.setEntryId(map.get("billEntryId"));
        entryResult.setSeq((Integer)map.get("billEntrySeq"));
        // The reserved quantities come straight from the parameters and are marked FullSuccess; no
        // availability is checked here.
        entryResult.setReservedBaseQty((BigDecimal)map.get("baseQty"));
        entryResult.setReservedQty((BigDecimal)map.get("qty"));
        entryResult.setReservedQty2nd((BigDecimal)map.get("qty2nd"));
        entryResult.setReserveResultType(ReserveResultType.FullSuccess);
        entryResult.setStdInvResultList(stdInvResults);
        entryReserveResultList.add(entryResult);
    }

    /**
     * 构造标准供应结果StdInvResult
     */
    private static StdInvResult buildStdInvResult(String balNumber, boolean isAggregate, Map<String, Object> map,
            Map<Object, DynamicObject> aggMap, List<String> aggFieldList, Map<Long, Long> aggInvMap) {
        StdInvResult stdInvResult = new StdInvResult();
        stdInvResult.setBaseQty((BigDecimal)map.get("baseQty"));
        stdInvResult.setQty((BigDecimal)map.get("qty"));
        stdInvResult.setQty2nd((BigDecimal)map.get("qty2nd"));
        stdInvResult.setPredict((Boolean)map.get("isPredict"));
        // 供应信息
        Map<String, Object> invInfo = new HashMap<>(8);
        invInfo.put("source_bal_obj", balNumber);
        // Every result built here has source type "1" and the caller's supply entity as its
        // source.
        invInfo.put("source_type", "1");
        invInfo.put("org", map.get("org"));
        invInfo.put("materiel", map.get("material"));
        if(isAggregate) {
            // For the aggregate table, invId is the aggregate id, and the detail id and entry id
            // are set to 0.
            invInfo.put("aggid", map.get("invId"));
            invInfo.put("id", 0L);
            invInfo.put("entryid", 0L);
            // 从汇总表填充标准供应数据
            DynamicObject obj = aggMap.get(map.get("invId"));
            if(obj == null) {
                // An invId with no aggregate row fails the whole call through
                // reserveBatchNoScheme's catch.
                throw new KDBizException("invId is not exit.");
            }
            for(String field : aggFieldList) {
                invInfo.put(field, obj.get(field));
            }

        } else {
            // For detail supply the aggregate id comes from aggInvMap; a missing mapping gives 0.
            if(aggInvMap.get(map.get("invId"))== null){
                invInfo.put("aggid", 0L);
            }else{
                invInfo.put("aggid", aggInvMap.get(map.get("invId")));
            }

            invInfo.put("id", map.get("invId"));
            invInfo.put("entryid", map.get("invEntryId"));
        }
        stdInvResult.setInvInfo(invInfo);

        return stdInvResult;
    }

    /**
     * 按单据ID加载需求单据
     */
    private static Map<Object, DynamicObject> getRequestBillMap(String billName, List<Map<String, Object>> paramMap) {
        Set<Long> requestBillIdSet = new HashSet<>(paramMap.size());
        for(Map<String, Object> map : paramMap) {
            // Bill ids go into a set so each bill is loaded once even when several entries share
            // it.
            requestBillIdSet.add((Long)map.get("billId"));
        }
        DynamicObject[] requestBillArray =
                BusinessDataServiceHelper.load(requestBillIdSet.toArray(),
                        MetadataServiceHelper.getDataEntityType(billName));
        Map<Object, DynamicObject> requestBillMap = new HashMap<>(requestBillArray.length);
        for(DynamicObject requestBill : requestBillArray) {
            // Keyed by primary key; a bill that was not loaded is missing, and its entries get a
            // null bill in their context.
            requestBillMap.put(requestBill.getPkValue(), requestBill);
        }
        return requestBillMap;
    }

    /**
     * 检查参数是否合法
     *
     * @return 不能预留时返回true，错误信息写入result
     */
    private static boolean checkCanNotReserve(String balNumber, String billName,
            List<Map<String, Object>> paramMap,
            InventorySearchResult result, List<String> filedList, ColsMap billColMap, ColsMap balColMap) {
        // The checks run in order, and the first failure returns with one message only.
        if(paramMap == null || paramMap.size() == 0) {
            result.setSuccess(false);
            result.setErrMsg("No paramMap. ");
            return true;
        }
        if(balColMap == null) {
            result.setSuccess(false);
            result.setErrMsg("No supply bill field map: " + balNumber);
            return true;
        }
        if(billColMap == null) {
            result.setSuccess(false);
            result.setErrMsg("No request bill field map: " + billName);
            return true;
        }
        int i = 0;
        // 检查参数
        boolean isError = false;
        StringBuilder fieldSb = new StringBuilder();
        for(Map<String, Object> param : paramMap) {
            // The row header is added for every row, so a missing field in row 1 gives " Row 0
            // Lost field: Row 1 Lost field:qty,". Rows are numbered from zero.
            fieldSb.append(" Row ").append(i).append(" Lost field:");
            for(String fieldName : filedList) {
                if(param.get(fieldName) == null) {
                    fieldSb.append(fieldName).append(",");
                    isError = true;
                }
            }
            i++;
        }
        // The collected text is used only when at least one field was missing.
        if(isError) {
            result.setSuccess(false);
            result.setErrMsg(fieldSb.toString());
            return true;
        }
        return false;
    }

    /**
     * 预增服务
     *
     * @param balNumber:供应单据标识，在cols_map中定义的供应单据
     * @param billName:需求单据标识，在cos_request_map中定义的需求单据
     * @param isAggregate:是否向汇总表预留。true：向汇总表预留；false：向明细表预留。如果启用汇总表，则必须向汇总表预留，即该参数无意义
     * @param paramMap:预留参数列表,参数字段如下（必填）： 标准需求单的单据Id：billId，分录Id：billEntryId，分录序号：billEntrySeq, 供应ID：invId, 供应分录ID：invEntryId,
     *            基本单位数量：baseQty, 销售单位数量：qty，辅助单位数量：qty2nd，核算组织：org，物料：material，是否试预留：isPredict
     */
    public static String reserveBatchFree(String balNumber, String billName, boolean isAggregate,
        List<Map<String, Object>> paramMap) {

        // Runs without its own TXHandle, so records already saved stay saved if a later step of
        // the caller fails.
        return SerializationUtils.toJsonString(reserveBatchNoScheme(balNumber, billName, isAggregate, paramMap));
    }

    /**
     * 预增服务-带事务
     */
    public static String reserveBatchFreeHaveTrans(String balNumber, String billName, boolean isAggregate,
        List<Map<String, Object>> paramMap) {
        InventorySearchResult reserveResult = new InventorySearchResult();
        try (TXHandle tx = TX.requiresNew("MpsReserveService-reserveBatchFreeHaveTrans")) {
            try {
                reserveResult  = reserveBatchNoScheme(balNumber, billName, isAggregate, paramMap);
                // An unsuccessful result is turned into an exception so the handle is marked for
                // rollback.
                if(!reserveResult.isSuccess()){
                    throw new KDBizException(reserveResult.getErrMsg());
                }
            } catch (Exception ex) {
                tx.markRollback();
                reserveResult.setSuccess(false);
                // The error is always returned inside the JSON result; this method does not throw.
                reserveResult.setErrMsg(ex.getMessage());
            }
        }
        return SerializationUtils.toJsonString(reserveResult);
    }
    /**
     * 记录释放操作
     */
    public static DynamicObject buildReleaseOpRecord(String billName, String ids, String opType) {
        try (TXHandle tx = TX.requiresNew("buildReleaseOpRecord")) {
            try {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject("msmod_release_op");
                long userId = RequestContext.get().getCurrUserId();
                Date date = new Date();
                record.set("creater", userId);
                record.set("createdate", date);
                // Starts as INIT; reservePollingTask later reads rows older than the previous
                // whole hour and rolls them back by optype.
                record.set("opstatus", "INIT");
                record.set("billname", billName);
                // ids is kept as the JSON id string, which the rollback methods parse with Long[].
                record.set("idlist_tag", ids);
                record.set("optype", opType);
                // Saved in its own TXHandle, so the operation row persists even if the caller's
                // work fails afterwards.
                SaveServiceHelper.save(new DynamicObject[] {record});
                return record;
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * 删除解除操作记录
     */
    public static void deleteReleaseOpRecord(long recordId) {
        try (TXHandle tx = TX.requiresNew("deleteReleaseOpRecord")) {
            try {
                QFilter qFilter = new QFilter("id", "=", recordId);
                DeleteServiceHelper.delete("msmod_release_op", qFilter.toArray());
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * 预留释放回退：根据未删除的释放记录回改预留记录的数量，并删除释放操作记录
     */
    public static void releaseReserveRollBack(long recordId, String billName, String ids) {
        logger.info("reserveReleaseByBill===releaseReserveRollBack==begin==");
        try (TXHandle tx = TX.requiresNew("releaseReserveRollBack")) {
            try {
                // The ids field is a JSON array of longs, as written by buildReleaseOpRecord.
                List<Object> idArrList = Arrays.asList(JSON.parseObject(ids, Long[].class));

                // 根据已有预留释放记录，更新预留记录
                ReserveRecordHandler.releaseReserveRollBackQty(matchUnReleaseRecord(idArrList, billName));
                // 删除记录
                QFilter qFilter = new QFilter("id", "=", recordId);
                DeleteServiceHelper.delete("msmod_release_op", qFilter.toArray());
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * 预留快照回滚
     * @param recordId 释放操作记录ID
     * @param ids 单据ID列表（JSON）
     */
    public static void unReleaseReserveRollBack(long recordId, String ids) {
        try (TXHandle tx = TX.requiresNew("unReleaseReserveRollBack")) {
            try {
                Long[] idArr = JSON.parseObject(ids, Long[].class);
                // 解除时，释放预留操作记录已删除
                QFilter releaseFilter = new QFilter("billid", "in", idArr);
                releaseFilter = releaseFilter.and("deletestatus", "=", "1");
                DynamicObjectCollection releaseCol =
                        QueryServiceHelper.query("msmod_release_record",
                                "id,reserve_record,base_qty,qty,qty2nd", releaseFilter.toArray(), null);
                // 回改预留记录数量使用的批量SQL参数
                List<Object[]> recordParamList = new ArrayList<>(releaseCol.size());
                // 恢复逻辑删除标识
                List<Object[]> paramList = new ArrayList<>(releaseCol.size());
                // 按预留记录汇总的释放数量
                Map<Long, Object[]> releaseQtyMap = new HashMap<>(releaseCol.size());
                for(int i = 0; i < releaseCol.size(); i++) {
                    DynamicObject release = releaseCol.get(i);
                    // Parameter order (base, unit, second quantity, record id) matches the
                    // placeholders of reserveRecordSql.
                    Object[] param = new Object[] {release.getBigDecimal("base_qty"),
                            release.getBigDecimal("qty"), release.getBigDecimal("qty2nd"),
                            release.getLong("reserve_record")};
                    recordParamList.add(param);
                    paramList.add(new Object[] {release.getLong("id")});
                    long reserveRecordId = release.getLong("reserve_record");
                    Object[] qtyObj = releaseQtyMap.get(reserveRecordId);
                    if(qtyObj == null) {
                        // A copy, so adding later releases to the total leaves this SQL
                        // parameter as it is.
                        qtyObj = param.clone();
                    } else {
                        qtyObj[0] = ((BigDecimal)qtyObj[0]).add(release.getBigDecimal("base_qty"));
                        qtyObj[1] = ((BigDecimal)qtyObj[1]).add(release.getBigDecimal("qty"));
                        qtyObj[2] = ((BigDecimal)qtyObj[2]).add(release.getBigDecimal("qty2nd"));
                    }
                    releaseQtyMap.put(reserveRecordId, qtyObj);
                }
                // 逻辑删除时，应该更新释放记录，释放记录的逻辑删除标识，和更新预留记录的数量
                if(recordParamList.size() > 0) {
                    String reserveRecordSql =
                            "update t_msmod_reserverecord set f_base_qty = f_base_qty - ?,f_qty = f_qty - ?,f_qty2nd = f_qty2nd - ? where fid=?";
                    // Subtracts each release's quantities again; the rows are sorted by the helper
                    // before the batch runs.
                    DB.executeBatch(scmRoute, reserveRecordSql,
                            BalanceHelper.sortSqlParamList(recordParamList));
                    // Example: release records of 4 and 1 on reservation record 9 give a total of
                    // 5, so record 9 is sent below with base_qty -5.
                    DynamicObject[] col = BusinessDataServiceHelper.load(releaseQtyMap.keySet().toArray(),
                            EntityMetadataCache.getDataEntityType("msmod_reserve_record"));
                    List<DynamicObject> reserveRecordList = new ArrayList<>(col.length);
                    for(DynamicObject obj : col) {
                        if(releaseQtyMap.get(obj.getLong("id")) == null) {
                            continue;
                        }
                        Object[] qtyObj = releaseQtyMap.get(obj.getLong("id"));
                        obj.set("base_qty", ((BigDecimal)qtyObj[0]).negate());
                        obj.set("qty", ((BigDecimal)qtyObj[1]).negate());
                        obj.set("qty2nd", ((BigDecimal)qtyObj[2]).negate());
                        // bal_obj and reserve_scheme are replaced by the supply number and the
                        // scheme id before the objects go to releaseReserveRecord.
                        obj.set("bal_obj", obj.getDynamicObject("bal_obj").getString("number"));
                        obj.set("reserve_scheme", obj.getDynamicObject("reserve_scheme").getLong("id"));
                        reserveRecordList.add(obj);
                    }
                    ReserveRecordHandler.releaseReserveRecord(reserveRecordList);
                    // Clears the logical delete mark, so the release records count as active
                    // again.
                    String updateSql =
                            "update t_msmod_release_record set fdeletestatus ='0' where fid =?";
                    DB.executeBatch(scmRoute, updateSql, BalanceHelper.sortSqlParamList(paramList));
                }
                // 删除记录
                QFilter qFilter = new QFilter("id", "=", recordId);
                DeleteServiceHelper.delete("msmod_release_op", qFilter.toArray());
            } catch(Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }

    }

    /**
     * 不自动预留操作的回滚：按单据删除预留记录，并删除释放操作记录
     *
     * @param recordId 释放操作记录ID
     * @param ids 单据ID列表（JSON）
     */
    public static void releaseByUnAutoReserve(long recordId, String ids) {
        // 按照单据批量删除预留记录
        try (TXHandle tx = TX.requiresNew("releaseByUnAutoReserve")) {
            try {
                Long[] idArr = JSON.parseObject(ids, Long[].class);
                // A null or empty id list skips the removal, but the operation row is still
                // deleted.
                if (idArr != null && idArr.length > 0) {
                    ReserveRecordHandler.batchReserveRemoveByBillId(new HashSet<>(Arrays.asList(idArr)));
                }
                QFilter qFilter = new QFilter("id", "=", recordId);
                DeleteServiceHelper.delete("msmod_release_op", qFilter.toArray());
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * 删除已逻辑删除的释放记录数据
     * @param ids 单据ID列表（JSON）
     */
    public static void deleteUnReleaseData(String ids){
        try(TXHandle tx = TX.requiresNew("unReleaseReserveRollBack")){
            try {
                Long[] idArr = JSON.parseObject(ids, Long[].class);
                // 解除时，释放预留操作记录已删除
                QFilter qFilter= new QFilter("billid","in",idArr);
                // Only release records logically deleted for these bills are physically removed.
                qFilter.and("deletestatus","=","1");
                DeleteServiceHelper.delete("msmod_release_record", qFilter.toArray());
            }catch(Exception ex){
                tx.markRollback();
                throw ex;
            }
        }
    }

    public static void reservePollingTask() {
        try(TraceSpan ruleSpan = Tracer.create("ReserveService", "reservePollingTask")) {
            // High-hot tasks run before the timed rollback of pending operations.
            AutoTaskHelper.dealHighHotTask();
            // 根据当前时间，处理上一个整点之前未处理的释放解除操作
            Calendar cal = Calendar.getInstance();// 使用日历类
            cal.setTime(new Date());// 设置当前日期
            // Example: at 14:25 the cutoff is 13:00, so only operation rows created before 13:00
            // are rolled back.
            cal.add(Calendar.HOUR_OF_DAY, -1);// 时间减一个小时
            cal.set(Calendar.MINUTE,0);
            cal.set(Calendar.SECOND,0);
            cal.set(Calendar.MILLISECOND,0);
            QFilter qFilter = new QFilter("createdate", "<", cal.getTime());
            // 一个小时前的释放解除操作数据
            DynamicObjectCollection opObjList =
                    QueryServiceHelper.query("msmod_release_op", "id,optype,idlist_tag,billname", qFilter.toArray());
            // Rows are handled one at a time, each in its own TXHandle; an exception ends the loop
            // and the cleanup below.
            for(DynamicObject op : opObjList) {
                long recordId = op.getLong("id");
                String opType = op.getString("optype");
                // Rows with no operation type are left as they are.
                if (StringUtils.isEmpty(opType)) {
                    continue;
                }
                // 解除操作记录数据的释放预留服务执行操作
                switch(opType) {
                    case "RELEASE":// 释放回滚
                        releaseReserveRollBack(recordId, op.getString("billname"),op.getString("idlist_tag"));
                        break;
                    case "UNRELEASE":// 反预留回滚
                        unReleaseReserveRollBack(recordId, op.getString("idlist_tag"));
                        break;

                    case "UNAUTORE":// 不自动预留回滚
                        releaseByUnAutoReserve(recordId, op.getString("idlist_tag"));
                        break;
                }
            }
            // 删除超过一小时的解除记录的数据
            QFilter releaseFilter = new QFilter("createdate", "<", cal.getTime());
            DynamicObjectCollection releaseList = QueryServiceHelper.query("msmod_release_op", "id,idlist_tag", releaseFilter.toArray());
            if(releaseList.size() > 0 ){
                List<Long> ids = new ArrayList<>(releaseList.size());
                for(int i = 0 ;i < releaseList.size(); i++){
                    DynamicObject release = releaseList.get(i);
                    // A null id list is skipped; the other bills' ids are gathered into one list.
                    Long[] billIds = JSON.parseObject(release.getString("idlist_tag"), Long[].class);
                    if (billIds != null) {
                        ids.addAll(Arrays.asList(billIds));
                    }
                }
                // The bill ids the op rows list are passed to deleteUnReleaseData, which filters
                // release records by billid.
                deleteUnReleaseData(JSON.toJSONString(ids));
            }
        }
    }

    public static String checkBOTPExitReserveRecord(String billName, long billId) {
        // Delegates the check for existing reservation records on this bill; a null return is read
        // by dealAuToReserve as no conflict.
        return ReserveHelper.checkBOTPExitReserveRecord(billName, billId);
    }

    public static Set<Long> filterNoBOTPReserveBill(String billName, Set<Long> billIdSet){
        // Delegates the filtering of the bill id set to ReserveHelper.
        return  ReserveHelper.filterNoBOTPReserveBill(billName, billIdSet);
    }
}
