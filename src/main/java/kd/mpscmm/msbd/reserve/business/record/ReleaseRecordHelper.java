/*
 * Writes release records of type remove for reserve records that a caller has already reduced or
 * deleted. createByReserveRecord resolves each reserve record's demand bill (bill_obj, bill_id,
 * billentry_id) through getBillInfoMap. That method reads the values from the passed objects where
 * they are loaded and queries msmod_reserve_record for the rest. One release record is then built
 * per input, ids come from a single batch of global ids, quantities are copied as absolute values,
 * and everything is saved in one call.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 释放记录工具类
 */
public class ReleaseRecordHelper {

    private static final Log logger = LogFactory.getLog(ReleaseRecordHelper.class);

    private static final String RELEASE_RECORD = "msmod_release_record";

    /**
     * Queried only to fill demand bill info for reserve records whose passed objects lack
     * bill_obj.
     */
    private static final String RESERVE_RECORD = "msmod_reserve_record";

    /** 释放类型：解除预留，预留记录已被删除或扣减，余额已退回 */
    private static final String RELEASE_TYPE_REMOVE = "remove";

    private ReleaseRecordHelper() {
    }

    /**
     * 按预留记录生成解除预留（remove）的释放记录并保存
     * <p>
     * 每条预留记录生成一条释放记录，数量取预留记录上的数量（按绝对值），单据取预留记录的需求单据。
     * 预留记录和余额已由调用方处理，这里只保存释放记录。
     *
     * @param reserveRecords 预留记录，数量为本次解除的数量
     * @param isRelease      调用方只传 false（解除预留）
     */
    public static void createByReserveRecord(List<DynamicObject> reserveRecords, boolean isRelease) {
        // Null or empty input saves nothing and logs nothing.
        if (reserveRecords == null || reserveRecords.isEmpty()) {
            return;
        }
        // Resolved before the loop, so the database is queried at most once for all records whose
        // bill fields were not loaded.
        Map<Object, Object[]> billInfoMap = getBillInfoMap(reserveRecords);
        MainEntityType dt = MetadataServiceHelper.getDataEntityType(RELEASE_RECORD);
        List<DynamicObject> releaseList = new ArrayList<>(reserveRecords.size());
        Date now = TimeServiceHelper.now();
        long creator = RequestContext.get().getCurrUserId();
        // Ids are allocated in one batch sized to the input. The loop picks them by the current
        // list size, so the i-th record gets ids[i].
        long[] ids = DB.genGlobalLongIds(reserveRecords.size());
        for (DynamicObject reserveRecord : reserveRecords) {
            // No entry means the record had no loaded bill_obj and was not found in the database,
            // for example because it was already deleted. The release row then gets null bill
            // fields instead of failing.
            Object[] billInfo = billInfoMap.get(reserveRecord.getPkValue());
            DynamicObject releaseRecord = (DynamicObject) dt.createInstance();
            releaseRecord.set("reserve_record", reserveRecord.getPkValue());
            releaseRecord.set("bill_obj", billInfo == null ? null : billInfo[0]);
            releaseRecord.set("billid", billInfo == null ? null : billInfo[1]);
            releaseRecord.set("entryid", billInfo == null ? null : billInfo[2]);
            // Absolute values turn a negative deduction amount, e.g. -5, into a released quantity
            // of 5; null becomes zero.
            releaseRecord.set("base_qty", absQty(reserveRecord.getBigDecimal("base_qty")));
            releaseRecord.set("qty", absQty(reserveRecord.getBigDecimal("qty")));
            releaseRecord.set("qty2nd", absQty(reserveRecord.getBigDecimal("qty2nd")));
            releaseRecord.set("op", "");
            releaseRecord.set("release_type", RELEASE_TYPE_REMOVE);
            releaseRecord.set("deletestatus", Boolean.FALSE);
            // releaseList.size() is the index of the current record before it is added: 0 for the
            // first record, 1 for the second.
            releaseRecord.set("id", ids[releaseList.size()]);
            releaseRecord.set("creater", creator);
            releaseRecord.set("create_date", now);
            releaseList.add(releaseRecord);
        }
        SaveServiceHelper.save(releaseList.toArray(new DynamicObject[0]));
        logger.info("解除预留生成释放记录：" + releaseList.size());
    }

    /**
     * A null quantity maps to zero, so a reserve record without quantities still produces a
     * complete release row.
     */
    private static BigDecimal absQty(BigDecimal qty) {
        return qty == null ? BigDecimal.ZERO : qty.abs();
    }

    /**
     * 取预留记录的需求单据信息：预留记录内码 → [bill_obj, bill_id, billentry_id]
     * <p>
     * 优先取传入对象上的值；传入对象没有加载这些字段时从数据库读取（记录已被删除时取不到，保持为空）。
     */
    private static Map<Object, Object[]> getBillInfoMap(List<DynamicObject> reserveRecords) {
        Map<Object, Object[]> billInfoMap = new HashMap<>(reserveRecords.size());
        List<Object> missingIds = new ArrayList<>(reserveRecords.size());
        for (DynamicObject reserveRecord : reserveRecords) {
            String billObj = getLoadedString(reserveRecord, "bill_obj");
            // A null bill_obj, whether the field is unloaded or really empty, sends the record to
            // the database lookup.
            if (billObj == null) {
                missingIds.add(reserveRecord.getPkValue());
                continue;
            }
            billInfoMap.put(reserveRecord.getPkValue(), new Object[] {billObj,
                    getLoadedLong(reserveRecord, "bill_id"), getLoadedLong(reserveRecord, "billentry_id")});
        }
        if (!missingIds.isEmpty()) {
            // One query covers all missing ids. Ids it does not find get no map entry, which the
            // caller treats as null bill info.
            DynamicObjectCollection records = QueryServiceHelper.query(RESERVE_RECORD, "id,bill_obj,bill_id,billentry_id",
                    new QFilter("id", "in", missingIds).toArray());
            for (DynamicObject record : records) {
                billInfoMap.put(record.getLong("id"), new Object[] {record.getString("bill_obj"),
                        record.getLong("bill_id"), record.getLong("billentry_id")});
            }
        }
        return billInfoMap;
    }

    /**
     * 读取已加载的字段；操作只加载了部分字段时，未加载的字段按空处理。
     */
    private static String getLoadedString(DynamicObject data, String field) {
        // Any runtime exception on access is treated as the field not being loaded and yields
        // null, which lets the caller fall back to the query.
        try {
            return data.getString(field);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A loaded field comes back boxed from getLong, so only a failed access yields null.
     */
    private static Long getLoadedLong(DynamicObject data, String field) {
        try {
            return data.getLong(field);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
