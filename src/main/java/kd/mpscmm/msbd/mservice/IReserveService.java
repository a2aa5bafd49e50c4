package kd.mpscmm.msbd.mservice;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.mservice.InventorySearchResult;

/**
 * Service contract for reservation records: creating, releasing, replacing and removing them, plus
 * inventory availability lookups. The implementation shown holds no state and forwards every call
 * to static helpers, so behaviour on null or empty input is set by those helpers, not here.
 */
public interface IReserveService {
    /**
     * 根据需求单构建预留记录
     * 
     * @param originalRequestBill
     * @return
     */
    BillReserveResult reserveByBill(DynamicObject originalRequestBill);

    /**
     * 根据需求单构建预留记录
     * 
     * @param originalRequestBillList
     * @return
     */
    String reserveByBills(List<DynamicObject> originalRequestBillList);

    /**
     * 创建预留记录
     * 
     * @param records
     */
    void createReserveRecord(Collection<DynamicObject> records);

    /**
     * 反写已领数量
     * 
     * @param releaseDatas
     */
    void reserveReleaseQty(List<DynamicObject> releaseDatas);

    /**
     * 批量反写已领数量
     * 
     * @param params
     */
    void reserveReleaseBatch(Collection<Map<String, Object>> params);

    /**
     * 批量反写已领数量、反审核
     *
     * @param params
     */
    void unDoReserveReleaseBatch(Collection<Map<String, Object>> params);

    /**
     * 删除预留记录
     * 
     * @param billId      单据
     * @param billEntryId 单据分录

     */
    void reserveRemove(Object billId, Object billEntryId);

    /**
     * 预留接口
     * 
     * @param stdRequestBill
     * @return
     */
    BillReserveResult reserve(DynamicObject stdRequestBill);

    /**
     * 按仓库列表进行预留
     *
     * @param stdRequestBill
     * @param warehouseList
     * @param warehouseBillColumnName
     * @return
     */
    BillReserveResult reserveWithWarehouseList(DynamicObject stdRequestBill, List<Object> warehouseList,
        String warehouseBillColumnName);

    /**
     * 批量预留 多单据 多分录
     * 
     * @param mainBills 预留标准单据
     * @return 预留结果
     */
    List<BillReserveResult> reserveBills(Collection<DynamicObject> mainBills);

    /**
     * 批量预留 多单据 多分录
     * 
     * @param params
     * @return
     */
    String reserveBatch(Collection<Map<String, Object>> params);

    /**
     * 扣减预留
     * 
     * @param stdRequestBill
     */
    void subtractReserved(DynamicObject stdRequestBill);

    /**
     * 生产领料和销售发货反写释放预留信息
     * 
     * @param billName
     * @param ids
     * @return
     */
    OperationResult doAuditReleaseReserve(String billName, String ids, String opName);

    /**
     * Same operation without an opName. The implementation routes it to a different helper method
     * than the three-argument form, so the two are not simply an overload with a default.
     */
    OperationResult doAuditReleaseReserve(String billName, String ids);

    /**
     * 关闭、手工关闭、收回预留
     * 
     * @param billName     释放预留的单据列表
     * @param ids          单据ID
     * @param opName       操作名称
     */
    OperationResult terminalReleaseReserve(String billName, List<Object> ids, String opName);

    /**
     * Deprecated. The implementation forwards this two-argument form unchanged, not through the
     * null-opName path the longer overloads use.
     */
    @Deprecated
    OperationResult UnAuditUnReleaseReserve(String billName, String ids);

    /**
     * Deprecated. The implementation passes a null opName to the four-argument helper.
     */
    @Deprecated
    OperationResult UnAuditUnReleaseReserve(String billName, String ids, boolean checkNegative);

    /**
     * Deprecated. Full form; the shorter overloads feed into this helper with opName set to null.
     */
    @Deprecated
    OperationResult UnAuditUnReleaseReserve(String billName, String ids, boolean checkNegative, String opName);

    /**
     * Returns reservation records matched to the given ids for the named bill, for use before an
     * unrelease step.
     */
    List<DynamicObject> matchUnReleaseRecord(List<Object> idArrList, String billName);

    /**
     * The implementation passes opName straight through; the two-argument overload sends null in
     * its place.
     */
    void unAutoReserve(String billName, List<Object> ids, String opName);

    /**
     * Variant that also names a single reservation record by recordId.
     */
    void unAutoReserve(Long recordId, String billName, List<Object> ids, String opName);

    /**
     * Equivalent to the three-argument form with a null opName.
     */
    void unAutoReserve(String billName, List<Object> ids);

    /**
     * Removes reservation records by their own record ids, not by bill ids.
     */
    void removeReserveRecordByRecordId(List<Object> ids);

    /**
     * Auto-reserves bills looked up by id; compare the overloads that take loaded bill objects.
     */
    OperationResult autoReserveByIds(String billName, List<Object> ids);

    OperationResult autoReserveByDynamicObject(String billName, DynamicObject requestBill);

    /**
     * The implementation forwards to the helper's generic autoReserve, not to a method named after
     * the array form.
     */
    OperationResult autoReserveByDynamicArray(String billName, DynamicObject[] requestBill);

    /**
     * isFromListForm and opName are forwarded unchanged; their meaning is set by the helper.
     */
    OperationResult dealAuToReserve(String billName, DynamicObject[] operatorRequestBills, boolean isFromListForm,
        String opName);

    // 替换预留
    void reserveReplace(String billName, List<Object> idArr);

    /**
     * 手工预留后处理信息回写服务
     */
    OperationResult doManualReserveService(String billName, String ids, String billRowPks, IFormView formView);

    /**
     * 定时自动释放预留记录任务
     */
    void autoReleaseReserveRecord();

    /**
     * 判断QFilter是否含有检查项
     * 
     * @return List<String> 含有的检查项
     */
    List<String> checkDimRange(List<QFilter> qFilters);

    // 库存可用查询
    /**
     * 
     * @param billName 单据标识
     * @param params   条件
     * @return 可用库存
     */
    String getInventoryAvbQty(String billName, Map<String, Object> params);

    /**
     * Object-returning counterpart of getInventoryAvbQty, which returns a String.
     */
    InventorySearchResult getInvAvbQty(String billName, Map<String, Object> params);

    /**
     * The parameter is named billNumber here and billName in the String variant; both are passed
     * through the same way.
     */
    InventorySearchResult getInvQtyByBal(String billNumber, Map<String, Object> params);

    /**
     * 预留直接扣减预留数量
     * 
     * @param billName
     * @param params
     * @return
     */
    String getInvQtyStrByBal(String billName, Map<String, Object> params);

    /**
     * 
     * @param billName 标准需求单据标识
     * @param fIds     主键集合
     * @return
     */
    String getReserveRecord(String billName, Map<Long, Set<Long>> fIds);

    /**
     * 根据源单id集合删除预留记录
     * 
     * @param billName 标准需求单据标识
     * @param fIds     主键集合
     */
    void reserveRemoveBySourceObj(String billName, Map<Long, Set<Long>> fIds);

    /**
     * 预留替换-领用
     *
     * @param paramCol
     */
    void reserveReplaceInter(List<Map<String, Object>> paramCol);


    /**
     * 预留替换-反领用
     *
     * @param paramCol
     */
    void reserveUnReplaceInter(List<Map<String, Object>> paramCol);

    /**
     * The aggregation methods below take no arguments and forward directly to static helper state.
     */
    boolean getAggregate();

    boolean aggregateInit();

    Map<String, Boolean> totalAggQty();

    Map<String, String> controLevel();

    Map<String, String> colsMap();

    Map<String, String> colsBillMap();

    List<String> getAggregateField();
    // 方案查询
    /**
     * 
     * @param billName 标准需求单据标识
     * @param billId   方案
     * @return
     */
    List<ComboItem> getEffectiveSchemeItem(String billName, long billId);

    /**
     * 预留可以进行替换任务
     * 
     * @param serviceName：定义服务接口的全名
     * @param billName：单据标识
     * @param idSet：单据ID列表
     * @param opName：操作类型，
     *     operateNO：保留表单对应上游操作，
     *     DOC_ADDITEM:附属单据添加，
     *     PARTREFUND:部分退货，
     *     BIZFINISH:业务完结，REFUND:反审核、退货，
     *     OP_AUDIT:审核，OP_UNAUDIT:反审核
     */
    Set<Object> getReserveReplaceRealIdSet(String serviceName, String billName, Set<Object> idSet, String opName);

    // 轮询定时扫描释放预留数据
    void reserveReplacePollingTask();

    // 生成替换预留任务
    void dealReserveReplace(String billName, Set<Object> replaceIdSet);

    // 替换预留失败的回滚操作
    void reserveReplaceRollBack(String billName, Set<Object> rollBackIdSet);

    // 取消替换预留任务
    void dealUnReserveReplace(String billName, Set<Object> replaceIdSet);

    // 取消替换预留失败的回滚操作
    void unReserveReplaceRollBack(String billName, Set<Object> rollBackIdSet);

    /**
     * 
     * @param billName 标准需求单据标识
     * @return
     */
    String reserveBatchFree(String billName, String entryName, boolean isAggregate, List<Map<String, Object>> paramMap);

    /**
     * Result-object counterpart of reserveBatchFree.
     */
    InventorySearchResult reserveBatchNoScheme(String billName, String fEntryName, boolean isAggregate,
        List<Map<String, Object>> paramMap);

    /**
     * 构造预留释放记录
     */
    DynamicObject buildReleaseOpRecord(String billName, String billRowPks, String opType);

    /**
     * 删除预留释放记录及其子记录
     */
    void deleteReleaseOpRecord(long releaseOpRecordId);

    /**
     * 释放预留回滚接口
     */
    void releaseReserveRollBack(long releaseOpRecordId, String billName, String billRowPks);

    // 反释放预留记录回滚
    /**
     * 反释放预留记录回滚
     */
    void unReleaseReserveRollBack(long unReleaseOpRecordId, String ids);

    // 物理删除反释放预留记录
    /**
     * 物理删除反释放预留记录
     */
    void deleteUnReleaseData(String ids);

    /**
     * Same signature as reserveBatchFree; it forwards to a separate helper method.
     */
    String reserveBatchFreeHaveTrans(String billName, String entryName, boolean isAggregate, List<Map<String, Object>> paramMap);

    /**
     * 用于判断是否触发预留替换服务
     */
    String checkBOTPExitReserveRecord(String targetBillName, long curId);

    /**
     * Returns the subset of curIdSet chosen by the helper; the caller's set is passed through as
     * given.
     */
    Set<Long> filterNoBOTPReserveBill(String targetBillName, Set<Long> curIdSet);

    /**
     * 需求触达的自动预留接口
     */
    List<BillReserveResult> autoReservePredict(String billName, DynamicObject[] requestBillList);

    /**
     * 需求触达的自动预留接口
     */
    String autoReservePredictStr(String billName, DynamicObject[] requestBillList);
}
