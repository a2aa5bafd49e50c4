/*
 * Each interface call is handed to a static method, mostly on ReserveService. The
 * replacement-reserve calls go to ReserveReplaceService, and the scheduled release goes to
 * AutoTaskHelper. The class has no fields, so results and side effects come only from the
 * arguments and the static targets. Most methods pass their arguments through unchanged and return
 * the target's result as is. The exceptions are a few overloads that add a null operation name, a
 * few methods whose target has a different name, and the polling task, which runs two jobs in a
 * fixed order.
 */
package kd.mpscmm.msbd.mservice.impl;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.mservice.IReserveService;
import kd.mpscmm.msbd.reserve.business.helper.AutoTaskHelper;
import kd.mpscmm.msbd.reserve.business.replace.ReserveReplaceService;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.mservice.InventorySearchResult;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;

/**
 * With no instance state, any number of instances behave the same. Keeping a method's behaviour
 * means keeping its static target and the order of its arguments.
 */
public class ReserveServiceImpl implements IReserveService {
    @Override
    public BillReserveResult reserveByBill(DynamicObject originalRequestBill) {
        // The single-bill result object comes straight from ReserveService; no list or string
        // conversion happens here.
        return ReserveService.reserveByBill(originalRequestBill);
    }

    @Override
    public OperationResult UnAuditUnReleaseReserve(String billName, String ids, boolean checkNegative, String opName) {
        // The four-argument form is the full one. The shorter UnAuditUnReleaseReserve overloads in
        // this class either fill in a null opName or call a different static overload.
        return ReserveService.UnAuditUnReleaseReserve(billName, ids, checkNegative, opName);
    }

    @Override
    public OperationResult UnAuditUnReleaseReserve(String billName, String ids, boolean checkNegative) {
        // The missing operation name is supplied as null. This call therefore reaches the same
        // static method as the four-argument overload, with opName absent.
        return ReserveService.UnAuditUnReleaseReserve(billName, ids, checkNegative, null);
    }

    @Override
    public String reserveByBills(List<DynamicObject> originalRequestBillList) {
        // Unlike reserveByBill, this batch form returns a String from the static target rather
        // than a result object.
        return ReserveService.reserveByBills(originalRequestBillList);
    }

    @Override
    public void createReserveRecord(Collection<DynamicObject> records) {
        ReserveService.createReserveRecord(records);
    }

    @Override
    public void reserveReleaseQty(List<DynamicObject> releaseDatas) {
        ReserveService.reserveReleaseQty(releaseDatas);
    }

    @Override
    public void reserveReleaseBatch(Collection<Map<String, Object>> params) {
        ReserveService.reserveReleaseBatch(params);
    }

    @Override
    public void unDoReserveReleaseBatch(Collection<Map<String, Object>> params) {
        ReserveService.unDoReserveReleaseBatch(params);
    }

    @Override
    public void reserveRemove(Object billId, Object billEntryId) {
        // Both identifiers are forwarded as untyped Objects, so their conversion to keys happens
        // in the static method.
        ReserveService.reserveRemove(billId, billEntryId);

    }

    @Override
    public BillReserveResult reserve(DynamicObject stdRequestBill) {
        return ReserveService.reserve(stdRequestBill);
    }

    @Override
    public BillReserveResult reserveWithWarehouseList(DynamicObject stdRequestBill, List<Object> warehouseList, String warehouseBillColumnName) {
        // The warehouse list and the bill column name go through in the same order the interface
        // declares them.
        return ReserveService.reserveWithWarehouseList(stdRequestBill, warehouseList, warehouseBillColumnName);
    }

    @Override
    public List<BillReserveResult> reserveBills(Collection<DynamicObject> requestBills) {
        // The parameter is named requestBills here and mainBills in the interface. The collection
        // reaches ReserveService.reserveBills unchanged either way.
        return ReserveService.reserveBills(requestBills);
    }

    @Override
    public String reserveBatch(Collection<Map<String, Object>> params) {
        // The map-based batch returns a String produced by ReserveService, while reserveBills
        // returns result objects.
        return ReserveService.reserveBatch(params);

    }

    @Override
    public void subtractReserved(DynamicObject stdRequestBill) {
        ReserveService.subtractReserved(stdRequestBill);
    }

    @Override
    public OperationResult doAuditReleaseReserve(String billName, String ids, String opName) {
        // The three-argument overload goes to ReserveService.doAuditReleaseReserveOp, not to a
        // same-named overload. Renaming or merging either static method changes which code path a
        // caller with an opName reaches.
        return ReserveService.doAuditReleaseReserveOp(billName, ids, opName);
    }

    @Override
    public OperationResult doAuditReleaseReserve(String billName, String ids) {
        // Without an opName, the call goes to ReserveService.doAuditReleaseReserve, a different
        // static method from the one the three-argument overload uses.
        return ReserveService.doAuditReleaseReserve(billName, ids);
    }

    @Override
    public OperationResult terminalReleaseReserve(String billName, List<Object> ids, String opName) {
        return ReserveService.terminalReleaseReserve(billName, ids, opName);
    }

    @Override
    public OperationResult UnAuditUnReleaseReserve(String billName, String ids) {
        // This two-argument overload calls ReserveService's own two-argument
        // UnAuditUnReleaseReserve. It does not pass null into the four-argument form the way the
        // three-argument overload does.
        return ReserveService.UnAuditUnReleaseReserve(billName, ids);
    }

    @Override
    public List<DynamicObject> matchUnReleaseRecord(List<Object> idArrList, String billName) {
        return ReserveService.matchUnReleaseRecord(idArrList, billName);
    }

    @Override
    public void unAutoReserve(String billName, List<Object> ids, String opName) {
        ReserveService.unAutoReserve(billName, ids, opName);
    }

    @Override
    public void unAutoReserve(Long recordId, String billName, List<Object> ids, String opName) {
        // The recordId overload forwards recordId as the first argument, ahead of billName, ids
        // and opName.
        ReserveService.unAutoReserve(recordId, billName, ids, opName);
    }

    @Override
    public void unAutoReserve(String billName, List<Object> ids) {
        // The short form supplies a null opName to the three-argument static unAutoReserve, so
        // both interface overloads meet at one static method.
        ReserveService.unAutoReserve(billName, ids, null);
    }

    @Override
    public void removeReserveRecordByRecordId(List<Object> ids) {
        // Removal here is keyed by reserve record ids, unlike reserveRemove, which takes a bill id
        // and an entry id.
        ReserveService.removeReserveRecordByRecordId(ids);
    }

    @Override
    public OperationResult autoReserveByIds(String billName, List<Object> ids) {
        return ReserveService.autoReserveByIds(billName, ids);
    }

    @Override
    public OperationResult autoReserveByDynamicObject(String billName, DynamicObject requestBill) {
        return ReserveService.autoReserveByDynamicObject(billName, requestBill);
    }

    @Override
    public OperationResult autoReserveByDynamicArray(String billName, DynamicObject[] requestBill) {
        // The array form goes to ReserveService.autoReserve; there is no static method named after
        // this interface method.
        return ReserveService.autoReserve(billName, requestBill);
    }

    @Override
    public OperationResult dealAuToReserve(String billName, DynamicObject[] operatorRequestBills, boolean isFromListForm,
        String opName) {
        // isFromListForm and opName pass through unchanged.
        return ReserveService.dealAuToReserve(billName, operatorRequestBills, isFromListForm, opName);
    }

    @Override
    public void reserveReplace(String billName, List<Object> idArr) {
        ReserveService.reserveReplace(billName, idArr);
    }

    @Override
    public OperationResult doManualReserveService(String billName, String ids, String billRowPks, IFormView formView) {
        // The form view is passed along with the id strings, so the static target can work with
        // the calling form.
        return ReserveService.doManualReserveService(billName, ids, billRowPks, formView);
    }

    @Override
    public void autoReleaseReserveRecord() {
        // The scheduled release is the only call routed to AutoTaskHelper rather than to a reserve
        // service class.
        AutoTaskHelper.autoReleaseReserveRecord();
    }

    @Override
    public List<String> checkDimRange(List<QFilter> qFilters) {
        return ReserveService.checkDimRange(qFilters);
    }

    @Override
    public String getInventoryAvbQty(String billName, Map<String, Object> params) {
        // The String form and getInvAvbQty take the same parameters but call separate static
        // methods, one returning text and the other InventorySearchResult.
        return ReserveService.getInventoryAvbQty(billName, params);
    }

    @Override
    public InventorySearchResult getInvAvbQty(String billName, Map<String, Object> params){
        return ReserveService.getInvAvbQty(billName, params);
    }

    @Override
    public InventorySearchResult getInvQtyByBal(String billNumber, Map<String, Object> params){
        // The parameter here is called billNumber while the sibling methods use billName. The
        // value reaches the static method unchanged.
        return ReserveService.getInvQtyByBal(billNumber, params);
    }

    @Override
    public String getInvQtyStrByBal(String billName, Map<String, Object> params) {
        return ReserveService.getInvQtyStrByBal(billName, params);
    }

    @Override
    public String getReserveRecord(String billName, Map<Long, Set<Long>> fIds) {
        // The map is keyed by Long, with each key holding a set of Long ids; it is forwarded as
        // is.
        return ReserveService.getReserveRecord(billName, fIds);
    }

    @Override
    public void reserveRemoveBySourceObj(String billName, Map<Long, Set<Long>> fIds) {
        ReserveService.reserveRemoveBySourceObj(billName, fIds);
    }

    @Override
    public void reserveReplaceInter(List<Map<String, Object>> paramCol) {
        // The replace and un-replace calls each take a list of parameter maps and map one-to-one
        // to static methods of the same names.
        ReserveService.reserveReplaceInter(paramCol);
    }

    @Override
    public void reserveUnReplaceInter(List<Map<String, Object>> paramCol) {
        ReserveService.reserveUnReplaceInter(paramCol);
    }

    @Override
    public boolean getAggregate() {
        // Each of the aggregation accessors from here on takes no arguments and returns whatever
        // ReserveService reports at call time; nothing is cached in this class.
        return ReserveService.getAggregate();
    }

    @Override
    public boolean aggregateInit() {
        return ReserveService.aggregateInit();
    }

    @Override
    public Map<String, Boolean> totalAggQty() {
        return ReserveService.totalAggQty();
    }

    @Override
    public Map<String, String> controLevel() {
        return ReserveService.controLevel();
    }

    @Override
    public Map<String, String> colsMap() {
        return ReserveService.colsMap();
    }

    @Override
    public Map<String, String> colsBillMap() {
        return ReserveService.colsBillMap();
    }

    @Override
    public List<String> getAggregateField() {return ReserveService.getAggregateField();}

    @Override
    public List<ComboItem> getEffectiveSchemeItem(String billName, long billId) {
        // The bill id is a primitive long, so a null value cannot be passed through this method.
        return ReserveService.getEffectiveSchemeItem(billName, billId);
    }

    @Override
    public Set<Object> getReserveReplaceRealIdSet(String serviceName, String billName, Set<Object> idSet, String opName) {
        // The replacement calls (id resolution, task creation, rollback and undo) all go to
        // ReserveReplaceService.
        return ReserveReplaceService.getReserveReplaceRealIdSet(serviceName, billName, idSet, opName);
    }

    @Override
    public void reserveReplacePollingTask() {
        // The replacement polling runs first. If it throws, the general reserve polling on the
        // next line does not run for that invocation.
        ReserveReplaceService.reserveReplacePollingTask();
        // The general reserve polling task runs second, in the same invocation.
        ReserveService.reservePollingTask();
    }

    @Override
    public void dealReserveReplace(String billName, Set<Object> replaceIdSet) {
        ReserveReplaceService.dealReserveReplace(billName, replaceIdSet);
    }

    @Override
    public void reserveReplaceRollBack(String billName, Set<Object> rollBackIdSet) {
        ReserveReplaceService.reserveReplaceRollBack(billName, rollBackIdSet);
    }

    @Override
    public void dealUnReserveReplace(String billName, Set<Object> replaceIdSet) {
        ReserveReplaceService.dealUnReserveReplace(billName, replaceIdSet);
    }

    @Override
    public void unReserveReplaceRollBack(String billName, Set<Object> rollBackIdSet) {
        ReserveReplaceService.unReserveReplaceRollBack(billName, rollBackIdSet);
    }

    @Override
    public String reserveBatchFree(String billName, String entryName, boolean isAggregate, List<Map<String, Object>> params) {
        // The free, no-scheme and have-trans batch variants take the same four arguments but go to
        // different static methods.
        return ReserveService.reserveBatchFree(billName, entryName, isAggregate, params);
    }

    @Override
    public InventorySearchResult reserveBatchNoScheme(String billName, String entryName, boolean isAggregate, List<Map<String, Object>> params) {
        return ReserveService.reserveBatchNoScheme(billName, entryName, isAggregate, params);
    }

    /**
     * 构造预留后释放记录
     */
    @Override
    public DynamicObject buildReleaseOpRecord(String billName, String billRowPks, String opType) {
        // The release operation record is built by the static method and returned without change.
        return ReserveService. buildReleaseOpRecord(billName, billRowPks, opType);
    }

    /**
     * 删除预留释放记录及其子记录
     */
    @Override
    public void deleteReleaseOpRecord(long releaseOpRecordId) {
        // The record id is a primitive long, so this method cannot receive a null id.
        ReserveService. deleteReleaseOpRecord(releaseOpRecordId);
    }

    /**
     * 释放预留回滚接口
     */
    @Override
    public void releaseReserveRollBack(long releaseOpRecordId, String billName, String billRowPks) {
        // The rollback takes both the release record id and the bill row keys, passed in that
        // order.
        ReserveService. releaseReserveRollBack(releaseOpRecordId, billName, billRowPks);
    }

    /**
     * 反释放预留记录回滚
     */
    @Override
    public void unReleaseReserveRollBack(long unReleaseOpRecordId, String ids) {
        // The id string is forwarded unparsed; splitting it is left to the static method.
        ReserveService. unReleaseReserveRollBack(unReleaseOpRecordId, ids);
    }

    /**
     * 物理删除反释放预留记录
     */
    @Override
    public void deleteUnReleaseData(String ids) {
        ReserveService. deleteUnReleaseData(ids);
    }

    @Override
    public String reserveBatchFreeHaveTrans(String billName, String entryName, boolean isAggregate, List<Map<String, Object>> params) {
        // This variant calls its own static method rather than reserveBatchFree.
        return ReserveService.reserveBatchFreeHaveTrans(billName, entryName, isAggregate, params);
    }

    @Override
    public String checkBOTPExitReserveRecord(String targetBillName, long curId) {
        return ReserveService.checkBOTPExitReserveRecord(targetBillName, curId);
    }

    @Override
    public Set<Long> filterNoBOTPReserveBill(String targetBillName, Set<Long> curIdSet) {
        // The set of ids is forwarded whole, and the static target returns a Long set.
        return ReserveService.filterNoBOTPReserveBill(targetBillName, curIdSet);
    }

    //需求触达的自动预留接口
    @Override
    public List<BillReserveResult> autoReservePredict(String billName, DynamicObject[] requestBillList) {
        // This form returns result objects; the sibling below returns a String built by
        // ReserveService from the same inputs.
        return ReserveService.autoReservePredict(billName, requestBillList);
    }

    //需求触达的自动预留接口
    @Override
    public String autoReservePredictStr(String billName, DynamicObject[] requestBillList){
        // The same billName and array go to a separate static method whose result is a String.
        return ReserveService.autoReservePredictStr(billName, requestBillList);
    }

}
