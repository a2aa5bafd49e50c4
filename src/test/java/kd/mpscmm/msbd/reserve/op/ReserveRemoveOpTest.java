/*
 * Drives the reserveremove operation on reserve records from start to finish. A bill is reserved
 * through ReserveServiceImpl, part of one record is released, and then removal is tried first with
 * stale copies of the records and afterwards with their ids. The asserts check that a refused
 * removal leaves the lock and the records untouched. They also check that a successful removal
 * deletes the records, clears the lock and writes one remove-type release row per record.
 */
package kd.mpscmm.msbd.reserve.op;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msbd.mservice.impl.ReserveServiceImpl;
import kd.mpscmm.msbd.reserve.Fixture;

/** The reserveremove operation of msmod_reserve_record removes the chosen records. */
class ReserveRemoveOpTest {

    /**
     * Passes the arguments as the operation's data array, so callers may give primary keys, loaded
     * objects or nothing at all.
     */
    private static OperationResult remove(Object... data) {
        return OperationServiceHelper.executeOperate("reserveremove", "msmod_reserve_record", data, OperateOption.create());
    }

    @Test
    void removeSelectedRecords() {
        Fixture f = new Fixture();
        DynamicObject bal = f.balance(f.m1, f.w1, "20");
        Fixture.materialScheme();
        ReserveServiceImpl service = new ReserveServiceImpl();
        // The entries of 10 and 5 both fit in the 20 on hand, so 15 is locked over two records.
        service.reserve(f.requestBill("SR-1", 900001, f.m1, "10", "5"));
        DynamicObjectCollection records = Fixture.records(900001);
        Object[] ids = {records.get(0).getPkValue(), records.get(1).getPkValue()};

        // Records read before a release took 2 of the first one: removing them would go negative.
        DynamicObject[] stale = {BusinessDataServiceHelper.loadSingle(ids[0], "msmod_reserve_record"),
                BusinessDataServiceHelper.loadSingle(ids[1], "msmod_reserve_record")};
        // Releases 2 from the first record, which drops the lock to 13. The later 5 and 8 remove
        // rows show that this is the 10-piece record, now holding 8.
        service.reserveReleaseBatch(List.of(Map.of("reserve_record", ids[0], "base_qty", new BigDecimal("2"),
                "qty", new BigDecimal("2"), "qty2nd", BigDecimal.ZERO)));
        OperationResult over = remove((Object[]) stale);
        assertFalse(over.isSuccess());
        assertTrue(over.getMessage().contains("不能超额度解除预留"), over.getMessage());
        // The lock is 15 minus the 2 released, so the refused removal changed nothing.
        assertEquals(0, new BigDecimal("13").compareTo(Fixture.locked(bal)));
        assertEquals(2, Fixture.records(900001).size());

        // An empty selection still succeeds.
        assertTrue(remove().isSuccess());
        OperationResult ok = remove(ids);
        assertTrue(ok.isSuccess(), ok.getMessage());
        assertTrue(Fixture.records(900001).isEmpty());
        assertEquals(0, BigDecimal.ZERO.compareTo(Fixture.locked(bal)));
        // Sorted by base_qty, so the rows come back as the 5-piece record first and then the 8
        // left after the release.
        DynamicObjectCollection removed = QueryServiceHelper.query("msmod_release_record", "billid,base_qty",
                new QFilter("release_type", "=", "remove").toArray(), "base_qty");
        assertEquals(2, removed.size());
        assertEquals("5 8", removed.get(0).getBigDecimal("base_qty").stripTrailingZeros().toPlainString() + ' '
                + removed.get(1).getBigDecimal("base_qty").stripTrailingZeros().toPlainString());
        assertEquals(900001L, removed.get(0).getLong("billid"));
    }
}
