/*
 * Wraps one demand entry DynamicObject while a reservation is calculated: it collects match
 * conditions that filter storage rows, lazily builds the entry's reserve result, and keeps
 * quantity stores across repeated calculations. initQtyStore must supply the default store before
 * clearResult or clearNotEnoughResult, since both read it. clearResult parks the current result as
 * oldResult and reseeds qtyStore from the default. calQtyStore then keeps whichever store locked
 * the larger base quantity, restoring oldResult when the older store wins.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.mpscmm.msbd.reserve.business.strategy.QtyStore;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;

/**
 * 需求中的包装模型
 */
public class RequestBillEntryParam {
    // 结果
    private EntryReserveResult result = null;
    // 原有结果
    private EntryReserveResult oldResult = null;
    // 对应分录
    private DynamicObject entry = null;
    //判断条件
    public List<RequestEntryMatch> entryMatchs;
    // 当前锁定基本数量最大的存储
    private QtyStore oldQtyStore;
    //当前计算的存储
    private QtyStore qtyStore;
    //默认存储
    private QtyStore defaultQtyStore;

    public List<RequestEntryMatch> getEntryMatchs() {
        return entryMatchs;
    }

    private RequestBillEntryParam(DynamicObject entry) {
        this.entry = entry;
    }

    public static RequestBillEntryParam getInstance(DynamicObject entry) {
        return new RequestBillEntryParam(entry);
    }

    public DynamicObject getBillEntry() {
        return this.entry;
    }

    /**
     * Creates the result on first call, keyed by the entry's primary key. The row sequence is
     * filled only when the entry belongs to an entry type, and reserve object type and object are
     * copied only when the parent bill is msmod_reservebill.
     */
    public EntryReserveResult getResult() {
        if (result == null) {
            result = new EntryReserveResult();
            result.setEntryId(entry.getPkValue());
            if (entry.getDataEntityType() instanceof EntryType) {
                result.setSeq(entry.getInt("seq"));
                String billName = ((DynamicObject) entry.getParent()).getDataEntityType().getName();
                if ("msmod_reservebill".equals(billName)) {
                    result.setReserveObjTypeId(entry.get("reserveobjtype"));
                    result.setReserveObj(entry.get("reserveobj"));
                }
            }
        }
        return result;
    }

    public void setResult(EntryReserveResult result) {
        this.result = result;
    }

    public Long getPkvalue() {
        return (Long) entry.getPkValue();
    }

    /**
     * 判断锁定是否成功，只有锁定结果为FullSuccess（全成功时才算成功，部分也不算）
     */
    public boolean isSuccess() {
        // Unlike getResult, this does not create a result, so an entry that was never given one
        // reports failure.
        if (result == null) {
            return false;
        }
        ReserveResultType resultType = result.getReserveResultType();
        return ReserveResultType.FullSuccess == resultType;
    }

    /**
     * 新增分录匹配条件
     * @param compareType 比较类型
     * @param srcVal 源字段值
     * @param tarKey 目标字段
     */
    public void addMatch(String compareType, Object srcVal, String tarKey) {
        if (entryMatchs == null) {
            entryMatchs = new ArrayList<>(16);
        }
        entryMatchs.add(RequestEntryMatch.getInstance(compareType, srcVal, tarKey));
    }

    /**
     * 判断存储行与当前RequestBillEntryParam是否匹配
     * @param row sql拼出来的存储行
     * @return 是否匹配
     */
    public boolean match(Row row) {
        // Every condition must hold, and with no conditions any row matches; each condition reads
        // the row column named by its target key.
        boolean isMatch = true;
        if (entryMatchs == null || entryMatchs.isEmpty()) {
            return isMatch;
        }
        for (RequestEntryMatch entryMatch : entryMatchs) {
            if (!entryMatch.match(row.get(entryMatch.getTarKey()))) {
                isMatch = false;
            }
        }
        return isMatch;
    }

    /**
     * Same rule as match(Row), but each target key is first turned into a column index through
     * keyIndexMap.
     */
    public boolean match(Row row, Map<String, Integer> keyIndexMap) {
        boolean isMatch = true;
        if (entryMatchs == null || entryMatchs.isEmpty()) {
            return isMatch;
        }
        for (RequestEntryMatch entryMatch : entryMatchs) {
            if (!entryMatch.match(row.get(keyIndexMap.get(entryMatch.getTarKey())))) {
                isMatch = false;
            }
        }
        return isMatch;
    }

    /**
     * 获取qtyStore
     * @return 当前计算的qtyStore
     */
    public QtyStore getQtyStore() {
        // Created lazily so the store returned here is never null.
        if (qtyStore == null) {
            qtyStore = new QtyStore();
        }

        return qtyStore;
    }

    public void setQtyStore(QtyStore qtyStore) {
        this.qtyStore = qtyStore;
    }

    public void setOldQtyStore(QtyStore oldQtyStore) {
        this.oldQtyStore = oldQtyStore;
    }

    public void calQtyStore() {
        if (qtyStore == null) {
            return;
        }

        // The first calculated store becomes the best so far. After that, the new store wins only
        // when its locked base quantity is strictly larger: with old 10 and new 12 the new one is
        // kept, while new 8 or an equal 10 reverts qtyStore to the old store and result to
        // oldResult.
        if (oldQtyStore == null) {
            oldQtyStore = this.qtyStore;
        } else if (qtyStore.getLockBaseQty().compareTo(oldQtyStore.getLockBaseQty()) > 0) {
            oldQtyStore = qtyStore;
        } else {
            qtyStore = oldQtyStore;
            result = oldResult;
        }
    }

    /**
     * 清理QtyStore
     */
    public void clearResult() {
        // Starts the new store from the default store plus the default's own locked base, main and
        // secondary quantities, and saves the current result in oldResult so calQtyStore can
        // restore it.
        this.qtyStore = new QtyStore(defaultQtyStore);
        this.qtyStore.addLockBaseQty(defaultQtyStore.getLockBaseQty());
        this.qtyStore.addLockQty(defaultQtyStore.getLockQty());
        this.qtyStore.addLockQty2end(defaultQtyStore.getLockQty2end());
        this.oldResult = this.result;
        this.result = null;
    }

    /**
     * 清理QtyStore
     */
    public void clearNotEnoughResult(EntryReserveResult oldEntryResult) {
        // Seeds the store with the quantities already reserved in the given result, and makes that
        // result both current and old, so a later calQtyStore that reverts still keeps it.
        this.qtyStore = new QtyStore(defaultQtyStore);
        this.qtyStore.addLockBaseQty(oldEntryResult.getReservedBaseQty());
        this.qtyStore.addLockQty(oldEntryResult.getReservedQty());
        this.qtyStore.addLockQty2end(oldEntryResult.getReservedQty2nd());
        this.oldResult = oldEntryResult;
        this.result = oldEntryResult;
    }

    /**
     * 初始化qtyStore
     */
    public void initQtyStore(QtyStore defaultQtyStore) {
        this.defaultQtyStore = defaultQtyStore;
    }

    public void clearEntryMatchs() {
        this.entryMatchs = new ArrayList<RequestEntryMatch>();
    }

    public QtyStore getDefaultQtyStore() {
        return defaultQtyStore;
    }
}
