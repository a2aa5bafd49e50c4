/*
 * Reserves request bills against stock balances built by Fixture and checks each outcome: the
 * result type and error text, the lock left on every balance involved, and how many reserve
 * records were written. Each test starts from a new Fixture, saves the scheme, strategies and
 * rules it needs, then calls ReserveHelper.reserveBill or reserveOneBill. The two private helpers
 * turn a result and a set of balances into short strings, so one assertEquals covers a whole
 * outcome.
 */
package kd.mpscmm.msbd.reserve.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.reserve.Fixture;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;
import kd.mpscmm.msbd.reserve.common.constant.ReserveSpuDiff;

/** The rules and branches of reserving a request bill, through ReserveHelper.reserveBill as the reserve op calls it. */
class ReserveHelperTest {

    /**
     * Joins each balance's locked quantity in argument order, so locks of 7, 3 and 0 give "7,3,0".
     * stripTrailingZeros with toPlainString keeps scale out of the comparison, so a stored 7.00
     * reads as "7".
     */
    private static String locked(DynamicObject... balances) {
        List<String> locks = new ArrayList<>();
        for (DynamicObject bal : balances) {
            locks.add(Fixture.locked(bal).stripTrailingZeros().toPlainString());
        }
        return String.join(",", locks);
    }

    /**
     * Gives the result type alone when the error message is null or empty. Otherwise it gives the
     * type, one space and the message, so a refusal compares as "Failed" followed by its text.
     */
    private static String summary(BillReserveResult result) {
        return result.getReserveResultType() + (result.getErrorMsg() == null || result.getErrorMsg().isEmpty()
                ? "" : " " + result.getErrorMsg());
    }

    /** Rule: material as on the entry, warehouse = the given warehouse (literal, compare type A). */
    private static DynamicObject warehouseRule(DynamicObject warehouse) {
        DynamicObject rule = Fixture.rule(false, "materiel", "bill_entry.material",
                "warehouse", String.valueOf(warehouse.getPkValue()));
        rule.getDynamicObjectCollection("rule_entry").get(1).set("compare_type", "A");
        return Fixture.save(rule);
    }

    @Test
    void refusedShortages() {
        Fixture f = new Fixture();
        DynamicObject scheme = Fixture.materialScheme();
        // W1 holds 7 of M1, which is 3 short of the bill's 10.
        DynamicObject bal = f.balance(f.m1, f.w1, "7");
        // 7 for 10: result handler 3 (whole bill or nothing) and supdiff A both refuse the shortage
        DynamicObject bill = Fixture.save(f.requestBill("B", 2L, f.m1, "10"));
        // The scheme is not passed to reserveBill, so each change to it is saved before the call
        // that must see it.
        scheme.set("result_handler", "3");
        Fixture.save(scheme);
        assertEquals("Failed 不足不预留", summary(ReserveHelper.reserveBill(bill)));
        scheme.set("result_handler", "1");
        scheme.set("supdiff", ReserveSpuDiff.ERRORMSG_OP.getValue());
        Fixture.save(scheme);
        assertEquals("Failed 不足不预留", summary(ReserveHelper.reserveBill(bill)));
        // Neither refused call left a lock or a reserve record for bill 2.
        assertEquals("0", locked(bal));
        assertEquals(0, Fixture.records(2L).size());
    }

    @Test
    void rulesWithSeveralRowsAndStrategiesInOrder() {
        // one strategy, two rules: W2 first (3), then any warehouse for the rest (7 from W1)
        Fixture f = new Fixture();
        DynamicObject m1w1 = f.balance(f.m1, f.w1, "12");
        DynamicObject m1w2 = f.balance(f.m1, f.w2, "3");
        DynamicObject m2w2 = f.balance(f.m2, f.w2, "100");
        // Trace: the W2 rule takes all 3 on W2, then the material-only rule takes the other 7 from
        // W1's 12. M2's row is another material and stays at 0, and one record per balance used
        // gives the count of 2.
        Fixture.scheme("1", Fixture.strategy(warehouseRule(f.w2), Fixture.rule(false, "materiel", "bill_entry.material")));
        assertEquals("FullSuccess", summary(ReserveHelper.reserveBill(Fixture.save(f.requestBill("A", 1L, f.m1, "10")))));
        assertEquals("7,3,0", locked(m1w1, m1w2, m2w2));
        assertEquals(2, Fixture.records(1L).size());

        // two strategies: the second one's full result replaces the first one's partial result
        f = new Fixture();
        m1w1 = f.balance(f.m1, f.w1, "12");
        m1w2 = f.balance(f.m1, f.w2, "3");
        // The first strategy alone gets only 3 of 10 from W2. The asserted "10,0" shows those 3
        // are not kept once the second strategy reserves all 10 on W1.
        Fixture.scheme("1", Fixture.strategy(warehouseRule(f.w2)),
                Fixture.strategy(Fixture.rule(false, "materiel", "bill_entry.material")));
        assertEquals("FullSuccess", summary(ReserveHelper.reserveBill(Fixture.save(f.requestBill("A", 1L, f.m1, "10")))));
        assertEquals("10,0", locked(m1w1, m1w2));

        // warehouse kept as on the entry (compare type G): the entry in W2 gets 3, the one without a warehouse none
        f = new Fixture();
        m1w1 = f.balance(f.m1, f.w1, "12");
        m1w2 = f.balance(f.m1, f.w2, "3");
        Fixture.scheme("1", Fixture.strategy(Fixture.rule(false, "materiel", "bill_entry.material", "warehouse", "bill_entry.warehouse")));
        // The bill has entries of 10 and 5, and only entry 0 is given W2.
        DynamicObject bill = f.requestBill("A", 1L, f.m1, "10", "5");
        bill.getDynamicObjectCollection("bill_entry").get(0).set("warehouse", f.w2);
        BillReserveResult result = ReserveHelper.reserveBill(Fixture.save(bill));
        assertEquals("PartSuccess", summary(result));
        // Entry 0 gets W2's 3 of its 10, while entry 1 has no warehouse and gets nothing, so the
        // bill as a whole is a partial success.
        assertEquals(ReserveResultType.Failed, result.getEntryResultList().get(1).getReserveResultType());
        assertEquals("0,3", locked(m1w1, m1w2));
    }

    @Test
    void ruleRowOnAnUnmappedDottedFieldNarrowsNothing() {
        Fixture f = new Fixture();
        DynamicObject bal = f.balance(f.m1, f.w1, "12");
        // Row 1 compares a dotted field that maps to nothing against the literal N1. Getting the
        // full 10 from W1's 12 shows that this row drops no balance.
        DynamicObject rule = Fixture.rule(false, "materiel", "bill_entry.material", "nosuch.number", "N1");
        rule.getDynamicObjectCollection("rule_entry").get(1).set("compare_type", "A");
        Fixture.scheme("1", Fixture.strategy(Fixture.save(rule)));
        assertEquals("FullSuccess", summary(ReserveHelper.reserveBill(Fixture.save(f.requestBill("A", 1L, f.m1, "10")))));
        assertEquals("10", locked(bal));
    }

    @Test
    void fullOnlyRuleWayCountsEachEntryOnce() {
        // rule way 2 keeps only fully met entries; E1 (W1) and E2 (M2, W1) are met by the first rule,
        // E3 (W2, where there is no stock) takes the 6 left on W1's M1 row under the second rule
        Fixture f = new Fixture();
        DynamicObject m1w1 = f.balance(f.m1, f.w1, "10");
        DynamicObject m2w1 = f.balance(f.m2, f.w1, "5");
        DynamicObject st = Fixture.strategy(Fixture.rule(false, "materiel", "bill_entry.material", "warehouse", "bill_entry.warehouse"),
                Fixture.rule(false, "materiel", "bill_entry.material"));
        for (DynamicObject row : st.getDynamicObjectCollection("rule_entry")) {
            // Every row of the strategy gets rule way 2, and the strategy is saved inside the
            // scheme call that follows.
            row.set("rule_way", "2");
        }
        Fixture.scheme("1", Fixture.save(st));
        // The entries are 4, 2 and 6: E1 is M1 on W1, E2 is switched to M2 on W1, and E3 is M1 on
        // W2.
        DynamicObject bill = f.requestBill("A", 1L, f.m1, "4", "2", "6");
        bill.getDynamicObjectCollection("bill_entry").get(0).set("warehouse", f.w1);
        bill.getDynamicObjectCollection("bill_entry").get(1).set("warehouse", f.w1);
        bill.getDynamicObjectCollection("bill_entry").get(1).set("material", f.m2);
        bill.getDynamicObjectCollection("bill_entry").get(2).set("warehouse", f.w2);
        // Calls reserveOneBill rather than reserveBill. Rule 1 gives E1 4 of W1's 10 M1 and E2 2
        // of W1's 5 M2, and E3 finds nothing on W2. Rule 2 gives E3 the 6 left on M1/W1, so M1
        // ends at 10 locked and M2 at 2. If E1 were counted again under rule 2, M1 on W1 would
        // have to cover 4 beyond its 10.
        assertEquals("FullSuccess", summary(ReserveHelper.reserveOneBill(Fixture.save(bill))));
        assertEquals("10,2", locked(m1w1, m2w1));
    }

    @Test
    void suitReservesWholeSetsFromTheFirstEntrysWarehouse() {
        Fixture f = new Fixture();
        DynamicObject scheme = Fixture.scheme("6", Fixture.strategy(Fixture.rule(false, "materiel", "bill_entry.material")));
        DynamicObject m1w1 = f.balance(f.m1, f.w1, "5");
        DynamicObject m2w1 = f.balance(f.m2, f.w1, "6");
        DynamicObject m2w2 = f.balance(f.m2, f.w2, "20");
        // The bill has entries of 4 and 8, and the second is switched to M2.
        DynamicObject bill = f.requestBill("K", 1L, f.m1, "4", "8");
        bill.getDynamicObjectCollection("bill_entry").get(1).set("material", f.m2);
        for (DynamicObject entry : bill.getDynamicObjectCollection("bill_entry")) {
            // Both entries share bom K1, and each ratio equals the entry's seq, so one set is 1 M1
            // plus 2 M2. Four sets would need 4 M1 and 8 M2.
            entry.set("bom", "K1");
            entry.set("ratio", entry.getInt("seq"));
        }
        Fixture.save(bill);
        // handler 6 takes whole bills only
        assertEquals("Failed 不足不预留", summary(ReserveHelper.reserveBill(bill)));
        assertEquals("0,0,0", locked(m1w1, m2w1, m2w2));

        // handler 4: W1 (the first entry's warehouse) gives min(5/1, 6/2) = 3 sets, W2's 20 is not tried
        scheme.set("result_handler", "4");
        Fixture.save(scheme);
        BillReserveResult result = ReserveHelper.reserveBill(bill);
        assertEquals("PartSuccess", summary(result));
        assertEquals("3,6,0", locked(m1w1, m2w1, m2w2));
        // 3 M1 plus 6 M2 gives 9. compareTo is used because BigDecimal.equals would also compare
        // scale.
        BigDecimal total = BigDecimal.ZERO;
        for (EntryReserveResult entry : result.getEntryResultList()) {
            total = total.add(entry.getReservedBaseQty());
        }
        assertEquals(0, new BigDecimal("9").compareTo(total));
    }
}
