/*
 * Tests material substitution and reservations that follow stock bills, through ReserveServiceImpl
 * and the balance-update callback. Results are read back as the base quantities of live reserve
 * records and the lock on each balance. setUp leaves W1 with 20 of M1, 11 of it locked by SR-1's
 * records of 6 and 5. The stock-bill tests link transfer bills to SR-1 and configure transfer
 * types per bill and operation. They then post outbound and inbound updates and commit, roll back,
 * reverse or purge the pending transfers those updates record.
 */
package kd.mpscmm.msbd.reserve.business.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.MemDataSet;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.mservice.impl.ReserveServiceImpl;
import kd.mpscmm.msbd.reserve.Fixture;
import kd.mpscmm.msbd.reserve.business.check.NegativeChecker;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;

/**
 * Material substitution and reservations that follow stock movements, through the
 * micro-service and the balance-update callback. SR-1 (bill 900001) reserves 6 and 5 of M1 on W1.
 */
class ReserveReplaceTest {

    /**
     * The stock bill entity used for transfer, receipt and other bills; link() always targets it.
     */
    private static final String TRANS = "demo_transbill";
    private final ReserveServiceImpl service = new ReserveServiceImpl();
    private Fixture f;
    private DynamicObject w1Bal;
    private DynamicObject w2Bal;

    @BeforeEach
    void setUp() {
        f = new Fixture();
        w1Bal = f.balance(f.m1, f.w1, "20");
        Fixture.materialScheme();
        service.reserve(f.requestBill("SR-1", 900001, f.m1, "6", "5"));
    }

    /** Per supply id: its live reservations' base quantities, sorted, then its lock ("-" if no balance row). */
    private static String state(DynamicObject... supplies) {
        // Example "5,6:11 :0": W1 has live records of 5 and 6 locking 11, and W2 has none and a
        // lock of 0. A supply with no real-balance row, such as a purchase order, ends in "-".
        // Records flagged deleted are left out.
        StringJoiner out = new StringJoiner(" ");
        for (DynamicObject s : supplies) {
            List<BigDecimal> qtys = new ArrayList<>();
            for (DynamicObject r : QueryServiceHelper.query("msmod_reserve_record", "base_qty",
                    new QFilter("bal_id", "=", s.getPkValue()).and("deletestatus", "=", false).toArray())) {
                qtys.add(r.getBigDecimal("base_qty").stripTrailingZeros());
            }
            // Sorting gives a fixed order whatever order the query returns.
            Collections.sort(qtys);
            StringJoiner q = new StringJoiner(",", "", ":");
            qtys.forEach(v -> q.add(v.toPlainString()));
            DynamicObject bal = QueryServiceHelper.queryOne("im_inv_realbalance", "lockbaseqty",
                    new QFilter("id", "=", s.getPkValue()).toArray());
            out.add(q + (bal == null ? "-" : bal.getBigDecimal("lockbaseqty").stripTrailingZeros().toPlainString()));
        }
        return out.toString();
    }

    private static int rows(String entity, QFilter... filters) {
        // Counts the rows matching the filters. With no filter it counts every row of the entity,
        // flagged or not.
        return QueryServiceHelper.query(entity, "id", filters).size();
    }

    private static Set<Object> ids(Object... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    private DynamicObject stockBill(String no) {
        // Adds one M1 entry in pcs and saves the bill, so it has ids for links and updates.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(TRANS);
        bill.set("billno", no);
        bill.set("org", f.org);
        DynamicObject e = bill.getDynamicObjectCollection("billentry").addNew();
        e.set("material", f.m1);
        e.set("baseunit", f.pcs);
        return Fixture.save(bill);
    }

    private static Object entry(DynamicObject bill) {
        return bill.getDynamicObjectCollection("billentry").get(0).getPkValue();
    }

    private static void link(String srcEntity, Object srcBill, Object srcEntry, DynamicObject target) {
        // Links the given source entry to the target bill's first entry, and the target is always
        // a TRANS bill. The moved() tests rely on these links to find SR-1's reservations.
        DynamicObject l = BusinessDataServiceHelper.newDynamicObject("botp_bflink");
        l.set("sentity", srcEntity);
        l.set("sbillid", srcBill);
        l.set("sentryid", srcEntry);
        l.set("tentity", TRANS);
        l.set("tbillid", target.getPkValue());
        l.set("tentryid", entry(target));
        Fixture.save(l);
    }

    private static void audit(DynamicObject bill, String op, int type, DynamicObject bal, int qty) {
        // Sends one update row on bal for the bill's first entry. Across these tests, type -1 is
        // the outbound rule and 1 the inbound rule, and qty is signed, so a negative value takes
        // stock.
        ReserveService.dealReserveForInvCheck(Fixture.balanceUpdate(bill, op, type, new Object[]{bal, entry(bill), qty}));
    }

    private static Map<String, Object> replace(Object recordId, Object supId, int qty, long transEntry) {
        // Sets the keys reserveReplaceInter reads. base_qty is an int here (one test swaps in a
        // BigDecimal), qty2nd is zero, and every item names substitution bill 300 with its own
        // entry id.
        Map<String, Object> m = new HashMap<>();
        m.put("recordId", recordId);
        m.put("supObj", "im_inv_realbalance");
        m.put("supId", supId);
        m.put("base_qty", qty);
        m.put("qty", new BigDecimal(qty));
        m.put("qty2nd", BigDecimal.ZERO);
        m.put("transBill", "demo_substbill");
        m.put("transBillId", 300L);
        m.put("transBillEntryId", transEntry);
        return m;
    }

    private void substitute() {
        // Moves 4 of the 6 record and 3 of the 5 record to W2's M2, leaving 2 and 2 on W1.
        w2Bal = f.balance(f.m2, f.w2, "20");
        List<DynamicObject> recs = Fixture.records(900001);
        service.reserveReplaceInter(Arrays.asList(replace(recs.get(0).getPkValue(), w2Bal.getPkValue(), 4, 301L),
                replace(recs.get(1).getPkValue(), w2Bal.getPkValue(), 3, 302L)));
    }

    @Test
    void substitutionMovesPartOfEachReservation() {
        w2Bal = f.balance(f.m2, f.w2, "20");
        Object rec = Fixture.records(900001).get(0).getPkValue();
        // Asks for 7 from the 6 record.
        KDBizException e = assertThrows(KDBizException.class,
                () -> service.reserveReplaceInter(Collections.singletonList(replace(rec, w2Bal.getPkValue(), 7, 301L))));
        assertEquals("替换数量大于预留记录数量，替换失败。", e.getMessage());
        // The refused item changed nothing.
        assertEquals("5,6:11 :0", state(w1Bal, w2Bal));

        // each item is checked against its own record: 6 of the 6 and 2 of the 5
        List<DynamicObject> recs = Fixture.records(900001);
        // Taking 6 of the 6 leaves a live record of 0 on W1, and 5 - 2 = 3 leaves W1 locking 3. W2
        // gets new records of 6 and 2, locking 8. Each item writes one transfer row and one
        // release row, both under bill 300.
        service.reserveReplaceInter(Arrays.asList(replace(rec, w2Bal.getPkValue(), 6, 301L),
                replace(recs.get(1).getPkValue(), w2Bal.getPkValue(), 2, 302L)));
        assertEquals("0,3:3 2,6:8", state(w1Bal, w2Bal));
        assertEquals(2, rows("msmod_reservetrans", new QFilter("billid", "=", 300L)));
        assertEquals(2, rows("msmod_release_record", new QFilter("billid", "=", 300L)));

        // a quantity given as a scaled decimal
        Map<String, Object> decimal = replace(recs.get(1).getPkValue(), w2Bal.getPkValue(), 2, 303L);
        decimal.put("base_qty", new BigDecimal("2.00"));
        service.reserveReplaceInter(Collections.singletonList(decimal));
        // Taking 2.00 from the remaining 3 leaves 1. W2 gets a separate record of 2 rather than a
        // merge with the other 2, and its lock rises to 10.
        assertEquals("0,1:1 2,2,6:10", state(w1Bal, w2Bal));
    }

    private static Map<String, Object> undo(long billId, long entryId) {
        Map<String, Object> m = new HashMap<>();
        m.put("transBillId", billId);
        m.put("transBill", "demo_substbill");
        m.put("transBillEntryId", entryId);
        return m;
    }

    @Test
    void reverseSubstitution() {
        substitute();
        // Bill 999 matches no substitution, so nothing is reversed.
        service.reserveUnReplaceInter(Collections.singletonList(undo(999L, 301L)));
        assertEquals("2,2:4 3,4:7", state(w1Bal, w2Bal));

        // only the named entry is reversed
        service.reserveUnReplaceInter(Collections.singletonList(undo(300L, 301L)));
        // Entry 301's 4 returns to the 6 record, and its W2 record leaves the live ones.
        assertEquals("2,6:8 3:3", state(w1Bal, w2Bal));
        assertEquals(1, rows("msmod_reservetrans", new QFilter("billentryid", "=", 302L)));
        assertEquals(1, rows("msmod_release_record", new QFilter("entryid", "=", 302L)));

        service.reserveUnReplaceInter(Collections.singletonList(undo(300L, 302L)));
        assertEquals("5,6:11 :0", state(w1Bal, w2Bal));
        // With no filter these counts include flagged rows, so the reversed transfers and releases
        // are gone entirely.
        assertEquals(0, rows("msmod_reservetrans") + rows("msmod_release_record"));
    }

    @Test
    void reReserveAfterMaterialReplacement() {
        w2Bal = f.balance(f.m2, f.w2, "20");
        // A sales-order scheme that matches on entry material, under billentry rather than
        // bill_entry.
        DynamicObject sch = Fixture.scheme("1", Fixture.strategy(Fixture.rule(false, "materiel", "billentry.material")));
        sch.set("require_bill", "demo_salesorder");
        Fixture.save(sch);
        DynamicObject so = f.order("SO-1", "4", "3");
        // SO-1's 4 and 3 come from W1, raising its lock to 18.
        service.reserveByBill(so);
        for (DynamicObject e : so.getDynamicObjectCollection("billentry")) {
            e.set("material", f.m2);
        }
        Fixture.save(so);
        List<Object> soIds = Collections.singletonList(so.getPkValue());
        // With no ReserveReplace configuration for sales orders, this call changes nothing.
        service.reserveReplace("demo_salesorder", soIds);
        assertEquals("3,4,5,6:18 :0", state(w1Bal, w2Bal));

        // Once configured for save with type 2, the same call moves SO-1's reservations to W2's
        // M2, the entries' new material, and W1 drops back to SR-1's 11.
        Fixture.serviceCfg("ReserveReplace", "demo_salesorder", ",save,", "2");
        service.reserveReplace("demo_salesorder", soIds);
        assertEquals("5,6:11 3,4:7", state(w1Bal, w2Bal));

        // a failure reaches the caller: the stock bill has no demand field map
        Fixture.serviceCfg("ReserveReplace", TRANS, ",save,", "2");
        List<Object> tIds = Collections.singletonList(stockBill("T-1").getPkValue());
        assertEquals("未找到相应的预留映射配置：demo_transbill。",
                assertThrows(KDBizException.class, () -> service.reserveReplace(TRANS, tIds)).getMessage());
    }

    /**
     * Reservations follow transfer bill T moving 8 of M1 from W1 to W2, pushed from both SR-1 entries: the host's
     * update of T's outbound rule, then of its inbound rule. Returns T.
     */
    private DynamicObject moved() {
        // W2 starts with 0 of M1, so its lock shows only what moves in.
        w2Bal = f.balance(f.m1, f.w2, "0");
        DynamicObject t = stockBill("T-1");
        // Both links come from bill 900001, which is SR-1, one per entry.
        link("msmod_std_request_bill", 900001L, 9000011L, t);
        link("msmod_std_request_bill", 900001L, 9000012L, t);
        Fixture.serviceCfg("ReserveReplace", TRANS, ",audit,", "2");
        Fixture.serviceCfg("UnReserveReplace", TRANS, ",unaudit,", "2");
        // also a release bill, which skips bills whose reservations move
        Fixture.serviceCfg("ReleaseReserved", TRANS, ",audit,", null);
        // The outbound 8 takes SR-1's 6 record whole and 2 of its 5. The inbound 8 puts the lock
        // on W2, while the records themselves wait for dealReserveReplace, as the state strings
        // show before and after that commit.
        audit(t, "audit", -1, w1Bal, -8);
        audit(t, "audit", 1, w2Bal, 8);
        return t;
    }

    private static void unaudit(DynamicObject t, String op, DynamicObject inBal, DynamicObject outBal) {
        // Reverses inbound first, then outbound, the opposite order to moved().
        audit(t, op, 1, inBal, -8);
        audit(t, op, -1, outBal, 8);
    }

    @Test
    void reservationsFollowStockMovement() {
        DynamicObject t = moved();
        // On W1 the 6 record is at 0 and the 5 is down to 3. W2 locks 8 with no live record yet,
        // and there are two outbound pending operations, one per reservation touched, and one
        // inbound.
        assertEquals("0,3:3 :8", state(w1Bal, w2Bal));
        QFilter out = new QFilter("outorinflag", "=", "out");
        assertEquals(2, rows("msmod_reservereplace_op", out));
        assertEquals(1, rows("msmod_reservereplace_op", new QFilter("outorinflag", "=", "in")));
        // a repeated outbound update takes nothing twice
        audit(t, "audit", -1, w1Bal, -8);
        assertEquals("0,3:3 :8", state(w1Bal, w2Bal));
        assertEquals(2, rows("msmod_reservereplace_op", out));
    }

    private static void audit(BalanceUpdateArgs args) {
        ReserveService.dealReserveForInvCheck(args);
    }

    /** One balance update of two stock bills (a's context and rows, b's rows added). */
    private static BalanceUpdateArgs merged(BalanceUpdateArgs a, BalanceUpdateArgs b) {
        // The columns read from both updates' negative-check data.
        String[] cols = {"id", "keycol", "warehouse", "material", "org", "baseqty", "qty", "qty2nd", "lockbaseqty", "lockqty", "lockqty2nd"};
        // Mutates and returns a: b's bill ids join a's context, and both the balance data and the
        // transfer update info become unions of the two updates.
        a.getCtx().getBillIds().addAll(b.getCtx().getBillIds());
        a.setBalData(a.getBalData4NegativeCheck(cols).union(b.getBalData4NegativeCheck(cols)));
        a.setBalUpdatedInfo4ReserveTrans(a.getBalUpdatedInfo4ReserveTrans(null).union(b.getBalUpdatedInfo4ReserveTrans(null)));
        return a;
    }

    /** Transfer type {@code type} for the stock bill numbered {@code billNo}. */
    private static void typeFor(String billNo, String type) {
        DynamicObject cfg = Fixture.serviceCfg("ReserveReplace", TRANS, ",audit,", type);
        // The filter on billno limits this configuration, and so its type, to one bill.
        cfg.set("filter_value_tag", "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"=\",\"value\":[\"" + billNo + "\"]}]}");
        Fixture.save(cfg);
    }

    /** One update of T-1 (type 3) and T-2 (type 2): T-2 takes 12 of W1's 20, 3 beyond what is free, which is not type 3's to move. */
    @Test
    void eachTransferTypeTakesOnlyItsBills() {
        // W2 holds 5 of M1 and has no reservations. W1's 20 minus SR-1's 11 leaves 9 free, so
        // T-2's 12 goes 3 beyond that.
        w2Bal = f.balance(f.m1, f.w2, "5");
        DynamicObject t1 = stockBill("T-1");
        DynamicObject t2 = stockBill("T-2");
        typeFor("T-1", "3");
        typeFor("T-2", "2");
        audit(merged(Fixture.balanceUpdate(t1, "audit", -1, new Object[]{w2Bal, entry(t1), -1}),
                Fixture.balanceUpdate(t2, "audit", -1, new Object[]{w1Bal, entry(t2), -12})));
        // SR-1 keeps 5 and 6 on W1, and no pending operation is written.
        assertEquals("5,6:11 :0", state(w1Bal, w2Bal));
        assertEquals(0, rows("msmod_reservereplace_op"));
    }

    /** Type 4: the bills name their reserve records in a text field (here the bill number); T-2 names none. */
    @Test
    void byRecordIdsDespiteABillWithoutThem() {
        // T-1's bill number is the id of SR-1's 6 record, and T-2's is empty.
        DynamicObject t1 = stockBill(Fixture.records(900001).get(0).getString("id"));
        DynamicObject t2 = stockBill("");
        DynamicObject cfg = Fixture.serviceCfg("ReserveReplace", TRANS, ",audit,", "4");
        // Type 4 reads the record id from billno and the entry id from billentry.id.
        cfg.set("recordid", "billno");
        cfg.set("entryid", "billentry.id");
        Fixture.save(cfg);
        audit(merged(Fixture.balanceUpdate(t1, "audit", -1, new Object[]{w1Bal, entry(t1), -4}),
                Fixture.balanceUpdate(t2, "audit", -1, new Object[]{w1Bal, entry(t2), -1})));
        // T-1's 4 comes off the 6 record, leaving 2, and the 5 is untouched. T-2, naming no
        // record, neither moves anything nor blocks T-1.
        assertEquals("2,5:7", state(w1Bal));
    }

    /** Committing T moved out of W1 and into an aggregate balance row: W1's outbound operations are given back. */
    @Test
    void outboundOnlyBalanceIsGivenBack() {
        // Creates an aggregate balance row of M1 with every quantity set to zero.
        DynamicObject agg = BusinessDataServiceHelper.newDynamicObject("msmod_reserveaggre");
        agg.set("material", f.m1);
        agg.set("baseunit", f.pcs);
        agg.set("unit", f.pcs);
        for (String c : new String[]{"baseqty", "qty", "qty2nd", "lockbaseqty", "lockqty", "lockqty2nd"}) {
            agg.set(c, BigDecimal.ZERO);
        }
        Fixture.save(agg);
        DynamicObject t = stockBill("T-1");
        link("msmod_std_request_bill", 900001L, 9000011L, t);
        link("msmod_std_request_bill", 900001L, 9000012L, t);
        Fixture.serviceCfg("ReserveReplace", TRANS, ",audit,", "2");
        audit(t, "audit", -1, w1Bal, -8);
        // the inbound rule's update on the aggregate balance
        BalanceUpdateArgs in = Fixture.balanceUpdate(t, "audit", 1, new Object[]{w1Bal, entry(t), 0});
        // Points the inbound rule at the aggregate balance entity and table instead of the real
        // balance.
        in.getRule().setBalanceNo("msmod_reserveaggre");
        in.getRule().getBalanceTB().setName("msmod_reserveaggre");
        in.getRule().getBalanceTB().setTb("t_msmod_reserveaggregate");
        // Update info for 8 of M1 on the aggregate row, tied to T's bill and entry.
        in.setBalUpdatedInfo4ReserveTrans(new MemDataSet(new String[]{"billid", "entryid", "id", "material", "baseunit", "unit",
                "unit2nd", "baseqty", "qty", "qty2nd"}, Collections.singletonList(new Object[]{t.getPkValue(), entry(t), agg.getPkValue(),
                f.m1.getPkValue(), f.pcs.getPkValue(), f.pcs.getPkValue(), 0L, new BigDecimal(8), new BigDecimal(8), BigDecimal.ZERO})));
        audit(in);
        // The outbound 8 still came off W1's reservations.
        assertEquals("0,3:3", state(w1Bal));

        // The commit restores W1's 5 and 6 and leaves the aggregate's lock at zero, so nothing
        // moves onto it.
        service.dealReserveReplace(TRANS, ids(t.getPkValue()));
        assertEquals("5,6:11", state(w1Bal));
        assertEquals(0, BigDecimal.ZERO.compareTo(QueryServiceHelper.queryOne("msmod_reserveaggre", "lockbaseqty", null)
                .getBigDecimal("lockbaseqty")));
    }

    @Test
    void reverseStockMovementUndoesTransfers() {
        DynamicObject t = moved();
        service.dealReserveReplace(TRANS, ids(t.getPkValue()));
        // close is not among UnReserveReplace's operations, which list only unaudit, so the
        // committed transfers stay.
        unaudit(t, "close", w2Bal, w1Bal);
        assertEquals("0,3:3 2,6:8", state(w1Bal, w2Bal));

        unaudit(t, "unaudit", w2Bal, w1Bal);
        assertEquals("5,6:11 :0", state(w1Bal, w2Bal));
        // Un-audit restores SR-1 on W1 and flags the two transfer rows deleted rather than
        // removing them.
        assertEquals(2, rows("msmod_reservetrans", new QFilter("deletestatus", "=", true)));
    }

    /** Stock movement and the negative-stock check with SR-2's 3 also on W1, and W1 and W2 forbidding negative stock: the check sees the moved locks. */
    @Test
    void negativeCheckSeesMovedLocks() {
        // SR-2 adds 3 on W1, so W1 locks 14 before the move.
        service.reserve(f.requestBill("SR-2", 900002, f.m1, "3"));
        f.forbidNegativeStock(f.w1);
        f.forbidNegativeStock(f.w2);
        SystemParamServiceHelper.setAppParameter(NegativeChecker.IMAPP_ID, "05", null, NegativeChecker.CHECKBASEQTYNEGIV, "true");
        try {
            // W1 keeps 12 of 20 with 14 locked before the move and 6 after
            DynamicObject t = moved();
            assertEquals("0,3,3:6 :8", state(w1Bal, w2Bal));
            service.dealReserveReplace(TRANS, ids(t.getPkValue()));

            // 1 of W2's 8 leaves outside the plug-in: the un-audit lacks 1 and keeps the transfers
            Fixture.addStock(w2Bal.getPkValue(), BigDecimal.ONE.negate());
            assertEquals("T-1，第1行分录，库存不足：物料：M1（M1），基本数量短缺：1", assertThrows(KDInteractionException.class,
                    () -> audit(t, "unaudit", 1, w2Bal, -8)).getMessage());
            assertEquals("0,3,3:6 2,6:8", state(w1Bal, w2Bal));

            // the host takes back its change and the 1 returns
            Fixture.addStock(w2Bal.getPkValue(), new BigDecimal(9));
            unaudit(t, "unaudit", w2Bal, w1Bal);
            // SR-1's 5 and 6 and SR-2's 3 are all on W1 again, locking 14.
            assertEquals("3,5,6:14 :0", state(w1Bal, w2Bal));
        } finally {
            // Cleared in finally, so a failed assertion does not leave the check switched on for
            // other tests.
            SystemParamServiceHelper.setAppParameter(NegativeChecker.IMAPP_ID, "05", null, NegativeChecker.CHECKBASEQTYNEGIV, null);
        }
    }

    @Test
    void idsPassingTheServiceConfig() {
        Object t1 = stockBill("T-1").getPkValue();
        Object t2 = stockBill("T-2").getPkValue();
        // The operation list is comma-delimited. audit is in it and save is not, so both ids pass
        // for audit and none pass for save.
        Fixture.serviceCfg("ReserveReplace", TRANS, ",submit,audit,", "2");
        assertEquals(ids(t1, t2), service.getReserveReplaceRealIdSet("ReserveReplace", TRANS, ids(t1, t2), "audit"));
        assertEquals(ids(), service.getReserveReplaceRealIdSet("ReserveReplace", TRANS, ids(t1, t2), "save"));
    }

    @Test
    void commitPendingTransfers() {
        // a bill with no ReserveReplace configuration has nothing to commit
        service.dealReserveReplace(TRANS, ids(1L));
        DynamicObject t = moved();
        // The configuration now exists, but id 1 has no pending transfers, so the state stays
        // pending.
        service.dealReserveReplace(TRANS, ids(1L));
        assertEquals("0,3:3 :8", state(w1Bal, w2Bal));

        service.dealReserveReplace(TRANS, ids(t.getPkValue()));
        // W2 now has live records of 2 and 6 under its lock of 8. There are two transfer rows for
        // T, and the pending operations are cleared.
        assertEquals("0,3:3 2,6:8", state(w1Bal, w2Bal));
        assertEquals(2, rows("msmod_reservetrans", new QFilter("billid", "=", t.getPkValue())));
        assertEquals(0, rows("msmod_reservereplace_op"));
    }

    @Test
    void pollingCommitsStalePendingTransfers() {
        moved();
        // Backdates every pending operation by three hours so the polling task treats it as stale
        // and commits it.
        for (DynamicObject op : BusinessDataServiceHelper.load("msmod_reservereplace_op", "id,create_date", null)) {
            op.set("create_date", new Date(System.currentTimeMillis() - 3 * 3600_000L));
            Fixture.save(op);
        }
        service.reserveReplacePollingTask();
        assertEquals("0,3:3 2,6:8", state(w1Bal, w2Bal));
        assertEquals(0, rows("msmod_reservereplace_op"));
    }

    @Test
    void rollBackPendingTransfers() {
        DynamicObject t = moved();
        // Id 1 has nothing pending, so nothing rolls back.
        service.reserveReplaceRollBack(TRANS, ids(1L));
        assertEquals("0,3:3 :8", state(w1Bal, w2Bal));

        service.reserveReplaceRollBack(TRANS, ids(t.getPkValue()));
        // Rolling back T puts SR-1's 6 and 5 back on W1 and clears both W2's lock and the pending
        // operations.
        assertEquals("5,6:11 :0", state(w1Bal, w2Bal));
        assertEquals(0, rows("msmod_reservereplace_op"));
    }

    /** Rolling back pending transfers on a balance whose field map has no second quantity. */
    @Test
    void rollBackWithoutSecondQuantity() {
        DynamicObject map = BusinessDataServiceHelper.loadSingle("sbs_billfieldmapping", "id,entryentity.targetfield,entryentity.sourcefield",
                new QFilter("number", "=", "im_inv_realbalance-msmod_std_inv_field").toArray());
        // Drops every row of the real-balance field map whose target field ends in qty2nd.
        map.getDynamicObjectCollection("entryentity").removeIf(r -> r.getString("targetfield").endsWith("qty2nd"));
        Fixture.save(map);
        DynamicObject t = moved();
        assertEquals("0,3:3 :8", state(w1Bal, w2Bal));
        service.reserveReplaceRollBack(TRANS, ids(t.getPkValue()));
        // The rollback gives the same outcome as with the full map.
        assertEquals("5,6:11 :0", state(w1Bal, w2Bal));
    }

    @Test
    void purgeCancelledTransfers() {
        DynamicObject t = moved();
        service.dealReserveReplace(TRANS, ids(t.getPkValue()));
        // Before the un-audit nothing is cancelled: the 2 original records, the 2 moved records
        // and the 2 transfer rows all remain.
        service.dealUnReserveReplace(TRANS, ids(t.getPkValue()));
        assertEquals(4, rows("msmod_reserve_record"));
        assertEquals(2, rows("msmod_reservetrans"));

        unaudit(t, "unaudit", w2Bal, w1Bal);
        // After the un-audit, the purge deletes the moved records and the flagged transfers,
        // leaving SR-1's two records.
        service.dealUnReserveReplace(TRANS, ids(t.getPkValue()));
        assertEquals(2, rows("msmod_reserve_record"));
        assertEquals(0, rows("msmod_reservetrans"));
        assertEquals("5,6:11 :0", state(w1Bal, w2Bal));
    }

    @Test
    void rollBackCancelledTransfers() {
        DynamicObject t = moved();
        service.dealReserveReplace(TRANS, ids(t.getPkValue()));
        // Before the un-audit there is nothing cancelled to roll back.
        service.unReserveReplaceRollBack(TRANS, ids(t.getPkValue()));
        assertEquals("0,3:3 2,6:8", state(w1Bal, w2Bal));

        unaudit(t, "unaudit", w2Bal, w1Bal);
        // After the un-audit, the rollback brings back the committed state, and no transfer row
        // stays flagged deleted.
        service.unReserveReplaceRollBack(TRANS, ids(t.getPkValue()));
        assertEquals("0,3:3 2,6:8", state(w1Bal, w2Bal));
        assertEquals(0, rows("msmod_reservetrans", new QFilter("deletestatus", "=", true)));
    }

    /** Transfer type 1: a receipt puts predicted reservations on the received stock; rolling back the pending transfers takes them back. */
    @Test
    void predictedReservationsFollowReceiptAndRollBack() {
        w2Bal = f.balance(f.m1, f.w2, "0");
        w2Bal.set("keycol", "K2");
        Fixture.save(w2Bal);
        DynamicObject po = BusinessDataServiceHelper.newDynamicObject("demo_purorder");
        po.set("billno", "PO-1");
        po.set("org", f.org);
        DynamicObject pe = po.getDynamicObjectCollection("billentry").addNew();
        pe.set("material", f.m1);
        pe.set("baseunit", f.pcs);
        Fixture.save(po);
        List<DynamicObject> predicted = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            // Creates two predicted records on PO-1's entry for bill 900002: a 3 created 1 s after
            // the epoch and a 6 created 2 s after, so the 3 is older.
            DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_record");
            rec.set("bal_obj", "demo_purorder");
            rec.set("bal_id", po.getPkValue());
            rec.set("bal_entryid", pe.getPkValue());
            rec.set("bill_id", 900002L);
            rec.set("billentry_id", 9000020L + i);
            rec.set("base_qty", new BigDecimal(3 * i));
            rec.set("qty", new BigDecimal(3 * i));
            rec.set("ispredict", true);
            rec.set("create_date", new Date(i * 1000L));
            predicted.add(rec);
        }
        service.createReserveRecord(predicted);
        DynamicObject r = stockBill("R-1");
        link("demo_purorder", po.getPkValue(), pe.getPkValue(), r);
        Fixture.serviceCfg("ReserveReplace", TRANS, ",audit,", "1");
        // Receipt R-1 brings 8 into W2.
        audit(r, "audit", 1, w2Bal, 8);
        // oldest first: the 3 moves whole, 5 of the 6 fill the rest
        assertEquals("0,1:- 3,5:8", state(po, w2Bal));

        // Rolling back R-1 returns both predicted records to PO-1 and clears W2's lock. PO-1 has
        // no real-balance row, hence the "-".
        service.reserveReplaceRollBack(TRANS, ids(r.getPkValue()));
        assertEquals("3,6:- :0", state(po, w2Bal));
        assertEquals(0, rows("msmod_reservereplace_op"));
    }
}
