/*
 * Checks the reserve operation of the standard request bill, which runs on a saved primary key and
 * reports its outcome as JSON in the operation message. That JSON holds an overall
 * reserveResultType and one result per entry in entryResultList. One test reserves against too
 * little stock and checks that the entries are served in order. The other checks the refusal when
 * no scheme exists, and the all-Failed result when there is no stock of the bill's material.
 */
package kd.mpscmm.msbd.reserve.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msbd.reserve.Fixture;

/** Reserving through the request bill's reserve operation (StdRequestBillReserveOp). */
class StdRequestBillReserveOpTest {

    private static OperationResult reserve(DynamicObject bill) {
        // The bill must be saved first, since only its primary key is handed to the operation.
        return OperationServiceHelper.executeOperate("reserve", "msmod_std_request_bill",
                new Object[]{bill.getPkValue()}, OperateOption.create());
    }

    @Test
    void reserveOpSharesTwelvePiecesOverTheEntriesInOrder() {
        Fixture f = new Fixture();
        Fixture.materialScheme();
        DynamicObject bal = f.balance(f.m1, f.w1, "12");
        // With 12 on hand against entries of 10 and 5, the first entry takes 10 and the second
        // gets only the 2 left.
        OperationResult op = reserve(Fixture.save(f.requestBill("SR-1", 900001L, f.m1, "10", "5")));

        assertTrue(op.isSuccess(), op.getMessage());
        // Even a partial reservation counts as a successful operation, and the message is parsed
        // as JSON rather than compared as text.
        JSONObject result = JSON.parseObject(op.getMessage());
        assertEquals("PartSuccess", result.getString("reserveResultType"));
        JSONArray entries = result.getJSONArray("entryResultList");
        assertEquals("FullSuccess", entries.getJSONObject(0).getString("reserveResultType"));
        assertEquals("PartSuccess", entries.getJSONObject(1).getString("reserveResultType"));
        assertEquals(0, new BigDecimal("12").compareTo(Fixture.locked(bal)));
        Map<Long, Integer> reserved = new HashMap<>();
        for (DynamicObject rec : Fixture.records(900001L)) {
            assertEquals(bal.getPkValue(), rec.get("bal_id"));
            reserved.put(rec.getLong("billentry_id"), rec.getBigDecimal("base_qty").intValue());
        }
        // Keyed by bill entry id, so the check fails if the 10 went to the second entry.
        assertEquals(Map.of(9000011L, 10, 9000012L, 2), reserved);
    }

    @Test
    void billWithoutSchemeIsRefusedAndWithoutStockNothingIsLocked() {
        Fixture f = new Fixture();
        DynamicObject bill = Fixture.save(f.requestBill("SR-1", 900001L, f.m1, "10", "5"));
        // No scheme exists before materialScheme runs, so the operation fails with the message
        // that no suitable reserve scheme was found.
        OperationResult refused = reserve(bill);
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains("未找到合适预留方案"), refused.getMessage());

        Fixture.materialScheme();
        // Stock exists only for material m2, so the bill's m1 entries find nothing to lock.
        DynamicObject otherMaterialBal = f.balance(f.m2, f.w1, "12");
        // Only the JSON is checked here; whether the operation itself reports success is not
        // asserted.
        JSONObject result = JSON.parseObject(reserve(bill).getMessage());
        assertEquals("Failed", result.getString("reserveResultType"));
        assertEquals("预留失败", result.getString("errorMsg"));
        for (Object entry : result.getJSONArray("entryResultList")) {
            assertEquals("Failed", ((JSONObject) entry).getString("reserveResultType"));
        }
        assertEquals(0, BigDecimal.ZERO.compareTo(Fixture.locked(otherMaterialBal)));
        assertTrue(Fixture.records(900001L).isEmpty());
    }
}
